/*
 * Plays the bundled /melody.mid as an endlessly looping MIDI track through one shared static
 * Player. The constructor must run before play, stop or release, which all use that player. play
 * applies volumeLevel and sets GameScreen.musicPlaying, and stop clears the flag. release closes
 * the player and nulls the static references, after which play and stop throw
 * NullPointerException.
 */
package main;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{

    private static Player player;
	/**
	 * Volume in steps of ten: play sets the control to volumeLevel * 10, so 5 gives 50 on the
	 * 0–100 scale.
	 */
	public static int volumeLevel = 0;
    public static VolumeControl volumeControl;

    public MusicPlayer(GameScreen main) throws IOException, MediaException
    {
        try
        {
            InputStream is = getClass().getResourceAsStream("/melody.mid");
            player = Manager.createPlayer(is, "audio/midi");
            // A loop count of -1 repeats the track without end.
            player.setLoopCount(-1);
			player.prefetch();
            player.realize();
           volumeControl = (VolumeControl) player.getControl("VolumeControl");
            // getControl returns null when the device has no volume control, so the level is set
            // only when one exists.
            if (volumeControl != null) {
                volumeControl.setLevel(50);
            }
            is.close();
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    public static void play() throws MediaException
    {
        try
        {
            if (volumeControl != null) {
                volumeControl.setLevel(volumeLevel * 10);
            }
			// The flag is set before start, so it is already true if start throws.
			GameScreen.musicPlaying = true;
            player.start();
        }
        catch (MediaException e)
        {
            throw rethrow(e);
        }
    }

    public static void stop()
    {
        try
        {
            player.stop();
			GameScreen.musicPlaying = false;
        }
        catch (MediaException e)
        {
            e.printStackTrace();
        }
    }

    public static void release()
    {
        try
        {
            player.stop();
            player.close();
            volumeControl = null;
            player = null;
            System.gc();
        }
        catch (MediaException e)
        {
            e.printStackTrace();
        }
    }

    // przekazuje wyjatek dalej bez deklarowania go
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
