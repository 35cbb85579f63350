import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** System util class - does stuff you really don't want to do yourself ^^ */
public final class SystemUtil
{
    // -------------------------------------------------------------------------
    //                               Variables
    // -------------------------------------------------------------------------

    // Volume level used for MIDI playback (0-100)
    public static int musicVolume = 75;

    // Timer start time
    private static long startTime;

    // Random seed
    private static int seed = (int)System.currentTimeMillis();

    // Sound/Music on or off?
    private static boolean musicEnabled = true;
    private static boolean vibraEnabled = true;

    // Current players.
    private static Player player = null;
    private static Sound tonePlayer = null;

    // -------------------------------------------------------------------------
    //                           Resource management
    // -------------------------------------------------------------------------

    /** Open a resource and return as a DataInputStream. */
    public static final DataInputStream openResource (String ename)
    {
        // The "/" makes names relative to the JAR root. A missing resource yields a stream over
        // null, whose first use fails; the sound methods catch that.
        return new DataInputStream(AppLink.instance.getClass().getResourceAsStream("/" + ename));
    }

    // -------------------------------------------------------------------------
    //                         Time critical functions
    // -------------------------------------------------------------------------

    /** Resets the timer.
      * Call once the app starts and right before you start waiting a
      * fixed-frame-rate-update loop. */
    public static final void resetTimer ()
    {
        startTime = System.currentTimeMillis();
    }

    /** Measures elapsed time. */
    public static final int elapsedMillis()
    {
        // The int cast wraps after 2^31 ms, about 24.8 days without resetTimer.
        return (int)(System.currentTimeMillis() - startTime);
    }

    /** Waits until frame time millis is reached. */
    public static final void waitUntil (final int tframeTime)
    {
        // A frame time already passed gives zero or less, and sleep returns at once. Example:
        // frame time 40, elapsed 55, no wait.
        sleep(tframeTime - elapsedMillis());
    }

    /** Turns control over to the next Thread for at least the given number of milliseconds. */
    public static final void sleep(final long milliseconds)
    {

        // Wait
        try
        {
            // Zero and negative durations return immediately. An interrupt ends the sleep early
            // and raises no error.
            if (milliseconds>0)
            {
                Thread.sleep(milliseconds);
            }
        }
        catch (Exception sleepInterruptException)
        {
            // If sleeping is interrupted, we can live with a millisecond too early or too late
            // (as long as we remain homogenous)
        }
    }


    // -------------------------------------------------------------------------
    //                           Taming the randomness
    // -------------------------------------------------------------------------

    /** Returns the next quasi-random number starting from the current seed.
      *
      * No synchronization is in place. */
    public static final int nextRandom ()
    {
        // The int product wraps on overflow and % keeps the sign. Results lie strictly between
        // -701239857 and 701239857 and can be negative.
        return seed = ((seed * 214014) + 2531011) % 701239857;
    }

    /** Returns a random number between two values. */
    public static final int randomRange (final int lowValue, final int highValue)
    {
        // Get value.
        int value = nextRandom() % (highValue - lowValue + 1);

        // Invert?
        if (value < 0)
        {
            // highValue - lowValue + 1 must be positive; highValue equal to lowValue - 1 divides
            // by zero. A negative remainder is flipped. Example: randomRange(1, 6) gets value
            // -5..5 and returns 1..6.
            return lowValue - value;
        }
        else
        {
            return lowValue + value;
        }
    }

    // -------------------------------------------------------------------------
    //                               Music
    // -------------------------------------------------------------------------

    /** Change music state. */
    public static final void setMusicEnabled(final boolean musicOn)
    {
        // Stop current sound.
        if (!musicOn)
        {
            // Playback stops before the flag changes; stopMidi does not check it.
            stopMidi();
        }

        // Set state.
        musicEnabled = musicOn;
    }

    /** Do we have music? */
    public final static boolean isMusicEnabled()
    {
        return musicEnabled;
    }

    /** Change vibration state. */
    public static final void setVibraEnabled(final boolean vibraOn)
    {
        // Stop current vibration.
        if (!vibraOn)
        {
            // Stops before clearing the flag, because vibrate does nothing once vibraEnabled is
            // false.
            vibrate(0);
        }

        // Set state.
        vibraEnabled = vibraOn;
    }

    /** Do we have vibration? */
    public final static boolean isVibraEnabled()
    {
        return vibraEnabled;
    }

    // -------------------------------------------------------------------------
    //                                Lighting
    // -------------------------------------------------------------------------

