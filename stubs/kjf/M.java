/*
 * Stand-in for the kjf activation and billing SDK, which can't be had. It answers unpaid: the
 * start is refused, so CMIDlet.startApp stops before it builds the game. Nothing in the program
 * switches it to paid; only test code may.
 */
package kjf;

public final class M {
    private static boolean paid = false;
    private static boolean started = false;

    /**
     * Hands the MIDlet its init callback, then answers whether the game may start.
     */
    public static boolean onStartApp(GM app, int x, int y, int background, int foreground,
            String fontStyle, String logoPath, Object logo, String activationUrl, String channel,
            int mode, boolean showLogo) {
        app.kjfInitApp();
        started = paid;
        return started;
    }

    /**
     * False while the start was refused.
     */
    public static boolean canDoNext() {
        return started;
    }

    /**
     * Lets the MIDlet end.
     */
    public static boolean onDestroyApp() {
        return true;
    }
}
