package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound: tone playback is the phone's
 * sound device, so this plain stand-in plays nothing.
 */
public class Sound
{
    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type)
    {
    }

    public void play(int loop)
    {
    }

    public void stop()
    {
    }
}