    /** Sets the state of the display backlight. */
    public static final void setLights(final boolean tuiBacklight)
    {
        // Light 0 is switched fully on at 100 or off at 0, with no level in between.
        DeviceControl.setLights(0, tuiBacklight ? 100 : 0);
    }


    // -------------------------------------------------------------------------
    //                                Sound
    // -------------------------------------------------------------------------

    /** Check if device supports .mid playing. */
    public final static boolean supportsMidi()
    {
        // Loop through all known types.
        String typeList[] = Manager.getSupportedContentTypes(null);

        // Queried on every call, including every stopMidi.
        for (int i = 0; i < typeList.length; i++)
        {
            // Check type.
            if (typeList[i].equals("audio/mid") || typeList[i].equals("audio/midi") || typeList[i].equals("audio/x-mid") || typeList[i].equals("audio/x-midi"))
            {
                return true;
            }
        }

        return false;
    }

    /** Plays a one-pitch tone. Requires music to be enabled. */
    public static final void playTone (final String sound_filename, final boolean loop)
    {
        if (musicEnabled)
        {
            // Stop any old sound.
            stopMidi();

            // Open sound file.
            try
            {
                // First we need to extract the bytes.
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataInputStream din = openResource(sound_filename + ".ott");

                // Read file.
                int Ch;

                while ((Ch = din.read()) != -1)
                {
                    bout.write(Ch);
                }

                // Close stream.
                din.close();

                // Create.
                if (bout.size() > 0)
                {
                    // An empty file plays nothing. Looping plays 64 repetitions, not an endless
                    // loop. Any failure returns silently.
                    tonePlayer = new Sound(bout.toByteArray(), Sound.FORMAT_TONE);

                    // Play.
                    tonePlayer.play(loop ? 64 : 1);
                }
            }
            catch (Exception e)
            {
                return;
            }
        }
    }

    /** Stops a playing tone. */
    public static final void stopTone()
    {
        // Continue
        if (tonePlayer != null)
        {
            try
            {
                // Stop and close.
                tonePlayer.stop();
                tonePlayer = null;
            }
            catch (Exception e)
            {
                return;
            }
        }
    }

    /** Plays a .MIDI, or if the phone does not support that, a .ott file. */
    public static final void playMidi(final String sfiles, final boolean tsloop)
    {
        // Debug message
        System.out.println("PlaySound");

        if (musicEnabled)
        {
            // Debug message
            System.out.println("SoundEnabled");

            // Stop any other sound.
            stopMidi();

            // Check if we support MIDI. Fall back to .ott otherwise.
            if (!supportsMidi())
            {
                playTone(sfiles, tsloop);
            }

            // Open sound file.
            try
            {
                // Create sound.
                player = Manager.createPlayer(openResource(sfiles + ".mid"), "audio/midi");

                // Set endless loop, if needed.
                if (tsloop)
                {
                    // -1 loops without end; it is set while the player is still unrealized.
                    player.setLoopCount(-1);
                }

                // Prepare the player.
                player.realize();
                // Volume is looked up after realize and prefetch. A player may lack VolumeControl,
                // hence the null check; musicVolume uses setLevel's 0 to 100 range.
                player.prefetch();

                // Set sound level.
                VolumeControl VC = (VolumeControl)player.getControl("VolumeControl");

                if (VC != null)
                {
                    VC.setLevel(SystemUtil.musicVolume);
                }

                // Play.
                player.start();
            }
            catch (Exception npex)
            {
                // Print stack trace.
                npex.printStackTrace();
            }
        }
    }

    /** Stops a playing MIDI, or .ott. */
    public static final void stopMidi()
    {
        // If we don't support MIDI, we're actually stopping a .ott.
        if (!supportsMidi())
        {
            // When MIDI is unsupported, the current sound is a tone.
            stopTone();
        }

        // Continue
        if(player != null)
        {
            try
            {
                // Stop and close.
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            }
            catch (Exception e)
            {
                return;
            }
        }
    }

    /** Starts vibration. */
    public static final void vibrate (int duration)
    {
        if (vibraEnabled)
        {
            try
            {
                // Start vibrating.
                if (duration > 0)
                {
                    // Frequency 75, duration in milliseconds; zero or less stops vibration.
                    // Nothing happens while vibraEnabled is false, and exceptions are ignored.
                    DeviceControl.startVibra(75, duration);
                }
                else
                {
                    DeviceControl.stopVibra();
                }
            }
            catch (Exception ignore)
            {
            }
        }
    }
}
