/*
 * Plays a new game with the keys a player would press and checks walking, scrolling, talking, the
 * shop, the smith, battles, the icon bar menus, saving and map changes. The random source is
 * seeded with 7, so what the game draws from iApp.random repeats from run to run. Helpers turn
 * actions into key presses and frames run one update at a time: walking holds a key, chasing
 * steers step by step, talking waits for state 102 and battles wait for the battle menu. Each test
 * begins again from the main menu, with the map in state 101 and no script running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * The game's jobs, played with keys from the main menu: RpgEngine as MainCanvas starts it, with
 * the packs in the jar. The town (m1.pak) starts the player at cell (5,5), the elder at (3,2),
 * the merchant at (2,6), the smith at (8,2); its door at (11,5) leads to the field (m2.pak).
 */
public class GameTest
{
  /**
   * These are the key codes the emulator sends for the arrows and the two soft keys. -6 acts as
   * confirm and -7 opens and closes the icon bar.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -6, MENU = -7;

  static RpgEngine game()
  {
    return MainCanvas.startScene;
  }

  static Player player()
  {
    return RpgEngine.player;
  }

  @Before
  public void newGame() throws Exception
  {
    Phone.newGame(7);
  }

  /** n steps of the player, one a frame. */
  static void walk(int key, int n) throws InterruptedException
  {
    // The press itself takes the first step, so holding the key for n-1 more frames gives n steps.
    Phone.hold(key, n - 1);
  }

  /** Presses fire until the dialog is closed. */
  static void readDialog() throws InterruptedException
  {
    // Capped at 10 presses so a dialog that never closes fails the test rather than looping
    // forever. The frame after each press lets the engine leave state 102.
    for (int i = 0; i < 10 && game().state == 102; i++)
    {
      Phone.press(FIRE);
      Phone.frames(1);
    }
  }

  static void throughTheDoor() throws InterruptedException
  {
    // The player starts at cell (5,5) and the door is at (11,5), six cells to the right, so 30
    // steps is more than enough. idle then waits for the field's script to finish.
    walk(RIGHT, 30);
    Phone.idle();
  }

