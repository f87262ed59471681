/*
 * MIDlet entry point that creates the main canvas, fixes the logical screen size at 128 by 128 and
 * shows the canvas when the application starts. Static fields expose the canvas, the instance, the
 * sizes and a shared Random to the rest of the program.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class iApp extends MIDlet
{


    public static MainCanvas canvas;
    private Display display;
    public static iApp instance;

    public iApp()
    {
        canvas = new MainCanvas();
        canvasWidth = 128;
        canvasHeight = 128;
        viewWidth = canvasWidth;
        viewHeight = canvasHeight;
        display = Display.getDisplay(this);
        instance = this;
    }



    public void startApp() throws MIDletStateChangeException
    {
        display.setCurrent(canvas);
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean arg)
    {
        canvas.stopSound();
    }


    
    public static int canvasWidth, canvasHeight;
    public static int viewWidth, viewHeight;
    public static Random random = new Random();

    /**
     * Runs destroyApp and then tells the platform the MIDlet is done; afterwards instance is null.
     */
    public static void quit()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }


}
