/*
 * Drives a menu-then-game screen flow keyed on the static scene field. 0 shows splash images, 1 is
 * the main menu, 2 hands input, update and paint to an RpgEngine, 3 and 4 show scrolling help and
 * credits text, and -1 marks the engine load in between. The inherited loop calls update every 80
 * ms, which advances the splash, scrolling or engine and requests repaints, while key events
 * switch scenes. Sound and vibration flags are shared statics persisted as two records in a
 * settings store, and one static Sound is replaced whenever a different tone file is requested.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas
    extends LoopCanvas implements SoundListener
{

  public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
      Font.STYLE_BOLD, Font.SIZE_SMALL);

  public static final Font bigFont = Font.getFont(Font.FACE_SYSTEM,
      Font.STYLE_BOLD, Font.SIZE_LARGE);

  /**
   * 1 means sound on, 0 off; playSound also holds it at 0 briefly while swapping the Sound object.
   */
  public static int soundOn;

  /**
   * 1 lets vibrate run, 0 makes it return at once.
   */
  public static int vibrateOn;

  /**
   * Index into Assets.mainMenuItems, wrapped at both ends by keyPressed.
   */
  public int menuIndex;

  /**
   * Menu image pack, created in loadGameAssets and released in enterGame.
   */
  public static PackReader packMain;
  public Image mImage;
  public Image migImage;
  public Image logoImage;
  public Image mainImage;
  public Image arrowDownImage;
  public Image arrowUpImage;
  /**
   * Name of the tone last passed to playSound; it starts as a single space, so the first real name
   * differs and loads a new Sound.
   */
  public String currentSound = " ";

  public PagedGrid creditsView;
  public PagedGrid helpView;
  public static RpgEngine startScene;

  public static int scene;
  /**
   * Passed to the RpgEngine constructor; true only when Continue finds records in the role store.
   */
  public boolean hasRole;

  /**
   * Counts splash updates in scene 0.
   */
  public static int timer;

  public int blinkFrame;

  /**
   * The single Sound instance, static so stopSound can halt it.
   */
  private static Sound bgm;

  public MainCanvas()
  {
    setBacklight(100);
    // The 80 ms loop starts before any image is loaded; scene 0 painting checks each image for
    // null, so early frames draw nothing.
    super.start(80);

    RecordStorage rs = new RecordStorage();
    // Record 1 holds vibrateOn and record 2 soundOn, the order saveSettings writes them in.
    rs.open("Sevenstar1.0Setting");
    if (rs.getRecordCount() > 0)
    {
      MainCanvas.vibrateOn = Tool.parseIntSafe(rs.getRecord(1));
      MainCanvas.soundOn = Tool.parseIntSafe(rs.getRecord(2));
    } else
    {
      // With an empty store, both settings default to on and the two records are created.
      MainCanvas.soundOn = 1;
      MainCanvas.vibrateOn = 1;
      rs.addRecord("1");
      rs.addRecord("1");
    }
    rs.close();
    loadMenuAssets();
  }

  public void loadMenuAssets()
  {
    logoImage = Assets.loadImage("/MB.i");
    mImage = Assets.loadImage("/M.i");
    migImage = Assets.loadImage("/MIG.i");

    scene = 0;
  }

  /**
   * Frees the splash images before reading the menu pack, then opens the shared resource pack that
   * both playSound and RpgEngine read from.
   */
  public void loadGameAssets()
  {
    logoImage = null;
    mImage = null;
    migImage = null;
    Runtime.getRuntime().gc();
    /** 主界面素材 */
    packMain = new PackReader("/ma.pak");
    RpgEngine.resourceLoader = new PackReader("/co.pak");
    mainImage = packMain.getImage("/main.png");
    arrowDownImage = packMain.getImage("/ad.png");
    arrowUpImage = packMain.getImage("/au.png");

    menuIndex = 0;
    scene = 1;
  }

  /**
   * Releases the menu images first to make room for the engine's resources.
   */
  public void enterGame()
  {

    packMain = null;
    mainImage = null;
    arrowDownImage = null;
    arrowUpImage = null;
    Runtime.getRuntime().gc();
    System.out.println("goto_scene -> free memory:" +
                       Runtime.getRuntime().freeMemory());
    // While the engine is being built, scene is -1, which no case in update, paint or keyPressed
    // matches, so nothing touches the half-made engine.
    scene = -1;
    startScene = new RpgEngine(hasRole);//加载进入游戏的时候需要的图片资源，并创建游戏资源
    scene = 2;
  }

  /**
   * In the menu, -1 or 2 moves up, -2 or 8 moves down, -6 selects and * deletes saves; in help and
   * credits, -6 or -7 returns to the menu.
   */
  public void keyPressed(int keyCode)
  {
    switch (scene)
    {
      case 1:
        // The item tone plays on every menu key, before the key itself is examined.
        playSound("/item.o");
        switch (keyCode)
        {
          case -2:
          case Canvas.KEY_NUM8:
            // With n items, moving down from n-1 wraps to 0, and moving up from 0 wraps to n-1.
            if (menuIndex < Assets.mainMenuItems.length - 1)
            {
              menuIndex++;
            } else
            {
              menuIndex = 0;
            }
            break;
          case -1:
          case Canvas.KEY_NUM2:
            if (menuIndex > 0)
            {
              menuIndex--;
            } else
            {
              menuIndex = Assets.mainMenuItems.length - 1;
            }
            break;
          case -6:
            switch (menuIndex)
            {
              case 0: //新游戏
                hasRole = false;
                enterGame();
                break;
              case 1: //继续
                // Continue only decides whether the engine is told a saved role exists; with an
                // empty role store it starts like a new game.
                RecordStorage rs = new RecordStorage();
                rs.open("Sevenstar1.0Role");
                if (rs.getRecordCount() <= 0)
                {
                  hasRole = false;
                } else
                {
                  hasRole = true;
                }
                rs.close();
                enterGame();
                break;
              case 2: //帮助
                String s =
                    "        - 七星传奇 -\n\n       欧戈大陆人魔之间持续三百年的战火终于熄灭了，魔王被人类的魔法封印在大黑山下，封印魔王的是一把七星神剑，剑上镶有七颗具有神力的宝石...\n\n        - 按键说明 -\n \n移动：\n    方向键 或 2,4,6,8\n\n确定：\n    左功能键 或 5\n\n取消及游戏菜单：\n    右功能键\n";

                // The text is wrapped to 20 pixels less than the view width and shown in a
                // scrolling PagedGrid with the cursor and background turned off.
                helpView = new PagedGrid(Tool.wrapText(s, iApp.viewWidth - 20),
                                    -2, 5, 7, 1);
                helpView.cursorEnabled = false;
                helpView.drawBackground = false;
                helpView.columnWidth = iApp.viewWidth;
                helpView.scrolling = true;
                scene = 3;
                break;
              case 3: //关于
                s =
                    "        - 七星传奇 -\n \n版本号：0.0.1\n星河－中国地区发行商\nwww.publisher.example\nDEVTEAM2008版权所有\n客服电话：\n010-12345678\n客服email：\nsupport@publisher.example\n\n         - 制作组 -\n \n游戏引擎：\n    张三\n\n策划及脚本：\n    李四\n\n美工及原画：\n    王五\n\n测试：\n    赵六\n\n游戏设计：\n    张三\n";
                creditsView = new PagedGrid(Tool.wrapText(s, iApp.viewWidth - 20),
                                     -2, 5, 7, 1);
                creditsView.cursorEnabled = false;
                creditsView.drawBackground = false;
                creditsView.columnWidth = iApp.viewWidth;
                creditsView.scrolling = true;
                scene = 4;
                break;
              case 4: //退出
                iApp.quit();
                break;
            }
            // Forces an immediate repaint so the chosen scene appears without waiting for the next
            // loop frame.
            repaint();
            serviceRepaints();
            break;
          case Canvas.KEY_STAR:
            //删除所有存档
            RecordStorage rs1 = new RecordStorage();
            rs1.open("PACK_DB");
            int nums = rs1.getRecordCount();
            for (int i = 0; i < nums; i++)
            {
              RecordStorage.deleteStore(rs1.getRecord(i + 1));
            }
            rs1.close();
            break;
        }
        break;
      case 2: //游戏开始
        startScene.onKeyPressed(keyCode);
        break;
      case 3: //显示帮助内容
        helpView.handleKey(keyCode);
        // Every key is passed on for scrolling, and -7 or -6 also returns to the menu.
        if (keyCode == -7 || keyCode == -6)
        {
          scene = 1;
        }
        repaint();
        break;
      case 4: //关于
        creditsView.handleKey(keyCode);
        if (keyCode == -7 || keyCode == -6)
        {
          scene = 1;
        }
        repaint();
        break;
    }
  }

  /**
   * Only the game scene reacts to key releases.
   */
  public void keyReleased(int keyCode)
  {
    switch (scene)
    {
      case 2: //游戏开始
        startScene.onKeyReleased(keyCode);
        break;
    }
  }

  public void paint(Graphics gc)
  {
    gc.setFont(smallFont);
    long start = System.currentTimeMillis();
    switch (scene)
    {
      case 0:
        if (mImage != null)
          Tool.drawImageCentered(gc, mImage, 6, 96);
        if (migImage != null)
          Tool.drawImageCentered(gc, migImage, 70, 96);
        if (logoImage != null)
          Tool.drawImageCentered(gc, logoImage, 7, 1);
        break;
      case 1:
        gc.drawImage(mainImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // The label is centred: x is half the spare width plus one, at y 85.
        int allW = Tool.smallTextWidth(Assets.mainMenuItems[menuIndex]);
        gc.setColor(0xffffff);
        Tool.drawOutlinedText(gc, Assets.mainMenuItems[menuIndex],
                                    (iApp.viewWidth - allW) / 2 + 1, 85, 0, 0, 0,
                                    0xff, 0xff, 0xff);
        // blinkFrame cycles 0 to 3, moving the arrows in opposite directions: up from y 74 to 77,
        // down from 103 to 100.
        blinkFrame++;
        if (blinkFrame >= 4)
        {
          blinkFrame = 0;
        }
        if (arrowUpImage != null)
        {
          // The arrows share an x centred on a 9-pixel width, offset by one like the label.
          gc.drawImage(arrowUpImage, (iApp.viewWidth - 9) / 2 + 1, 74 + blinkFrame,
                       Graphics.TOP | Graphics.LEFT);
        }
        if (arrowDownImage != null)
        {
          gc.drawImage(arrowDownImage, (iApp.viewWidth - 9) / 2 + 1, 103 - blinkFrame,
                       Graphics.TOP | Graphics.LEFT);
        }
        break;
      case 2: //游戏开始
        startScene.paintScene(gc);
        break;
      case 3: //帮助
        gc.setColor(0x000000);
        gc.fillRect(0, 0, iApp.viewWidth, iApp.viewHeight);
        helpView.paint(gc);
        break;
      case 4: //关于
        gc.setColor(0x000000);
        gc.fillRect(0, 0, iApp.viewWidth, iApp.viewHeight);
        creditsView.paint(gc);
        break;
    }
    gc.setColor(0xffffff);
  }

  /**
   * 播放声音
   * @param soundName String
   */
  public void playSound(String soundName)
  {
    // When the name matches currentSound, the existing Sound is replayed without reloading the
    // data.
    if (soundOn == 0)
    {
      return;
    }
    if (soundName.compareTo(currentSound) != 0)
    {
      byte[] mus = RpgEngine.resourceLoader.getFile(soundName);
      // soundOn stays 0 while the old Sound is stopped and replaced, so its stop event cannot
      // trigger a replay in soundStateChanged mid-swap.
      soundOn = 0;
      if (bgm != null)
      {
        bgm.stop();
      }
      bgm = null;
      Runtime.getRuntime().gc();
      bgm = new Sound(mus, Sound.FORMAT_TONE);
      bgm.setSoundListener(this);
      soundOn = 1;
    }
    currentSound = soundName;
    try
    {
      // Plays once; continuous play comes from soundStateChanged restarting it on each stop.
      bgm.play(1);
    } catch (Exception e)
    {
    }
  }

  public void setBacklight(int level)
  {
    try
    {
      DeviceControl.setLights(0, level);
    } catch (Exception e)
    {
    }
  }

  public void setSoundEnabled(boolean on)
  {
    if (on)
    {
      soundOn = 1;
      // Resumes the last tone right away; in both branches the new flags are then saved.
      playSound(currentSound);
    } else
    {
      // soundOn is cleared before stopping, so the resulting stop event does not replay the tone.
      soundOn = 0;
      stopSound();
    }
    saveSettings();
  }

  public void setVibrateEnabled(boolean on)
  {
    if (on)
    {
      vibrateOn = 1;
    } else
    {
      vibrateOn = 0;
    }
    saveSettings();
  }

  /**
   * 保存设置，置入RMS
   */
  private void saveSettings()
  {
    // The store is deleted and rebuilt so the two values always land at records 1 and 2, where the
    // constructor reads them.
    RecordStorage.deleteStore("Sevenstar1.0Setting");
    RecordStorage rs = new RecordStorage();
    rs.open("Sevenstar1.0Setting");
    rs.addRecord(String.valueOf(vibrateOn));
    rs.addRecord(String.valueOf(soundOn));
    rs.close();
  }

  /**
   * Each SOUND_STOPPED event while sound is on replays the same tone, which makes the music loop.
   */
  public synchronized void soundStateChanged(Sound sound, int event)
  {
    if (event == Sound.SOUND_STOPPED && soundOn == 1)
    {
      playSound(currentSound);
    }
  }

  public static void vibrate()
  {
    if (MainCanvas.vibrateOn == 0)
    {
      return;
    }
    try
    {
      // Frequency 100 for 100 ms, on devices that support it; errors are only logged.
      DeviceControl.startVibra(100, 100);
    } catch (Exception e)
    {
      System.out.println("Vibra Error!");
    }
  }

  /**
   * Stops playback without changing soundOn.
   */
  public static void stopSound()
  {
    if (bgm != null)
    {
      bgm.stop();
    }
  }

  public void update()
  {
    switch (scene)
    {
      case 0:

        // timer is compared before it increments, so the check first passes on the 27th update
        // (old value 26), about 2.2 s at 80 ms; loadGameAssets then sets scene 1, ending the
        // splash.
        if (timer++ > 25)
        {
          loadGameAssets();
        }
        repaint();
        break;
      case 1:
        // The menu repaints every frame so blinkFrame keeps the arrows moving.
        repaint();
        serviceRepaints();
        break;
      case 2: //游戏开始
        startScene.update();
        break;
      case 3: //显示帮助内容
        //主要用于上下偏移
        helpView.updateScroll();
        repaint();
        break;
      case 4: //关于
        //同上
        creditsView.updateScroll();
        repaint();
        break;
    }
  }
}
