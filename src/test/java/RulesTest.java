/*
 * Calls the engine's rule methods directly on a new game seeded with 3 in the town. Checked are
 * variables and conditions, the script if, the damage ranges, levels, buying, a battle's end, NPC
 * commands and save and load. Some tests set fields such as state or npcCursor by hand, to put the
 * engine where a rule applies without playing up to it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules the game's jobs rest on, on a new game in the town as the main menu starts it. */
public class RulesTest
{
  private RpgEngine game;
  private Player player;

  @Before
  public void newGame() throws Exception
  {
    game = Phone.newGame(3);
    player = RpgEngine.player;
  }

  @Test
  public void conditionsCompareAVariableAndAddKeepsWhatSetChanges()
  {
    // add creates n at 5. Conditions compare with <, =, > and ! for not equal. A name never added
    // compares as 0.
    game.runCommand("add(n,5)");
    assertTrue(game.evalCondition("n<6"));
    assertFalse(game.evalCondition("n<5"));
    assertTrue(game.evalCondition("n=5"));
    assertTrue(game.evalCondition("n>4"));
    assertFalse(game.evalCondition("n>5"));
    assertTrue(game.evalCondition("n!4"));
    assertFalse(game.evalCondition("n!5"));
    assertTrue(game.evalCondition("unknown=0"));

    // Once n exists, set makes it 7 and a later add leaves it at 7, so add only creates. Lookup
    // ignores case, so N finds n. set on a new name creates nothing, leaving index -1.
    game.runCommand("set(n,7)");
    game.runCommand("add(n,1)");
    assertEquals(7, game.findVariable("N"));
    game.runCommand("set(missing,3)");
    assertEquals(-1, game.findVariableIndex("missing"));
  }

  @Test
  public void ifJumpsPastItsLabelOnlyWhenItHolds()
  {
    // smith.spt's first two steps open a dialog that depends on sword. With sword unset it is the
    // text about your sword; with sword at 1 the if jumps to the other text.
    game.loadScript("/smith.spt");
    game.stepScript();
    game.stepScript();
    assertEquals(102, game.state);
    assertTrue(RpgEngine.dialogLines[0].startsWith("你的铁剑"));

    game.runCommand("set(sword,1)");
    game.loadScript("/smith.spt");
    game.stepScript();
    game.stepScript();
    assertTrue(RpgEngine.dialogLines[0].startsWith("好好使用"));
  }

  @Test
  public void attackAndDefendDamageStayInTheirRanges()
  {
    // Player attack 30 against the elder's defense 10 deals 80–119% of 30 less 40–59% of 10. That
    // is between 24-5=19 and 35-4=31. Defending (1) zeroes playerAttack, and both damages stay
    // under 10.
    game.npcCursor = 1; // the elder: attack 10, defense 10
    for (int i = 0; i < 200; i++)
    {
      game.computeBattleStats(0);
      assertTrue(game.damageDealt >= 30 * 80 / 100 - 10 * 59 / 100);
      assertTrue(game.damageDealt <= 30 * 119 / 100 - 10 * 40 / 100);
      assertTrue(game.playerDamage >= 0 && game.playerDamage < 10);

      game.computeBattleStats(1);
      assertEquals(0, game.playerAttack);
      assertTrue(game.damageDealt >= 0 && game.damageDealt < 10);
      assertTrue(game.playerDamage >= 0 && game.playerDamage < 10);
    }
  }

  @Test
  public void levelsNeedMoreExpAndRaiseTheFigures()
  {
    // Level 2 needs 40 exp. A level adds 20% to max hp, attack and defense (200→240, 30→36, 20→24)
    // and refills hp. The need then grows to 120, 240 and 240×180%.
    assertEquals(40, game.getExpNeeded());
    game.levelUp();
    assertEquals(2, player.level);
    assertEquals(240, player.maxHp);
    assertEquals(240, player.hp);
    assertEquals(36, player.attack);
    assertEquals(24, player.defense);
    assertEquals(120, game.getExpNeeded());
    game.levelUp();
    assertEquals(240, game.getExpNeeded());
    game.levelUp();
    assertEquals(240 * 180 / 100, game.getExpNeeded());
  }

