import javax.microedition.lcdui.Graphics;

/**
 * Convenience class for implementing flows or background tasks within
 * an application.
 */
public abstract class Task
{

    /**
     * Executes the task: pushes it as the current screen, runs
     * {@link #doWork()} and pops it again when the work ends.
     */
    public final void execute() throws Exception
    {
        // The task is the current screen for the whole of doWork.
        GameCanvas2.pushScreen(this);
        try
        {
            // Cleared before every run, so isRunning reports only what the subtype sets during
            // doWork.
            running = false;
            doWork();
        }
        finally
        {
            // In finally so the screen is popped even when doWork throws, keeping pushes and pops
            // paired.
            GameCanvas2.popScreen();
        }
    }


    /**
     * Indicates if a task is currently running.
     *
     * @return {@code true} if the task is running, {@code false} if not.
     */
    public final boolean isRunning()
    {
        return running;
    }


    /**
     * Ends a frame of the update loop and requests a screen repaint.
     */
    protected final void endFrame()
    {
        // Repaints at once instead of waiting for a later paint cycle.
        GameCanvas2.repaintNow();
    }

    
    /* ===== (Subtype) Behavior ===== */

    /**
     * Hook for subtypes; does nothing by default.
     */
    public void onStart()
    {
        // Nothing to do
    }


    /**
     * Hook for subtypes; does nothing by default.
     *
     * @see #onStart()
     */
    public void onStop()
    {
        // Nothing to do
    }


    /**
     * Abstract method to be implemented by the subtype in order to perform the
     * actions associated with the task.
     *
     * @throws java.lang.Exception
     */
    protected abstract void doWork() throws Exception;


    /**
     * Updates the state of the object.
     *
     * @param  delta the time value passed by the caller
     * @throws java.lang.Exception
     */
    public abstract void update(int delta) throws Exception;


    /**
     * Renders the task.
     */
    public abstract void render(Graphics g, boolean firstFrame) throws Exception;


    /**
     * Allows subtype to process keys during {@link #doWork()}.
     *
     * @param  key the key or event code
     * @throws java.lang.Exception
     */
    public void onKey(int key) throws Exception
    {
        // Nothing to do
    }


    /**
     * Overlay hook for subtypes; does nothing by default.
     *
     * @param g the graphics object used for rendering
     * @throws java.lang.Exception
     */
    protected void onOverlay(Graphics g) throws Exception
    {
        // Nothing to do
    }


    protected boolean running;
}