  /** Walks towards the NPC until its script starts. */
  static void chase(Player npc) throws InterruptedException
  {
    // Each round steps along the axis with the larger gap, and ties go vertical. For example,
    // dx=32 and dy=-16 gives RIGHT. It stops when the NPC's script takes the game out of state
    // 101, after at most 100 rounds.
    for (int i = 0; i < 100 && game().state == 101; i++)
    {
      int dx = npc.x - player().x;
      int dy = npc.y - player().y;
      walk(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP), 1);
      Phone.frames(1);
    }
  }

  /** Fire at the NPC faced, until its script opens a dialog. */
  static void talk() throws InterruptedException
  {
    Phone.press(FIRE);
    // Gives the script started by fire up to 10 frames to open its dialog, and fails otherwise.
    Phone.framesUntil(new Phone.Condition()
    {
      public boolean holds()
      {
        return game().state == 102;
      }
    }, 10);
  }

  /** Runs battle frames until the menu takes keys again or the battle is over. */
  static void battleTurn()
  {
    Phone.framesUntil(new Phone.Condition()
    {
      public boolean holds()
      {
        // The battle menu's cursor being enabled marks the player's turn. The wait gives up after
        // 300 frames.
        return game().mainMenu.cursorEnabled || game().state != 109;
      }
    }, 300);
  }

  @Test
  public void aNewGameWalksTheTownWithWallsNpcsAndAScrollingMap() throws Exception
  {
    // The town has 12 columns and five NPCs. The player's cell (5,5) is pixel (80,80), so cells
    // are 16 pixels.
    assertEquals(12, game().mapCols);
    assertEquals(5, RpgEngine.npcList.size());
    assertEquals(80, player().x);
    assertEquals(80, player().y);
    Player villager = (Player) RpgEngine.npcList.elementAt(4);
    int villagerX = villager.x, villagerY = villager.y;

    // Two steps right move x from 80 to 88 and the map offset by -8, so the view scrolls with the
    // player.
    int offset = game().mapOffsetX;
    walk(RIGHT, 2);
    assertEquals(88, player().x);
    assertEquals(offset - 8, game().mapOffsetX);
    // Key 2 walks up like UP and stops at y 16 with the vertical offset at 0. Key 8 walks down
    // like DOWN, to y 96.
    walk(Canvas.KEY_NUM2, 30);
    assertEquals(16, player().y);
    assertEquals(0, game().mapOffsetY);
    walk(Canvas.KEY_NUM8, 20);
    assertEquals(96, player().y);
    walk(LEFT, 12);
    assertEquals(48, player().x);
    // Twelve steps left stop at pixel (48,96), cell (3,6), beside the merchant at (2,6), and
    // npcCursor is 2.
    assertEquals(2, game().npcCursor);
    // The villager, NPC 4, has moved on its own during these frames.
    assertTrue(villager.x != villagerX || villager.y != villagerY);
  }

  @Test
  public void talkingToTheElderPagesHisWordsAndGivesGoldAndASpellOnce() throws Exception
  {
    // Twelve steps up and five left take the player beside the elder at (3,2).
    walk(UP, 12);
    walk(LEFT, 5);
    talk();
    assertTrue(RpgEngine.dialogLines.length > 2);
    // With more than two lines, FIRE turns to the next line instead of closing the dialog.
    Phone.press(FIRE);
    assertEquals(1, game().dialogLine);
    readDialog();
    Phone.idle();
    // The gift takes gold from 100 to 200, teaches one spell and sets gift to 1. On the second
    // talk the text differs and gold stays at 200.
    assertEquals(200, player().money);
    assertEquals(1, game().learnedCount);
    assertEquals(1, game().findVariable("gift"));

    talk();
    assertTrue(RpgEngine.dialogLines[0].startsWith("郊外"));
    readDialog();
    Phone.idle();
    assertEquals(200, player().money);
  }

  @Test
  public void aBattleIsFoughtWithEveryCommandAndWonForExpGoldAndALevel() throws Exception
  {
    // Item 0 is put in the bag so the battle's item command has something to use. The bag is first
    // opened on the map through the icon bar's second icon.
    RpgEngine.bagItems.addElement("0");
    Phone.press(MENU);
    Phone.press(RIGHT);
    Phone.press(FIRE); // the bag, looked at on the map
    Phone.press(MENU);
    throughTheDoor();
    assertEquals(1, game().findVariable("map"));
    // On the field, NPC 1's script starts the battle (state 109) once its dialog is read.
    Player bandit = game().getNpc(1);
    chase(bandit);
    readDialog();
    assertEquals(109, game().state);
    battleTurn();

    // The battle menu runs attack 0, defend 1, item 2, flee 3. Defending leaves the bandit at 800
    // while the player loses hp.
    Phone.press(RIGHT);
    Phone.press(FIRE); // defend
    battleTurn();
    int hp = player().hp;
    assertTrue(hp < 200);
    assertEquals(800, bandit.hp);

    // The cursor stays where the last command left it, so LEFT from defend reaches attack. One
    // blow takes the bandit from 800 to 300.
    Phone.press(LEFT);
    Phone.press(FIRE); // attack
    battleTurn();
    assertEquals(300, bandit.hp);

    // Two RIGHTs from attack reach item. FIRE opens the bag, and the next two FIREs pick and use
    // 奶酪, emptying the bag.
    Phone.press(RIGHT);
    Phone.press(RIGHT);
    Phone.press(FIRE); // item
    Phone.press(FIRE);
    Phone.press(FIRE); // 奶酪
    battleTurn();
    assertTrue(RpgEngine.bagItems.isEmpty());

    Phone.press(RIGHT);
    // From item, one RIGHT reaches flee. Fleeing is back on the map at once, with no frames run,
    // and the bandit is still one of two NPCs.
    Phone.press(FIRE); // flee
    assertEquals(101, game().state);
    assertEquals(2, RpgEngine.npcList.size());

    chase(bandit);
    readDialog();
    battleTurn();
    // The second battle is won: the bandit leaves the NPC list and the exp earned lifts the player
    // to level 2.
    Phone.press(FIRE);
    battleTurn();
    Phone.idle();
    assertEquals(1, RpgEngine.npcList.size());
    assertEquals(2, player().level);
    assertTrue(player().exp >= 52);
  }

  @Test
  public void aLostBattleEndsTheGameOnTheMainMenu() throws Exception
  {
    throughTheDoor();
    chase(game().getNpc(1));
    readDialog();
    battleTurn();
    // With hp at 1, the player defends (RIGHT, FIRE). The enemy's blow then ends the game on the
    // main menu, scene 1.
    player().hp = 1;
    Phone.press(RIGHT);
    Phone.press(FIRE);
    Phone.framesUntil(new Phone.Condition()
    {
      public boolean holds()
      {
        return MainCanvas.scene == 1;
      }
    }, 300);
    assertTrue(player().hp <= 0);
  }

  @Test
  public void theMerchantSellsWhatGoldPaysForAndBuysItBackAtHalf() throws Exception
  {
    // Four steps down and nine left reach the merchant at (2,6). Two frames after his dialog, the
    // shop shows in state 110.
    walk(DOWN, 4);
    walk(LEFT, 9);
    talk();
    readDialog();
    Phone.frames(2);
    assertEquals(110, game().state);
    Phone.press(FIRE); // buy
    Phone.press(FIRE); // 奶酪
    Phone.press(FIRE); // yes
    // Item 0 costs 20, so the new game's 100 gold drops to 80.
    assertEquals(80, player().money);
    assertEquals("0", RpgEngine.bagItems.elementAt(0));
    // Nine DOWNs reach the last stock item, at 999. With 80 gold the buy fails with a message, and
    // bag and gold stay as they were.
    for (int i = 0; i < 9; i++)
    {
      Phone.press(DOWN);
    }
    Phone.press(FIRE); // 必杀符, 999
    Phone.press(FIRE);
    assertEquals("金币不足！", RpgEngine.messageLines[0]);
    assertEquals(1, RpgEngine.bagItems.size());
    assertEquals(80, player().money);
    Phone.idle();

    talk();
    readDialog();
    Phone.frames(2);
    // DOWN picks sell instead of buy. Selling item 0 back at half its price of 20 gives 10, so
    // gold goes from 80 to 90.
    Phone.press(DOWN);
    Phone.press(FIRE); // sell
    Phone.press(FIRE);
    Phone.press(FIRE);
    assertEquals(90, player().money);
    assertTrue(RpgEngine.bagItems.isEmpty());
  }

  @Test
  public void theSmithRaisesTheSwordOnce() throws Exception
  {
    // The smith stands at (8,2). His work sets weaponLevel to 1 and adds bonus 1 to the base
    // attack 30 and defense 20. Attack reads 130 after a second visit, so that bonus is 100, and a
    // second visit adds nothing.
    walk(UP, 12);
    walk(RIGHT, 9);
    talk();
    readDialog();
    Phone.idle();
    assertEquals(1, game().weaponLevel);
    assertEquals(30 + Assets.swordAttackBonus[1], player().attack);
    assertEquals(20 + Assets.swordDefenseBonus[1], player().defense);
    talk();
    readDialog();
    Phone.idle();
    assertEquals(1, game().weaponLevel);
    assertEquals(130, player().attack);
  }

  @Test
  public void theIconBarShowsStatusUsesItemsListsMagicAndSetsTheSystem() throws Exception
  {
    throughTheDoor();
    // A spell and three items are added straight through the engine so the menus below have
    // entries.
    game().learnMagic(0, false);
    RpgEngine.bagItems.addElement("0");
    RpgEngine.bagItems.addElement("5");
    RpgEngine.bagItems.addElement("4");
    player().hp = 100;

    // The first icon is status, state 107. Its labels show exp 10 and hp 100, and MENU closes it.
    Phone.press(MENU);
    Phone.press(FIRE);
    assertEquals(107, game().state);
    assertEquals("经验：10", game().statusMenu.labels[1]);
    assertEquals("生命：100", game().statusMenu.labels[3]);
    Phone.press(MENU);

    // The second icon is items. 奶酪 heals 30, taking hp from 100 to 130. 魔剑符 is refused off battle
    // with a message in state 104 and stays in the bag, leaving two items.
    Phone.press(MENU);
    Phone.press(RIGHT);
    Phone.press(FIRE);
    Phone.press(FIRE);
    Phone.press(FIRE); // 奶酪
    assertEquals(130, player().hp);
    Phone.press(FIRE);
    Phone.press(FIRE); // 魔剑符, for battles only
    assertEquals(104, game().state);
    assertEquals(2, RpgEngine.bagItems.size());
    Phone.idle();

    // The icon bar keeps its cursor on items, so this use of 回城符 takes the player to map 0 and its
    // five NPCs.
    Phone.press(MENU);
    Phone.press(FIRE);
    Phone.press(DOWN);
    Phone.press(FIRE);
    Phone.press(FIRE); // 回城符
    Phone.idle();
    assertEquals(0, game().findVariable("map"));
    assertEquals(5, RpgEngine.npcList.size());

    // From items at 1, two RIGHTs reach magic at 3 (state 118). One more RIGHT later reaches the
    // system menu at 4 (state 108).
    Phone.press(MENU);
    Phone.press(RIGHT);
    Phone.press(RIGHT);
    Phone.press(FIRE);
    assertEquals(118, game().state);
    assertEquals("火魔法", game().magicMenu.labels[0]);
    Phone.press(MENU);

    Phone.press(MENU);
    Phone.press(RIGHT);
    Phone.press(FIRE);
    assertEquals(108, game().state);
    // The system menu's rows are save 0, sound 2, vibration 3, and main menu 4. Each FIRE on a
    // toggle row flips its setting and label, and row 4 leaves to scene 1.
    Phone.press(DOWN);
    Phone.press(DOWN);
    Phone.press(FIRE);
    assertEquals(0, MainCanvas.soundOn);
    assertEquals("音效:关", game().settingsMenu.labels[2]);
    Phone.press(DOWN);
    Phone.press(FIRE);
    assertEquals(0, MainCanvas.vibrateOn);
    Phone.press(UP);
    Phone.press(FIRE);
    Phone.press(DOWN);
    Phone.press(FIRE);
    assertEquals(1, MainCanvas.soundOn);
    assertEquals(1, MainCanvas.vibrateOn);
    Phone.press(DOWN);
    Phone.press(FIRE);
    assertEquals(1, MainCanvas.scene);
  }

  @Test
  public void aSavedGameIsContinuedFromTheMainMenu() throws Exception
  {
    // With the save store deleted, the second main-menu item falls back to a new game at pixel
    // (80,80).
    RecordStorage.deleteStore("Sevenstar1.0Role");
    Phone.canvas.loadGameAssets();
    Phone.press(DOWN);
    Phone.press(FIRE); // 旧的回忆 with no save: a new game
    Phone.idle();
    assertEquals(80, player().x);

    walk(UP, 12);
    walk(LEFT, 5);
    talk();
    readDialog();
    Phone.idle();
    walk(RIGHT, 12);
    talk();
    readDialog();
    Phone.idle();
    // Before saving, the game gains the elder's gift, the smith's sword, item 3 and a spot three
    // steps into the field with its scroll offset.
    RpgEngine.bagItems.addElement("3");
    walk(DOWN, 12);
    throughTheDoor();
    walk(RIGHT, 3);
    int x = player().x, y = player().y, offsetX = game().mapOffsetX;
    // Four RIGHTs from status reach the system icon, and its first row saves.
    Phone.press(MENU);
    for (int i = 0; i < 4; i++)
    {
      Phone.press(RIGHT);
    }
    Phone.press(FIRE);
    Phone.press(FIRE); // save
    Phone.idle();
    // Four DOWNs reach row 4 of the system menu, which returns to the main menu.
    Phone.press(MENU);
    Phone.press(FIRE);
    for (int i = 0; i < 4; i++)
    {
      Phone.press(DOWN);
    }
    Phone.press(FIRE); // back to the main menu
    assertEquals(1, MainCanvas.scene);

    // Continuing restores every figure as it was saved: map 1 with its two NPCs, the variables,
    // position, scroll, gold, sword and bag.
    Phone.press(DOWN);
    Phone.press(FIRE); // 旧的回忆
    Phone.idle();
    assertEquals(1, game().findVariable("map"));
    assertEquals(1, game().findVariable("gift"));
    assertEquals(2, RpgEngine.npcList.size());
    assertEquals(x, player().x);
    assertEquals(y, player().y);
    assertEquals(offsetX, game().mapOffsetX);
    assertEquals(200, player().money);
    assertEquals(1, game().weaponLevel);
    assertEquals(130, player().attack);
    assertEquals("3", RpgEngine.bagItems.elementAt(0));
  }

  @Test
  public void aDoorCellLeadsToTheFieldAndBackAndASignInTheWallSpeaks() throws Exception
  {
    // savePath follows the map: map 1 is m2.pak and, after walking left back through the door, map
    // 0 is m1.pak.
    throughTheDoor();
    assertEquals(1, game().findVariable("map"));
    assertEquals("m2.pak", RpgEngine.savePath);
    walk(LEFT, 12);
    Phone.idle();
    assertEquals(0, game().findVariable("map"));
    assertEquals("m1.pak", RpgEngine.savePath);

    // Sixteen steps up, three right and one up face a sign in the wall. FIRE shows its text as a
    // message in state 104 after one frame.
    walk(UP, 16);
    walk(RIGHT, 3);
    walk(UP, 1);
    Phone.press(FIRE);
    Phone.frames(1);
    assertEquals(104, game().state);
    assertEquals("东：郊外", RpgEngine.messageLines[0]);
  }
}
