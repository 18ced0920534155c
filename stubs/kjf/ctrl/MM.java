/*
 * Stand-in for the kjf activation and billing SDK, which can't be had: its start-up call, which
 * has nothing to set up here.
 */
package kjf.ctrl;

public final class MM {
    public static void init() {
    }
}
