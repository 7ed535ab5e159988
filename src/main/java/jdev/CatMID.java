/*
 * MIDlet lifecycle hooks that show a shared static GameScreen on start and forward start and pause
 * to its showNotify and hideNotify.
 */
package jdev;

import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet
{

    static CatMID instance;
    private static GameScreen canvas = new GameScreen();  

    public CatMID()
    {
        instance = this;
    }

    public void startApp()
    {
        if (canvas == null)
        {
            canvas = new GameScreen();
        }
        GameScreen.showScreen(canvas);
        canvas.showNotify();
    }

    public void pauseApp()
    {
        canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional)
    {
    }

    /**
     * Needs the instance set by the constructor; once it runs, instance is null.
     */
    public static void quit()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
