/*
 * Drives the MIDlet's own screens on the canvas iApp creates: the main menu, the help and about
 * pages, the menu sound, the stored settings and the device calls. Each test starts on the main
 * menu at item 0 with the canvas's own loop stopped, so only Phone's frames and key presses move
 * it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The MIDlet's own screens, driven by keys on MainCanvas as iApp creates it. */
public class MainCanvasTest
{
  private MainCanvas canvas;

  @Before
  public void onTheMenu() throws Exception
  {
    canvas = Phone.menu();
    MainCanvas.scene = 1;
    canvas.menuIndex = 0;
  }

  @Test
  public void upAndDownWrapAroundTheMenuAndFireOpensTheChosenItem() throws Exception
  {
    // The menu has five items, 0 to 4. UP from 0 wraps to 4 and DOWN from 4 to 0. Keys 8 and 2
    // move like DOWN and UP, so two 8s reach 2, the next 2 and 8 cancel, and FIRE opens item 2,
    // scene 3.
    Phone.press(-1);
    assertEquals(4, canvas.menuIndex);
    Phone.press(-2);
    assertEquals(0, canvas.menuIndex);
    Phone.press(Canvas.KEY_NUM8);
    Phone.press(Canvas.KEY_NUM8);
    assertEquals(2, canvas.menuIndex);
    Phone.press(Canvas.KEY_NUM2);
    Phone.press(Canvas.KEY_NUM8);
    Phone.press(-6);
    assertEquals(3, MainCanvas.scene);
  }

  @Test
  public void helpAndAboutScrollByThemselvesAndByKeysAndEitherSoftKeyReturns() throws Exception
  {
    canvas.menuIndex = 2;
    Phone.press(-6);
    assertEquals(3, MainCanvas.scene);
    // Help scrolls by itself, one row in 16 frames. DOWN adds one more row, and -7 returns to
    // scene 1.
    Phone.frames(16);
    assertEquals(1, canvas.helpView.firstRow);
    Phone.press(-2);
    assertEquals(2, canvas.helpView.firstRow);
    Phone.press(-7);
    assertEquals(1, MainCanvas.scene);

    // Item 3 opens scene 4. It scrolls one row on DOWN, and -6 returns as well.
    canvas.menuIndex = 3;
    Phone.press(-6);
    assertEquals(4, MainCanvas.scene);
    Phone.press(-2);
    assertEquals(1, canvas.creditsView.firstRow);
    Phone.press(-6);
    assertEquals(1, MainCanvas.scene);
  }

  @Test
  public void everyMenuKeyPlaysTheItemSoundFromTheCommonPackAndStoppingReplaysIt() throws Exception
  {
    // A menu key plays /item.o, read from the engine's resource loader into the private static bgm
    // Sound, which is reached by reflection.
    Phone.press(Canvas.KEY_NUM1);
    assertEquals("/item.o", canvas.currentSound);
    Field field = MainCanvas.class.getDeclaredField("bgm");
    field.setAccessible(true);
    Sound sound = (Sound) field.get(null);
    assertArrayEquals(RpgEngine.resourceLoader.getFile("/item.o"), sound.data);

    // After stopSound the sound still reads as playing, while turning sound off stops it. Sound is
    // turned back on for the other tests.
    MainCanvas.stopSound();
    assertEquals(Sound.SOUND_PLAYING, sound.getState());
    canvas.setSoundEnabled(false);
    assertEquals(Sound.SOUND_STOPPED, sound.getState());
    canvas.setSoundEnabled(true);
  }

  @Test
  public void settingsAreStoredAndReadBackByANewCanvas() throws Exception
  {
    // The settings store holds two records, and vibration starts on.
    RecordStore store = RecordStore.openRecordStore("Sevenstar1.0Setting", false);
    assertEquals(2, store.getNumRecords());
    store.closeRecordStore();
    assertEquals(1, MainCanvas.vibrateOn);

    canvas.setVibrateEnabled(false);
    canvas.setSoundEnabled(false);
    // The statics are reset to 1, so only the new MainCanvas reading the store can bring them back
    // to 0. Its stopped flag is set so its own loop doesn't run.
    MainCanvas.vibrateOn = 1;
    MainCanvas.soundOn = 1;
    MainCanvas again = new MainCanvas();
    again.stopped = true;
    assertEquals(0, MainCanvas.vibrateOn);
    assertEquals(0, MainCanvas.soundOn);
    canvas.setVibrateEnabled(true);
    canvas.setSoundEnabled(true);
  }

  @Test
  public void vibrationAndBacklightReachTheDeviceAndVibrationFollowsItsSetting() throws Exception
  {
    // The backlight is at 100 after start. Each vibrate() is one device call, and none is made
    // while vibration is off.
    assertEquals(100, DeviceControl.lightsLevel);
    int before = DeviceControl.vibraCount;
    MainCanvas.vibrate();
    assertEquals(before + 1, DeviceControl.vibraCount);
    canvas.setVibrateEnabled(false);
    MainCanvas.vibrate();
    assertEquals(before + 1, DeviceControl.vibraCount);
    canvas.setVibrateEnabled(true);
    assertTrue(MainCanvas.vibrateOn == 1);
  }
}
