/**
 * Sound of the intro scenes, and the way their vector shapes are drawn.
 */
public final class AudioManager
{

    /** How vector shapes are drawn: 1 filled, 2 as outlines. */
    public static int mode = 1;


    private AudioManager() { }


    /** Stops the music and tone that play. */
    public static final void stopAll()
    {
        SystemUtil.stopMidi();
    }
}
