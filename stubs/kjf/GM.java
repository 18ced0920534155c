/*
 * Stand-in for the kjf activation and billing SDK, which can't be had: the callbacks the SDK
 * calls on the MIDlet that hands itself to M.onStartApp.
 */
package kjf;

public interface GM {
    void kjfRestartApp() throws Exception;

    void kjfPauseApp() throws Exception;

    void kjfInitApp();
}