  /** The merchant's shop (state 111) is where addItem charges. */
  private void buy(int itemId)
  {
    // addItem charges only in state 111, the shop.
    game.state = 111;
    game.addItem(itemId, false);
  }

  @Test
  public void buyingNeedsTheWholePriceAndRoomInTheBag()
  {
    // Item 0 costs 20. Twenty gold buys one and leaves 0, and a second buy fails with the bag
    // unchanged.
    player.money = 20;
    buy(0);
    assertEquals(0, player.money);
    assertEquals(1, RpgEngine.bagItems.size());
    buy(0);
    assertEquals("金币不足！", RpgEngine.messageLines[0]);
    assertEquals(1, RpgEngine.bagItems.size());

    // The bag already holds one item, so 29 buys of item 1 at 30 fill it to 30 and the rest fail.
    // Gold goes 10000 - 870 = 9130.
    player.money = 10000;
    for (int i = 0; i < 40; i++)
    {
      buy(1);
    }
    assertEquals(30, RpgEngine.bagItems.size());
    assertEquals("物品箱已满！", RpgEngine.messageLines[0]);
    assertEquals(10000 - 29 * 30, player.money);

    RpgEngine.bagItems.removeAllElements();
    game.state = 109; // a won battle's drop costs nothing
    player.money = 0;
    game.addItem(3, false);
    assertEquals(0, player.money);
    assertEquals(1, RpgEngine.bagItems.size());
  }

  @Test
  public void aWinOverAnEnemyOfAttackBelowTenEndsTheBattle()
  {
    // After a win over an enemy with attack 1, finishState(157) puts the game back on the map,
    // state 101.
    game.npcCursor = 1; // the elder
    game.getNpc(1).attack = 1;
    game.finishState(157);
    assertEquals(101, game.state);
  }

  @Test
  public void scriptCommandsTurnAndHideAnNpc()
  {
    // The letter r turns NPC 1 to direction 4, and setNpcShow false clears its visible flag.
    game.runCommand("moveNpcTo(1,r)");
    assertEquals(4, game.getNpc(1).direction);
    game.runCommand("setNpcShow(1,false)");
    assertFalse(game.getNpc(1).visible);
  }

  @Test
  public void saveAndLoadKeepEveryFigure()
  {
    // Every figure is set to an unusual value, saved, overwritten, then loaded. Position is left
    // alone, so x and y must come back as they were.
    int x = player.x, y = player.y;
    player.level = 3;
    player.exp = 77;
    player.money = 555;
    player.hp = 123;
    player.maxHp = 321;
    player.attack = 44;
    player.defense = 33;
    player.direction = 4;
    game.expBase = 99;
    game.weaponLevel = 2;
    game.runCommand("set(gift,1)");
    RpgEngine.bagItems.addElement("7");
    game.saveGame();

    player.level = player.exp = player.money = player.hp = player.maxHp = 1;
    player.attack = player.defense = 1;
    game.expBase = game.weaponLevel = 0;
    game.runCommand("set(gift,0)");
    RpgEngine.bagItems.removeAllElements();
    game.loadGame();

    assertEquals(3, player.level);
    assertEquals(77, player.exp);
    assertEquals(555, player.money);
    assertEquals(123, player.hp);
    assertEquals(321, player.maxHp);
    assertEquals(44, player.attack);
    assertEquals(33, player.defense);
    assertEquals(4, player.direction);
    assertEquals(x, player.x);
    assertEquals(y, player.y);
    assertEquals(99, game.expBase);
    assertEquals(2, game.weaponLevel);
    assertEquals(1, game.findVariable("gift"));
    assertEquals("7", RpgEngine.bagItems.elementAt(0));
  }
}
