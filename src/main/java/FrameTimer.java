/**
 * Frame timer: measures a frame from its start and waits out the rest of it,
 * in the manner of SystemUtil's resetTimer, elapsedMillis and waitUntil.
 */
public final class FrameTimer
{

    private long startTime = System.currentTimeMillis();


    /** Starts a frame. */
    public final void reset()
    {
        startTime = System.currentTimeMillis();
    }


    /** Milliseconds since the frame started. */
    public final int elapsedMillis()
    {
        return (int) (System.currentTimeMillis() - startTime);
    }


    /** Waits until the frame has lasted the given milliseconds. */
    public final void waitFor(long frameMillis)
    {
        SystemUtil.sleep(frameMillis - elapsedMillis());
    }
}
