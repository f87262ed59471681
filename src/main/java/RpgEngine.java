/*
 * A state-driven engine for a tile-map role-playing game on a MIDP phone. It runs scripts, map
 * walking, dialogs, menus, turn-based battles, pack downloads and saving. A host calls update()
 * once per tick. That call runs one script line, advances the logic for the current `state`, and
 * then either steps the timed animation in `transitionState` through updateFrame() or repaints the
 * whole screen. paintScene() picks its layers from the same `state`, and the key callbacks and
 * onSelect() route input by it too. Scripts, the map, NPCs and saved variables live in static
 * fields shared by all these paths. Many commands pause the script with state 4 until a timer, key
 * or animation sets it back to 3.
 */
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The menu grids call back into onSelect() and the downloader calls back into onDownloadEvent(),
 * so one object owns all input and download progress.
 */
public class RpgEngine implements GridListener,DownloadListener
{
/**
 * Battle backdrop loaded by startBattle(). It is drawn under states 109, 115 and 116 and dropped
 * when a battle ends in finishState(157).
 */
public static Image bgImage;
public final int screenMode=2;
public static String emptyStr="";
/**
 * Selects the timed animation that updateFrame() advances each tick; finishState() sets it to -1
 * so nothing advances until enterState() starts another.
 */
public static int transitionState;
/**
 * Starts at 103, so the first frames paint the loading screen until a script or menu moves the
 * engine to another state.
 */
public int state=103;
public boolean keyUp,keyDown,keyLeft,keyRight,keyFire;
public boolean transitioning,showingEnemyHit,showingDamage,playerHit,fightStart;
/**
 * Particle records reuse the Stats fields; spawnParticles() sets the meaning of each field.
 */
public Stats[] particles;
/**
 * slideX grows from 0 to 20 in steps of 5 while the battle HUD slides in, and paintHud() draws the
 * fighters only once it reaches 20.
 */
public int frameCounter,slideX;
/**
 * flashTimer counts frames of the enemy-attack transition; effectFrame counts frames of a special
 * attack effect and is advanced by paintHud() itself.
 */
public int flashTimer,effectFrame;
public static String gameTitle="游戏";
public static PackReader packLoader;
public static PackReader resourceLoader;
public int expBase;

//System Menu
public int returnState;

//Battle
public int weaponLevel;
public static String bgName;
/**
 * Per-turn battle numbers: damageDealt goes to the enemy in finishState(153) and playerDamage to
 * the player in finishState(155); the timers drive shake and fade animations.
 */
public int fadeTimer,damageDealt,enemyAttack,hitShake,playerHitTimer;
public static Image battleBg,mdSprite,muSprite,slashImage;
public static Image flashImage;
public static Image fireMagicImage,lightningImage;
public static Image arrowDownImage;
public static Image heartImage;
public static Image hpBarImage;
public int frameDelay=1000;
public int loadingTicks;
public int waitTicks;
public int playerDamage;
public int waitTimer;
/**
 * Grows by one dot every fifth tick while state is 103 and is reset by setTitle().
 */
public static String loadingDots=".";
/**
 * Element 0 is the player after loadMap(); NPCs follow in insertion order. Lookups go by Player.id
 * through findNpcIndex(), not by position, because removals shift positions.
 */
public static Vector npcList=new Vector();
public int enemyDefense;
public int playerAttack;
public int playerDefense;
public static Image[] menuIcons;
public static Graphics currentGraphics;
public static String savePath="";
public static String statusText="";
/**
 * Remaining pixels of a scripted scroll and its per-tick step; blockedCell is the last map cell
 * checkCollision() tested, so the action key can run that cell's script.
 */
public int scrollDx,scrollDy,scrollStep,blockedCell;
public boolean blocked;
/**
 * Holds an NPC id, not a list index, and is -1 after removeNpc(); getNpc() maps it to the list
 * position.
 */
public int npcCursor=-1;
public static String[] messageLines;
public static String currentScript;
public int attackTimer;
public static Image[] tileImages;
/**
 * Parallel to imageCacheKeys: slot n holds the frames split from the file named in key slot n,
 * filled in order by loadCachedImages().
 */
public static Image[][] imageCache=new Image[10][12];
public int eventType;
/**
 * The lines of the loaded script without blanks or comment lines; addScriptLine() can append more
 * lines to it at run time.
 */
private static Vector scriptLines;
/**
 * Index of the next line stepScript() runs; commands that jump or call another script rewrite it.
 */
private static int scriptIndex;
/**
 * Bytes 0 to 3 give columns, rows, tile width and tile height; then two bytes per cell, layer 0
 * then layer 1, in row-major order, followed by the cell-script table.
 */
public static byte[] mapData;
/**
 * mapReadPos is the cursor for readMapByte(); visibleCols and visibleRows count the whole tiles
 * that fit on the screen.
 */
public int mapCols,mapRows,tileW,tileH,mapReadPos,visibleCols,visibleRows;
/**
 * inputLocked makes both key callbacks return early during a scripted scroll; eventPlaying marks a
 * special attack effect being drawn by paintHud().
 */
public boolean inputLocked,eventPlaying;
/**
 * findCommand() returns the position in this array, and runCommand() switches on that position, so
 * entries can't be moved or removed. The empty strings keep the later indexes in place, and
 * matching ignores case.
 */
private final String[]scriptCommands={"mt","say","exit","lm","showMessage","am","call","add","set","if","goto","return","an","ScrollScreen","setDir","setMapCell","delNpc","snd","moveNpcTo","setNpcShow","sna","","","fight","dcn","","move","startLoad","","","","","","openDealing","ls","lf","swordLevelUp","snffs","sns","LoadPack","addMagic"};
/**
 * Path of the last script handed to loadScript(). loadMap() copies it to currentScript, which is
 * what saveGame() stores as the map to reload.
 */
public static String currentFile;

//Menus
public PagedGrid settingsMenu;
public PagedGrid shopMenu;
public PagedGrid messageMenu;
public PagedGrid menuBar;
public PagedGrid mainMenu;
public PagedGrid sellMenu;
public PagedGrid itemSelectMenu;
public PagedGrid statusMenu;
public PagedGrid itemMenu;
public PagedGrid magicMenu;
public PagedGrid confirmDialog;

//Magic System
public static int[] learnedMagic=new int[100];
/**
 * Number of valid entries at the front of learnedMagic; learnMagic() appends and buildMagicMenu()
 * reads exactly this many.
 */
public int learnedCount;

//Player
public static Vector bagItems=new Vector();
public static int[] tempIds=new int[100];
/**
 * One script file name per map cell, or null. movePlayer() runs the entry under the player's
 * centre and the action key runs the entry of a blocking cell.
 */
public static String[] mapScripts;
public static String dialogSpeaker;
public static String[] dialogLines;
/**
 * dialogLine is the first of the two lines shown; a dialogAlign of 1 draws the box 70 pixels
 * higher; dialogTick cycles 0 to 4 to bob the arrow.
 */
public int dialogLine,dialogAlign,dialogTick;
public static Player player;
public int mapOffsetX,mapOffsetY;
/**
 * Variable objects matched by case-insensitive name. saveGame() and loadGame() store the values by
 * position only, so the order Variable.spt creates them in must stay the same between a save and a
 * load.
 */
public static Vector variables;
/**
 * Per setScriptState(): 3 runs lines, 4 pauses while a dialog, message, scroll or load is waiting,
 * and 5 means the script ended.
 */
public static int scriptState;

//Cache
public static String[] imageCacheKeys=new String[10];
/**
 * Number of used slots in imageCacheKeys and imageCache; clearImageCache() sets it back to 0.
 */
public static int imageCacheCount;

public static Downloader downloader=new Downloader();
/**
 * Counts processKeys() calls while the star flag is set. Each key press in state 101 zeroes it
 * after handling, so it only grows across ticks with no new key press.
 */
public int fireHoldTicks;

/**
 * The order matters here. resourceLoader is read but never assigned in this class, so it must be
 * set before construction. The player is created before resetPlayerStats(), which reads its exp.
 * All menus exist before scripts run, because scripts can open them. With a false flag the engine
 * runs /Start.spt; with a true flag it restores the save.
 */
public RpgEngine(boolean isNewGame)
{
downloader.setListener(this);
setTitle("游戏");
// The player gets id 0, matching its position at the head of npcList after loadMap().
player=new Player("/rl.r",0);
player.frameState=1;
resetPlayerStats();
battleBg=resourceLoader.getImage("/rf.i");
slashImage=resourceLoader.getImage("/s.i");
flashImage=resourceLoader.getImage("/r.i");
mdSprite=resourceLoader.getImage("/md.i");
muSprite=resourceLoader.getImage("/mu.i");
arrowDownImage=resourceLoader.getImage("/ad.i");
heartImage=resourceLoader.getImage("/hp.i");
hpBarImage=resourceLoader.getImage("/h.i");
fireMagicImage=resourceLoader.getImage("/magic_fire.i");
lightningImage=resourceLoader.getImage("/magic_kl.i");
menuIcons=new Image[5];
menuIcons[0]=resourceLoader.getImage("/state.png");
menuIcons[1]=resourceLoader.getImage("/goods.png");
menuIcons[2]=resourceLoader.getImage("/arm.png");
menuIcons[3]=resourceLoader.getImage("/magic.png");
menuIcons[4]=resourceLoader.getImage("/system.png");
// The icon bar opened from the map; onSelect() maps its indexes 0, 1, 3 and 4 to status, items,
// magic and settings, and index 2 has no branch.
menuBar=new PagedGrid(menuIcons,2,102,1,5);
menuBar.tooltips=Assets.menuItems;
menuBar.columnWidth=25;
menuBar.rowHeight=24;
menuBar.drawBackground=false;
menuBar.animateCursor=false;
menuBar.showHighlight=true;
menuBar.reset();
menuBar.setListener(this);
// statusMenu works on a copy of the labels because onSelect() overwrites each entry with label
// plus value, which would otherwise change the shared Assets array.
String[] tempStr=new String[Assets.statLabels.length];
for(int i=0;i<Assets.statLabels.length;i++)
tempStr[i]=Assets.statLabels[i];
statusMenu=new PagedGrid(tempStr,12,5,7,1);
statusMenu.setListener(this);
statusMenu.cursorEnabled=false;
statusMenu.columnWidth=98;
// Copied for the same reason: refreshSettingLabels() rewrites entries 2 and 3 with the on or off
// suffix.
tempStr=new String[Assets.pauseMenuItems.length];
for(int i=0;i<Assets.pauseMenuItems.length;i++)
tempStr[i]=Assets.pauseMenuItems[i];
settingsMenu=new PagedGrid(tempStr,22,18,5,1);
settingsMenu.setListener(this);
settingsMenu.columnWidth=76;
// The battle command bar starts at the bottom edge, off screen; the 151 transition slides it up
// and 157 slides it back down.
mainMenu=new PagedGrid(Assets.battleCommands,2,iApp.viewHeight,1,4);
mainMenu.setListener(this);
mainMenu.columnWidth=29;
mainMenu.translucentBackground=false;
mainMenu.offsetX=-7;
itemMenu=new PagedGrid(Assets.shopItems,16,15,5,1);
itemMenu.columnWidth=88;
itemMenu.caption=" ";
itemMenu.setListener(this);
shopMenu=new PagedGrid(Assets.shopActions,25,30,2,1);
shopMenu.columnWidth=70;
shopMenu.setListener(this);
confirmDialog=new PagedGrid(Assets.yesNoOptions,60,50,2,1);
confirmDialog.caption=" ";
confirmDialog.columnWidth=52;
confirmDialog.setListener(this);
confirmDialog.translucentBackground=false;
resetCamera();
// initScripts() must run before the start script or the save load, because both read and set
// variables it creates.
initScripts();
if(!isNewGame)
{
loadScript("/Start.spt");
setScriptState(3);
}
else
loadGame();
iApp.canvas.playSound("/start.o");
}

/**
 * Each grid calls back here with the chosen index; the grid is told apart by identity, and button
 * is not used.
 */
public void onSelect(Object grid,int button,int index)
{
if(grid==menuBar)
{
switch(index)
{
// Status: each label is rebuilt from its base text plus the live value, then state 107 shows the
// grid.
case 0:
statusMenu.labels[0]=Assets.statLabels[0]+player.level;
statusMenu.labels[1]=Assets.statLabels[1]+player.exp;
statusMenu.labels[2]=Assets.statLabels[2]+player.money;
statusMenu.labels[3]=Assets.statLabels[3]+player.hp;
statusMenu.labels[4]=Assets.statLabels[4]+Assets.swordNames[weaponLevel];
statusMenu.labels[5]=Assets.statLabels[5]+player.attack;
statusMenu.labels[6]=Assets.statLabels[6]+player.defense;
state=107;
break;
// Items from the map: returnState 114 tells useItem() that battle-only items are refused and tells
// the confirm dialog where to go back to.
case 1:
itemSelectMenu=buildItemMenu(0);
returnState=114;
state=114;
break;
case 3:
magicMenu=buildMagicMenu();
magicMenu.reset();
state=118;
break;
case 4:
settingsMenu.reset();
refreshSettingLabels();
state=108;
break;
}
}
else if(grid==settingsMenu)
{
switch(index)
{
case 0:
saveGame();
break;
case 1:
loadGame();
break;
case 2:
if(MainCanvas.soundOn==1)
iApp.canvas.setSoundEnabled(false);
else
iApp.canvas.setSoundEnabled(true);
refreshSettingLabels();
break;
case 3:
if(MainCanvas.vibrateOn==1)
iApp.canvas.setVibrateEnabled(false);
else
iApp.canvas.setVibrateEnabled(true);
refreshSettingLabels();
break;
case 4:
releaseResources();
break;
}
}
else if(grid==mainMenu)
{
switch(index)
{
// Attack: useItem(10) replaces the computed damageDealt with 500 and starts effect 10 through
// state 156. The following enterState(152) restarts the attack transition while eventPlaying is
// still set, so finishState(152) waits and finishState(156) later applies the hit through 153.
case 0:
computeBattleStats(0);
useItem(10);
enterState(152);
break;
// Defend: strategy 1 gives the player no attack and higher defense, then the enemy attacks at once
// through 154.
case 1:
computeBattleStats(1);
enterState(154);
break;
// Items in battle: the defend-style stats are computed first so the enemy counterattack after
// using an item has numbers ready; state 109 gets the compact grid layout.
case 2:
{
computeBattleStats(1);
if(state==109)
itemSelectMenu=buildItemMenu(2);
else
itemSelectMenu=buildItemMenu(0);
returnState=109;
state=115;
break;
}
// Flee: turns the enemy according to whether it already faces the player's way, then goes straight
// back to map state 101.
case 3:
if(getNpc(npcCursor).direction==player.direction)
getNpc(npcCursor).setDirectionBack(player.direction);
else
getNpc(npcCursor).setDirection(player.direction);
state=101;
break;
}
}
else if(grid==shopMenu)
{
switch(index)
{
// Buy list: the caption starts with the description of item 0 because the cursor is reset to the
// top.
case 0:
itemMenu.reset();
itemMenu.caption=Assets.itemDescriptions[0];
state=111;
break;
case 1:
sellMenu=buildItemMenu(1);
sellMenu.setListener(this);
sellMenu.caption="售出物品";
state=112;
break;
}
}
else if(grid==confirmDialog)
{
// The confirm dialog is shared, and its caption records which action (buy, sell or use) opened it.
if(confirmDialog.caption.compareTo("是否购买")==0)
{
state=111;
// The buy list's position is used directly as the item id; addItem() charges the price only
// because state is already 111.
if(index==0)
addItem(itemMenu.getSelectedIndex(),false);
}
else if(confirmDialog.caption.compareTo("是否售出")==0)
{
// Selling removes the bag entry, rebuilds the list and refunds half the price; e.g. an item priced
// 50 gives 25.
if(index==0)
{
int bagIndex=sellMenu.getSelectedIndex();
int itemId=getBagItemId(bagIndex);
if(itemId>=0)
{
bagItems.removeElementAt(bagIndex);
// Keeps the cursor in place, but steps it back one when the sold entry was the last; e.g. with 3
// items and the cursor on index 2, the new list has 2 labels, so the cursor moves to 1.
int tempIndex=sellMenu.selectedIndex;
sellMenu=buildItemMenu(1);
if(tempIndex>sellMenu.labels.length-1)
sellMenu.selectedIndex=tempIndex-1;
else
sellMenu.selectedIndex=tempIndex;
sellMenu.setListener(this);
sellMenu.caption="售出物品";
player.money+=getItemPrice(itemId)/2;
}
}
state=112;
}
else if(confirmDialog.caption.compareTo("是否使用")==0)
{
// bagItemId stays -1 when "no" is chosen or the bag is empty, which keeps the battle branch below
// from running.
int bagItemId=-1;
if(index==0)
{
int bagIndex=itemSelectMenu.getSelectedIndex();
if(bagIndex>=0)
{
bagItemId=getBagItemId(bagIndex);
// useItem() returns false for battle items used outside a battle; it has already shown a message,
// so returning here keeps the item and leaves the message state in place.
if(!useItem(bagItemId))
return;
bagItems.removeElementAt(bagIndex);
int tempIndex=itemSelectMenu.selectedIndex;
itemSelectMenu=buildItemMenu(0);
if(tempIndex>itemSelectMenu.labels.length-1)
itemSelectMenu.selectedIndex=tempIndex-1;
else
itemSelectMenu.selectedIndex=tempIndex;
itemSelectMenu.setListener(this);
if(bagItems.size()>0)
itemSelectMenu.caption=Assets.itemDescriptions[getBagItemId(0)];
else
itemSelectMenu.caption="没有任何物品";
}
}
// In battle, items 0 to 4 end the turn with the enemy's attack, while higher ids play their effect
// first; effect 156 leads to 153, which applies the damageDealt that useItem() set.
state=returnState;
if((state==109) && (bagItemId>-1))
{
if(bagItemId<=4)
enterState(154);
else
{
eventType=bagItemId;
enterState(156);
}
}
}
}
}

/**
 * Appends to the running script, so queued lines run after the current ones; battle results use
 * this to show messages once the script resumes.
 */
public final void addScriptLine(String script)
{
scriptLines.addElement(script);
}

/**
 * Caps at maxHp; e.g. hp 90 of 100 healed by 30 ends at 100.
 */
public void healHp(int healAmount)
{
player.hp+=healAmount;
if(player.hp>player.maxHp)
player.hp=player.maxHp;
}

/**
 * Ends the running transition and chains to the next battle step: 152 → 153 → 154 or 157, 154 →
 * 155, and 155 → back to the command menu or 157. Because transitioning is cleared first, any
 * enterState() called here starts cleanly.
 */
public void finishState(int targetState)
{
transitioning=false;
transitionState=-1;
frameCounter=0;
switch(targetState)
{
// The scripted scroll is done: input unlocks, the map state returns and the script resumes.
case 150:
inputLocked=false;
state=101;
setScriptState(3);
break;
case 151:
mainMenu.cursorEnabled=true;
break;
// While a special effect is playing, the step to 153 waits for finishState(156), which paintHud()
// calls when the effect's frames end.
case 152:
fightStart=false;
attackTimer=0;
if(!eventPlaying)
enterState(153);
break;
// The damage is subtracted only after the shake animation; an enemy at zero or below ends the
// battle, otherwise the enemy strikes back.
case 153:
showingDamage=false;
hitShake=0;
getNpc(npcCursor).hp-=damageDealt;
if(getNpc(npcCursor).hp<=0)
{
enterState(157);
}
else
enterState(154);
break;
case 154:
flashTimer=0;
showingEnemyHit=false;
enterState(155);
break;
// The player's damage is applied after the hit animation; if the player survives, the cursor
// returns and state 109 waits for the next command.
case 155:
playerHitTimer=0;
playerHit=false;
mainMenu.cursorEnabled=true;
player.hp-=playerDamage;
if(player.hp<=0)
enterState(157);
break;
case 156:
eventPlaying=false;
effectFrame=0;
enterState(153);
break;
// Battle end. With the player alive it awards experience, gold or an item as queued messages;
// otherwise it queues the game-over message and exit. In both cases the map state returns and the
// script resumes to show them.
case 157:
bgImage=null;
System.gc();
if(player.hp>0)
{
bgImage=null;
System.gc();
iApp.canvas.playSound("/win.o");
int expGain=getNpc(npcCursor).attack;
// Experience is 60% of the enemy's attack plus a random share of up to 40%, in steps of whole
// tenths; e.g. attack 50 gives 30 plus 0 to 20.
int totalExp=(expGain/10)*6+Math.abs(iApp.random.nextInt())%((expGain/10)*4+1);
player.exp=player.exp+totalExp;
addScriptLine("ShowMessage(经验值增加："+totalExp+",800)");
if(player.exp>=getExpNeeded())
{
levelUp();
addScriptLine("ShowMessage(升级至："+player.level+",800)");
}
// About half of wins give gold. Otherwise nextInt()%2 equals 1 only for positive odd values, so an
// item is given roughly one time in four.
if(Math.abs(iApp.random.nextInt())%2==1)
{
int moneyBase=getNpc(npcCursor).attack;
// Gold is the enemy attack plus up to half again; e.g. attack 50 gives 50 plus 0 to 25.
int moneyGain=moneyBase+Math.abs(iApp.random.nextInt()%(moneyBase/2+1));
addGold(moneyGain,false);
addScriptLine("ShowMessage(得到："+moneyGain+"金币"+",800)");
}
else if(iApp.random.nextInt()%2==1)
{
// Item ids drop from 0 to 3, or from 0 to 8 when the second coin comes up.
int itemLevel=4;
if(iApp.random.nextInt()%2==1)
itemLevel=9;
int itemId=Math.abs(iApp.random.nextInt())%itemLevel;
addItem(itemId,false);
addScriptLine("ShowMessage(得到："+Assets.itemNames[itemId]+",800)");
}
// An enemy with a defeat script runs it; any other enemy is removed from the map.
if(getNpc(npcCursor).hp<=0)
{
if(getNpc(npcCursor).defeatScript!=null)
{
loadScript(getNpc(npcCursor).defeatScript);
}
else
removeCurrentNpc();
}
}
else
{
// On a loss, the exit() line later calls releaseResources() through the script.
iApp.canvas.playSound("/gameover.o");
addScriptLine("showMessage(      游戏结束,2000)");
addScriptLine("exit()");
}
state=101;
setScriptState(3);
break;
}
}

/**
 * Runs one tick of the current transition. Each case counts its own timer and calls finishState()
 * when done, then repaints only the screen area that animation touches.
 */
public void updateFrame()
{
frameCounter++;
switch(transitionState)
{
// Moves the map by scrollStep toward the target. The deltas need to be multiples of the step,
// because the loop finishes only when both reach exactly 0; e.g. dx 32 with step 8 takes 4 ticks.
case 150:
if(scrollDx>0)
{
scrollDx-=scrollStep;
mapOffsetX-=scrollStep;
}
if(scrollDx<0)
{
scrollDx+=scrollStep;
mapOffsetX+=scrollStep;
}
if(scrollDy>0)
{
scrollDy-=scrollStep;
mapOffsetY-=scrollStep;
}
if(scrollDy<0)
{
scrollDy+=scrollStep;
mapOffsetY+=scrollStep;
}
if((scrollDx==0) && (scrollDy==0))
finishState(150);
repaintAll();
break;
// Slide-in: slideX reaches 20 after four ticks, then the command bar rises 8 pixels per tick until
// it sits above viewHeight-28.
case 151:
if(slideX<20)
{
slideX+=5;
repaintRegion(4,0,120,90);
break;
}
if(mainMenu.originY<iApp.viewHeight-28)
{
finishState(151);
}
else
mainMenu.originY-=8;
repaintRegion(0,90,iApp.viewWidth,38);
break;
// The post-increment means the attack pose lasts until the fourth tick.
case 152:
if(attackTimer++>2)
finishState(152);
if(eventPlaying)
repaintAll();
else
repaintRegion(70,40,48,50);
break;
// Shake frames 0 to 3, then the damage is applied.
case 153:
if(hitShake++>=3)
finishState(153);
repaintRegion(20,40,50,50);
break;
// The enemy attack lasts nine ticks; paintHud() uses flashTimer 6 and up for the enemy lunge.
case 154:
if(flashTimer++>=8)
finishState(154);
repaintAll();
break;
case 155:
if(playerHitTimer++>=3)
finishState(155);
repaintAll();
break;
// Slides the command bar down 8 pixels per tick until it is off screen, then finishState(157)
// settles the battle.
case 157:
fadeTimer++;
mainMenu.originY+=8;
if(mainMenu.originY>=iApp.viewHeight)
{
finishState(157);
}
repaintRegion(0,40,iApp.viewWidth,88);
break;
}
}

/**
 * Starts a transition: a full repaint first, then the timer reset, then the case-specific setup.
 * Frames then come from update() calling updateFrame() while transitioning holds.
 */
public void enterState(int targetState)
{
repaintAll();
transitionState=targetState;
frameCounter=0;
transitioning=true;
switch(targetState)
{
case 150:
inputLocked=true;
break;
case 151:
slideX=0;
mainMenu.originY=iApp.viewHeight;
mainMenu.cursorEnabled=false;
break;
case 152:
iApp.canvas.playSound("/fight.o");
mainMenu.cursorEnabled=false;
fightStart=true;
break;
case 153:
hitShake=0;
showingDamage=true;
MainCanvas.vibrate();
break;
case 154:
showingDamage=false;
fightStart=false;
mainMenu.cursorEnabled=false;
flashTimer=0;
showingEnemyHit=true;
break;
case 155:
iApp.canvas.playSound("/fight.o");
playerHitTimer=0;
playerHit=true;
MainCanvas.vibrate();
break;
// A special effect marks eventPlaying and then runs the ordinary attack transition, so
// transitionState ends up 152, not 156.
case 156:
eventPlaying=true;
effectFrame=0;
enterState(152);
break;
case 157:
fadeTimer=0;
mainMenu.cursorEnabled=false;
break;
}
}

/**
 * Types: 0 uses items, 1 sells them with half the price shown, and 2 builds the battle grid at the
 * bottom of the screen. Each bag entry shows the second "-" field of its shop entry, and at most
 * five rows are visible at once.
 */
public PagedGrid buildItemMenu(int menuType)
{
String[] itemNames=new String[bagItems.size()];
int rows=0;
for(int i=0;i<itemNames.length;i++)
{
int itemId=getBagItemId(i);
itemNames[i]=Tool.splitField(Assets.shopItems[itemId],1,"-").trim();
if(menuType==1)
itemNames[i]=itemNames[i]+" - "+(getItemPrice(itemId)/2)+"元";
}
rows=itemNames.length;
if(rows>5)
rows=5;
PagedGrid itemGrid;
// The battle grid sets no caption, because paintHud() and the key handler don't show item
// descriptions during a fight.
if(menuType==2)
{
itemGrid=new PagedGrid(itemNames,0,88,2,3);
itemGrid.columnWidth=40;
itemGrid.translucentBackground=false;
itemGrid.offsetX=-9;
}
else
{
itemGrid=new PagedGrid(itemNames,19,15,rows,1);
itemGrid.columnWidth=86;
itemGrid.caption="没有任何物品";
if(itemNames.length>0 && menuType!=2)
itemGrid.caption=Assets.itemDescriptions[getBagItemId(0)];
}
itemGrid.reset();
return itemGrid;
}

/**
 * Lists learned magic in learning order with at most five visible rows; the caller resets the
 * cursor, and the key handler fills the caption with the selected magic's description.
 */
public PagedGrid buildMagicMenu()
{
String[] magicNames=new String[learnedCount];
for(int i=0;i<learnedCount;i++)
magicNames[i]=Assets.magicNames[learnedMagic[i]];
int rows=learnedCount;
if(rows>5)
rows=5;
PagedGrid magicGrid=new PagedGrid(magicNames,19,15,rows,1);
magicGrid.caption="没有任何魔法";
magicGrid.columnWidth=86;
return magicGrid;
}

/**
 * Turns the NPC about once in `chance` calls; chance 1 always tries. The remainder keeps the sign
 * of the random value, so only results 1 to 4 turn the NPC, and 0 or below leave the direction
 * unchanged.
 */
public void moveNpcRandomly(Player npc, int chance)
{
int direction=0;
if(iApp.random.nextInt()%chance==0)
direction=(iApp.random.nextInt()%npc.frameCols)+1;
switch(direction)
{
case 1:
npc.setDirection(1);
break;
case 2:
npc.setDirection(2);
break;
case 3:
npc.setDirection(3);
break;
case 4:
npc.setDirection(4);
break;
}
}

/**
 * Strategy 0 (attack) uses 80–119% of attack and 40–59% of defense; strategy 1 (defend) uses no
 * attack and 80–99% of defense. The enemy always uses 80–129% attack and 40–59% defense. E.g.
 * player attack 100 at 90% against enemy defense 50 at 50% deals 90-25=65.
 */
public void computeBattleStats(int strategy)
{
if(strategy==1)
{
//Player defends only
playerAttack=0;
playerDefense=player.defense*(80+Math.abs(iApp.random.nextInt())%20)/100;
}
else
{
playerAttack=player.attack*(80+Math.abs(iApp.random.nextInt())%40)/100;
playerDefense=player.defense*(40+Math.abs(iApp.random.nextInt())%20)/100;
}
enemyAttack=getNpc(npcCursor).attack*(80+Math.abs(iApp.random.nextInt())%50)/100;
enemyDefense=getNpc(npcCursor).defense*(40+Math.abs(iApp.random.nextInt())%20)/100;
damageDealt=playerAttack-enemyDefense;
playerDamage=enemyAttack-playerDefense;
// A defense that outweighs the attack still lets through a small random hit of 0 to 9 instead of
// negative damage.
if(damageDealt<0)
damageDealt=Math.abs(iApp.random.nextInt()%10);
if(playerDamage<0)
playerDamage=Math.abs(iApp.random.nextInt()%10);
}

/**
 * Drops map tiles, cell scripts and cached frames before the canvas loads its own assets, so both
 * sets aren't held in memory at once.
 */
public void releaseResources()
{
tileImages=null;
mapScripts=null;
clearImageCache();
System.gc();
iApp.canvas.loadGameAssets();
}

public void resetFightAnim()
{
slideX=0;
mainMenu.originY=iApp.viewHeight;
}

/**
 * The old arrays are nulled and collected before the new ones are allocated, which keeps the peak
 * memory lower.
 */
public static void clearImageCache()
{
imageCacheKeys=null;
imageCache=null;
System.gc();
imageCacheKeys=new String[10];
imageCache=new Image[10][12];
imageCacheCount=0;
}

/**
 * Only the text "true" in any case gives true; a missing argument or any other text gives false.
 */
public final boolean parseBoolArg(String commandStr,int position)
{
if(getArgString(commandStr,position)!=null)
{
try
{
if(getArgString(commandStr,position).toLowerCase().compareTo("true")!=0)
return false;
else
return true;
}
catch(Exception e)
{
return false;
}
}
return false;
}

/**
 * Converts map pixels to a row-major cell index; e.g. with 16-pixel tiles and 20 columns, (40,35)
 * is row 2, column 2, cell 42.
 */
public int toCellIndex(int px,int py)
{
return ((py/tileH)*mapCols+(px/tileW));
}

/**
 * Linear, case-insensitive search. An empty name matches the first empty slot, 21, which has no
 * case in runCommand() and so does nothing.
 */
public final int findCommand(String cmd)
{
for(int i=0;i<scriptCommands.length;i++)
{
if(scriptCommands[i].toUpperCase().compareTo(cmd.toUpperCase())==0)
return i;
}
return -1;
}

public final String getCommandName(String commandStr)
{
return Tool.splitField(commandStr,1,"(").trim();
}

//d=>1, l=>2, u=>3, r=>4
public int dirCode(String direction)
{
// Any letter other than l, r, d or u falls back to 1.
int dCode=1;
if(direction.compareTo("l")==0)
dCode=2;
else if(direction.compareTo("r")==0)
dCode=4;
else if(direction.compareTo("d")==0)
dCode=1;
else if(direction.compareTo("u")==0)
dCode=3;
return dCode;
}

//Map data: bytes 0 to 3 hold the map params, the tile layers start at byte 4
public final byte getMapCell(int col,int row,int layer)
{
// The absolute value is taken because a negative cell byte marks a blocked cell in
// isCellPassable(), while drawing needs the tile number.
return (byte)Math.abs(mapData[(((row*mapCols)+col)*2)+layer+4]);
}

/**
 * Bag entries are item ids stored as decimal strings, so they can be written to and read from the
 * record store as text.
 */
public int getBagItemId(int slot)
{
return Tool.parseIntSafe((String)bagItems.elementAt(slot));
}

public int getItemPrice(int itemId)
{
return Assets.prices[itemId];
}

/**
 * A missing argument or an unparsable number gives 0.
 */
public final int getIntArg(String commandStr,int position)
{
if(getArgString(commandStr,position)!=null)
{
try
{
return Tool.parseIntSafe(getArgString(commandStr,position));
}
catch(Exception e)
{
return 0;
}
}
return 0;
}

/**
 * The threshold multiplies expBase, which levelUp() sets to the previous threshold, and exp is
 * never reset. E.g. expBase 100 at level 1 needs 100; after that the threshold grows to 300 at
 * level 2, 600 at level 3 and 1080 at level 4.
 */
public int getExpNeeded()
{
if(player.level>3)
return (expBase*180)/100;
else if(player.level==3)
return expBase*2;
else if(player.level==2)
return expBase*3;
else
return expBase;
}

/**
 * Takes an NPC id. An unknown id makes findNpcIndex() return -1, so elementAt() throws and null is
 * returned.
 */
public Player getNpc(int i)
{
try
{
i=findNpcIndex(i);
return (Player)npcList.elementAt(i);
}
catch(Exception e)
{
System.out.println("getNpc Error:"+i);
return null;
}
}

/**
 * Returns the id, not the list position, so the result goes to getNpc(); -1 means no NPC has that
 * name.
 */
public int findNpcIdByName(String npcstr)
{
int npcFound=-1;
for(int i=0;i<npcList.size();i++)
{
if(npcstr.compareTo(((Player)npcList.elementAt(i)).name)==0)
{
npcFound=((Player)npcList.elementAt(i)).id;
return npcFound;
}
}
return npcFound;
}

public int findNpcIndex(int npcId)
{
for(int i=0;i<npcList.size();i++)
{
if(((Player)npcList.elementAt(i)).id==npcId)
return i;
}
return -1;
}

public int getScriptLineCount()
{
return scriptLines.size();
}

/**
 * Adds one row for a partly visible tile unless the map's bottom edge lands exactly on the
 * screen's bottom edge.
 */
public final int getRowSpan()
{
int rows;
if(mapRows*tileH+mapOffsetY==iApp.viewHeight)
rows=visibleRows;
else
rows=visibleRows+1;
return rows;
}

public final int getColSpan()
{
int cols;
if(mapCols*tileW+mapOffsetX==iApp.viewWidth)
cols=visibleCols;
else
cols=visibleCols+1;
return cols;
}

/**
 * mapOffsetX is zero or negative while scrolled, so its absolute value over the tile width gives
 * the first visible column.
 */
public final int getStartCol()
{
if(tileW<=0)
return 0;
return Math.abs(mapOffsetX)/tileW;
}

public final int getStartRow()
{
if(tileH<=0)
return 0;
return Math.abs(mapOffsetY)/tileH;
}

/**
 * Everything between "name(" and the final character is taken, and a trailing comma lets the last
 * field split like the others. Positions count from 1; e.g. "say(Guide,Hello,0)" becomes
 * "Guide,Hello,0," and position 2 is "Hello". Text too short for the substring gives null.
 */
public final String getArgString(String commandStr,int position)
{
String commandName=Tool.splitField(commandStr,1,"(");
try
{
return Tool.splitField((commandStr.substring(commandName.length()+1,commandStr.length()-1))+",",position,",");
}
catch(Exception e)
{
return null;
}
}

/**
 * An unknown name reads as 0, so a condition on a missing variable compares 0.
 */
public final int findVariable(String name)
{
Variable variable;
for(int i=0;i<variables.size();i++)
{
variable=(Variable)(variables.elementAt(i));
if(variable.name.toLowerCase().compareTo(name.toLowerCase())==0)
return variable.value;
}
return 0;
}

/**
 * A label is a line reading "name:" in any case. scriptIndex is set to the label line and
 * stepScript() then moves past it; a label that isn't found leaves the index alone, so the script
 * just continues. A label line reached in normal order only logs an unknown command.
 */
public final void jumpToLabel(String marker)
{
for(int pointIndex=0; pointIndex<scriptLines.size(); pointIndex++)
{
String str=((String)(scriptLines.elementAt(pointIndex))).toLowerCase();
marker=marker.toLowerCase();
if(str.compareTo(marker+":")==0)
{
scriptIndex=pointIndex;
break;
}
}
}

/**
 * State 0 reports connecting and state 2 reports progress. State 1 stores the downloaded bytes as
 * one record in a store named after the pack, registers that name in PACK_DB, and calls loadPack()
 * again for the same name. A write failure shows an error and leaves the engine in the download
 * status screen.
 */
public void onDownloadEvent(int state,int value)
{
switch(state)
{
case 0:
statusText="正在连接网络...";
repaintAll();
break;
case 1:
statusText="下载完成,保存数据!";
repaintAll();
RecordStore rs=null;
try
{
rs=RecordStore.openRecordStore(savePath,true);
rs.addRecord(downloader.data,0,downloader.data.length);
rs.closeRecordStore();
RecordStorage rms=new RecordStorage();
rms.open("PACK_DB");
rms.addRecord(savePath);
rms.close();
loadPack(savePath);
}
catch(RecordStoreException e)
{
System.out.println("RMS Write "+savePath+" error:"+e.getMessage());
try
{
if(rs!=null)
rs.closeRecordStore();
}
catch(RecordStoreException e2)
{
}
statusText="保存数据失败!";
repaintAll();
break;
}
statusText="正在断开网络.";
break;
case 2:
statusText="读取数据:"+downloader.getProgress()+"%";
repaintAll();
break;
}
}

/**
 * Operators are single characters tried in the order <, =, >, !, and the first one found splits
 * name from number. E.g. "gold>5": the first two aren't present, > is at position 4, so variable
 * "gold" is compared against 5.
 */
public final boolean evalCondition(String condition)
{
String cmp="";
final String[] cmps=new String[]{"<","=",">","!"};
int pos=0,i=0;
for(i=0; i<cmps.length; i++)
{
pos=condition.indexOf(cmps[i]);
if(pos>=0)
{
cmp=cmps[i];
break;
}
}
if(pos<0)
{
System.out.println("RPG Engine(If):if error!");
return false;
}
String name=condition.substring(0,pos);
int value=findVariable(name);
System.out.println(name+"-----:"+condition.substring(pos+1,condition.length()));
int num=Tool.parseIntSafe(condition.substring(pos+1,condition.length()));
// i still holds the position of the matched operator, which picks the comparison.
switch(i)
{
case 0:
return value<num;
case 1:
return value==num;
case 2:
return value>num;
case 3:
return value!=num;
}
return true;
}

public final void resetCamera()
{
mapOffsetY=0;
mapOffsetX=0;
}

/**
 * Runs Variable.spt to the end inside this call, so its Add lines create every variable before any
 * other script runs. A command in it that pauses the script would keep this loop from ever ending.
 */
public void initScripts()
{
variables=new Vector();
scriptLines=new Vector();
loadScript("/Variable.spt");
setScriptState(3);
while(scriptState!=5)
stepScript();
runCommand("Add(SelectDialog,0)");
}

public String intToString(int i)
{
return String.valueOf(i);
}

/**
 * A cell blocks movement when either layer byte is negative. An index outside the map data is
 * logged and counted as passable.
 */
public boolean isCellPassable(int cellId)
{
try
{
for(int i=0;i<2;i++)
{
if(mapData[(cellId*2+i+4)]<0)
return false;
}
return true;
}
catch(Exception e)
{
System.out.println("isCellPass Error, cellid = "+cellId);
return true;
}
}

public final int findVariableIndex(String variableName)
{
for(int i=0;i<variables.size();i++)
{
if(((Variable)(variables.elementAt(i))).name.toLowerCase().compareTo(variableName.toLowerCase())==0)
return i;
}
return -1;
}

//Whether the camera may follow the player in this direction
public boolean canMoveDir(int direction)
{
// The camera follows only when the player's centre is past the screen centre in the direction of
// motion. Otherwise tryMove() moves the sprite on screen instead of scrolling the map.
int pX=player.screenX+player.width/2;
int pY=player.screenY+player.height/2;
int mX=iApp.viewWidth/2;
int mY=iApp.viewHeight/2;
if(direction==2)
{
if(pX<mX)
return false;
else
return true;
}
else if(direction==4)
{
if(pX>mX)
return false;
else
return true;
}
else if(direction==3)
{
if(pY<mY)
return false;
else
return true;
}
else if(direction==1)
{
if(pY>mY)
return false;
else
return true;
}
else
return true;
}

/**
 * Rectangle overlap in map pixels; the view's top-left in map space is the absolute value of the
 * non-positive offsets.
 */
public boolean isNpcVisible(Player npc)
{
if(npc.x+npc.width>Math.abs(mapOffsetX) && npc.y+npc.height>Math.abs(mapOffsetY)
&& npc.x<Math.abs(mapOffsetX)+iApp.viewWidth
&& npc.y<Math.abs(mapOffsetY)+iApp.viewHeight)
return true;
else
return false;
}

/**
 * Keys are routed by state. In the menu states each key goes to the active grid first, and the
 * grid's onSelect() callback may already change state before the back-key checks here run.
 */
public void onKeyPressed(int key)
{
if(inputLocked)
return;
switch(state)
{
// Walking the map: direction keys set the held flags that processKeys() reads, and action keys
// inspect what the player faces.
case 101:
switch(key)
{
case -7:
state=106;
break;
case -6:
case -5:
case Canvas.KEY_NUM5:
// checkCollision() returning false means something blocks the next step. A blocked map cell runs
// its cell script; otherwise the NPC it recorded in npcCursor turns and runs its event script.
if(!checkCollision(player))
{
if(blocked)
{
if(blockedCell>=0
&& (blockedCell<(mapCols*mapRows)))
{
if(mapScripts[blockedCell]!=null)
{
loadScript("/"+mapScripts[blockedCell]);
setScriptState(3);
}
}
break;
}
if(getNpc(npcCursor)!=null)
{
getNpc(npcCursor).setDirectionBack(player.direction);
loadScript(getNpc(npcCursor).eventScript);
setScriptState(3);
}
}
break;
case -4:
case Canvas.KEY_NUM6:
keyRight=true;
break;
case -3:
case Canvas.KEY_NUM4:
keyLeft=true;
break;
case -2:
case Canvas.KEY_NUM8:
keyDown=true;
break;
case -1:
case Canvas.KEY_NUM2:
keyUp=true;
break;
case Canvas.KEY_STAR:
fireHoldTicks=0;
keyFire=true;
break;
// Gold equal to the hold count is granted only after more than 1000 hold ticks with no other key
// press.
case Canvas.KEY_NUM0:
if(fireHoldTicks>1000)
addGold(fireHoldTicks,true);
break;
default:
break;
}
// One immediate step makes a tap move the player even if the key is released before the next tick.
processKeys();
fireHoldTicks=0;
break;
case 102:
if((key==-6) || (key==Canvas.KEY_NUM5) ||
(key==-2) ||
(key==Canvas.KEY_NUM8))
{
dialogLine++;
if(dialogLine>=dialogLines.length-1)
{
setScriptState(3);
state=101;
}
}
break;
// Any key resumes the script early, but the message stays until its timer ends or a later command
// changes state.
case 104:
setScriptState(3);
break;
case 106:
menuBar.handleKey(key);
if(key==-7)
state=101;
break;
case 107:
if((key==-7) || (key==-6) || (key==Canvas.KEY_NUM5))
state=101;
break;
case 108:
settingsMenu.handleKey(key);
if(key==-7)
state=101;
break;
case 109:
if(mainMenu.cursorEnabled)
{
mainMenu.handleKey(key);
}
break;
case 110:
shopMenu.handleKey(key);
if(key==-7)
state=101;
break;
case 111:
itemMenu.handleKey(key);
itemMenu.caption=Assets.itemDescriptions[itemMenu.getSelectedIndex()];
if(key==-7)
state=110;
if((key==Canvas.KEY_NUM5) || (key==-6))
{
confirmDialog.caption="是否购买";
confirmDialog.reset();
state=113;
}
break;
case 112:
sellMenu.handleKey(key);
if(key==-7)
state=101;
if((key==Canvas.KEY_NUM5) || (key==-6))
{
if(bagItems.size()>0)
{
confirmDialog.caption="是否售出";
confirmDialog.reset();
state=113;
}
}
break;
// The back key returns to the list that opened the confirm dialog, told apart by its caption and,
// for items, by whether the list was opened in battle.
case 113:
case 116:
confirmDialog.handleKey(key);
if(key==-7)
{
if(confirmDialog.caption.compareTo("是否购买")==0)
{
state=111;
}
else if(confirmDialog.caption.compareTo("是否售出")==0)
{
state=112;
}
else if(confirmDialog.caption.compareTo("是否使用")==0)
{
if(returnState==109)
state=115;
else
state=114;
}
}
break;
case 115:
case 114:
itemSelectMenu.handleKey(key);
// The battle grid has no caption, so descriptions are only updated for the map item list.
if(itemSelectMenu.getSelectedIndex()>=0)
{
if(returnState!=109)
itemSelectMenu.caption=Assets.itemDescriptions[getBagItemId(itemSelectMenu.getSelectedIndex())];
}
if(key==-7)
{
if(returnState==109)
state=109;
else
state=101;
}
if((key==Canvas.KEY_NUM5) || (key==-6))
{
if(itemSelectMenu.labels.length>0)
{
confirmDialog.caption="是否使用";
confirmDialog.reset();
if(returnState==109)
state=116;
else
state=113;
}
}
break;
case 118:
magicMenu.handleKey(key);
if(magicMenu.getSelectedIndex()>=0)
{
magicMenu.caption=Assets.magicDescriptions[learnedMagic[magicMenu.getSelectedIndex()]];
}
if(key==-7)
state=101;
break;
}
}

/**
 * Only the held-direction and star flags are released here. Releasing the star spawns a burst of
 * particles at the player's centre on screen.
 */
public void onKeyReleased(int key)
{
if(inputLocked)
return;
switch(key)
{
case -4:
case Canvas.KEY_NUM6:
keyRight=false;
break;
case -3:
case Canvas.KEY_NUM4:
keyLeft=false;
break;
case -2:
case Canvas.KEY_NUM8:
keyDown=false;
break;
case -1:
case Canvas.KEY_NUM2:
keyUp=false;
break;
case Canvas.KEY_STAR:
{
keyFire=false;
int px=player.screenX+player.width/2;
int py=player.screenY+player.height/2;
spawnParticles(px,py);
break;
}
}
}

/**
 * Raises the threshold base before the level changes, so getExpNeeded() reads the old level. Max
 * hp, attack and defense then grow by 20%, and hp is refilled; e.g. attack 50 becomes 60.
 */
public void levelUp()
{
expBase=getExpNeeded();
player.level++;
player.maxHp=(player.maxHp*120)/100;
player.hp=player.maxHp;
player.attack=(player.attack*120)/100;
player.defense=(player.defense*120)/100;
}

/**
 * Pauses the script while the map loads and resumes it at the end. The NPC list is cleared except
 * for the player, which goes back to index 0, and cached frames are dropped before new data is
 * parsed.
 */
public boolean loadMap(String mapPath,String imageFile)
{
setScriptState(4);
resetCamera();
// The script that issued this load is recorded so saveGame() can replay it to rebuild the map.
currentScript=currentFile;
mapScripts=null;
npcList.removeAllElements();
System.gc();
npcList.addElement(player);
player.resetState();
clearImageCache();
try
{
mapData=packLoader.getFile(mapPath);
mapReadPos=0;
// The four header bytes are read as signed bytes.
mapCols=readMapByte();
mapRows=readMapByte();
tileW=readMapByte();
tileH=readMapByte();
// The tile bytes stay in mapData and are read in place by getMapCell(), so the cursor only skips
// past them.
mapReadPos+=mapCols*mapRows*2;
mapScripts=new String[mapCols*mapRows];
byte scriptCount=readMapByte();
for(int i=0;i<scriptCount;i++)
{
// Each table entry is a big-endian two-byte cell index, a one-byte length, then the file name;
// e.g. bytes 0x01,0x2C give cell 300.
int pos=((readMapByte()<<8)|(readMapByte()&0xff));
byte slen=readMapByte();
String script=new String(mapData,mapReadPos,slen);
mapReadPos+=slen;
mapScripts[pos]=script;
}
}
catch(Exception e)
{
System.out.println("Load Map Error:"+e.getMessage());
}
// When imageFile matches emptyStr, the previous tile set is kept.
if(emptyStr.compareTo(imageFile)!=0)
{
tileImages=null;
System.gc();
tileImages=Tool.splitImage(packLoader.getImage(imageFile),0,tileW,tileH);
}
// Whole tiles only; the extra partly visible row or column comes from getRowSpan() and
// getColSpan().
visibleCols=iApp.viewWidth/tileW;
visibleRows=iApp.viewHeight/tileH;
setScriptState(3);
return true;
}

/**
 * Reads the four stores in the record order saveGame() writes. Variables come back by position.
 * The saved map script is replayed one step per line so its commands rebuild the map, and only
 * then do the saved offsets and player fields overwrite what the script set.
 */
public void loadGame()
{
// This local name shadows the static savePath used for downloaded packs.
String savePath="Sevenstar1.0";
RecordStorage rmsVar=new RecordStorage();
rmsVar.open(savePath+"Var");
if(rmsVar.getRecordCount()<=0)
{
addScriptLine("showMessage(游戏没有任何存档数据！,2000)");
setScriptState(3);
rmsVar.close();
return;
}
setTitle("游戏");
repaintAll();
for(int i=0; i<variables.size(); i++)
((Variable)(variables.elementAt(i))).value=parseInt(rmsVar.getRecord(i+1));
rmsVar.close();

// Record 1 is the map script path, records 2 and 3 are the camera offsets.
rmsVar.open(savePath+"Map");
loadScript(rmsVar.getRecord(1));
for(int i=0; i<getScriptLineCount(); i++)
{
stepScript();
}
mapOffsetX=parseInt(rmsVar.getRecord(2));
mapOffsetY=parseInt(rmsVar.getRecord(3));
rmsVar.close();

// Records 1 to 14 follow the same field order as the Role block in saveGame().
rmsVar.open(savePath+"Role");
player.level=parseInt(rmsVar.getRecord(1));
player.exp=parseInt(rmsVar.getRecord(2));
player.money=parseInt(rmsVar.getRecord(3));
expBase=parseInt(rmsVar.getRecord(4));
player.hp=parseInt(rmsVar.getRecord(5));
player.maxHp=parseInt(rmsVar.getRecord(6));
player.attack=parseInt(rmsVar.getRecord(7));
player.defense=parseInt(rmsVar.getRecord(8));
player.x=parseInt(rmsVar.getRecord(9));
player.y=parseInt(rmsVar.getRecord(10));
player.screenX=parseInt(rmsVar.getRecord(11));
player.screenY=parseInt(rmsVar.getRecord(12));
player.direction=parseInt(rmsVar.getRecord(13));
weaponLevel=parseInt(rmsVar.getRecord(14));
rmsVar.close();

rmsVar.open(savePath+"Goods");
bagItems.removeAllElements();
for(int i=0; i<rmsVar.getRecordCount(); i++)
{
bagItems.addElement(rmsVar.getRecord(i+1));
}
rmsVar.close();
}

/**
 * Start.spt and Variable.spt come from resourceLoader and all other scripts from packLoader. The
 * text is split on newlines, lines are trimmed, and blank lines or lines starting with "//" are
 * dropped; the index restarts at 0 and the script is set running.
 */
public final boolean loadScript(String script)
{
if(script==null)
return false;
if(script.trim().length()<=0)
return false;
PackReader pack;
if((script.compareTo("/Start.spt")!=0) && (script.compareTo("/Variable.spt")!=0))
pack=packLoader;
else
pack=resourceLoader;
currentFile=script;
// The appended newline makes the loop below flush the last line, which would otherwise have no
// terminator.
String scriptStr=pack.getTextByName(script)+'\n';
String line=null;
int index=0; //start of the current line
scriptIndex=0;
scriptLines.removeAllElements();
for(int i=0; i<scriptStr.length(); i++)
{
if(scriptStr.charAt(i)=='\n')
{
line=scriptStr.substring(index,i).trim();
index=i;
if((line.trim().length()>0) && (!(line.trim().substring(0,2).compareTo("//")==0)))
scriptLines.addElement(line);
}
}
scriptState=3;
return true;
}

/**
 * Frames are cached by file name. A miss loads and splits the image into the next free slot; a hit
 * returns the same array, so every NPC using that file shares its frames.
 */
public static Image[] loadCachedImages(PackReader pack, String fileName,int startX,int frameW,int frameH)
{
int imageIndex=-1;
for(int pos=0; pos<imageCacheCount; pos++)
{
if(fileName.compareTo(imageCacheKeys[pos])==0)
{
imageIndex=pos;
break;
}
}
if(imageIndex==-1)
{
imageCacheKeys[imageCacheCount]=fileName;
Image img=pack.getImage(fileName);
imageCache[imageCacheCount]=Tool.splitImage(img,startX,frameW,frameH);
imageCacheCount++;
return imageCache[imageCacheCount-1];
}
else
return imageCache[imageIndex];
}

/**
 * Moves the camera by one step if the map edge allows it and reports whether it moved. For 2 and 3
 * the test simplifies to offset > view size - map size, i.e. more map remains beyond the screen
 * edge.
 */
public boolean canScroll(int direction,int scrollAmount)
{
if(direction==1)
{
if(mapOffsetY<0)
{
mapOffsetY+=scrollAmount;
return true;
}
else
return false;
}
if(direction==2)
{
if(mapOffsetX-scrollAmount>iApp.viewWidth-(mapCols*tileW)-scrollAmount)
{
mapOffsetX-=scrollAmount;
return true;
}
else
return false;
}
if(direction==3)
{
if(mapOffsetY-scrollAmount>iApp.viewHeight-(mapRows*tileH)-scrollAmount)
{
mapOffsetY-=scrollAmount;
return true;
}
else
return false;
}
if(direction==4)
{
if(mapOffsetX<0)
{
mapOffsetX+=scrollAmount;
return true;
}
else
return false;
}
return true;
}

/**
 * Steps the NPC by frameSize pixels along its direction and cycles its animation frame from 0 to
 * frameRows-1.
 */
public void updateNpcMovement(Player npc)
{
if(!npc.visible || !npc.alive)
return;
switch(npc.direction)
{
case 1:          //south
npc.y+=npc.frameSize;
break;
case 2:          //west
npc.x-=npc.frameSize;
break;
case 3:          //north
npc.y-=npc.frameSize;
break;
case 4:          //east
npc.x+=npc.frameSize;
break;
}
if(++npc.frameIndex>=npc.frameRows)
npc.frameIndex=0;
}

/**
 * Paints in passes, with later passes drawn over earlier ones. Backdrop or status screen first,
 * then the map and sprites, then the menu, dialog and HUD overlays, then the item list and confirm
 * dialog.
 */
public void paintScene(Graphics g)
{
DirectUtils.getDirectGraphics(g);
currentGraphics=g;
switch(state)
{
case 109:
case 115:
case 116:
g.drawImage(bgImage,0,0,Graphics.TOP | Graphics.LEFT);
break;
case 117:
g.setColor(0,0,0);
g.fillRect(0,0,iApp.viewWidth,iApp.viewHeight);
g.setColor(255,255,255);
g.drawString(statusText,10,50,Graphics.TOP | Graphics.LEFT);
break;
}
// All map-based states draw the scene first, so menus and messages appear over the live map.
switch(state)
{
case 101:
case 102:
case 104:
case 105:
case 106:
case 107:
case 108:
case 110:
case 111:
case 112:
case 113:
case 114:
case 118:
try
{
// Layer 0 is drawn first; a zero cell is filled with the current colour instead of a tile. Tile
// numbers start at 1, hence the -1 when indexing tileImages.
if(tileW!=0 && tileH!=0 && state!=103)
{
//Layer 1
for(int iRows=getStartRow(); iRows<getStartRow()+getRowSpan(); iRows++)
{
for(int iCols=getStartCol(); iCols<getStartCol()+getColSpan(); iCols++)
{
if(getMapCell(iCols,iRows,0)!=0)
Tool.drawImageCentered(g,tileImages[getMapCell(iCols,iRows,0)-1],iCols*tileW+mapOffsetX,iRows*tileH+mapOffsetY);
else
g.fillRect(iCols*tileW+mapOffsetX,iRows*tileH+mapOffsetY,tileW,tileH);
}
}
//Sort the sprites by their bottom edge
int[] bottoms=new int[npcList.size()];
// Selection sort on each sprite's bottom edge, so sprites lower on screen are drawn later and
// appear in front.
int[] order=new int[npcList.size()];
if(state!=109 && state!=115 && state!=116)
{
for(int i=0;i<bottoms.length;i++)
{
bottoms[i]=((Player)npcList.elementAt(i)).y+((Player)npcList.elementAt(i)).height;
order[i]=i;
}
for(int k=0;k<npcList.size()-1;k++)
{
int lowest=bottoms[k];
int index=order[k];
int lowestAt=k;
for(int i=k+1; i<npcList.size(); i++)
{
if(bottoms[i]<lowest)
{
lowest=bottoms[i];
index=order[i];
lowestAt=i;
}
}
bottoms[lowestAt]=bottoms[k];
bottoms[k]=lowest;
order[lowestAt]=order[k];
order[k]=index;
}
//Sprites below layer 2
for(int i=0;i<order.length;i++)
{
// A sprite is drawn before layer 1 when no layer-1 tile is at its top row, or when one lies in the
// row below. The matching test after layer 1 is the exact opposite, so each visible sprite is
// drawn once.
Player sprite=(Player)npcList.elementAt(order[i]);
if(isNpcVisible(sprite))
{
byte layer1Left=getMapCell((sprite.x+sprite.rectX)/tileW,sprite.y/tileH,1);
byte layer1Right=0;
// The right-hand cell is only checked when the hitbox doesn't start exactly on a tile boundary,
// since otherwise it stays inside one column.
if(((sprite.x+sprite.rectX)/tileW)*tileW != (sprite.x+sprite.rectX))
layer1Right=getMapCell((sprite.x+sprite.rectX+sprite.rectW)/tileW,sprite.y/tileH,1);
byte layer1Below=getMapCell((sprite.x+sprite.rectX)/tileW,(sprite.y/tileH)+1,1);
if((layer1Left==0 && layer1Right==0) || (layer1Below!=0))
{
sprite.drawWithShadow(g,mapOffsetX,mapOffsetY);
}
}
}
}
//Layer 2
for(int iRows=getStartRow(); iRows<getStartRow()+getRowSpan(); iRows++)
{
for(int iCols=getStartCol(); iCols<getStartCol()+getColSpan(); iCols++)
{
if(getMapCell(iCols,iRows,1)!=0)
Tool.drawImageCentered(g,tileImages[getMapCell(iCols,iRows,1)-1],iCols*tileW+mapOffsetX, iRows*tileH+mapOffsetY);
}
}
//Sprites above layer 2
if(state!=109 && state!=115 && state!=116)
{
for(int i=0;i<order.length;i++)
{
Player sprite=(Player)npcList.elementAt(order[i]);
if(isNpcVisible(sprite))
{
byte layer1Left=getMapCell((sprite.x+sprite.rectX)/tileW,sprite.y/tileH,1);
byte layer1Right=0;
if(((sprite.x+sprite.rectX)/tileW)*tileW != (sprite.x+sprite.rectX))
layer1Right=getMapCell((sprite.x+sprite.rectX+sprite.rectW)/tileW,sprite.y/tileH,1);
byte layer1Below=getMapCell((sprite.x+sprite.rectX)/tileW,(sprite.y/tileH)+1,1);
if((layer1Left!=0 || layer1Right!=0) && layer1Below==0)
{
sprite.drawWithShadow(g,mapOffsetX,mapOffsetY);
}
}
}
}
}
paintParticles(g);
}
catch(Exception e)
{
System.out.println("Exception:Map.draw() "+e.getMessage());
}
break;
}
switch(state)
{
case 106:
this.menuBar.paint(g);
break;
}
switch(state)
{
case 110:
this.shopMenu.paint(g);
break;
}
switch(state)
{
// Dialog: the speaker's name, then a 16-pixel portrait when the name matches an NPC, then up to
// two lines starting at dialogLine, and a bobbing arrow.
case 102:
{
int dialogOffset=0;
if(dialogAlign==1)
dialogOffset=-70;
Tool.drawOutlinedText(g,dialogSpeaker,25,78+dialogOffset,255,255,255,0,0,0);
int npcId=findNpcIdByName(dialogSpeaker);
if(npcId>=0)
{
Player npc=getNpc(npcId);
g.setColor(0);
g.drawRect(3,75+dialogOffset,17,17);
g.setColor(255,255,255);
g.fillRect(4,76+dialogOffset,16,16);
g.setClip(4,76+dialogOffset,16,16);
// The portrait always uses frame 0, clamped to the frame count.
int si=0*npc.frameRows;
if(si>=npc.frames.length)
si=npc.frames.length-1;
Tool.drawImageCentered(g,npc.frames[si],4,76+dialogOffset);
g.setClip(0,0,iApp.viewWidth,iApp.viewHeight);
}
int paintLines=0;
for(int i=dialogLine; i<dialogLines.length; i++)
{
Tool.drawOutlinedText(g,dialogLines[i],5,95+(i-dialogLine)*15+dialogOffset,0,0,0,255,255,255);
if(++paintLines>=2)
break;
}
Tool.drawImageCentered(g,arrowDownImage,60,118+dialogOffset+dialogTick);
break;
}
// The loading screen centres the title and the growing dots by measuring each string's width.
case 103: //Loading
{
g.setColor(0);
g.fillRect(0,0,iApp.viewWidth,iApp.viewHeight);
g.setColor(255,255,255);
g.setFont(MainCanvas.bigFont);
int titleX=(iApp.viewWidth-Tool.largeTextWidth("进入"+gameTitle))/2;
g.drawString("进入"+gameTitle,titleX,50,Graphics.TOP | Graphics.LEFT);
int loadingX=(iApp.viewWidth-Tool.smallTextWidth("正在加载"+loadingDots))/2;
g.setFont(MainCanvas.smallFont);
g.drawString("正在加载"+loadingDots,loadingX,90,Graphics.TOP | Graphics.LEFT);
break;
}
case 104:
messageMenu.paint(g);
break;
case 107:
statusMenu.paint(g);
break;
case 108:
settingsMenu.paint(g);
break;
case 109:
case 115:
case 116:
paintHud(g);
break;
case 111:
itemMenu.paint(g);
Tool.drawOutlinedText(g,"剩余金币："+player.money,2,1,255,255,255,0,0,0);
break;
case 112:
sellMenu.paint(g);
break;
case 118:
magicMenu.paint(g);
break;
}
switch(state)
{
case 114:
case 115:
case 116:
this.itemSelectMenu.paint(g);
break;
}
// The confirm dialog redraws the list that opened it first, so the dialog sits over that list.
switch(state)
{
case 113:
case 116:
if(confirmDialog.caption.compareTo("是否购买")==0)
{
itemMenu.paint(g);
Tool.drawOutlinedText(g,"剩余金币："+player.money,2,1,255,255,255,0,0,0);
}
else if(confirmDialog.caption.compareTo("是否售出")==0)
sellMenu.paint(g);
else if(confirmDialog.caption.compareTo("是否使用")==0)
itemSelectMenu.paint(g);
confirmDialog.paint(g);
break;
}
}

/**
 * Draws the battle over bgImage. Once slideX reaches 20, it draws the fighters with shake or lunge
 * offsets, then the names and hp bars while no animation runs. Special effects advance effectFrame
 * on each paint, so their length depends on repaints, and each one ends by calling
 * finishState(156).
 */
public void paintHud(Graphics g)
{
if(slideX>=20)
{
if(fightStart)
Tool.drawImageCentered(g,battleBg,72,52);
else if(playerHit)
{
// The shake offset shrinks and alternates sign: timer 0, 1, 2, 3 gives 3, -2, 1, 0.
int px=3-playerHitTimer;
if(playerHitTimer%2==1)
px=-px;
player.drawFrame(g,px,0);
Tool.drawOutlinedText(g,"-"+playerDamage,90,45-(playerHitTimer*2),0,0,0,255,255,255);
}
else
player.draw(g);
if(showingDamage)
{
int px=3-hitShake;
if(hitShake%2==1)
px=-px;
getNpc(npcCursor).drawFrame(g,px,0);
Tool.drawOutlinedText(g,"-"+damageDealt,20,45-(hitShake*2),0,0,0,255,255,255);
}
else if(showingEnemyHit && flashTimer>=6)
{
// From flashTimer 6 the enemy lunges 20, 40 and 60 pixels.
if(getNpc(npcCursor).hp>0)
getNpc(npcCursor).drawFrame(g,(flashTimer-5)*20,0);
}
else if((getNpc(npcCursor).hp<0 && fadeTimer%2==1)
|| getNpc(npcCursor).hp>0)
getNpc(npcCursor).draw(g);
}
if(!fightStart && !showingDamage && !showingEnemyHit && !playerHit)
{
Tool.drawOutlinedText(g,getNpc(npcCursor).name,5,slideX-15,255,255,255,0,0,0);
Tool.drawOutlinedText(g,player.name,75,slideX-15,255,255,255,0,0,0);
Tool.drawImageCentered(g,heartImage,5,slideX+3);
Tool.drawImageCentered(g,heartImage,75,slideX+3);
//HP bars
g.setColor(0);
if(slideX>=20)
{
// The hp is counted in whole tenths, and a black line of 30 minus 3 pixels per tenth is drawn
// ending at x 51 (enemy) or 121 (player); e.g. 45 of 100 hp gives 4 tenths and an 18-pixel line.
int enemyHp=10*getNpc(npcCursor).hp/getNpc(npcCursor).maxHp;
if(enemyHp<0) enemyHp=0;
int enemyHpGap=30-(enemyHp*3);
int playerHp=10*player.hp/player.maxHp;
if(playerHp<0) playerHp=0;
playerHp=30-(playerHp*3);
g.drawLine(51-enemyHpGap,26,51,26);
g.drawLine(121-playerHp,26,121,26);
}
}
// eventType picks the effect: 5 to 9 come from battle items and 10 from the attack command.
if(eventPlaying)
{
switch(eventType)
{
case 5:
Tool.drawImageCentered(g,slashImage,80-effectFrame*10,40);
Tool.drawImageCentered(g,slashImage,90-effectFrame*10,50);
Tool.drawImageCentered(g,slashImage,80-effectFrame*10,60);
Tool.drawImageCentered(g,slashImage,90-effectFrame*10,70);
Tool.drawImageCentered(g,slashImage,80-effectFrame*10,80);
if(effectFrame++>10)
finishState(156);
break;
case 6:
Tool.drawImageCentered(g,flashImage,0,effectFrame*8);
Tool.drawImageCentered(g,flashImage,15,effectFrame*8-15);
Tool.drawImageCentered(g,flashImage,30,effectFrame*8+10);
if(effectFrame++>8)
finishState(156);
break;
case 7:
{
int[] st=new int[]{23,45,49,11,54,23,26,27,8,39};
for(int i=0;i<10;i++)
{
if(i%2==1)
Tool.drawImageCentered(g,mdSprite,-3+i*8,effectFrame*12+st[i]);
else
Tool.drawImageCentered(g,muSprite,1+i*8,80-effectFrame*12+st[i]);
}
if(effectFrame++>10)
finishState(156);
break;
}
case 8:
{
int[] px=new int[]{130,150,172,155,188,128,166,196,210,150};
int[] py=new int[]{40,50,40,65,50,70,75,62,70,75};
int[] col=new int[]{0,1,1,1,0,1,1,0,0,1};
for(int i=0; i<10; i++)
{
if(col[i]==0)
g.setColor(255,255,255);
else
g.setColor(126,140,245);
g.fillArc(px[i]-effectFrame*10,py[i]+iApp.random.nextInt()%10,10,10,0,360);
}
if(effectFrame++>19)
finishState(156);
break;
}
case 9:
for(int xc=0;xc<10;xc++)
{
Tool.drawImageCentered(g,battleBg,(10-effectFrame)*15+iApp.random.nextInt()%30,(12-xc-effectFrame)*25);
}
if(effectFrame++>12)
finishState(156);
break;
case 10:
{
int width=iApp.viewWidth;
int[] ex=new int[]{width-10,width+20,width+50,width+80,width-10,width+20,width+50,width+80,
width-10,width+20,width+50,width+80};
int[] ey=new int[]{-60,-90,-120,-150,-20,-50,-80,-110,20,-10,-40,-70};
for(int i=0; i<ex.length; i++)
{
g.drawImage(fireMagicImage,ex[i]-effectFrame*20,ey[i]+effectFrame*20,Graphics.TOP | Graphics.LEFT);
}
if(effectFrame++>15)
finishState(156);
break;
}
// This effect never calls finishState(156).
case 11:
g.drawImage(lightningImage,Math.abs(iApp.random.nextInt()%iApp.viewWidth),
Math.abs(iApp.random.nextInt()%iApp.viewHeight),Graphics.TOP | Graphics.LEFT);
break;
}
}
else if(!fightStart && !showingDamage && !showingEnemyHit && !playerHit)
mainMenu.paint(g);
// During either side's hit, a lightning image flashes at a random screen position.
if(showingEnemyHit || playerHit)
g.drawImage(lightningImage,Math.abs(iApp.random.nextInt()%iApp.viewWidth),Math.abs(iApp.random.nextInt()%iApp.viewHeight),Graphics.TOP | Graphics.LEFT);
}

/**
 * Each live particle (exp above 0) is drawn as a one-pixel black line at its attack and speed
 * coordinates.
 */
public void paintParticles(Graphics g)
{
if(particles==null)
return;
g.setColor(0);
Stats particle;
for(int i=0; i<particles.length; i++)
{
particle=particles[i];
if(particle==null || particle.exp<=0)
continue;
g.drawLine(particle.attack,particle.speed,particle.attack,particle.speed);
}
}

/**
 * Velocities are stored multiplied by 200 (x) and 100 (y). Each tick, mp gains level divided by a
 * random 1 to 19, pulling the particle along y, and life drops by gold/100. Leaving the screen
 * kills a particle.
 */
public void updateParticles()
{
if(particles==null || particles.length<=0)
return;
Stats particle;
for(int i=0; i<particles.length; i++)
{
particle=particles[i];
if(particle==null || particle.exp<=0)
continue;
particle.attack+=particle.hp/200;
particle.speed+=particle.mp/100;
// (abs+1)%20 can be 0, and zero is replaced by 1 to keep the division below valid.
int a=(Math.abs(iApp.random.nextInt())+1)%20;
if(a==0)
a=1;
particle.mp+=particle.level/a;
particle.exp-=particle.gold/100;
if(particle.attack<=0 || particle.attack>=iApp.viewWidth)
particle.exp=0;
if(particle.speed<=0 || particle.speed>=iApp.viewHeight)
particle.exp=0;
}
}

/**
 * Replaces any earlier burst with 100 new particles; the x speed comes out between -8 and 9 pixels
 * per tick.
 */
public void spawnParticles(int x,int y)
{
particles=new Stats[100];
for(int k=0; k<particles.length; k++)
{
particles[k]=new Stats();
//attack:x, speed:y, hp:x speed, mp:y speed, level:gravity, exp:life, gold:decay
particles[k].attack=iApp.random.nextInt()%5+x;
particles[k].speed=iApp.random.nextInt()%5+y;
particles[k].hp=iApp.random.nextInt()%10*200+1;
particles[k].mp=iApp.random.nextInt()%10*200+1;
particles[k].level=50;
particles[k].exp=1000;
// Decay values 0 to 120 in fives give a life loss of 0 or 1 per tick.
particles[k].gold=5*(Math.abs(iApp.random.nextInt())%25);
}
}

public byte readMapByte()
{
byte temp=mapData[mapReadPos];
mapReadPos++;
return temp;
}

/**
 * The first threshold is four times the starting exp, and the bag starts empty.
 */
public void resetPlayerStats()
{
expBase=player.exp*4;
bagItems.removeAllElements();
}

/**
 * Turns the player first, so the collision check below uses the new direction. Then it runs any
 * cell script under the hitbox centre, and either steps or slides along a blocking wall.
 */
public void movePlayer(int direction)
{
player.setDirectionBack(direction);
int centerX=player.x+player.rectX+(player.rectW/2);
int centerY=player.y+player.rectY+(player.rectH/2);
int cellId=toCellIndex(centerX,centerY);
if(mapScripts[cellId]!=null)
{
loadScript("/"+mapScripts[cellId]);
setScriptState(3);
}
if(checkCollision(player))
{
tryMove(direction);
}
else
{
slideAlongWall(direction);
}
}

/**
 * Each held flag gives one step per call, so holding two keys moves in both directions in the same
 * tick. keyDown maps to 3, keyUp to 1, keyRight to 2 and keyLeft to 4.
 */
public void processKeys()
{
if(keyDown)
{
movePlayer(3);
}
if(keyUp)
{
movePlayer(1);
}
if(keyRight)
{
movePlayer(2);
}
if(keyLeft)
{
movePlayer(4);
}
if(keyFire)
{
fireHoldTicks++;
}
}

/**
 * Scrolls the map when the camera may follow and the map edge allows it; otherwise adjustOffset()
 * moves the sprite inside the screen bounds.
 */
private void tryMove(int direction)
{
if(canMoveDir(direction))
{
if(canScroll(direction,player.frameSize))
{
player.moveStep(direction);
}
else
{
player.adjustOffset(direction,0,0,iApp.viewWidth,iApp.viewHeight);
}
}
else
{
player.adjustOffset(direction,0,0,iApp.viewWidth,iApp.viewHeight);
}
}

/**
 * Runs only when a map cell, not an NPC or the map edge, stopped the step. It probes one step past
 * the hitbox centre in the blocked direction. If that spot is open, the player is nudged sideways
 * toward the tile holding the centre, which slides a partly blocked player into the gap.
 */
public void slideAlongWall(int direction)
{
if(!blocked)
return;
int cellId=0;
int x=player.x+player.rectX;
int y=player.y+player.rectY;
int currentX=x+(player.rectW/2);
int currentY=y+(player.rectH/2);
int right=x+player.rectW;
int bottom=y+player.rectH;
switch(direction)
{
case 1:
cellId=toCellIndex(currentX,y-player.frameSize);
if(isCellPassable(cellId))
{
// The left edge of the tile under the centre: a player left of it is nudged with 2, otherwise with
// 4.
int nextCellX=(currentX/tileW)*tileW;
if((player.x-nextCellX)<0)
tryMove(2);
else
tryMove(4);
}
break;
case 2:
cellId=toCellIndex(right+player.frameSize,currentY);
if(isCellPassable(cellId))
{
int nextCellY=((currentY/tileH)-1)*tileH;
if((player.y-nextCellY)<0)
tryMove(3);
else
tryMove(1);
}
break;
case 3:
cellId=toCellIndex(currentX,bottom+(2*player.frameSize));
if(isCellPassable(cellId))
{
int nextCellX=(currentX/tileW)*tileW;
if((player.x-nextCellX)<0)
tryMove(2);
else
tryMove(4);
}
break;
case 4:
cellId=toCellIndex(x-player.frameSize,currentY);
if(isCellPassable(cellId))
{
int nextCellY=((currentY/tileH)-1)*tileH;
if((player.y-nextCellY)<0)
tryMove(3);
else
tryMove(1);
}
break;
}
}

/**
 * Runs one script line. Unknown names and indexes without a case only log, and the method always
 * returns true, so stepScript() always moves on.
 */
public final boolean runCommand(String commandStr)
{
String commandName=getCommandName(commandStr);
System.out.println(commandStr);
switch(findCommand(commandName))
{
case -1:
System.out.println("Script Command Error!");
break;
case 0: //mt
walkToCell(getIntArg(commandStr,1),getIntArg(commandStr,2));
break;
case 1: //say
showDialog(getArgString(commandStr,1),getArgString(commandStr,2),getIntArg(commandStr,3));
break;
case 2: //exit
releaseResources();
break;
case 3: //lm
loadMap(getArgString(commandStr,1),getArgString(commandStr,2));
break;
case 4: //showMessage
{
String message=getArgString(commandStr,1);
int delay=getIntArg(commandStr,2);
if(delay<=0)
delay=1000;
showMessage(message,delay);
break;
}
case 5: //am
addGold(getIntArg(commandStr,1),true);
break;
// Replaces the current script instead of stacking it. loadScript() sets the state back to 3, and
// the index of -1 becomes 0 after stepScript() increments it, so the called script starts at its
// first line.
case 6: //call
{
String subScript=getArgString(commandStr,1);
scriptState=5;
loadScript(subScript);
scriptIndex=-1;
break;
}
// Creates a variable only when the name is new; a repeated Add keeps the old value and logs.
case 7: //add(id,num)
String strVar=getArgString(commandStr,1);
int addInt=getIntArg(commandStr,2);
if(findVariableIndex(strVar)==-1)
{
Variable addVariable=new Variable();
addVariable.name=strVar;
addVariable.value=addInt;
variables.addElement(addVariable);
}
else
System.out.println("RPG Engine(Add):已经有此变量 - "+strVar);
break;
// Set only changes existing variables; an unknown name is logged and ignored.
case 8: //set(id,num)
strVar=getArgString(commandStr,1);
addInt=getIntArg(commandStr,2);
if(findVariableIndex(strVar)==-1)
System.out.println("RPG Engine(Set):Not Found - "+strVar);
else
((Variable)(variables.elementAt(findVariableIndex(strVar)))).value=addInt;
break;
case 9: //if(condition,label)
{
String ifStr=getArgString(commandStr,1);
String scriptLabel=getArgString(commandStr,2);
if(evalCondition(ifStr))
jumpToLabel(scriptLabel);
break;
}
case 10: //goto(label)
jumpToLabel(getArgString(commandStr,1));
break;
// Stops the script by ending it: the index points past the last line and the state marks it
// finished.
case 11: //return
scriptState=5;
scriptIndex=scriptLines.size();
break;
// The first argument names a ".r" file and positions are in tiles. With both ranges set, the
// position is scattered randomly; the signed remainder gives up to range-1 tiles either way.
case 12: //an
{
String addNpcFile="/"+getArgString(commandStr,1)+".r";
int addNpcDirection=dirCode(getArgString(commandStr,2).toLowerCase());
int addNpcX=getIntArg(commandStr,3);
int addNpcY=getIntArg(commandStr,4);
int moveRangeX=getIntArg(commandStr,5);
int moveRangeY=getIntArg(commandStr,6);
if(moveRangeX>0 && moveRangeY>0)
{
addNpc(addNpcFile,
addNpcDirection,
addNpcX+(iApp.random.nextInt()%moveRangeX),
addNpcY+(iApp.random.nextInt()%moveRangeY));
}
else
addNpc(addNpcFile,addNpcDirection,addNpcX,addNpcY);
break;
}
case 13: //ScrollScreen
scrollMap(getIntArg(commandStr,1),getIntArg(commandStr,2),getIntArg(commandStr,3));
break;
case 14: //setDir
{
String dirStr=getArgString(commandStr,1).toLowerCase();
player.setDirection(dirCode(dirStr));
break;
}
case 15: //setMapCell
setMapCell(getIntArg(commandStr,1),getIntArg(commandStr,2),getIntArg(commandStr,3),getIntArg(commandStr,4));
break;
case 16: //delNpc
removeNpc(getIntArg(commandStr,1));
break;
case 18: //moveNpcTo
{
int index=getIntArg(commandStr,1);
String moveNpcDirCode=getArgString(commandStr,2).toLowerCase();
getNpc(index).direction=dirCode(moveNpcDirCode);
break;
}
case 19: //setNpcShow(id,boolean)
{
int setNpcIndex=getIntArg(commandStr,1);
boolean isShow=parseBoolArg(commandStr,2);
getNpc(setNpcIndex).visible=isShow;
break;
}
// The argument is kept in bgName, and startBattle() loads the backdrop itself.
case 23: //fight
startBattle(getArgString(commandStr,1));
break;
case 24: //dcn
removeCurrentNpc();
break;
case 33: //openDealing
openShop(getIntArg(commandStr,1));
break;
case 34: //ls
setTitle(getArgString(commandStr,1));
break;
case 35: //lf
endGame();
break;
case 36: //swordLevelUp
upgradeWeapon(getIntArg(commandStr,1));
break;
case 37: //snffs
{
int npcId=getIntArg(commandStr,1);
String npcDefeatScript=getArgString(commandStr,2);
getNpc(npcId).defeatScript=npcDefeatScript;
break;
}
case 38: //sns
{
int npcId=getIntArg(commandStr,1);
String npcScript=getArgString(commandStr,2);
getNpc(npcId).eventScript=npcScript;
break;
}
case 39: //LoadPack
loadPack(getArgString(commandStr,1));
break;
case 40: //addMagic
learnMagic(getIntArg(commandStr,1),true);
break;
}
return true;
}

/**
 * Runs at most one line per call, and only while the state is 3. Reaching the end marks the script
 * finished with state 5.
 */
public final void stepScript()
{
if(scriptState==3)
{
if(scriptIndex<scriptLines.size())
{
if(runCommand((String)scriptLines.elementAt(scriptIndex)))
scriptIndex++;
}
else
scriptState=5;
}
}

/**
 * Deletes and rewrites the four stores in the order loadGame() reads them: variable values, map
 * script and offsets, 14 player fields, then bag entries. The closing message pauses the script.
 */
public void saveGame()
{
String savePath="Sevenstar1.0";
RecordStorage.deleteStore(savePath+"Var");
RecordStorage.deleteStore(savePath+"Map");
RecordStorage.deleteStore(savePath+"Role");
RecordStorage.deleteStore(savePath+"Goods");
RecordStorage rmsVar=new RecordStorage();
rmsVar.open(savePath+"Var");
for(int i=0; i<variables.size(); i++)
rmsVar.addRecord(intToString(((Variable)(variables.elementAt(i))).value));
rmsVar.close();
rmsVar.open(savePath+"Map");
rmsVar.addRecord(currentScript);
rmsVar.addRecord(intToString(mapOffsetX));
rmsVar.addRecord(intToString(mapOffsetY));
rmsVar.close();
rmsVar.open(savePath+"Role");
rmsVar.addRecord(intToString(player.level));
rmsVar.addRecord(intToString(player.exp));
rmsVar.addRecord(intToString(player.money));
rmsVar.addRecord(intToString(expBase));
rmsVar.addRecord(intToString(player.hp));
rmsVar.addRecord(intToString(player.maxHp));
rmsVar.addRecord(intToString(player.attack));
rmsVar.addRecord(intToString(player.defense));
rmsVar.addRecord(intToString(player.x));
rmsVar.addRecord(intToString(player.y));
rmsVar.addRecord(intToString(player.screenX));
rmsVar.addRecord(intToString(player.screenY));
rmsVar.addRecord(intToString(player.direction));
rmsVar.addRecord(intToString(weaponLevel));
rmsVar.close();
rmsVar.open(savePath+"Goods");
for(int i=0; i<bagItems.size(); i++)
rmsVar.addRecord((String)bagItems.elementAt(i));
rmsVar.close();
showMessage("游戏已保存",800);
}

/**
 * serviceRepaints() makes painting finish before this returns, so the next tick sees a drawn
 * frame.
 */
public void repaintRegion(int x, int y, int width, int height)
{
iApp.canvas.repaint(x, y, width, height);
iApp.canvas.serviceRepaints();
}

public void repaintAll()
{
iApp.canvas.repaint();
iApp.canvas.serviceRepaints();
}

/**
 * The bag holds up to 30 entries. Money is checked and charged only in buy state 111, so loot from
 * battles is free.
 */
public void addItem(int itemId,boolean showMessage)
{
int price=getItemPrice(itemId);
if(bagItems.size()>=30)
{
showMessage("物品箱已满！",800);
}
else if(player.money-price<0 && state==111)
{
showMessage("金币不足！",800);
}
else
{
// Stored as a decimal string to match getBagItemId() and the save format.
bagItems.addElement(String.valueOf(itemId));
if(state==111)
player.money=player.money-price;
}
if(showMessage)
showMessage("得到："+Assets.itemNames[itemId],800);
}

/**
 * Appends without checking for duplicates, so learning an id twice lists it twice.
 */
public void learnMagic(int magicId,boolean showMessage)
{
learnedMagic[learnedCount]=magicId;
learnedCount++;
if(showMessage)
showMessage("掌握魔法：\n  "+Assets.magicNames[magicId],1000);
}

public void addGold(int goldValue,boolean showMessage)
{
player.money=player.money+goldValue;
if(showMessage)
showMessage("得到："+String.valueOf(goldValue)+"金币",800);
}

/**
 * The new NPC's id is the current list size, and its tile position is converted to pixels; the
 * script is paused during creation and resumed after.
 */
public void addNpc(String resourcePath, int direction, int x, int y)
{
setScriptState(4);
Player sprite=new Player(resourcePath,npcList.size());
sprite.setDirection(direction);
sprite.x=x*tileW;
sprite.y=y*tileH;
npcList.addElement(sprite);
setScriptState(3);
}

public void removeCurrentNpc()
{
removeNpc(npcCursor);
}

/**
 * Clears npcCursor first, since the removed NPC may be the current one.
 */
public void removeNpc(int npcId)
{
npcCursor=-1;
npcList.removeElementAt(findNpcIndex(npcId));
System.out.println("DelNpc:"+npcList.size());
}

/**
 * Setting returnState to 109 marks item use as in battle, and enterState(151) starts the HUD
 * slide-in.
 */
public void startBattle(String bgFileName)
{
bgName=bgFileName;
mainMenu.reset();
bgImage=packLoader.getImage("/fbg.i");
state=returnState=109;
enterState(151);
}

public void endGame()
{
System.out.println("Finish");
state=101;
}

/**
 * When the pack isn't available yet, the engine shows the download status screen, pauses the
 * script and starts a download; onDownloadEvent() stores the data and calls this method again.
 */
public void loadPack(String fileName)
{
packLoader=new PackReader(fileName);
savePath=fileName;
if(!packLoader.loaded)
{
state=117;
setScriptState(4);
downloader.startDownload("http://www.game.example/sevenstar/s40_ch_1.0/"+fileName);
}
else
{
setScriptState(3);
}
}

/**
 * Switches to the loading screen with the new title and restarts the dot animation.
 */
public void setTitle(String str)
{
gameTitle=str;
loadingTicks=0;
loadingDots="";
state=103;
}

//Target column (x) and row (y)
public void walkToCell(int x,int y)
{
// Walks right, then down, in frameSize steps inside this one call, until the start coordinate
// reaches the target tile's pixel position; the step count comes from the player's position when
// the loop starts.
for(int count=player.x; count<x*tileW; count+=player.frameSize)
{
tryMove(2);
}
for(int count=player.y; count<y*tileH; count+=player.frameSize)
{
tryMove(3);
}
}

/**
 * Only shop id 1 opens the shop; other ids do nothing.
 */
public void openShop(int shopId)
{
if(shopId==1)
{
shopMenu.reset();
state=110;
}
}

/**
 * Wraps the text to the screen width minus 10 and pauses the script until onKeyPressed() reaches
 * the last pair of lines.
 */
public void showDialog(String dialogSpk,String message,int halign)
{
dialogLine=0;
dialogSpeaker=dialogSpk;
dialogAlign=halign;
dialogLines=Tool.wrapText(message,iApp.viewWidth-10);
state=102;
setScriptState(4);
}

/**
 * State 105 draws the map without map key handling, while transition 150 locks input and moves the
 * camera; finishState(150) resumes the script.
 */
public void scrollMap(int dx,int dy,int speed)
{
scrollDx=dx;
scrollDy=dy;
scrollStep=speed;
state=105;
enterState(150);
setScriptState(4);
}

/**
 * Writes into the same layout getMapCell() reads. A negative tile value also makes the cell
 * impassable.
 */
public void setMapCell(int layer,int x, int y, int tile)
{
int cell=y*mapCols+x;
mapData[cell*2+layer+4]=(byte)tile;
}

/**
 * The delay is in milliseconds, compared in update() against the summed canvas frame delay. The
 * message is centred vertically at 17 pixels per line; e.g. 2 lines on a 128-pixel screen start at
 * y 47.
 */
public void showMessage(String message,int timeDelay)
{
waitTicks=timeDelay;
messageLines=Tool.wrapText(message,iApp.viewWidth-40);
messageMenu=new PagedGrid(messageLines,10,(iApp.viewHeight-(messageLines.length*17))/2,messageLines.length,1);
messageMenu.columnWidth=iApp.viewWidth-26;
messageMenu.cursorEnabled=false;
messageMenu.offsetX=-5;
state=104;
setScriptState(4);
}

public void upgradeWeapon(int targetWeapon)
{
iApp.canvas.playSound("/levelup.o");
weaponLevel=targetWeapon;
// Adds the full bonus listed for the new weapon level.
player.attack=player.attack+Assets.swordAttackBonus[weaponLevel];
player.defense=player.defense+Assets.swordDefenseBonus[weaponLevel];
showMessage("武器升级为：\n         "+Assets.swordNames[weaponLevel],1000);
}

//3 = run script lines, 5 = stop running script lines
public void setScriptState(int newState)
{
scriptState=newState;
}

/**
 * Tests the next step along the NPC's direction. It returns false at the map edge, when any of
 * nine hitbox points lies on a blocked cell (recording that cell in blockedCell), or when a hitbox
 * corner or centre is inside another sprite. Touching a hostile sprite starts its event script as
 * a side effect.
 */
public boolean checkCollision(Player npc)
{
blockedCell=-1;
blocked=false;
int x=npc.x+npc.rectX;
int y=npc.y+npc.rectY;
int testX=npc.x;
int testY=npc.y;
switch(npc.direction)
{
case 1:
y=y+npc.frameSize;
testY=testY+npc.frameSize;
break;
case 2:
x=x-npc.frameSize;
testX=testX-npc.frameSize;
break;
case 3:
y=y-npc.frameSize;
testY=testY-npc.frameSize;
break;
case 4:
x=x+npc.frameSize;
testX=testX+npc.frameSize;
break;
}
//Test map boundaries
if(testX<0 || testY<0 || (testX+npc.width)>=(mapCols*tileW) ||
(testY+npc.height)>=(mapRows*tileH))
{
return false;
}
// Probe order: top centre, bottom centre, left middle, right middle, four corners, centre; the
// first blocked point is the one left in blockedCell.
blockedCell=toCellIndex(x+(npc.rectW/2),y);
if(!isCellPassable(blockedCell))
{
blocked=true;
return false;
}
blockedCell=toCellIndex(x+(npc.rectW/2),y+npc.rectH);
if(!isCellPassable(blockedCell))
{
blocked=true;
return false;
}
blockedCell=toCellIndex(x,y+(npc.rectH/2));
if(!isCellPassable(blockedCell))
{
blocked=true;
return false;
}
blockedCell=toCellIndex(x+npc.rectW,y+(npc.rectH/2));
if(!isCellPassable(blockedCell))
{
blocked=true;
return false;
}
blockedCell=toCellIndex(x,y);
if(!isCellPassable(blockedCell))
{
blocked=true;
return false;
}
blockedCell=toCellIndex(x+npc.rectW,y);
if(!isCellPassable(blockedCell))
{
blocked=true;
return false;
}
blockedCell=toCellIndex(x+npc.rectW,y+npc.rectH);
if(!isCellPassable(blockedCell))
{
blocked=true;
return false;
}
blockedCell=toCellIndex(x,y+npc.rectH);
if(!isCellPassable(blockedCell))
{
blocked=true;
return false;
}
blockedCell=toCellIndex(x+(npc.rectW/2),y+(npc.rectH/2));
if(!isCellPassable(blockedCell))
{
blocked=true;
return false;
}
boolean canMove=true;
//Test the corners and center for containment in all other sprites of the map
for(int i=0; i<npcList.size(); i++)
{
// The NPC itself is skipped so its own box never blocks it.
if(((Player)npcList.elementAt(i)).equals(npc))
{
continue;
}
boolean alt=true;
if(((Player)npcList.elementAt(i)).containsPoint(x,y))
alt=false;
else if(((Player)npcList.elementAt(i)).containsPoint(x+npc.rectW,y))
alt=false;
else if(((Player)npcList.elementAt(i)).containsPoint(x,y+npc.rectH))
alt=false;
else if(((Player)npcList.elementAt(i)).containsPoint(x+npc.rectW,y+npc.rectH))
alt=false;
else if(((Player)npcList.elementAt(i)).containsPoint(x+(npc.rectW/2),y+(npc.rectH/2)))
alt=false;
if(!alt)
{
canMove=false;
//An NPC walked into the player
if(!npc.equals(player) && i==0)
{
// An NPC moving into the player (list element 0) starts its own event script when it is hostile
// and alive.
if(npc.hostile && npc.hp>0)
{
npcCursor=npc.id;
resetFightAnim();
loadScript(npc.eventScript);
setScriptState(3);
}
}
// Any contact by the player records that NPC in npcCursor for the action key; a hostile one also
// turns and runs its event script.
if(npc.equals(player))
{
npcCursor=((Player)npcList.elementAt(i)).id;
if(getNpc(npcCursor)!=null)
{
if(getNpc(npcCursor).hostile)
{
resetFightAnim();
getNpc(npcCursor).setDirectionBack(player.direction);
loadScript(getNpc(npcCursor).eventScript);
setScriptState(3);
}
}
}
break;
}
}
if(canMove)
return true;
else
return false;
}

public int parseInt(String str)
{
return Tool.parseIntSafe(str);
}

public void refreshSettingLabels()
{
//Sound
String soundState="开";
if(MainCanvas.soundOn==0)
soundState="关";
settingsMenu.labels[2]=Assets.pauseMenuItems[2]+soundState;
//Vibration
String vibrateState="开";
if(MainCanvas.vibrateOn==0)
vibrateState="关";
settingsMenu.labels[3]=Assets.pauseMenuItems[3]+vibrateState;
}

/**
 * Order per tick: one script line, then the state's logic, then either the transition frame or a
 * full repaint; updateFrame() repaints by itself.
 */
public void update()
{
stepScript();
switch(state)
{
case 101:
updateParticles();
processKeys();
// Starts at 1 to skip the player. Visible NPCs turn about once in 30 ticks; an on-screen NPC steps
// when its path is free, and otherwise always picks a new direction.
for(int i=1;i<npcList.size();i++)
{
Player npc=(Player)npcList.elementAt(i);
if(npc.visible)
{
moveNpcRandomly(npc,30);
}
if(isNpcVisible(npc))
{
if(checkCollision(npc))
{
updateNpcMovement(npc);
}
else if(npc.visible)
{
moveNpcRandomly(npc,1);
}
}
}
break;
case 102:
if(dialogTick++>3)
{
dialogTick=0;
}
break;
case 103:
loadingTicks++;
if(loadingTicks%5==0)
loadingDots+=".";
break;
// Adds the canvas frame delay each tick until the message's time is used up, then returns to the
// map and resumes the script.
case 104:
waitTimer=waitTimer+iApp.canvas.frameDelay;
if(waitTimer>=waitTicks)
{
waitTimer=0;
setScriptState(3);
state=101;
}
break;
}
if(transitioning)
updateFrame();
if(!transitioning)
repaintAll();
}

/**
 * Ids 0 to 3 heal, 4 runs the return script, 5 to 9 set a fixed damage for the item effect, and 10
 * is the attack effect. Outside a battle (returnState 114), ids above 4 are refused with false so
 * the caller keeps the item.
 */
public boolean useItem(int itemId)
{
if((returnState==114) && (itemId>4))
{
showMessage("此物品必须在战斗中才能使用！",1500);
return false;
}
switch(itemId)
{
case 0:
healHp(30);
break;
case 1:
healHp(60);
break;
case 2:
healHp(100);
break;
case 3:
healHp(player.maxHp);
break;
case 4:
loadScript("/Return.spt");
setScriptState(3);
break;
case 5:
damageDealt=300;
break;
case 6:
damageDealt=400;
break;
case 7:
damageDealt=500;
break;
case 8:
damageDealt=650;
break;
case 9:
damageDealt=999;
break;
case 10:
damageDealt=500;
eventType=10;
enterState(156);
break;
}
return true;
}

}
