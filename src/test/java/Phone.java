import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: starts iApp once per test JVM in MicroEmulator's headless device (record stores
 * in memory), then drives its MainCanvas: keys in, one update() a frame.
 */
public class Phone
{
  public static MainCanvas canvas;
  public static iApp midlet;

  public interface Condition
  {
    boolean holds();
  }

  /** The MIDlet as the emulator starts it, its canvas current on the display. */
  public static MainCanvas boot() throws Exception
  {
    if (canvas == null)
    {
      System.setProperty("java.awt.headless", "true");
      Headless.main(new String[] {"--appclassloader", "system", "iApp"});
      waitFor(new Condition()
      {
        public boolean holds()
        {
          return iApp.instance != null
              && Display.getDisplay(iApp.instance).getCurrent() == iApp.canvas;
        }
      });
      canvas = iApp.canvas;
      midlet = iApp.instance;
    }
    return canvas;
  }

  /**
   * Waits for the splash to end on the main menu, then stops the canvas's own loop: the test then
   * runs the frames.
   */
  public static MainCanvas menu() throws Exception
  {
    final MainCanvas c = boot();
    if (c.stopped)
    {
      return c;
    }
    waitFor(new Condition()
    {
      public boolean holds()
      {
        return MainCanvas.scene == 1;
      }
    });
    c.stopped = true;
    Thread.sleep(300);
    return c;
  }

  /** A new game from the main menu, as the player starts it, run until the map waits for keys. */
  public static RpgEngine newGame(long seed) throws Exception
  {
    menu();
    iApp.random = new java.util.Random(seed);
    canvas.loadGameAssets();
    press(-6);
    idle();
    return MainCanvas.startScene;
  }

  /** Runs frames until the map is shown and no script is running. */
  public static void idle()
  {
    framesUntil(new Condition()
    {
      public boolean holds()
      {
        return MainCanvas.startScene.state == 101 && RpgEngine.scriptState == 5;
      }
    }, 300);
  }

  public static void waitFor(Condition condition) throws InterruptedException
  {
    for (int i = 0; i < 200 && !condition.holds(); i++)
    {
      Thread.sleep(50);
    }
    if (!condition.holds())
    {
      throw new AssertionError("timed out");
    }
  }

  public static void frames(int n)
  {
    for (int i = 0; i < n; i++)
    {
      canvas.update();
    }
  }

  /** Runs frames until the condition holds; fails after max frames. */
  public static void framesUntil(Condition condition, int max)
  {
    for (int i = 0; i < max && !condition.holds(); i++)
    {
      canvas.update();
    }
    if (!condition.holds())
    {
      throw new AssertionError("not reached in " + max + " frames");
    }
  }

  public static DisplayAccess display()
  {
    return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  }

  /** A key pressed and released on the phone, handled on the emulator's event thread. */
  public static void press(int key) throws InterruptedException
  {
    display().keyPressed(key);
    display().keyReleased(key);
    settle();
  }

  /** Holds a key down for n frames. */
  public static void hold(int key, int n) throws InterruptedException
  {
    display().keyPressed(key);
    settle();
    frames(n);
    display().keyReleased(key);
    settle();
  }

  /** Waits until the emulator has handled every event sent before. */
  public static void settle() throws InterruptedException
  {
    final boolean[] done = new boolean[1];
    Display.getDisplay(midlet).callSerially(new Runnable()
    {
      public void run()
      {
        done[0] = true;
      }
    });
    waitFor(new Condition()
    {
      public boolean holds()
      {
        return done[0];
      }
    });
  }
}
