/*
 * MIDlet entry point: on its first start it loads the configuration, records the display's alpha
 * levels, loads the logo, and runs a GameScreen on its own thread while showing it.
 */
package main;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class game extends MIDlet
{
    public void startApp()
    {
        // startApp runs again each time the MIDlet resumes, so the static flag keeps this setup
        // from running twice.
        if (main_game_running == false)
        {
            main_game_running = true;

            // Built only for its effect on Config's static settings, which are filled before the
            // screen below is created.
            new Config();
            disp = Display.getDisplay(this);
            alphaLevels = disp.numAlphaLevels();
            try
            {
                imgLogo = Image.createImage("/logo.png");
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            MainScreen = new GameScreen(this);

            // The screen runs as a Runnable on a new thread and is also made the current
            // displayable.
            Thread t = new Thread(MainScreen);
            t.start();
            disp.setCurrent(MainScreen);
        }
    }

    public void pauseApp()
    {
    }

    public void exit()
    {
        destroyApp(false);
        notifyDestroyed();
    }

    /**
     * Returns null instead of throwing when the image cannot be loaded, so callers must check for
     * it.
     */
    public static Image loadImage (String path)
    {
        Image  img;

        try
        {
            img = Image.createImage (path);
        }
        catch (Throwable t)
        {
            img = null;
        }

        return img;
    }
    public void destroyApp(boolean unconditional)
    {
    }

    private GameScreen MainScreen;
    public static Display disp;

    public static boolean main_game_running = false;
    public static int alphaLevels = 0;
    public static Image imgLogo;
}
