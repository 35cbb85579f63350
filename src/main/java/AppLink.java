import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game's canvas and runs the game on its own thread.
 */
public final class AppLink extends MIDlet implements Runnable
{

    public static AppLink instance;


    protected final void startApp()
    {
        boolean starting = instance != this;
        instance = this;
        GameCanvas2.start();
        if (starting) {
            new Thread(this).start();
        }
    }


    /**
     * Runs the game; the MIDlet ends when the game returns.
     */
    public final void run()
    {
        try
        {
            new GameCanvas().execute();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        destroyApp(true);
        notifyDestroyed();
    }


    protected final void pauseApp()
    {
    }


    protected final void destroyApp(boolean unconditional)
    {
        SystemUtil.stopMidi();
    }
}
