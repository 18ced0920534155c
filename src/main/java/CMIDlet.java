/*
 * MIDlet lifecycle entry: startApp calls MM.init and M.onStartApp, and goes on only when the
 * latter returns true. It then creates one GameCanvas, shows it and runs it on its own thread.
 * pauseApp and destroyApp each pass an M check before acting, and the kjf callbacks route back
 * into startApp and pauseApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import kjf.GM;
import kjf.M;
import kjf.ctrl.MM;

public class CMIDlet
extends MIDlet
implements GM
{
    // 游戏视图
    static GameCanvas gameView = null;
    static Display display = null;
    static CMIDlet instance;

    public final void startApp()
    {
        MM.init();
        if(!M.onStartApp(this, 0, 0, 0, 0xffffff, "BOLD", "/kof.png",
                null, "http://activation.example/jh.jsp?ch000_000", "0000,ch000,channeltb,channel_jh,", 0, true))
            return;

        // display and gameView are static, so a second startApp after a pause reuses them and
        // starts no second canvas thread; showNotify still runs on every call.
        if(display == null)
            display = Display.getDisplay(this);
        if(gameView == null)
        {
            gameView = new GameCanvas();
            display.setCurrent(gameView);
            new Thread(gameView).start();
        }
        gameView.showNotify();
    }

    public final void pauseApp()
    {
        if(!M.canDoNext())
            return;
        gameView.hideNotify();
    }

    public final void destroyApp(boolean unconditional)
    {
        if(!M.onDestroyApp())
            return;
        try
        {
            notifyDestroyed();
        }
        catch(Exception exception)
        {
            return;
        }
    }

    public void kjfRestartApp()
    throws Exception
    {
        startApp();
    }

    public void kjfPauseApp()
    throws Exception
    {
        pauseApp();
    }

    public void kjfInitApp()
    {
        instance = this;
    }

    public CMIDlet()
    {
    }
}
