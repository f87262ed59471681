/*
 * Starts the MIDlet in the emulator and checks that its canvas is the display's current screen.
 * Once the splash ends, it checks that the main menu (scene 1) shows with item 0 chosen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class MidletStartTest
{
  @Test
  public void theEmulatorStartsIAppWithItsCanvasShowingTheSplashThenTheMenu() throws Exception
  {
    MainCanvas canvas = Phone.boot();
    assertSame(canvas, Display.getDisplay(iApp.instance).getCurrent());
    Phone.menu();
    assertEquals(1, MainCanvas.scene);
    assertEquals(0, canvas.menuIndex);
  }
}
