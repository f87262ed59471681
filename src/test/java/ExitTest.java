/*
 * Checks that firing on main-menu item 4 ends the MIDlet. Afterwards iApp.instance is cleared and
 * the emulator's current MIDlet is no longer the one the harness started.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
  @Test
  public void exitOnTheMenuDestroysTheMidlet() throws Exception
  {
    MainCanvas canvas = Phone.menu();
    canvas.menuIndex = 4;
    Phone.display().keyPressed(-6);
    Phone.waitFor(new Phone.Condition()
    {
      public boolean holds()
      {
        return iApp.instance == null;
      }
    });
    assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
  }
}
