/*
 * Drives the game's main screen: walking a tile map, running event scripts, menus and shops,
 * turn-based battles, downloading map paks and a single save slot. Each updateFrame call runs at
 * most one script line through stepScript, updates whichever mode isWhere selects, advances any
 * battle animation and repaints. onKeyPressed and onKeyReleased turn keys into movement flags or
 * menu input, and onMenuAction receives choices from the menus that register this object as
 * listener. Script lines pick a command by their first character in runScriptCommand, and
 * loadState decides whether the next line runs (3), waits behind a dialog, message or animation
 * (4), or whether the script is finished so the player may move (5). The map bytes, sprite list,
 * inventory arrays, stats and script lines are static, so every GameScreen instance shares them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen implements GameListener, MoveListener
{
    //主控地图数据
    public static PakFile mapfile;
    //保存地图图片原始数据
    public static byte iCount;
    /**
     * Capacity of the image cache: fileName and images both have iLimit slots, so loadImageSet can
     * hold at most six distinct sheet names between clearCache calls, with iCount counting the
     * used slots.
     */
    public static byte iLimit = 6;
    /**
     * fileName[i] is the key that loadImageSet compares, by exact string equality, to find the
     * frames stored in images[i].
     */
    public static String[] fileName = new String[iLimit];
    /**
     * Each slot is replaced by the array GameUtil.splitImage returns, so the preallocated row
     * length of 12 does not limit how many frames a sheet may yield.
     */
    public static Image[][] images = new Image[iLimit][12];
    //游戏状态
    public byte isWhere = 13;
    /**
     * Remembers where the item list was opened from: 24 for the map menu, 19 for battle. The
     * confirm handler copies it back into isWhere, and the item-list keys use 19 to refuse item 5
     * and to hand focus back to battleMenu.
     */
    public byte direction;
    /**
     * Battle animation step that updateBattleTick advances: 50 map scroll, 51 battle intro, 52
     * player lunge, 53 enemy hit, 54 enemy recoil, 55 player hit, 57 menu slide-out. Events 56 and
     * 58 start 52 at once and so never stay here, and endBattleState sets -1.
     */
    public static int battleEvent;
    /**
     * Vertical slide of the battle header: event 51 raises it by 5 per tick from 0 to 20, names
     * and HP images are drawn at introOffset minus a fixed amount, and paintBattle draws the
     * fighters only once it reaches 20.
     */
    public int introOffset;
    /**
     * Ticks of the player lunge (event 52). The portrait is drawn 20 pixels further left per tick;
     * the test shockTime++ > 2 ends the event on the fourth tick, and endBattleState resets it to
     * 0.
     */
    public int shockTime;
    /**
     * Ticks of event 53, the enemy being hit; it ends on the fourth tick, and paintBattle uses 3 -
     * hitShakeTimer with alternating sign as the shake offset.
     */
    public int hitShakeTimer;
    /**
     * Ticks of event 54; the event ends on the ninth tick, and from the value 6 on paintBattle
     * pushes a living enemy's portrait right by 20 pixels per tick.
     */
    public int enemyShakeTimer;
    /**
     * Ticks of event 55, in which the player is hit; the damage number rises 2 pixels per tick and
     * the event ends on the fourth tick.
     */
    public int enemyHitTimer;
    /**
     * Frame of the running spell animation; each spell branch in paintBattle increments it once
     * per paint and ends the spell after its own frame limit.
     */
    public int effectFrame;
    /**
     * Number of event 57 ticks; paintBattle draws an enemy whose hp is below zero only on odd
     * counts, so it blinks while the menu slides out.
     */
    public int effectCounter;

    /**
     * True while the player lunges (event 52); paintBattle then draws the lunge or the spell
     * overlay instead of the idle player.
     */
    public boolean isAttack;
    /**
     * True during event 53, when the enemy is drawn shaking with netDamageRecv above it.
     */
    public boolean enemyAttacking;
    /**
     * Set by event 54 and cleared when it ends; together with enemyShakeTimer of 6 or more it
     * makes paintBattle slide a living enemy to the right.
     */
    public boolean wasFighting;
    /**
     * True during event 55, when the player portrait shakes and netDamageDeal is shown.
     */
    public boolean playerAttacking;
    /**
     * Set by event 56 and cleared by endBattleState(56); apart from that flag the turn runs the
     * same lunge chain as a plain attack.
     */
    public boolean fleeing;
    /**
     * True from event 58 until endBattleState(58). While set, endBattleState(52) does not start
     * event 53, because paintBattle finishes the spell animation and starts 53 itself.
     */
    public boolean spellActive;

    /**
     * Player's attack roll, whatever the name says: computeBattleRolls sets it to 80 to 119
     * percent of attackPower, or to 0 in mode 1, which leaves the enemy only a small random hit.
     */
    public int damageTaken;
    /**
     * Player's defense roll; it is subtracted from enemyAttackRoll to give netDamageDeal.
     */
    public int damageDealt;
    /**
     * Enemy attack roll, 80 to 129 percent of the target's attackPower.
     */
    public int enemyAttackRoll;
    /**
     * Enemy defense roll, 40 to 59 percent of the target's defense, subtracted from damageTaken.
     */
    public int enemyDefenseRoll;
    /**
     * Damage the player receives, subtracted from player.hp in endBattleState(55). It is never
     * negative, since a negative result is replaced by a random 0 to 19.
     */
    public int netDamageDeal;
    /**
     * Damage the enemy receives, subtracted from the target's hp in endBattleState(53); applyMagic
     * overwrites it with the spell's fixed damage.
     */
    public int netDamageRecv;

    /**
     * Spell id picked in the spell menu; it indexes SPELL_COSTS and selects the animation branch
     * in paintBattle.
     */
    public int skillEffectType;
    /**
     * Tiles cut from the current tileset. A map byte n draws imgs[n - 1], so byte 0 means no tile;
     * the array is dropped for battles and rebuilt by resetBattleMenus.
     */
    public Image[] imgs;
    /**
     * The hero; it is created with id 0, and openMap puts it first in sprites, which canMove's
     * slot-0 check and movingSpriteId 0 rely on.
     */
    public static Actor player;

    /**
     * Actors on the current map with the player at index 0. Removing a sprite shifts later slots,
     * so code refers to sprites by id and finds the slot through findSpriteSlot.
     */
    public static Vector sprites = new Vector();

    /**
     * Compared with the requested tileset name in openMap; while it is null every openMap reloads
     * the tileset.
     */
    public String MenuTitle = null;
    /**
     * Bytes per tile in the map grid (layer 0 ground, layer 1 overlay); openMap skips mapWidth *
     * mapHeight * layerCount bytes and isWalkable checks every layer.
     */
    public byte layerCount = 2;
    //屏幕x和y的偏移地址
    public int offsetX;
    /**
     * Map scroll in pixels, zero or negative: tile (col, row) is drawn at col * tileWidth +
     * offsetX, so offsetX -32 with 16-pixel tiles starts the view at column 2.
     */
    public int offsetY;
    //地图名
    public String nowMap;
    //保存地图的编码的String
    public String[] tileScripts;
    /**
     * Start of the current map's block in mapfile.data: four header bytes (width, height, tile
     * width, tile height), then the two-byte-per-tile grid, then the tile script table.
     */
    public int offsets;

    //地图宽度,地图高度(格数),格子平均宽度,格子平均高度
    public int mapWidth;
    /**
     * Map size in tiles, each read by openMap as a single signed byte.
     */
    public int mapHeight;
    /**
     * Tile size in pixels; 0 until a map is opened, which startCol, startRow and paintAll test
     * before dividing or drawing.
     */
    public int tileWidth;
    public int tileHeight;
    /**
     * Whole tiles that fit across and down the screen; endCol and endRow add one when a partly
     * visible tile must also be drawn.
     */
    public int visibleCols;
    public int visibleRows;

    //判断是否按下上下左右
    public boolean upKey;
    /**
     * The direction flags are set on press, cleared on release and turned into steps by
     * applyHeldKeys, so holding a key keeps the player walking every frame.
     */
    public boolean downKey;
    public boolean leftKey;
    public boolean rightKey;
    /**
     * Set during the scroll transition (event 50); onKeyPressed ignores every key until
     * endBattleState(50) clears it.
     */
    public boolean screenLocked;
    /**
     * While the star key is held, applyHeldKeys counts frames in keyPressTime.
     */
    public boolean starKey;
    public int battleTick;
    /**
     * True while a battle event runs; updateFrame then calls updateBattleTick and skips its own
     * repaint, since each event repaints what it changes.
     */
    public boolean animating;
    /**
     * Id of the sprite the player last bumped into or is fighting, -1 after removeSprite. All
     * battle code reads the enemy through getSprite(targetId).
     */
    public int targetId;
    /**
     * Tile index of the probe point where canMove found an unwalkable tile, or -1; the fire key
     * runs tileScripts[blockedTile] for the tile the player faces.
     */
    public int blockedTile;
    /**
     * Set by canMove only when the step failed on an unwalkable tile; it stays false when the map
     * edge or a sprite blocked it, and the fire key uses this to choose between a tile script and
     * talking to targetId.
     */
    public boolean canAdd;
    /**
     * Overlay drawn over the target while a spell plays; event 58 loads it and the end of event 54
     * drops it.
     */
    public static Image skillGraphics;
    /**
     * Frames of the current spell, loaded by applyMagic and cleared by endBattleState(58); only
     * spell 1 fills the second slot.
     */
    public static Image[] skillImages = new Image[2];
    public static Image battleBackground;
    public static Image adImage;
    public static Image hpImage;
    /**
     * Read cursor into mapfile.data for nextByte while openMap parses a map.
     */
    public int readPos;
    public String startTitle = "游戏";
    /**
     * Animated text of the loading screen; updateFrame appends a dot every fifth frame in mode 13.
     */
    public String loadingDots = null;
    public int loadingTicks;
    /**
     * Frames the star key has been held; reset after each key press in map mode and read by key 0
     * to size the gold bonus.
     */
    public int keyPressTime;
    public static Downloader downloader = new Downloader();
    /**
     * Last pak name given to loadMap; a finished download is stored in a record store of this
     * name, and script command 54 copies it into playerName.
     */
    public String pakName = null;
    public String displayText = null;
    public Image[] menuIcons;
    /**
     * Set when a download or its storing fails; once the failure popup expires, updateFrame
     * resumes the open map or, with no map, calls unloadMap.
     */
    public boolean downloadFailed;
    /**
     * Tile under the player's centre at the previous step, so a tile script runs on entering the
     * tile rather than on every step taken on it.
     */
    public int lastTile;
    /**
     * Tileset image name of the open map, reloaded after battles and after a failed download.
     */
    public String tilesetName;
    /**
     * Number of used slots in markedTiles; markTile appends and openMap resets it to 0.
     */
    public byte markedCount;
    /**
     * True while the player's centre stood on a marked tile at the last step; moveHero uses it so
     * walking from one marked tile onto another does not fire the next one's script.
     */
    public boolean onMarkedTile;
    public int[] markedTiles = new int[30];
    /**
     * Holds a pak name rather than a typed name: command 54 copies pakName into it, saveGame
     * stores it, and loadGame queues it for loadMap.
     */
    public String playerName;
    /**
     * Name of the pak currently loaded into mapfile; loadMap returns early when asked for the same
     * name, and the single space stands for none loaded yet.
     */
    public String nowMenu = new String(" ");
    /**
     * Equipment id worn as weapon, -1 for none; it indexes ATTACK_BONUS and EQUIP_NAMES and is
     * saved as an int.
     */
    public int weapon_index = -1;
    /**
     * Equipment id worn as armour, -1 for none; it indexes DEFENSE_BONUS and EQUIP_NAMES.
     */
    public int wear_index = -1;
    /**
     * Last id handed out by addSpriteAt; openMap resets it, so sprite ids restart at 1 on each map
     * while the player keeps 0.
     */
    public int nextSpriteId;
    /**
     * Main-menu entry that is selected again when the menu reopens.
     */
    public byte chooseIndex;
    /**
     * Set by loadGame so that restoreSavedPos (script command 73) can put back the saved scroll,
     * position and facing after openMap has reset them.
     */
    public boolean hasSavedPos;
    public int savedOffsetX;
    public int savedOffsetY;
    public int savedX;
    public int savedY;
    public int savedScreenX;
    public int savedScreenY;
    public byte savedFacing;
    /**
     * Inventory as decimal strings of item ids, at most 30 entries as addItem enforces; itemId
     * parses an entry back to its id.
     */
    public static Vector items = new Vector();
    /**
     * Learned spell ids; only the first skillCount of the 20 slots are valid.
     */
    public static byte[] skills;
    /**
     * Owned equipment ids; only the first equipInfo of the 30 slots are valid.
     */
    public static byte[] equips;
    public byte skillCount;
    /**
     * Count of owned equipment ids in equips, used as the loop bound everywhere equips is read.
     */
    public byte equipInfo;
    /**
     * Previous level-up threshold; computeExpThreshold scales it to get the next one, and
     * onLevelChange seeds it as energy * 4.
     */
    public int nextExp;
    /**
     * Saved and loaded with the game but kept apart from player.money, which shops, rewards and
     * addGold change.
     */
    public int gold;
    /**
     * Star presses since up was last pressed; key 0 pays out only when it is exactly 8, and key 1
     * needs it above 0.
     */
    public int cheatStep;
    public GridMenu mainMenu;
    public GridMenu statusMenu;
    public GridMenu itemMenu;
    public GridMenu systemMenu;
    public GridMenu messageMenu;
    public GridMenu popupMenu;
    public GridMenu battleMenu;
    public GridMenu attackMenu;
    public GridMenu buyItemMenu;
    public GridMenu sellItemMenu;
    public GridMenu shopMenu;
    public GridMenu equipShopMenu;
    /**
     * One shared yes/no menu. Its title text records which action is being confirmed, and
     * onKeyPressed, onMenuAction and paintAll all compare that same text, so a title must stay
     * identical in all three places.
     */
    public GridMenu confirmMenu;
    public GridMenu magicMenu;
    public GridMenu equipMenu;
    public GridMenu spellMenu;
    public GridMenu buyEquipMenu;
    public GridMenu sellEquipMenu;
    /**
     * Wrapped lines of the open dialog box, shown two at a time from dialogLine.
     */
    public static String[] dialogLines;
    public String titleText;
    /**
     * 1 draws the dialog box 70 pixels higher; any other value keeps it at the bottom.
     */
    public int dialogPosition;
    /**
     * Bounce offset of the dialog arrow, cycling 0 to 4 in mode 12.
     */
    public int arrowOffset;
    /**
     * Milliseconds mode 14 stays up; messageTimer counts toward it in frameDelay steps.
     */
    public int messageDuration;
    public int messageTimer;
    /**
     * Milliseconds the popup stays visible; popupTimer counts toward it.
     */
    public int popupDuration;
    public int popupTimer;
    /**
     * While true, the popup is painted over every mode and updateFrame counts down its time.
     */
    public boolean popupVisible;
    public final int fixedLevel;
    /**
     * First wrapped dialog line on screen; onKeyPressed advances it and closes the box once it
     * reaches the last line.
     */
    public int dialogLine;
    public String battleName;
    /**
     * Paints the whole screen black behind a message; script command 52 sets it from its third
     * argument.
     */
    public boolean blackBackground;
    /**
     * Direction of the automatic walk in mode 36, in moveHero's numbering when the player walks.
     */
    public int moveDir;
    /**
     * Frames walked so far in mode 36; updateFrame raises it once per frame until it passes
     * moveSteps.
     */
    public int moveStepCount;
    public int moveSteps;
    /**
     * Id of the sprite walked by mode 36, 0 for the player and -1 when none; the wander loop in
     * updateFrame compares it with slot numbers to leave that sprite alone.
     */
    public int movingSpriteId;
    public static String[] messageLines;
    public static String[] popupLines;
    /**
     * Pixels still to scroll in the event 50 transition; updateBattleTick moves it toward 0 by
     * scrollSpeed each tick.
     */
    public int scrollX;
    public int scrollY;
    public int scrollSpeed;
    /**
     * Sparks of spell 1, created by spawnParticles and moved by updateParticles.
     */
    public Particle[] particles;
    public int timeOut;
    /**
     * Index of the script line stepScript runs next. Commands that jump set it to the label's
     * line, or to -1 for a new script, because stepScript adds one after each command.
     */
    private static int scriptIndex;
    /**
     * Lines of the current script, one command per element, filled by loadScriptFile or
     * addScriptLine.
     */
    private static Vector scriptLines;
    /**
     * Named integer script variables (StatEntry). saveGame writes only their values in list order,
     * so a load relies on /Variable.spt defining the same stats in the same order.
     */
    public static Vector stats;
    /**
     * Script runner state: 3 runs a line per stepScript, 4 pauses it, 5 means finished;
     * applyHeldKeys and the fire key act only at 5.
     */
    public static int loadState;
    /**
     * Path of the last script loaded; openMap stores it in nowMap, which saveGame writes as the
     * map so loading reruns that script.
     */
    public static String currentScript;

    /**
     * Sets up the player, shared images and the menus that live for the whole session, runs the
     * variable script to its end, then either starts /Start.spt or restores the save.
     */
    public GameScreen(boolean loadSave)
    {
        this.fixedLevel = 2;
        dialogLine = 0;
        timeOut = 1000;
        // Download progress and results arrive back in onDownloadEvent.
        downloader.setListener(this);
        // Shows the loading screen (mode 13) and an entry popup while the rest is prepared.
        startLoading("游戏");
        player = new Actor("/rl.r", 0);
        player.facingSide = 1;
        // Empties the inventory and seeds nextExp from the player's starting energy.
        onLevelChange();
        adImage = iApp.commonPak.getImage("/ad.i");
        hpImage = iApp.commonPak.getImage("/hp.i");
        menuIcons = new Image[5];
        // The yes/no menu is built once and reused; only its title changes between uses.
        confirmMenu = new GridMenu(GameText.YES_NO, 60, 32, 2, 1);
        confirmMenu.title = " ";
        confirmMenu.cellWidth = 52;
        confirmMenu.setListener(this);
        confirmMenu.translucent = false;
        // The item purchase list is also built once here and reused by every shop visit.
        buyItemMenu = new GridMenu(GameText.ITEM_LABELS, 16, 18, 5, 1);
        buyItemMenu.cellWidth = 88;
        buyItemMenu.title = " ";
        buyItemMenu.setListener(this);
        // Empties skills, equipment and items before any script can add to them.
        resetState();
        isWhere = 13;
        repaintAll();
        // Must run before loadGame, which writes saved values into the stats that this creates.
        initScript();
        if (!loadSave)
        {
            // Queues the opening script; setState(3) lets stepScript start it on the next frame.
            loadScriptFile(iApp.commonPak, "/Start.spt");
            setState(3);
            weapon_index = -1;
            wear_index = -1;
        }
        else
        {
            // When no save exists, loadGame shows a popup and leaves the script runner at state 3.
            loadGame();
        }
    }

    /**
     * Writes the game as one record in record store S1. The record has no tags, so field order and
     * widths must match loadGame exactly.
     */
    public void saveGame()
    {
        // Deleting the store first leaves the new record as the only one, which loadGame reads as
        // record 1.
        RecordStoreWrapper.deleteStore("S1");
        RecordStoreWrapper recordStoreWrapper = new RecordStoreWrapper();
        try
        {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // Only stat values are stored, after their count; the names come from /Variable.spt
            // when loading.
            dataOutputStream.writeShort(stats.size());
            for (int i = 0; i < stats.size(); i++)
            {
                dataOutputStream.writeInt(((StatEntry) stats.elementAt(i)).value);
            }
            // Scroll offsets and positions are written as 16-bit shorts, so values outside -32768
            // to 32767 wrap.
            dataOutputStream.writeShort(offsetX);
            dataOutputStream.writeShort(offsetY);
            dataOutputStream.writeShort(player.level);
            dataOutputStream.writeInt(player.energy);
            dataOutputStream.writeInt(player.money);
            dataOutputStream.writeInt(nextExp);
            dataOutputStream.writeInt(player.hp);
            dataOutputStream.writeInt(player.maxHp);
            dataOutputStream.writeInt(player.mp);
            dataOutputStream.writeInt(player.maxMp);
            dataOutputStream.writeInt(player.attackPower);
            dataOutputStream.writeInt(player.defense);
            dataOutputStream.writeShort(player.x);
            dataOutputStream.writeShort(player.y);
            dataOutputStream.writeShort(player.screenX);
            dataOutputStream.writeShort(player.screenY);
            dataOutputStream.writeByte(player.facing);
            dataOutputStream.writeInt(gold);
            dataOutputStream.writeByte(skillCount);
            dataOutputStream.writeByte(equipInfo);
            dataOutputStream.writeInt(weapon_index);
            dataOutputStream.writeInt(wear_index);
            dataOutputStream.writeShort(items.size());
            for (int i = 0; i < items.size(); i++)
            {
                // Each inventory entry is stored as one byte holding its parsed item id.
                dataOutputStream.writeByte(toInt((String) items.elementAt(i)));
            }
            // Skill and equipment ids follow without their own counts, because skillCount and
            // equipInfo were already written above.
            for (int i = 0; i < skillCount; i++)
            {
                dataOutputStream.writeByte(skills[i]);
            }
            for (int i = 0; i < equipInfo; i++)
            {
                dataOutputStream.writeByte(equips[i]);
            }
            // Names are stored as a length byte from length() followed by the bytes of getBytes().
            dataOutputStream.writeByte(playerName.length());
            dataOutputStream.write(playerName.getBytes());
            dataOutputStream.writeByte(nowMap.length());
            dataOutputStream.write(nowMap.getBytes());
            // The store is opened only after the whole record has been built in memory.
            recordStoreWrapper.openStore("S1");
            int recordId = recordStoreWrapper.addRecord(byteArrayOutputStream.toByteArray());
            dataOutputStream.close();
            recordStoreWrapper.closeStore();
            // The saved message appears only when addRecord returned a positive record id.
            if (recordId > 0)
            {
                showMessage("游戏已保存", 800);
            }
        } catch (Exception exception)
        {
            // On any failure the store is closed and no message is shown.
            recordStoreWrapper.closeStore();
        }
        System.gc();
    }

    /**
     * Empties the image cache. Nulling the arrays and running System.gc before allocating new ones
     * lets the old images be reclaimed before the new arrays take memory.
     */
    public static void clearCache()
    {
        fileName = null;
        images = null;
        System.gc();
        fileName = new String[iLimit];
        images = new Image[iLimit][12];
        iCount = 0;
    }

    /**
     * Returns the frames of an image sheet, loading and splitting it only the first time a name is
     * seen: asking for the same name twice returns the same array. The three int arguments go
     * unchanged to GameUtil.splitImage, and the pak is read only on a miss.
     */
    public static Image[] loadImageSet(PakFile paramPakFile, String paramString, int paramInt1, int paramInt2, int paramInt3)
    {
        int index = -1;
        for (int i = 0; i < iCount; i++)
        {
            if (paramString.compareTo(fileName[i]) == 0)
            {
                index = i;
                break;
            }
        }
        // Cache miss: the next free slot iCount takes the name and the split frames, then iCount
        // moves on.
        if (index == -1)
        {
            fileName[iCount] = paramString;
            Image image = paramPakFile.getImage(paramString);
            images[iCount] = GameUtil.splitImage(image, paramInt1, paramInt2, paramInt3);
            iCount++;
            return images[iCount - 1];
        }
        return images[index];
    }

    /**
     * Restores the save from record store S1. Values go straight into the fields, the saved pak
     * and map are reopened by queueing two script lines, and the saved position is set aside for
     * restoreSavedPos.
     */
    public void loadGame()
    {
        RecordStoreWrapper recordStoreWrapper = new RecordStoreWrapper();
        recordStoreWrapper.openStore("S1");
        // No record: show a popup, let the current script continue and leave the game untouched.
        if (recordStoreWrapper.getRecordCount() <= 0)
        {
            showPopup("游戏没有任何存档数据！", 1000, (byte) 0);
            setState(3);
            recordStoreWrapper.closeStore();
            return;
        }
        // Stops any running script and empties its lines so the queued load commands run alone.
        clearScript();
        nowMenu = " ";
        startLoading("游戏");
        repaintAll();
        try
        {
            byte[] arrayOfByte = recordStoreWrapper.readRecord(1);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            // The stored count drives the loop, so the current stats list must have at least that
            // many entries.
            short statCount = dataInputStream.readShort();
            for (int j = 0; j < statCount; j++)
            {
                ((StatEntry) stats.elementAt(j)).value = dataInputStream.readInt();
            }
            // Reads follow saveGame's write order field by field.
            offsetX = dataInputStream.readShort();
            offsetY = dataInputStream.readShort();
            player.level = dataInputStream.readShort();
            player.energy = dataInputStream.readInt();
            player.money = dataInputStream.readInt();
            nextExp = dataInputStream.readInt();
            player.hp = dataInputStream.readInt();
            player.maxHp = dataInputStream.readInt();
            player.mp = dataInputStream.readInt();
            player.maxMp = dataInputStream.readInt();
            player.attackPower = dataInputStream.readInt();
            player.defense = dataInputStream.readInt();
            player.x = dataInputStream.readShort();
            player.y = dataInputStream.readShort();
            player.screenX = dataInputStream.readShort();
            player.screenY = dataInputStream.readShort();
            player.facing = dataInputStream.readByte();
            gold = dataInputStream.readInt();
            skillCount = dataInputStream.readByte();
            equipInfo = dataInputStream.readByte();
            weapon_index = dataInputStream.readInt();
            wear_index = dataInputStream.readInt();
            short itemCount = dataInputStream.readShort();
            items.removeAllElements();
            for (int m = 0; m < itemCount; m++)
            {
                items.addElement(intToString(dataInputStream.readByte()));
            }
            for (int m = 0; m < skillCount; m++)
            {
                skills[m] = dataInputStream.readByte();
            }
            for (int m = 0; m < equipInfo; m++)
            {
                equips[m] = dataInputStream.readByte();
            }
            // Length byte followed by that many bytes, as saveGame wrote them.
            byte[] nameBytes = new byte[dataInputStream.readByte()];
            dataInputStream.read(nameBytes);
            playerName = new String(nameBytes);
            byte[] mapBytes = new byte[dataInputStream.readByte()];
            dataInputStream.read(mapBytes);
            String str = new String(mapBytes);
            // openMap will reset the scroll and the player, so the loaded position is copied aside
            // here and reapplied later by restoreSavedPos.
            savedOffsetX = offsetX;
            savedOffsetY = offsetY;
            savedX = player.x;
            savedY = player.y;
            savedScreenX = player.screenX;
            savedScreenY = player.screenY;
            savedFacing = player.facing;
            hasSavedPos = true;
            // The queued lines run from the first one.
            scriptIndex = 0;
            // "M" has character code 77, so this line calls loadMap with the saved pak name.
            addScriptLine("M" + playerName);
            // "6" has character code 54, so this line loads the saved map script from that pak and
            // makes it the running script.
            addScriptLine("6" + str);
            dataInputStream.close();
        } catch (Exception exception)
        {
        }
        // The store is closed whether or not reading failed; values read before a failure stay in
        // the fields.
        recordStoreWrapper.closeStore();
        System.gc();
        // State 3 lets stepScript run the queued lines on the following frames.
        setState(3);
    }

    /**
     * Parses an inventory entry through GameUtil.parseIntOrZero.
     */
    public int toInt(String paramString)
    {
        return GameUtil.parseIntOrZero(paramString);
    }

    public String intToString(int paramInt)
    {
        return String.valueOf(paramInt);
    }

    /**
     * Seeds the level-up chain with four times the current experience and empties the inventory;
     * the constructor calls it right after creating the player.
     */
    public void onLevelChange()
    {
        nextExp = player.energy * 4;
        items.removeAllElements();
    }

    /**
     * Experience needed for the next level. Level 1 needs 100; later levels scale the previous
     * threshold nextExp by 180 - 3 * level - level / 10 percent, so level 2 with nextExp 100 needs
     * 100 * 174 / 100 = 174, and level 3 then needs 174 * 171 / 100 = 297.
     */
    public int computeExpThreshold()
    {
        if (player.level == 1)
        {
            return 100;
        }
        return nextExp * (180 - player.level * 3 - player.level / 10) / 100;
    }

    /**
     * Raises the level and scales the stats. The threshold is computed before the level changes,
     * so it uses the old level. If the level becomes 5, the factor is 132 - 5 - 0 = 127, so maxHp
     * 200 becomes 254 and hp is refilled. Equipment bonuses are taken out before scaling and added
     * back after, so they are not multiplied.
     */
    public void levelUp()
    {
        nextExp = computeExpThreshold();
        player.level++;
        int factor = 132 - player.level - player.level / 10;
        player.maxHp = player.maxHp * factor / 100;
        player.hp = player.maxHp;
        // Mana and defense grow a little less, divided by 101 and 102 instead of 100.
        player.maxMp = player.maxMp * factor / 101;
        player.mp = player.maxMp;
        player.attackPower = (player.attackPower - weaponBonus()) * factor / 100 + weaponBonus();
        player.defense = (player.defense - armorBonus()) * factor / 102 + armorBonus();
    }

    /**
     * Makes the named pak the current mapfile, or starts a download when the device does not hold
     * it. Returns false while a download is pending; the completion handler calls loadMap again
     * with the same name.
     */
    public boolean loadMap(String name)
    {
        this.pakName = name;
        // Same pak already loaded: nothing to reload.
        if (nowMenu.compareTo(name) == 0)
        {
            return true;
        }
        boolean found = true;
        if (PakFile.checkExistence(name) != null)
        {
            // The old tiles, cached sheets and old pak are released before the new pak is read, so
            // both are not held at once.
            imgs = null;
            clearCache();
            mapfile = null;
            System.gc();
            nowMenu = name;
            mapfile = new PakFile(name);
        }
        else
        {
            found = false;
        }
        if (!found)
        {
            // Mode 27 shows the black download screen, and setState(4) holds the script until the
            // download ends.
            isWhere = 27;
            setState(4);
            clearMapImages();
            // The pak name is appended to a fixed base address; onDownloadEvent reports progress
            // and the result.
            downloader.startDownload("http://download.example/game/s40_ch_1_0" + name);
        }
        else
        {
            // Pak present: the script continues.
            setState(3);
        }
        return found;
    }

    /**
     * Clears the scroll, learned spells, equipment and items; the arrays are reallocated at their
     * fixed capacities of 20 spells and 30 equipment slots.
     */
    public final void resetState()
    {
        offsetY = 0;
        offsetX = 0;
        skills = new byte[20];
        equips = new byte[30];
        skillCount = 0;
        equipInfo = 0;
        items.removeAllElements();
    }

    /**
     * First tile column on screen: the scroll distance divided by tile width, so offsetX -40 with
     * 16-pixel tiles gives column 2. Returns 0 before a map sets tileWidth.
     */
    public final int startCol()
    {
        if (tileWidth <= 0)
        {
            return 0;
        }
        return Math.abs(offsetX) / tileWidth;
    }

    public final int startRow()
    {
        if (tileHeight <= 0)
        {
            return 0;
        }
        return Math.abs(offsetY) / tileHeight;
    }

    /**
     * Number of columns to draw: exactly visibleCols when the map's right edge lines up with the
     * screen's right edge, otherwise one more so a partly visible column is drawn.
     */
    public final int endCol()
    {
        if (mapWidth * tileWidth + offsetX == iApp.screenWidth)
        {
            return visibleCols;
        }
        return visibleCols + 1;
    }

    /**
     * Same as endCol, for rows and the bottom edge.
     */
    public final int endRow()
    {
        if (mapHeight * tileHeight + offsetY == iApp.screenHeight)
        {
            return visibleRows;
        }
        return visibleRows + 1;
    }

    /**
     * Byte of layer 0 or 1 for tile (col, row) with its sign removed; the sign is the blocking
     * flag that isWalkable reads. On a 20-wide map, col 3 row 2 is tile 43, whose bytes sit at
     * offsets + 4 + 86 and offsets + 4 + 87.
     */
    public final byte mapByte(int col, int row, int layer)
    {
        return (byte) Math.abs(mapfile.data[offsets + (mapWidth * row + col) * 2 + layer + 4]);
    }

    /**
     * Reads one signed byte at readPos and advances it; openMap walks the map header and script
     * table with it.
     */
    public byte nextByte()
    {
        byte b = mapfile.data[readPos];
        readPos++;
        return b;
    }

    /**
     * Opens a map in the current pak: resets the scroll and the sprite list to just the player,
     * reads the header and the tile script table, loads the tileset image named by tilesetName and
     * computes the visible area.
     */
    public boolean openMap(String mapName, String tilesetName)
    {
        setState(4);
        offsetY = 0;
        offsetX = 0;
        // The script that called openMap is recorded as the map, so saving and loading rerun it.
        nowMap = currentScript;
        tileScripts = null;
        sprites.removeAllElements();
        System.gc();
        markedCount = 0;
        nextSpriteId = 0;
        // The player is added first so it sits at index 0.
        sprites.addElement(player);
        player.resetState();
        clearCache();
        try
        {
            // Finds the map's byte block through the pak's name index and starts reading there.
            readPos = offsets = mapfile.offsets[mapfile.indexOf(mapName)];
            // Header bytes in order: width and height in tiles, then tile width and height in
            // pixels.
            mapWidth = nextByte();
            mapHeight = nextByte();
            tileWidth = nextByte();
            tileHeight = nextByte();
            // Skips the tile grid, two bytes per tile, which mapByte later reads in place.
            readPos += mapWidth * mapHeight * layerCount;
            tileScripts = new String[mapWidth * mapHeight];
            // Script table: a count byte, then for each entry a big-endian two-byte tile index, a
            // length byte and that many bytes of script name.
            byte count = nextByte();
            for (int i = 0; i < count; i++)
            {
                // The low byte is masked to 0 to 255 so a negative byte cannot clear the high
                // bits; bytes 1 and -56 give 256 + 200 = 456.
                int tile = nextByte() << 8 | nextByte() & 0xFF;
                byte length = nextByte();
                String str = new String(mapfile.data, readPos, length);
                readPos += length;
                // Stepping onto this tile, or pressing fire against it, later loads the named
                // script with a leading slash.
                tileScripts[tile] = str;
            }
        } catch (Exception exception)
        {
        }
        this.tilesetName = tilesetName;
        // The tileset is loaded when MenuTitle is null or names a different tileset.
        if (MenuTitle == null)
        {
            loadTileset(tilesetName);
        }
        else if (MenuTitle.compareTo(tilesetName) != 0)
        {
            loadTileset(tilesetName);
        }
        // A 128 by 128 screen with 16-pixel tiles gives 8 by 8 whole tiles.
        visibleCols = iApp.screenWidth / tileWidth;
        visibleRows = iApp.screenHeight / tileHeight;
        // Lets the calling script continue.
        setState(3);
        return true;
    }

    /**
     * Drops the tile images; startBattle calls it to free memory before loading the battle
     * background.
     */
    public void clearMapImages()
    {
        imgs = null;
        System.gc();
    }

    /**
     * Cuts the tileset image from the current pak into tiles of the current tileWidth and
     * tileHeight.
     */
    public void loadTileset(String path)
    {
        System.gc();
        clearMapImages();
        imgs = GameUtil.splitImage(mapfile.getImage(path), 0, tileWidth, tileHeight);
    }

    /**
     * Handles a key press according to isWhere. Menu modes mostly pass the key to the focused
     * GridMenu, use -7 to go back one level and -6 or 53 as fire.
     */
    public void onKeyPressed(int keyCode)
    {
        // During the scroll transition every key is ignored.
        if (screenLocked)
        {
            return;
        }
        // Modes of isWhere: 11 map, 12 dialog, 13 loading, 14 message, 15 transition, 16 main
        // menu, 17 status, 18 system menu, 19 battle, 20 item shop, 21 buy item, 22 sell item, 23
        // and 26 confirmation, 24 and 25 item list, 27 download screen, 28 spell list, 30
        // equipment, 31 attack choice, 32 spell choice, 33 equipment shop, 34 buy equipment, 35
        // sell equipment, 36 automatic walk.
        switch (isWhere)
        {
            //地图控制
            case 11:
                switch (keyCode)
                {
                    // Key -7 builds the icon main menu from /i1.i to /i5.i each time it opens;
                    // closing it releases the icons again.
                    case -7:
                        for (int i = 1; i <= 5; i++)
                        {
                            menuIcons[i - 1] = iApp.commonPak.getImage("/i" + i + ".i");
                        }
                        mainMenu = new GridMenu(menuIcons, 2, 102, 1, 5);
                        mainMenu.captions = GameText.MAIN_MENU_NAMES;
                        mainMenu.cellWidth = 25;
                        mainMenu.cellHeight = 24;
                        mainMenu.drawFrame = false;
                        mainMenu.drawTitle = false;
                        mainMenu.iconOnly = true;
                        mainMenu.reset();
                        // The menu reopens at the entry chosen last time.
                        mainMenu.selectedIndex = chooseIndex;
                        mainMenu.setListener(this);
                        mainMenu.focus();
                        isWhere = 16;
                        break;
                    case -6:
                    case -5:
                    // Fire interacts with whatever blocks the step ahead, and only when no script
                    // is running.
                    case 53:
                        // canMove fills blockedTile and canAdd as side effects, which the
                        // following lines read.
                        if (!canMove(player) && loadState == 5)
                        {
                            // Not blocked by a tile: the sprite in targetId turns and its event
                            // script runs, if it exists.
                            if (!canAdd)
                            {
                                // blocked by another sprite: talk to it
                                if (getSprite(targetId) != null)
                                {
                                    getSprite(targetId).turn(player.facing);
                                    loadScriptFile(mapfile, getSprite(targetId).eventScript);
                                    setState(3);
                                }
                                break;
                            }
                            // Blocked by a tile: run that tile's script when the index lies inside
                            // the map and has one.
                            if (blockedTile >= 0 && blockedTile < mapWidth * mapHeight && tileScripts[blockedTile] != null)
                            {
                                loadScriptFile(mapfile, "/" + tileScripts[blockedTile]);
                                setState(3);
                            }
                        }
                        break;
                    // Each direction pairs a negative key code with a digit key (6 right, 4 left,
                    // 8 down, 2 up); the flag stays set until release.
                    case -4:
                    case 54:
                        rightKey = true;
                        break;
                    case -3:
                    case 52:
                        leftKey = true;
                        break;
                    case -2:
                    case 56:
                        downKey = true;
                        break;
                    case -1:
                    case 50:
                        // Pressing up cancels the star-key count.
                        cheatStep = 0;
                        upKey = true;
                        break;
                    case 42:
                        // Each star press restarts the hold counter and adds one to cheatStep.
                        keyPressTime = 0;
                        starKey = true;
                        cheatStep++;
                        break;
                    case 48:
                        // After exactly eight star presses with no up press, key 0 adds
                        // keyPressTime * 5 gold.
                        if (cheatStep == 8)
                        {
                            addGold(keyPressTime * 5, true);
                        }
                        break;
                    case 49:
                    {
                        // Key 1 runs /MISSIONX.s when the pak lists it at an index above 0 and
                        // star was pressed at least once.
                        String script = "/MISSIONX.s";
                        if (mapfile.indexOf(script) > 0 && cheatStep > 0)
                        {
                            loadScriptFile(mapfile, script);
                            setState(3);
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Applies the new flags at once, so a press moves one step before the next frame.
                applyHeldKeys();
                // Reset after every map-mode key, so key 0 sees only frames counted since the
                // previous key press.
                keyPressTime = 0;
                break;
            //对话
            case 12:
                // Only fire and down advance the dialog.
                if (keyCode != -6 && keyCode != 53 && keyCode != -2 && keyCode != 56)
                {
                    break;
                }
                if (dialogLine + 2 >= dialogLines.length - 1)
                {
                    dialogLine++;
                }
                else
                {
                    dialogLine += 2;
                }
                // Closing returns to the map and resumes the script.
                if (dialogLine >= dialogLines.length - 1)
                {
                    setState(3);
                    isWhere = 11;
                }
                break;
            // Any key dismisses a timed message early.
            case 14:
                blackBackground = false;
                setState(3);
                break;
            //主菜单
            case 16:
                // chooseIndex is refreshed on every key so the selection survives closing.
                mainMenu.handleKey(keyCode);
                chooseIndex = (byte) mainMenu.getSelectedIndex();
                if (keyCode == -7)
                {
                    // Closing drops the menu and its icon images.
                    mainMenu = null;
                    for (int i = 0; i < menuIcons.length; i++)
                    {
                        menuIcons[i] = null;
                    }
                    System.gc();
                    isWhere = 11;
                }
                break;
            //状态
            case 17:
                // The status page closes on back or fire.
                if (keyCode != -7 && keyCode != -6 && keyCode != 53)
                {
                    break;
                }
                statusMenu = null;
                isWhere = 11;
                break;
            //保存，读取，设置
            case 18:
                // Choices in the system menu reach onMenuAction; -7 closes it.
                systemMenu.handleKey(keyCode);
                if (keyCode == -7)
                {
                    systemMenu = null;
                    isWhere = 11;
                }
                break;
            case 19:
                // Keys are ignored while the battle menu is not selectable, which battle
                // animations arrange.
                if (battleMenu != null && battleMenu.selectable)
                {
                    battleMenu.handleKey(keyCode);
                }
                break;
            case 20:
                // Choices reach onMenuAction; -7 leaves the shop.
                shopMenu.handleKey(keyCode);
                if (keyCode == -7)
                {
                    shopMenu = null;
                    isWhere = 11;
                }
                break;
            case 21:
                buyItemMenu.handleKey(keyCode);
                // The title follows the highlighted item's description on every key.
                buyItemMenu.title = GameText.ITEM_DESCRIPTIONS[buyItemMenu.getSelectedIndex()];
                if (keyCode == -7)
                {
                    isWhere = 20;
                    shopMenu.focus();
                }
                // Fire asks for confirmation; onMenuAction performs the purchase.
                if (keyCode != -6 && keyCode != 53)
                {
                    break;
                }
                confirmMenu.title = "购买物品";
                confirmMenu.reset();
                confirmMenu.focus();
                isWhere = 23;
                break;
            case 22:
                sellItemMenu.handleKey(keyCode);
                if (keyCode == -7)
                {
                    isWhere = 20;
                    sellItemMenu = null;
                    shopMenu.focus();
                }
                // Fire asks for confirmation only when there is something to sell.
                if (keyCode != 53 && keyCode != -6 || items.size() <= 0)
                {
                    break;
                }
                confirmMenu.title = "卖出物品";
                confirmMenu.reset();
                confirmMenu.focus();
                isWhere = 23;
                break;
            case 23:
            case 26:
                //购买，出售，使用，更换的确认
                confirmMenu.handleKey(keyCode);
                // Back returns to the list the confirmation came from, chosen by the title text; a
                // yes or no choice is handled in onMenuAction instead.
                if (keyCode == -7)
                {
                    if (confirmMenu.title.compareTo("购买物品") == 0)
                    {
                        buyItemMenu.focus();
                        isWhere = 21;
                    }
                    else if (confirmMenu.title.compareTo("卖出物品") == 0)
                    {
                        sellItemMenu.focus();
                        isWhere = 22;
                    }
                    else if (confirmMenu.title.compareTo("使用物品") == 0)
                    {
                        // direction decides whether the item list returns in its battle mode (25)
                        // or map mode (24).
                        if (direction == 19)
                        {
                            itemMenu.focus();
                            isWhere = 25;
                        }
                        else
                        {
                            itemMenu.focus();
                            isWhere = 24;
                        }
                    }
                    // Equipment titles are checked in a second chain; only one title can match, so
                    // at most one branch runs.
                    if (confirmMenu.title.compareTo("购买装备") == 0)
                    {
                        buyEquipMenu.focus();
                        isWhere = 34;
                    }
                    else if (confirmMenu.title.compareTo("卖出装备") == 0)
                    {
                        sellEquipMenu.focus();
                        isWhere = 35;
                    }
                    else if (confirmMenu.title.compareTo("更换装备") == 0)
                    {
                        equipMenu.focus();
                        isWhere = 30;
                    }
                }
                break;
            case 24:
            case 25:
                // Shared by the map item list (24) and the battle item list (25).
                itemMenu.handleKey(keyCode);
                // The map list shows the highlighted item's description; the battle list has no
                // title.
                if (itemMenu.getSelectedIndex() >= 0 && direction != 19)
                {
                    itemMenu.title = GameText.ITEM_DESCRIPTIONS[itemId(itemMenu.getSelectedIndex())];
                }
                if (keyCode == -7)
                {
                    if (direction == 19)
                    {
                        battleMenu.focus();
                        isWhere = 19;
                    }
                    else
                    {
                        isWhere = 11;
                    }
                }
                // Fire continues only when the list has entries and one is selected.
                if (keyCode != 53 && keyCode != -6 || itemMenu.labels.length <= 0 || itemMenu.getSelectedIndex() < 0)
                {
                    break;
                }
                // Item 5 runs the return script, so it is refused in battle.
                if (direction == 19 && itemId(itemMenu.getSelectedIndex()) == 5)
                {
                    showPopup("此物品不能在战斗中使用！", 500, (byte) 0);
                    break;
                }
                confirmMenu.title = "使用物品";
                confirmMenu.reset();
                confirmMenu.focus();
                // In battle the confirmation is mode 26, which paintAll draws over the battle
                // scene; on the map it is mode 23.
                if (direction == 19)
                {
                    isWhere = 26;
                    break;
                }
                isWhere = 23;
                break;
            case 28:
                // View only: the spell list shows descriptions but fire does nothing here.
                magicMenu.handleKey(keyCode);
                if (magicMenu.getSelectedIndex() >= 0)
                {
                    magicMenu.title = GameText.SPELL_DESCRIPTIONS[skills[magicMenu.getSelectedIndex()]];
                }
                if (keyCode == -7)
                {
                    isWhere = 11;
                }
                break;
            case 30:
            {
                equipMenu.handleKey(keyCode);
                // Keeps the description in step with the highlighted equipment.
                if (equipMenu.getSelectedIndex() >= 0)
                {
                    equipMenu.title = GameText.EQUIP_DESCRIPTIONS[equips[equipMenu.getSelectedIndex()]];
                }
                if (keyCode == -7)
                {
                    isWhere = 11;
                    break;
                }
                if (keyCode != -6 && keyCode != 53 || equipMenu.getSelectedIndex() < 0)
                {
                    break;
                }
                byte equipId = equips[equipMenu.getSelectedIndex()];
                // Only equipment not already worn can be put on; a worn one shows a popup.
                if (equipId >= 0)
                {
                    if (equipId != weapon_index && equipId != wear_index)
                    {
                        confirmMenu.title = "更换装备";
                        confirmMenu.reset();
                        confirmMenu.focus();
                        isWhere = 23;
                        break;
                    }
                    showPopup("此装备正在使用中！", 500, (byte) 0);
                }
                break;
            }
            case 31:
                // Choices go to onMenuAction; back returns to the battle menu.
                attackMenu.handleKey(keyCode);
                if (keyCode == -7)
                {
                    battleMenu.focus();
                    isWhere = 19;
                }
                break;
            case 32:
                spellMenu.handleKey(keyCode);
                if (keyCode == -7)
                {
                    attackMenu.focus();
                    isWhere = 31;
                    break;
                }
                // Fire on a spell checks its mana cost before anything is spent.
                if (keyCode != 53 && keyCode != -6 || spellMenu.getSelectedIndex() < 0)
                {
                    break;
                }
                // The spell list was built from skills in order, so the selected row maps to
                // skills[row].
                skillEffectType = skills[spellMenu.getSelectedIndex()];
                if (player.mp < GameText.SPELL_COSTS[skillEffectType])
                {
                    showPopup("法力不足，无法使用此魔法！", 400, (byte) 1);
                    break;
                }
                // Focus returns to the battle menu first; applyMagic sets the damage and event 58
                // runs the animation.
                battleMenu.focus();
                isWhere = 19;
                applyMagic(skillEffectType);
                startBattleEvent(58);
                break;
            case 33:
                equipShopMenu.handleKey(keyCode);
                if (keyCode == -7)
                {
                    isWhere = 11;
                }
                break;
            case 34:
                // Works like the item purchase list, for equipment.
                buyEquipMenu.handleKey(keyCode);
                buyEquipMenu.title = GameText.EQUIP_DESCRIPTIONS[buyEquipMenu.getSelectedIndex()];
                if (keyCode == -7)
                {
                    isWhere = 33;
                    // The purchase list is rebuilt each time the shop opens it, so back drops it.
                    buyEquipMenu = null;
                    equipShopMenu.focus();
                }
                if (keyCode != -6 && keyCode != 53)
                {
                    break;
                }
                confirmMenu.title = "购买装备";
                confirmMenu.reset();
                confirmMenu.focus();
                isWhere = 23;
                break;
            case 35:
                sellEquipMenu.handleKey(keyCode);
                if (keyCode == -7)
                {
                    isWhere = 33;
                    sellEquipMenu = null;
                    equipShopMenu.focus();
                }
                // Fire asks for confirmation only when some equipment is owned.
                if (keyCode != 53 && keyCode != -6 || equipInfo <= 0)
                {
                    break;
                }
                confirmMenu.title = "卖出装备";
                confirmMenu.reset();
                confirmMenu.focus();
                isWhere = 23;
                break;
            default:
                break;
        }
    }

    /**
     * Clears the held flags in every mode, so a key released while a menu is open does not leave
     * the player walking.
     */
    public void onKeyReleased(int keyCode)
    {
        switch (keyCode)
        {
            case -4:
            case 54:
                rightKey = false;
                break;
            case -3:
            case 52:
                leftKey = false;
                break;
            case -2:
            case 56:
                downKey = false;
                break;
            case -1:
            case 50:
                upKey = false;
                break;
            case 42:
                starKey = false;
                break;
            default:
                break;
        }
    }

    /**
     * Builds the spell list from the learned spells. Mode 0 is the map view with up to five rows
     * and the first spell's description as title; any other mode builds the compact four-row
     * battle list.
     */
    public GridMenu buildMagicMenu(int mode)
    {
        String[] labels = new String[skillCount];
        for (int i = 0; i < skillCount; i++)
        {
            labels[i] = GameText.SPELL_NAMES[skills[i]];
        }
        // Only the visible row count is capped at five; GridMenu receives every label.
        byte rows = skillCount;
        if (rows > 5)
        {
            rows = 5;
        }
        GridMenu gm;
        if (mode == 0)
        {
            gm = new GridMenu(labels, 18, 15, rows, 1);
            gm.title = "没有任何魔法";
            if (skillCount > 0)
            {
                gm.title = GameText.SPELL_DESCRIPTIONS[skills[0]];
            }
            gm.cellWidth = 86;
        }
        else
        {
            gm = new GridMenu(labels, 57, 15, 4, 1);
            gm.cellWidth = 58;
        }
        return gm;
    }

    /**
     * Builds the owned-equipment list with up to five rows, titled with the first item's
     * description or the empty-list text.
     */
    public GridMenu buildEquipMenu()
    {
        String[] labels = new String[equipInfo];
        for (int i = 0; i < equipInfo; i++)
        {
            labels[i] = GameText.EQUIP_NAMES[equips[i]];
        }
        byte rows = equipInfo;
        if (rows > 5)
        {
            rows = 5;
        }
        GridMenu gm = new GridMenu(labels, 18, 15, rows, 1);
        gm.title = "没有任何装备";
        if (equipInfo > 0)
        {
            gm.title = GameText.EQUIP_DESCRIPTIONS[equips[0]];
        }
        gm.cellWidth = 86;
        return gm;
    }

    /**
     * Builds a shop equipment list. Mode 1 offers every equipment name except the last at full
     * price; mode 2 lists owned equipment at half price rounded down, so a price of 75 sells for
     * 37.
     */
    public GridMenu buildEquipTradeMenu(int mode)
    {
        int count = GameText.EQUIP_NAMES.length - 1;
        int rows;
        String[] labels;
        if (mode == 1)
        {
            rows = count;
            labels = new String[count];
            for (int i = 0; i < count; i++)
            {
                labels[i] = GameText.EQUIP_NAMES[i] + " - " + GameText.EQUIP_PRICES[i] + "元";
            }
        }
        else
        {
            rows = equipInfo;
            labels = new String[equipInfo];
            for (int i = 0; i < equipInfo; i++)
            {
                labels[i] = GameText.EQUIP_NAMES[equips[i]] + " - " + GameText.EQUIP_PRICES[equips[i]] / 2 + "元";
            }
        }
        if (rows > 5)
        {
            rows = 5;
        }
        // The list is placed at y 18 in mode 1 and y 13 in mode 2.
        GridMenu gm = new GridMenu(labels, 12, 18 - (mode - 1) * 5, rows, 1);
        if (mode == 1 && equipInfo > 0)
        {
            gm.title = GameText.EQUIP_DESCRIPTIONS[equips[0]];
        }
        if (mode == 2)
        {
            gm.title = "卖出装备";
        }
        gm.cellWidth = 96;
        if (labels != null)
        {
            gm.reset();
        }
        else
        {
            gm.title = "没有可出售装备";
        }
        return gm;
    }

    /**
     * Builds the inventory list. Labels take the first '-'-separated part of the item label; mode
     * 1 adds the half sell price, and mode 2 builds the compact battle list without a description
     * title.
     */
    public GridMenu buildItemMenu(int mode)
    {
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++)
        {
            int id = itemId(i);
            labels[i] = GameUtil.getToken(GameText.ITEM_LABELS[id], 1, "-").trim();
            if (mode == 1)
            {
                // Items sell for half their price, so a price of 30 shows 15.
                labels[i] = labels[i] + " - " + itemPrice(id) / 2 + "元";
            }
        }
        int rows = labels.length;
        if (rows > 5)
        {
            rows = 5;
        }
        GridMenu gm;
        if (mode == 2)
        {
            gm = new GridMenu(labels, 40, 20, 4, 1);
            gm.cellWidth = 58;
        }
        else
        {
            gm = new GridMenu(labels, 18, 15, rows, 1);
            gm.cellWidth = 86;
            gm.title = "没有任何物品";
            if (labels.length > 0 && mode != 2)
            {
                gm.title = GameText.ITEM_DESCRIPTIONS[itemId(0)];
            }
        }
        gm.reset();
        return gm;
    }

    /**
     * Frees the battle background and battle menus and reloads the tileset that startBattle
     * dropped, handing memory back to the map view.
     */
    public void resetBattleMenus()
    {
        battleBackground = null;
        spellMenu = null;
        attackMenu = null;
        battleMenu = null;
        System.gc();
        loadTileset(tilesetName);
    }

    /**
     * Receives a menu choice. The source is identified by comparing it with each stored menu, and
     * action picks the branch; on confirmMenu, action 0 performs the confirmed step.
     */
    public void onMenuAction(Object source, int index, int action)
    {
        if ((GridMenu) source == mainMenu)
        {
            switch (action)
            {
                case 0:
                {
                    // Status page: seven read-only lines filled from the player's current values.
                    String[] labels = new String[GameText.STATUS_LABELS.length];
                    for (int i = 0; i < GameText.STATUS_LABELS.length; i++)
                    {
                        labels[i] = GameText.STATUS_LABELS[i];
                    }
                    statusMenu = new GridMenu(labels, 8, 5, 7, 1);
                    statusMenu.setListener(this);
                    statusMenu.selectable = false;
                    statusMenu.cellWidth = 104;
                    statusMenu.offsetX = -5;
                    statusMenu.labels[0] = GameText.STATUS_LABELS[0] + player.energy + " (" + player.level + "" + "级" + ")";
                    statusMenu.labels[1] = GameText.STATUS_LABELS[1] + player.money;
                    statusMenu.labels[2] = GameText.STATUS_LABELS[2] + player.hp + "/" + player.maxHp;
                    statusMenu.labels[3] = GameText.STATUS_LABELS[3] + player.mp + "/" + player.maxMp;
                    // An empty slot shows the empty-slot text.
                    String weaponName = "空";
                    if (weapon_index != -1)
                    {
                        weaponName = GameText.EQUIP_NAMES[weapon_index];
                    }
                    statusMenu.labels[4] = GameText.STATUS_LABELS[4] + weaponName;
                    String wearName = "空";
                    if (wear_index != -1)
                    {
                        wearName = GameText.EQUIP_NAMES[wear_index];
                    }
                    statusMenu.labels[5] = GameText.STATUS_LABELS[5] + wearName;
                    statusMenu.labels[6] = GameText.STATUS_LABELS[6] + player.attackPower + "/" + player.defense;
                    statusMenu.focus();
                    isWhere = 17;
                    break;
                }
                case 1:
                    itemMenu = buildItemMenu(0);
                    itemMenu.focus();
                    // Marks the item list as opened from the map, so the confirm handler returns
                    // to mode 24.
                    direction = 24;
                    isWhere = 24;
                    break;
                case 2:
                    equipMenu = buildEquipMenu();
                    equipMenu.reset();
                    equipMenu.focus();
                    isWhere = 30;
                    break;
                case 3:
                    magicMenu = buildMagicMenu(0);
                    magicMenu.reset();
                    magicMenu.focus();
                    isWhere = 28;
                    break;
                case 4:
                {
                    String[] labels = new String[GameText.SYSTEM_MENU.length];
                    for (int i = 0; i < GameText.SYSTEM_MENU.length; i++)
                    {
                        labels[i] = GameText.SYSTEM_MENU[i];
                    }
                    systemMenu = new GridMenu(labels, 22, 12, 6, 1);
                    systemMenu.setListener(this);
                    systemMenu.cellWidth = 76;
                    systemMenu.reset();
                    // Appends the current sound and vibration state to entries 2 and 3.
                    updateSettingLabels();
                    systemMenu.focus();
                    isWhere = 18;
                    break;
                }
                default:
                    break;
            }
        }
        else if ((GridMenu) source == systemMenu)
        {
            switch (action)
            {
                case 0:
                    saveGame();
                    break;
                case 1:
                    loadGame();
                    break;
                case 2:
                    // Toggles sound and refreshes the labels to match.
                    if (MainCanvas.soundOn == 1)
                    {
                        iApp.canvas.setSound(false);
                    }
                    else
                    {
                        iApp.canvas.setSound(true);
                    }
                    updateSettingLabels();
                    break;
                case 3:
                    if (MainCanvas.vibrateOn == 1)
                    {
                        iApp.canvas.setVibration(false);
                    }
                    else
                    {
                        iApp.canvas.setVibration(true);
                    }
                    updateSettingLabels();
                    break;
                case 4:
                    // Leaves the game for the main menu and releases the map.
                    unloadMap();
                    break;
                case 5:
                    // Saves before quitting.
                    saveGame();
                    iApp.quitApp();
                    break;
                default:
                    break;
            }
        }
        // 战斗界面 0:攻击;1:物品;2:防御;3:撤退;
        else if ((GridMenu) source == battleMenu)
        {
            switch (action)
            {
                case 0:
                    // Attack opens the attack-or-spell choice.
                    attackMenu.focus();
                    isWhere = 31;
                    break;
                case 1:
                    // Defend-mode rolls are made before the item is used, so the enemy's following
                    // turn meets the player's higher defense roll.
                    computeBattleRolls(1);
                    if (isWhere == 19)
                    {
                        itemMenu = buildItemMenu(2);
                    }
                    else
                    {
                        itemMenu = buildItemMenu(0);
                    }
                    itemMenu.focus();
                    direction = 19;
                    isWhere = 25;
                    break;
                case 2:
                    // Defend skips the player's attack and goes straight to the enemy's turn
                    // through event 54.
                    computeBattleRolls(1);
                    startBattleEvent(54);
                    break;
                case 3: //撤退
                    // Flight fails when nextInt() % 2 is not zero, about half the time; the enemy
                    // then attacks against normal rolls.
                    if (iApp.random.nextInt() % 2 != 0)
                    {
                        showPopup("撤退失败！", 300, (byte) 0);
                        computeBattleRolls(0);
                        startBattleEvent(54);
                        break;
                    }
                    // Successful flight ends the battle without rewards, turns the enemy and
                    // returns to the map.
                    resetBattleMenus();
                    if (getSprite(targetId).facing == player.facing)
                    {
                        getSprite(targetId).turn(player.facing);
                    }
                    else
                    {
                        getSprite(targetId).setFacing(player.facing);
                    }
                    isWhere = 11;
                    break;
                default:
                    break;
            }
        }
        // 战斗菜单 0:攻击;1:咒语;
        else if ((GridMenu) source == attackMenu)
        {
            switch (action)
            {
                case 0:
                    // Attack: roll, then the lunge; endBattleState chains the rest of the turn.
                    computeBattleRolls(0);
                    startBattleEvent(52);
                    battleMenu.focus();
                    isWhere = 19;
                    break;
                case 1:
                    // Opens the spell choice built in startBattle.
                    spellMenu.focus();
                    isWhere = 32;
                    break;
                default:
                    break;
            }
        }
        // 商店主菜单 0:购买;1:出售;
        else if ((GridMenu) source == shopMenu)
        {
            switch (action)
            {
                case 0:
                    // The purchase list built in the constructor is reset and reused.
                    buyItemMenu.reset();
                    buyItemMenu.title = GameText.ITEM_DESCRIPTIONS[0];
                    buyItemMenu.focus();
                    isWhere = 21;
                    break;
                case 1:
                    sellItemMenu = buildItemMenu(1);
                    sellItemMenu.setListener(this);
                    sellItemMenu.title = "卖出物品";
                    sellItemMenu.focus();
                    isWhere = 22;
                    break;
                default:
                    break;
            }
        }
        // 装备主菜单 0:购买;1:出售;
        else if ((GridMenu) source == equipShopMenu)
        {
            switch (action)
            {
                case 0:
                    buyEquipMenu = buildEquipTradeMenu(1);
                    buyEquipMenu.title = GameText.EQUIP_DESCRIPTIONS[0];
                    buyEquipMenu.focus();
                    isWhere = 34;
                    break;
                case 1:
                    sellEquipMenu = buildEquipTradeMenu(2);
                    sellEquipMenu.setListener(this);
                    sellEquipMenu.title = "卖出装备";
                    sellEquipMenu.focus();
                    isWhere = 35;
                    break;
                default:
                    break;
            }
        }
        // 确认菜单：购买、出售、使用、更换
        else if ((GridMenu) source == confirmMenu)
        {
            // Each title performs its action on yes, then returns focus to the list it came from.
            if (confirmMenu.title.compareTo("购买物品") == 0)
            {
                // isWhere must be 21 before addItem runs, because addItem charges money only in
                // that mode.
                buyItemMenu.focus();
                isWhere = 21;
                if (action == 0)
                {
                    addItem(buyItemMenu.getSelectedIndex(), false);
                }
            }
            else if (confirmMenu.title.compareTo("购买装备") == 0)
            {
                buyEquipMenu.focus();
                // Likewise addEquip charges only when isWhere is 34.
                isWhere = 34;
                if (action == 0)
                {
                    int selected = buyEquipMenu.getSelectedIndex();
                    // Money is checked here for equipment; addItem checks it itself for items.
                    if (player.money < GameText.EQUIP_PRICES[selected])
                    {
                        showPopup("金币不足！", 500, (byte) 0);
                    }
                    else
                    {
                        addEquip((byte) selected, false);
                    }
                }
            }
            else if (confirmMenu.title.compareTo("卖出装备") == 0)
            {
                if (action == 0)
                {
                    byte equipId = equips[sellEquipMenu.getSelectedIndex()];
                    int selected = sellEquipMenu.selectedIndex;
                    // Worn equipment cannot be sold.
                    if (equipId != weapon_index && equipId != wear_index)
                    {
                        player.money += GameText.EQUIP_PRICES[equipId] / 2;
                        // Moves the later ids down one slot to close the gap, then shortens the
                        // count.
                        for (int i = sellEquipMenu.getSelectedIndex(); i < equips.length - 1; i++)
                        {
                            equips[i] = equips[i + 1];
                        }
                        equipInfo--;
                        sellEquipMenu = buildEquipTradeMenu(2);
                        // Keeps the highlight on the same row, or on the new last row when the
                        // last entry was sold.
                        if (selected > sellEquipMenu.labels.length - 1)
                        {
                            sellEquipMenu.selectedIndex = selected - 1;
                        }
                        else
                        {
                            sellEquipMenu.selectedIndex = selected;
                        }
                    }
                    else
                    {
                        showPopup("此装备正在使用中，无法卖出！", 500, (byte) 0);
                    }
                }
                isWhere = 35;
                sellEquipMenu.focus();
            }
            else if (confirmMenu.title.compareTo("卖出物品") == 0)
            {
                if (action == 0)
                {
                    int slot = sellItemMenu.getSelectedIndex();
                    int id = itemId(slot);
                    if (id >= 0)
                    {
                        items.removeElementAt(slot);
                        int selected = sellItemMenu.selectedIndex;
                        sellItemMenu = buildItemMenu(1);
                        if (selected > sellItemMenu.labels.length - 1)
                        {
                            sellItemMenu.selectedIndex = selected - 1;
                        }
                        else
                        {
                            sellItemMenu.selectedIndex = selected;
                        }
                        sellItemMenu.setListener(this);
                        sellItemMenu.title = "卖出物品";
                        sellItemMenu.focus();
                        // The sale pays half the item's price.
                        player.money += itemPrice(id) / 2;
                    }
                }
                isWhere = 22;
                sellItemMenu.focus();
            }
            else if (confirmMenu.title.compareTo("更换装备") == 0)
            {
                if (action == 0)
                {
                    byte equipId = equips[equipMenu.getSelectedIndex()];
                    // Equipment with an attack bonus goes to the weapon slot and any other to the
                    // armour slot; the old item's bonus is removed before the new one is added.
                    if (GameText.ATTACK_BONUS[equipId] > 0)
                    {
                        if (weapon_index >= 0)
                        {
                            player.attackPower -= GameText.ATTACK_BONUS[weapon_index];
                        }
                        player.attackPower += GameText.ATTACK_BONUS[equipId];
                        weapon_index = equipId;
                    }
                    else
                    {
                        if (wear_index >= 0)
                        {
                            player.defense -= GameText.DEFENSE_BONUS[wear_index];
                        }
                        player.defense += GameText.DEFENSE_BONUS[equipId];
                        wear_index = equipId;
                    }
                }
                isWhere = 30;
                equipMenu.focus();
            }
            else if (confirmMenu.title.compareTo("使用物品") == 0)
            {
                int usedItem = -1;
                if (action == 0)
                {
                    int slot = itemMenu.getSelectedIndex();
                    if (slot >= 0)
                    {
                        usedItem = itemId(slot);
                        // useItemEffect returns true for every id, so this exit is not reached by
                        // the shown item effects.
                        if (!useItemEffect(usedItem))
                        {
                            return;
                        }
                        // The used item is removed and the list rebuilt with the highlight kept in
                        // range.
                        items.removeElementAt(slot);
                        int selected = itemMenu.selectedIndex;
                        itemMenu = buildItemMenu(0);
                        if (selected > itemMenu.labels.length - 1)
                        {
                            itemMenu.selectedIndex = selected - 1;
                        }
                        else
                        {
                            itemMenu.selectedIndex = selected;
                        }
                        itemMenu.setListener(this);
                        itemMenu.focus();
                        if (items.size() > 0)
                        {
                            itemMenu.title = GameText.ITEM_DESCRIPTIONS[itemId(0)];
                        }
                        else
                        {
                            itemMenu.title = "没有任何物品";
                        }
                    }
                }
                // Returns to the map item list (24) or the battle (19) as recorded in direction.
                isWhere = direction;
                if (isWhere == 19)
                {
                    battleMenu.focus();
                }
                else
                {
                    itemMenu.focus();
                }
                // Using an item in battle costs the turn: event 54 starts the enemy's reply.
                if (isWhere == 19 && usedItem > -1)
                {
                    startBattleEvent(54);
                }
            }
        }
    }

    /**
     * Heals but never above maxHp.
     */
    public void addHp(int amount)
    {
        player.hp += amount;
        if (player.hp > player.maxHp)
        {
            player.hp = player.maxHp;
        }
    }

    /**
     * Restores mana but never above maxMp.
     */
    public void addMp(int amount)
    {
        player.mp += amount;
        if (player.mp > player.maxMp)
        {
            player.mp = player.maxMp;
        }
    }

    /**
     * Attack bonus of the worn weapon, or 0 with none; levelUp uses it to keep the bonus out of
     * scaling.
     */
    public int weaponBonus()
    {
        if (weapon_index >= 0)
        {
            return GameText.ATTACK_BONUS[weapon_index];
        }
        return 0;
    }

    /**
     * Defense bonus of the worn armour, or 0 with none.
     */
    public int armorBonus()
    {
        if (wear_index >= 0)
        {
            return GameText.DEFENSE_BONUS[wear_index];
        }
        return 0;
    }

    /**
     * Rolls both sides for one exchange. Mode 1 (defend, item, spell) zeroes the player's attack
     * roll and rolls defense at 80 to 99 percent; other modes roll attack at 80 to 119 percent and
     * defense at 40 to 59. With attackPower 100 rolling 100 and an enemy defense roll of 25,
     * netDamageRecv is 75.
     */
    public void computeBattleRolls(int mode)
    {
        if (mode == 1)
        {
            damageTaken = 0;
            damageDealt = player.defense * (80 + Math.abs(iApp.random.nextInt()) % 20) / 100;
        }
        else
        {
            damageTaken = player.attackPower * (80 + Math.abs(iApp.random.nextInt()) % 40) / 100;
            damageDealt = player.defense * (40 + Math.abs(iApp.random.nextInt()) % 20) / 100;
        }
        enemyAttackRoll = getSprite(targetId).attackPower * (80 + Math.abs(iApp.random.nextInt()) % 50) / 100;
        enemyDefenseRoll = getSprite(targetId).defense * (40 + Math.abs(iApp.random.nextInt()) % 20) / 100;
        netDamageRecv = damageTaken - enemyDefenseRoll;
        netDamageDeal = enemyAttackRoll - damageDealt;
        // A roll the defense exceeds still deals a random 0 to 19.
        if (netDamageRecv < 0)
        {
            netDamageRecv = Math.abs(iApp.random.nextInt() % 20);
        }
        if (netDamageDeal < 0)
        {
            netDamageDeal = Math.abs(iApp.random.nextInt() % 20);
        }
    }

    /**
     * Applies an item: ids 0 and 1 heal 50 and 200, 2 and 3 restore 50 and 200 mana, 4 fills both,
     * 5 runs /Return.spt; other ids do nothing. The result is true for every id.
     */
    public boolean useItemEffect(int item)
    {
        switch (item)
        {
            case 0:
                addHp(50);
                break;
            case 1:
                addHp(200);
                break;
            case 2:
                addMp(50);
                break;
            case 3:
                addMp(200);
                break;
            case 4:
                addHp(player.maxHp);
                addMp(player.maxMp);
                break;
            case 5:
                loadScriptFile(iApp.commonPak, "/Return.spt");
                setState(3);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Prepares a spell: defend-mode rolls for the enemy's reply, pays the mana cost, replaces the
     * enemy's damage with the spell's fixed damage and loads its frames. The caller checks the
     * mana beforehand, since this does not.
     */
    public void applyMagic(int spell)
    {
        System.gc();
        computeBattleRolls(1);
        player.mp -= GameText.SPELL_COSTS[spell];
        netDamageRecv = GameText.SPELL_DAMAGE[spell];
        switch (spell)
        {
            case 0:
                skillImages[0] = iApp.commonPak.getImage("/mg1.i");
                break;
            case 1:
                skillImages[0] = iApp.commonPak.getImage("/mg2.i");
                skillImages[1] = iApp.commonPak.getImage("/mg3.i");
                break;
            case 2:
                skillImages[0] = iApp.commonPak.getImage("/mg6.i");
                break;
            case 3:
                skillImages[0] = iApp.commonPak.getImage("/mg3.i");
                break;
            case 4:
                skillImages[0] = iApp.commonPak.getImage("/mg5.i");
                break;
            case 5:
                skillImages[0] = iApp.commonPak.getImage("/mg4.i");
                break;
            case 6:
                skillImages[0] = iApp.commonPak.getImage("/mg7.i");
                break;
            default:
                break;
        }
    }

    /**
     * Starts a battle animation step and sets up its counters; updateBattleTick then advances it
     * each frame while animating is true. The repaint at the start flushes the screen before the
     * step begins.
     */
    public void startBattleEvent(int event)
    {
        repaintAll();
        battleEvent = event;
        battleTick = 0;
        animating = true;
        switch (event)
        {
            case 50:
                // 50 scrolls the map; keys stay locked meanwhile.
                screenLocked = true;
                break;
            case 51:
                introOffset = 0;
                // 51 starts with the menu below the screen so it can slide up.
                battleMenu.originY = iApp.screenHeight + 8;
                battleMenu.selectable = false;
                break;
            case 52:
                // 52 plays the attack sound and locks the battle menu.
                iApp.canvas.playSound("/fight.o");
                battleMenu.selectable = false;
                isAttack = true;
                break;
            case 53:
                hitShakeTimer = 0;
                enemyAttacking = true;
                // 53 vibrates as the enemy is hit.
                MainCanvas.vibrate();
                break;
            case 54:
                // 54 clears the attack flags and starts the recoil.
                enemyAttacking = false;
                isAttack = false;
                battleMenu.selectable = false;
                enemyShakeTimer = 0;
                wasFighting = true;
                break;
            case 55:
                // 55 plays the sound and vibrates as the player is hit.
                iApp.canvas.playSound("/fight.o");
                enemyHitTimer = 0;
                playerAttacking = true;
                MainCanvas.vibrate();
                break;
            case 56:
                // 56 sets fleeing and runs the same lunge as an attack.
                fleeing = true;
                effectFrame = 0;
                startBattleEvent(52);
                break;
            case 57:
                // 57 locks the menu while it slides out.
                effectCounter = 0;
                battleMenu.selectable = false;
                break;
            case 58:
                // 58 loads the spell overlay, marks the spell and runs the lunge; battleEvent ends
                // up 52 because the nested call overwrites it.
                skillGraphics = iApp.commonPak.getImage("/rf.i");
                spellActive = true;
                effectFrame = 0;
                startBattleEvent(52);
                break;
            default:
                break;
        }
    }

    /**
     * Requests a full repaint and waits for it, so the frame is drawn before the method returns.
     */
    public void repaintAll()
    {
        ((Canvas) iApp.canvas).repaint();
        ((Canvas) iApp.canvas).serviceRepaints();
    }

    /**
     * Same as repaintAll, limited to one rectangle.
     */
    public void repaintRegion(int x, int y, int width, int height)
    {
        ((Canvas) iApp.canvas).repaint(x, y, width, height);
        ((Canvas) iApp.canvas).serviceRepaints();
    }

    /**
     * Advances the current battle event by one tick and ends it through endBattleState when its
     * counter runs out.
     */
    public void updateBattleTick()
    {
        battleTick++;
        switch (battleEvent)
        {
            //地图卷动
            case 50:
                // Offset and remaining distance move together by scrollSpeed; the distance must be
                // a multiple of scrollSpeed to land on 0, as 48 at speed 16 does in three ticks.
                if (scrollX > 0)
                {
                    scrollX -= scrollSpeed;
                    offsetX -= scrollSpeed;
                }
                if (scrollX < 0)
                {
                    scrollX += scrollSpeed;
                    offsetX += scrollSpeed;
                }
                if (scrollY > 0)
                {
                    scrollY -= scrollSpeed;
                    offsetY -= scrollSpeed;
                }
                if (scrollY < 0)
                {
                    scrollY += scrollSpeed;
                    offsetY += scrollSpeed;
                }
                // With both distances at 0 the transition ends and the script resumes.
                if (scrollX == 0 && scrollY == 0)
                {
                    endBattleState(50);
                }
                repaintAll();
                break;
            //战斗开始菜单动画效果
            case 51:
                // The header first slides down with only the top region repainted, then the menu
                // moves up 8 pixels per tick until it is above screenHeight - 28.
                if (introOffset < 20)
                {
                    introOffset += 5;
                    repaintRegion(2, 0, 124, 90);
                    break;
                }
                if (battleMenu.originY < iApp.screenHeight - 28)
                {
                    endBattleState(51);
                }
                else
                {
                    battleMenu.originY -= 8;
                }
                repaintRegion(0, 90, iApp.screenWidth, 38);
                break;
            case 52:
                // The fourth tick ends the lunge.
                if (shockTime++ > 2)
                {
                    endBattleState(52);
                }
                if (!fleeing && !spellActive)
                {
                    repaintAll();
                    break;
                }
                repaintAll();
                break;
            case 53:
                // The fourth tick ends the enemy's hit.
                if (hitShakeTimer++ >= 3)
                {
                    endBattleState(53);
                }
                repaintAll();
                break;
            case 54:
                // The ninth tick ends the recoil.
                if (enemyShakeTimer++ >= 8)
                {
                    endBattleState(54);
                }
                repaintAll();
                break;
            case 55:
                if (enemyHitTimer++ >= 3)
                {
                    endBattleState(55);
                }
                repaintAll();
                break;
            case 57:
                // The menu slides down 8 pixels per tick until it is off screen.
                effectCounter++;
                battleMenu.originY += 8;
                if (battleMenu.originY >= iApp.screenHeight + 8)
                {
                    endBattleState(57);
                }
                repaintRegion(0, 40, iApp.screenWidth, 88);
                break;
            default:
                break;
        }
    }

    /**
     * Ends a battle event and starts the next one of the turn: 52 leads to 53 unless a spell runs,
     * 53 to 54 or 57, 54 to 55, 55 back to player input or 57, 56 and 58 to 53, and 57 closes the
     * battle.
     */
    public void endBattleState(int event)
    {
        animating = false;
        battleEvent = -1;
        battleTick = 0;
        switch (event)
        {
            case 50:
                // Transition finished: keys unlocked, map mode, script resumed.
                screenLocked = false;
                isWhere = 11;
                setState(3);
                break;
            case 51:
                // Intro finished, the menu accepts keys.
                battleMenu.selectable = true;
                break;
            case 52:
                isAttack = false;
                shockTime = 0;
                // With a spell the animation in paintBattle calls endBattleState(58), which starts
                // 53 itself.
                if (!spellActive)
                {
                    startBattleEvent(53);
                }
                break;
            case 53:
                enemyAttacking = false;
                hitShakeTimer = 0;
                // The enemy takes its damage; at 0 or below the battle ends through 57.
                getSprite(targetId).hp -= netDamageRecv;
                if (getSprite(targetId).hp <= 0)
                {
                    startBattleEvent(57);
                    break;
                }
                startBattleEvent(54);
                break;
            case 54:
                // The spell overlay is released after the recoil.
                skillGraphics = null;
                System.gc();
                enemyShakeTimer = 0;
                wasFighting = false;
                startBattleEvent(55);
                break;
            case 55:
                // The enemy loses a tenth of its maximum mana each turn but not below 0; the
                // player then takes damage and regains the menu, unless hp reached 0.
                getSprite(targetId).mp -= getSprite(targetId).maxMp / 10;
                if (getSprite(targetId).mp < 0)
                {
                    getSprite(targetId).mp = 0;
                }
                enemyHitTimer = 0;
                playerAttacking = false;
                battleMenu.selectable = true;
                player.hp -= netDamageDeal;
                if (player.hp <= 0)
                {
                    player.hp = 0;
                    startBattleEvent(57);
                }
                break;
            case 56:
                fleeing = false;
                effectFrame = 0;
                startBattleEvent(53);
                break;
            // Battle over: map graphics are restored before the win or loss is handled.
            case 57:
                resetBattleMenus();
                System.gc();
                if (player.hp > 0)
                {
                    iApp.canvas.playSound("/win.o");
                    String prefix = new String("");
                    // Experience gained is 80 to 119 percent of the enemy's energy, so energy 50
                    // gives 40 to 59.
                    int exp = getSprite(targetId).energy * (80 + Math.abs(iApp.random.nextInt()) % 40) / 100;
                    player.energy = player.energy + exp;
                    String text = prefix + "经验增加：" + exp;
                    // Rewards are queued as script lines; the character "4" is command 52, a
                    // message, and setState(3) below lets stepScript show them.
                    addScriptLine("4");
                    // About half of wins pay coins; of the rest, about a quarter give a random
                    // item, since nextInt() % 2 is 1 only for positive odd values.
                    if (Math.abs(iApp.random.nextInt()) % 2 == 1)
                    {
                        int attack = getSprite(targetId).attackPower;
                        // Coins are attackPower plus up to half of it again, so attackPower 20
                        // gives 20 to 29.
                        int coins = attack + Math.abs(iApp.random.nextInt() % (attack / 2));
                        addGold(coins, false);
                        text = text + "\n得到金币：" + coins;
                    }
                    else if (iApp.random.nextInt() % 2 == 1)
                    {
                        // Any item id from 0 to ITEM_LABELS.length - 1 can be dropped.
                        int item = Math.abs(iApp.random.nextInt()) % GameText.ITEM_LABELS.length;
                        addItem(item, false);
                        text = text + "\n得到：" + GameText.ITEM_NAMES[item];
                    }
                    addScriptLine("4" + text + ",800");
                    // At most one level per win, since the threshold is checked once.
                    if (player.energy >= computeExpThreshold())
                    {
                        levelUp();
                        addScriptLine("4升级至：" + player.level + ",800");
                    }
                    // A defeated enemy runs its defeat script when one was set, otherwise it is
                    // removed from the map.
                    if (getSprite(targetId).hp <= 0)
                    {
                        if (getSprite(targetId).defeatScript != null)
                        {
                            loadScriptFile(mapfile, getSprite(targetId).defeatScript);
                        }
                        else
                        {
                            endBattle();
                        }
                    }
                }
                else
                {
                    // A loss runs the game-over script from the common pak.
                    iApp.canvas.playSound("/gameover.o");
                    loadScriptFile(iApp.commonPak, "/GameOver.spt");
                }
                isWhere = 11;
                setState(3);
                break;
            case 58:
                // Spell finished: its frames are freed and the enemy-hit step follows.
                spellActive = false;
                effectFrame = 0;
                for (int i = 0; i < skillImages.length; i++)
                {
                    skillImages[i] = null;
                }
                System.gc();
                startBattleEvent(53);
                break;
            default:
                break;
        }
        System.gc();
    }

    /**
     * Removes the current enemy from the map and clears targetId.
     */
    public void endBattle()
    {
        removeSprite(targetId);
    }

    /**
     * Turns held direction flags into steps, only when no script is running; with two keys held,
     * both directions step in one call.
     */
    public void applyHeldKeys()
    {
        if (loadState != 5)
        {
            return;
        }
        if (downKey)
        {
            moveHero(3);
        }
        if (upKey)
        {
            moveHero(1);
        }
        if (rightKey)
        {
            moveHero(2);
        }
        if (leftKey)
        {
            moveHero(4);
        }
        if (starKey)
        {
            keyPressTime++;
        }
    }

    /**
     * Per-frame update: popup timer, one script line, the current mode's logic, the battle
     * animation, then a repaint unless a battle event is repainting itself.
     */
    public void updateFrame()
    {
        if (popupVisible)
        {
            // The timer advances by the canvas frame delay in milliseconds.
            popupTimer += iApp.canvas.frameDelay;
            if (popupTimer >= popupDuration)
            {
                popupVisible = false;
                // After a failed download, the expiry of the failure popup decides where to go:
                // back to the open map with its tileset, or to the main menu when no map is open.
                if (downloadFailed)
                {
                    if (nowMap != null)
                    {
                        setState(5);
                        scriptLines.removeAllElements();
                        loadTileset(tilesetName);
                        isWhere = 11;
                    }
                    else
                    {
                        unloadMap();
                    }
                    downloadFailed = false;
                }
            }
        }
        // At most one script line runs per frame, so a script's effects unfold over frames.
        stepScript();
        switch (isWhere)
        {
            case 11:
                applyHeldKeys();
                // Wandering: slot 0, the player, is skipped; every other active sprite may turn
                // about once in 30 frames and, while on screen, steps when unblocked or tries
                // another facing when blocked.
                for (int i = 1; i < sprites.size(); i++)
                {
                    Actor actor = (Actor) sprites.elementAt(i);
                    if (movingSpriteId != i && actor.active)
                    {
                        randomTurn(actor, 30);
                        if (isOnScreen(actor))
                        {
                            if (canMove(actor))
                            {
                                advanceActor(actor);
                            }
                            else
                            {
                                randomTurn(actor, 1);
                            }
                        }
                    }
                }
                break;
            case 12:
                // Arrow bounce of the dialog box.
                if (arrowOffset++ > 3)
                {
                    arrowOffset = 0;
                }
                break;
            case 13:
                // Adds a dot to the loading text every fifth frame.
                loadingTicks++;
                if (loadingTicks % 5 == 0)
                {
                    loadingDots = loadingDots + ".";
                }
                break;
            case 14:
                // The message closes when its time has elapsed and the script resumes.
                messageTimer += iApp.canvas.frameDelay;
                if (messageTimer >= messageDuration)
                {
                    blackBackground = false;
                    messageTimer = 0;
                    setState(3);
                    isWhere = 11;
                }
                break;
            case 36:
                // Automatic walk: one step per frame for moveSteps + 1 frames, then map mode
                // returns and the script continues.
                if (moveStepCount++ <= moveSteps)
                {
                    if (movingSpriteId == 0)
                    {
                        moveHero(moveDir);
                        break;
                    }
                    Actor actor = getSprite(movingSpriteId);
                    if (canMove(actor))
                    {
                        advanceActor(actor);
                    }
                    break;
                }
                setState(3);
                isWhere = 11;
                movingSpriteId = -1;
                break;
            default:
                break;
        }
        // The battle animation advances only outside the loading screen.
        if (animating && isWhere != 13)
        {
            updateBattleTick();
        }
        if (!animating)
        {
            repaintAll();
        }
    }

    /**
     * Paints in layers: the background of battle and download modes, then the map and sprites,
     * then the current mode's menus, the confirmation over its list, and the popup last so it
     * covers everything.
     */
    public void paintAll(Graphics g)
    {
        switch (isWhere)
        {
            case 19:
            case 25:
            case 26:
            case 31:
            case 32:
                if (battleBackground != null)
                {
                    g.drawImage(battleBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                // Without a battle background, green stripes two pixels high get darker by 2 per
                // pixel row.
                for (int i = 0; i < iApp.screenHeight; i += 2)
                {
                    g.setColor(0, 255 - i * 2, 0);
                    g.fillRect(0, i, iApp.screenWidth, 2);
                }
                break;
            case 27:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                g.setColor(255, 255, 255);
                if (displayText != null)
                {
                    g.drawString(displayText, 10, 50, Graphics.TOP | Graphics.LEFT);
                }
                break;
            default:
                break;
        }
        // 绘制场景，包括人物和地图，不包括菜单
        switch (isWhere)
        {
            // Map modes, including those that draw a menu over the map.
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 28:
            case 30:
            case 33:
            case 34:
            case 35:
            case 36:
                try
                {
                    if (tileWidth != 0 && tileHeight != 0 && isWhere != 13)
                    {
                        // endRow and endCol return counts, so rows run from startRow to startRow +
                        // endRow - 1.
                        for (int row = startRow(); row < startRow() + endRow(); row++)
                        {
                            for (int col = startCol(); col < startCol() + endCol(); col++)
                            {
                                // A layer-0 byte n draws tile n - 1; a 0 byte fills the cell with
                                // the current colour.
                                if (mapByte(col, row, 0) != 0)
                                {
                                    GameUtil.drawImageIfPresent(g, imgs[mapByte(col, row, 0) - 1], col * tileWidth + offsetX, row * tileHeight + offsetY);
                                }
                                else
                                {
                                    g.fillRect(col * tileWidth + offsetX, row * tileHeight + offsetY, tileWidth, tileHeight);
                                }
                            }
                        }
                        // Sprites are ordered by bottom edge (y + frameHeight) with a selection
                        // sort, so sprites lower on the map draw later and overlap those above.
                        int[] depth = new int[sprites.size()];
                        int[] order = new int[sprites.size()];
                        if (isWhere != 19 && isWhere != 25 && isWhere != 26)
                        {
                            for (int k = 0; k < depth.length; k++)
                            {
                                depth[k] = ((Actor) sprites.elementAt(k)).y + ((Actor) sprites.elementAt(k)).frameHeight;
                                order[k] = k;
                            }
                            // sort sprites by their bottom edge
                            for (int k = 0; k < sprites.size() - 1; k++)
                            {
                                int minDepth = depth[k];
                                int minOrder = order[k];
                                int minIndex = k;
                                for (int i2 = k + 1; i2 < sprites.size(); i2++)
                                {
                                    if (depth[i2] < minDepth)
                                    {
                                        minDepth = depth[i2];
                                        minOrder = order[i2];
                                        minIndex = i2;
                                    }
                                }
                                // Swaps the smallest remaining depth and its sprite slot into
                                // place.
                                depth[minIndex] = depth[k];
                                depth[k] = minDepth;
                                order[minIndex] = order[k];
                                order[k] = minOrder;
                            }
                            // First pass: sprites not under an overlay tile, or whose tile below
                            // has overlay, are drawn before the overlay layer so the overlay can
                            // cover them.
                            for (int k = 0; k < order.length; k++)
                            {
                                Actor actor = (Actor) sprites.elementAt(order[k]);
                                if (isOnScreen(actor))
                                {
                                    byte cover = mapByte((actor.x + actor.offsetX) / tileWidth, actor.y / tileHeight, 1);
                                    byte coverRight = 0;
                                    // When the sprite is not aligned to a tile column it also
                                    // spans the next column, whose overlay is checked too.
                                    if ((actor.x + actor.offsetX) / tileWidth * tileWidth != actor.x + actor.offsetX)
                                    {
                                        coverRight = mapByte((actor.x + actor.offsetX + actor.width) / tileWidth, actor.y / tileHeight, 1);
                                    }
                                    byte coverBelow = mapByte((actor.x + actor.offsetX) / tileWidth, actor.y / tileHeight + 1, 1);
                                    if ((cover == 0 && coverRight == 0) || coverBelow != 0)
                                    {
                                        actor.draw(g, offsetX, offsetY);
                                    }
                                }
                            }
                        }
                        // Overlay layer 1, drawn over the ground and the first-pass sprites; 0
                        // means no overlay.
                        for (int row = startRow(); row < startRow() + endRow(); row++)
                        {
                            for (int col = startCol(); col < startCol() + endCol(); col++)
                            {
                                if (mapByte(col, row, 1) != 0)
                                {
                                    GameUtil.drawImageIfPresent(g, imgs[mapByte(col, row, 1) - 1], col * tileWidth + offsetX, row * tileHeight + offsetY);
                                }
                            }
                        }
                        // Second pass: sprites under an overlay tile with none below are drawn
                        // over the overlay. Its condition is the exact opposite of the first pass,
                        // so each visible sprite is drawn once.
                        if (isWhere != 19 && isWhere != 25 && isWhere != 26)
                        {
                            for (int k = 0; k < order.length; k++)
                            {
                                Actor actor = (Actor) sprites.elementAt(order[k]);
                                if (isOnScreen(actor))
                                {
                                    byte cover = mapByte((actor.x + actor.offsetX) / tileWidth, actor.y / tileHeight, 1);
                                    byte coverRight = 0;
                                    if ((actor.x + actor.offsetX) / tileWidth * tileWidth != actor.x + actor.offsetX)
                                    {
                                        coverRight = mapByte((actor.x + actor.offsetX + actor.width) / tileWidth, actor.y / tileHeight, 1);
                                    }
                                    byte coverBelow = mapByte((actor.x + actor.offsetX) / tileWidth, actor.y / tileHeight + 1, 1);
                                    if ((cover != 0 || coverRight != 0) && coverBelow == 0)
                                    {
                                        actor.draw(g, offsetX, offsetY);
                                    }
                                }
                            }
                        }
                    }
                    break;
                } catch (Exception exception)
                {
                    // A drawing failure skips the rest of the map for this frame.
                    break;
                }
            default:
                break;
        }
        // 绘制主菜单
        switch (isWhere)
        {
            case 16:
                mainMenu.paint(g);
                break;
            default:
                break;
        }
        // 绘制商店菜单
        switch (isWhere)
        {
            case 20:
                shopMenu.paint(g);
                break;
            case 33:
                equipShopMenu.paint(g);
                break;
            default:
                break;
        }
        // 绘制对话、加载画面和其他菜单
        switch (isWhere)
        {
            // Dialog: title, a speaker portrait when a sprite's name matches the title, two text
            // lines and the bouncing arrow.
            case 12:
            {
                int shift = 0;
                // dialogPosition 1 lifts the whole box by 70 pixels.
                if (dialogPosition == 1)
                {
                    shift = -70;
                }
                GameUtil.drawOutlinedText(g, titleText, 25, 78 + shift, 255, 255, 255, 0, 0, 0);
                // findSpriteIndex returns an id, and getSprite looks up the slot for that id.
                int speakerId = findSpriteIndex(titleText);
                if (speakerId >= 0)
                {
                    Actor actor = getSprite(speakerId);
                    g.setColor(0);
                    g.drawRect(3, 75 + shift, 17, 17);
                    g.setColor(255, 255, 255);
                    g.fillRect(4, 76 + shift, 16, 16);
                    // The clip keeps the frame inside the 16 by 16 box; it is reset to the full
                    // screen afterwards.
                    g.setClip(4, 76 + shift, 16, 16);
                    // The portrait uses the first frame, clamped to the last index.
                    int frame = 0 * actor.frameCount;
                    if (frame >= actor.frames.length)
                    {
                        frame = actor.frames.length - 1;
                    }
                    GameUtil.drawImageIfPresent(g, actor.frames[frame], 4, 76 + shift);
                    g.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
                }
                int shown = 0;
                for (int line = this.dialogLine; line < dialogLines.length; line++)
                {
                    GameUtil.drawOutlinedText(g, dialogLines[line], 5, 95 + (line - this.dialogLine) * 15 + shift, 0, 0, 0, 255, 255, 255);
                    if (++shown >= 2)
                    {
                        break;
                    }
                }
                GameUtil.drawImageIfPresent(g, adImage, 60, 118 + shift + arrowOffset);
                break;
            }
            case 13:
            {
                g.setColor(0);
                g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                g.setColor(255, 255, 255);
                g.setFont(MainCanvas.largeFont);
                // Measures the text in the large font to centre it, then draws it in the small
                // font.
                int textX = (iApp.screenWidth - GameUtil.textWidth("正在加载" + loadingDots)) / 2;
                g.setFont(MainCanvas.smallFont);
                g.drawString("正在加载" + loadingDots, textX, 90, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 14:
                if (blackBackground)
                {
                    g.setColor(0);
                    g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                }
                // An empty message draws nothing over the optional black screen.
                if (messageLines.length > 0)
                {
                    messageMenu.paint(g);
                }
                break;
            case 17:
                statusMenu.paint(g);
                break;
            case 18:
                systemMenu.paint(g);
                break;
            case 19:
            case 25:
            case 26:
            case 31:
            case 32:
                // Battle modes draw the scene first, then the attack menu, then the spell menu
                // when open.
                paintBattle(g);
                if (isWhere == 31)
                {
                    attackMenu.paint(g);
                }
                if (isWhere == 32)
                {
                    attackMenu.paint(g);
                    spellMenu.paint(g);
                }
                break;
            case 21:
                buyItemMenu.paint(g);
                GameUtil.drawOutlinedText(g, "剩余金币：" + player.money, 2, 1, 255, 255, 255, 0, 0, 0);
                break;
            case 22:
                sellItemMenu.paint(g);
                break;
            case 28:
                magicMenu.paint(g);
                break;
            case 30:
                equipMenu.paint(g);
                break;
            case 34:
                buyEquipMenu.paint(g);
                GameUtil.drawOutlinedText(g, "剩余金币：" + player.money, 2, 1, 255, 255, 255, 0, 0, 0);
                break;
            case 35:
                sellEquipMenu.paint(g);
                break;
            default:
                break;
        }
        switch (isWhere)
        {
            case 24:
            case 25:
            case 26:
                itemMenu.paint(g);
                break;
            default:
                break;
        }
        switch (isWhere)
        {
            // Confirmation: draws the list it belongs to, chosen by title, then the yes/no box on
            // top.
            case 23:
            case 26:
                if (confirmMenu.title.compareTo("购买物品") == 0)
                {
                    buyItemMenu.paint(g);
                    GameUtil.drawOutlinedText(g, "剩余金币：" + player.money, 2, 1, 255, 255, 255, 0, 0, 0);
                }
                else if (confirmMenu.title.compareTo("卖出物品") == 0)
                {
                    sellItemMenu.paint(g);
                }
                else if (confirmMenu.title.compareTo("使用物品") == 0)
                {
                    itemMenu.paint(g);
                }
                if (confirmMenu.title.compareTo("购买装备") == 0)
                {
                    buyEquipMenu.paint(g);
                    GameUtil.drawOutlinedText(g, "剩余金币：" + player.money, 2, 1, 255, 255, 255, 0, 0, 0);
                }
                else if (confirmMenu.title.compareTo("卖出装备") == 0)
                {
                    sellEquipMenu.paint(g);
                }
                else if (confirmMenu.title.compareTo("更换装备") == 0)
                {
                    equipMenu.paint(g);
                }
                confirmMenu.paint(g);
                break;
            default:
                break;
        }
        // The popup is drawn last, over every mode.
        if (popupVisible)
        {
            popupMenu.paint(g);
        }
    }

    /**
     * Draws the battle: the fighters with their current attack or hit animation once the header
     * has slid in, then either the running spell effect or the names, HP and MP bars and the
     * battle menu.
     */
    public void paintBattle(Graphics g)
    {
        if (introOffset >= 20)
        {
            // During the lunge the spell overlay replaces the player portrait while a spell runs.
            if (isAttack)
            {
                if (spellActive)
                {
                    GameUtil.drawImageIfPresent(g, skillGraphics, 65, 45);
                }
                else
                {
                    player.drawPortrait(g, 10 - shockTime * 20, 0);
                }
            }
            else if (playerAttacking)
            {
                // The player's shake alternates side each tick and shrinks: offsets 3, -2, 1, 0.
                int shake = 3 - enemyHitTimer;
                if (enemyHitTimer % 2 == 1)
                {
                    shake = -shake;
                }
                player.drawPortrait(g, shake, 0);
                GameUtil.drawOutlinedText(g, "-" + netDamageDeal, 90, 45 - enemyHitTimer * 2, 0, 0, 0, 255, 255, 255);
            }
            else
            {
                player.draw(g);
            }
            // While the enemy is hit it shakes the same way, with the spell overlay behind it
            // during spells.
            if (enemyAttacking)
            {
                if (spellActive)
                {
                    GameUtil.drawImageIfPresent(g, skillGraphics, 65, 45);
                }
                int shake = 3 - hitShakeTimer;
                if (hitShakeTimer % 2 == 1)
                {
                    shake = -shake;
                    if (spellActive)
                    {
                        GameUtil.drawImageIfPresent(g, skillGraphics, 65, 45);
                    }
                }
                getSprite(targetId).drawPortrait(g, shake, 0);
                GameUtil.drawOutlinedText(g, "-" + netDamageRecv, 20, 45 - hitShakeTimer * 2, 0, 0, 0, 255, 255, 255);
            }
            else if (wasFighting && enemyShakeTimer >= 6)
            {
                // During the recoil only a living enemy is drawn, pushed right.
                if (getSprite(targetId).hp > 0)
                {
                    getSprite(targetId).drawPortrait(g, (enemyShakeTimer - 5) * 20, 0);
                }
            }
            else if (getSprite(targetId).hp < 0 && effectCounter % 2 == 1 || getSprite(targetId).hp > 0)
            {
                // A living enemy is drawn normally; one with hp below 0 only on odd effectCounter
                // values, so it blinks.
                getSprite(targetId).draw(g);
            }
        }
        if (spellActive)
        {
            // Sparks move on every paint while a spell runs.
            updateParticles();
            switch (skillEffectType)
            {
                // Spell 0: one image moving left 10 pixels per frame, ending on the twelfth paint.
                case 0:
                    GameUtil.drawImageIfPresent(g, skillImages[0], 90 - effectFrame * 10, 60);
                    if (effectFrame++ > 10)
                    {
                        endBattleState(58);
                    }
                    break;
                // Spell 1: a projectile for frames 0 to 7, sparks spawned at (30, 60) on frame 8
                // and drawn with the second image after that, ending after frame 24.
                case 1:
                    if (effectFrame < 8)
                    {
                        GameUtil.drawImageIfPresent(g, skillImages[0], 80 - effectFrame * 10, 58);
                    }
                    else if (effectFrame == 8)
                    {
                        spawnParticles(30, 60);
                    }
                    else
                    {
                        drawParticles(g, skillImages[1]);
                    }
                    if (effectFrame++ > 23)
                    {
                        endBattleState(58);
                    }
                    break;
                // Spell 2: three images falling 10 pixels per frame, ending after frame 7.
                case 2:
                    GameUtil.drawImageIfPresent(g, skillImages[0], 2, effectFrame * 10 - 4);
                    GameUtil.drawImageIfPresent(g, skillImages[0], 20, effectFrame * 10 + 12);
                    GameUtil.drawImageIfPresent(g, skillImages[0], 38, effectFrame * 10);
                    if (effectFrame++ > 6)
                    {
                        endBattleState(58);
                    }
                    break;
                case 3:
                {
                    // Fixed vertical offsets scatter ten images: odd ones move left along y 65 and
                    // fall, even ones rise.
                    int[] offsetsY =
                    {
                        23, 45, 49, 11, 54, 23, 26, 27, 8, 39
                    };
                    for (int i = 0; i < 10; i++)
                    {
                        if (i % 2 == 1)
                        {
                            GameUtil.drawImageIfPresent(g, skillImages[0], 60 - effectFrame * 15 + i * 10, 65);
                            GameUtil.drawImageIfPresent(g, skillImages[0], -3 + i * 8, effectFrame * 12 + offsetsY[i]);
                        }
                        else
                        {
                            GameUtil.drawImageIfPresent(g, skillImages[0], 1 + i * 8, 80 - effectFrame * 12 + offsetsY[i]);
                        }
                    }
                    if (effectFrame++ > 10)
                    {
                        endBattleState(58);
                    }
                    break;
                }
                // Spell 4: three images falling 6 pixels per frame.
                case 4:
                    GameUtil.drawImageIfPresent(g, skillImages[0], 10, effectFrame * 6 + 10);
                    GameUtil.drawImageIfPresent(g, skillImages[0], 22, effectFrame * 6 + 15);
                    GameUtil.drawImageIfPresent(g, skillImages[0], 34, effectFrame * 6 + 13);
                    if (effectFrame++ > 10)
                    {
                        endBattleState(58);
                    }
                    break;
                // Spell 5: one image blinking on even frames.
                case 5:
                    if (effectFrame % 2 == 0)
                    {
                        GameUtil.drawImageIfPresent(g, skillImages[0], 15, 5);
                    }
                    if (effectFrame++ > 8)
                    {
                        endBattleState(58);
                    }
                    break;
                case 6:
                {
                    // Spell 6: twelve images in three rows start right of and above the screen and
                    // move 20 pixels left and down per frame.
                    int screen_w = iApp.screenWidth;
                    int[] xs =
                    {
                        screen_w - 10, screen_w + 20, screen_w + 50, screen_w + 80, screen_w - 10, screen_w + 20, screen_w + 50, screen_w + 80, screen_w - 10, screen_w + 20, screen_w + 50, screen_w + 80
                    };
                    int[] y = {-60, -90, -120, -150, -20, -50, -80, -110, 20, -10, -40, -70};
                    for (int i = 0; i < xs.length; i++)
                    {
                        GameUtil.drawImageIfPresent(g, skillImages[0], xs[i] - effectFrame * 20, y[i] + effectFrame * 20);
                    }
                    if (effectFrame++ > 14)
                    {
                        endBattleState(58);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        else
        {
            // Names and HP images slide in with introOffset.
            GameUtil.drawOutlinedText(g, getSprite(targetId).name, 5, introOffset - 17, 255, 255, 255, 0, 0, 0);
            GameUtil.drawOutlinedText(g, player.name, 70, introOffset - 17, 255, 255, 255, 0, 0, 0);
            GameUtil.drawImageIfPresent(g, hpImage, 3, introOffset - 1);
            GameUtil.drawImageIfPresent(g, hpImage, 68, introOffset - 1);
            if (introOffset >= 20)
            {
                // HP and MP in tenths; each line is 30 - 3 * tenths long and ends at x 56 for the
                // enemy and 121 for the player, so 60 of 100 hp gives 6 tenths and a 12-pixel line
                // from 44 to 56.
                int enemyHp = getSprite(targetId).hp * 10 / getSprite(targetId).maxHp;
                int enemyMp = getSprite(targetId).mp * 10 / getSprite(targetId).maxMp;
                if (enemyHp < 0)
                {
                    enemyHp = 0;
                }
                int enemyHpGap = 30 - enemyHp * 3;
                int playerHp = player.hp * 10 / player.maxHp;
                int enemyMpGap = 30 - enemyMp * 3;
                int playerMp = player.mp * 10 / player.maxMp;
                if (playerHp < 0)
                {
                    playerHp = 0;
                }
                if (playerMp < 0)
                {
                    playerMp = 0;
                }
                int playerHpGap = 30 - playerHp * 3;
                int playerMpGap = 30 - playerMp * 3;
                g.drawLine(56 - enemyHpGap, 25, 56, 25);
                g.drawLine(121 - playerHpGap, 25, 121, 25);
                g.drawLine(56 - enemyMpGap, 34, 56, 34);
                g.drawLine(121 - playerMpGap, 34, 121, 34);
            }
            battleMenu.paint(g);
        }
    }

    /**
     * Id, not slot, of the first sprite whose name equals a_name, or -1.
     */
    public int findSpriteIndex(String a_name)
    {
        int notFound = -1;
        for (int i = 0; i < sprites.size(); i++)
        {
            if (a_name.compareTo(((Actor) sprites.elementAt(i)).name) == 0)
            {
                return ((Actor) sprites.elementAt(i)).id;
            }
        }
        return notFound;
    }

    /**
     * Moves the player one step in direction dir (1 up, 2 right, 3 down, 4 left, as tryScrollMap
     * uses them). It first runs the script of the tile under the player's centre when entering it,
     * then either steps or, when a tile blocks, slides around the corner.
     */
    public void moveHero(int dir)
    {
        player.turn(dir);
        // The test point is the centre of the collision box.
        int tile = tileIndexAt(player.x + player.offsetX + player.width / 2, player.y + player.offsetY + player.height / 2);
        // Runs only when the tile changed since the last step, and not when moving from one marked
        // tile onto another.
        if (tileScripts[tile] != null && lastTile != tile)
        {
            boolean run = true;
            // a marked tile only fires once until the player steps off it
            if (isTileMarked(tile) && onMarkedTile)
            {
                run = false;
            }
            if (run)
            {
                loadScriptFile(mapfile, "/" + tileScripts[tile]);
                setState(3);
            }
        }
        // Remembers whether this step ended on a marked tile for the next step's check.
        if (isTileMarked(tile))
        {
            onMarkedTile = true;
        }
        else
        {
            onMarkedTile = false;
        }
        lastTile = tile;
        // canMove runs after turn, so it tests the step in the new facing.
        if (canMove(player))
        {
            moveDirection(dir);
        }
        else
        {
            moveBlockedSlide(dir);
        }
    }

    /**
     * Corner help after canMove failed on a tile: when the tile just past the blocked side on the
     * player's centre line is walkable, nudge sideways toward alignment. Nothing happens when a
     * sprite or the map edge blocked the step.
     */
    public void moveBlockedSlide(int dir)
    {
        if (!canAdd)
        {
            return;
        }
        int actor_left = player.x + player.offsetX;
        int actor_top = player.y + player.offsetY;
        int actor_centerX = actor_left + player.width / 2;
        int actor_centerY = actor_top + player.height / 2;
        int actor_right = actor_left + player.width;
        int actor_bottom = actor_top + player.height;
        switch (dir)
        {
            case 1:
                if (isWalkable(tileIndexAt(actor_centerX, actor_top - player.step)))
                {
                    // Moving up: compare player.x with the left edge of the centre's column; left
                    // of it step right, otherwise step left.
                    int tileLeft = actor_centerX / tileWidth * tileWidth;
                    if (player.x - tileLeft < 0)
                    {
                        moveDirection(2);
                        break;
                    }
                    moveDirection(4);
                }
                break;
            case 2:
                if (isWalkable(tileIndexAt(actor_right + player.step, actor_centerY)))
                {
                    // Moving right: the reference row is one above the centre's row; above it step
                    // down, otherwise up.
                    int tileTop = (actor_centerY / tileHeight - 1) * tileHeight;
                    if (player.y - tileTop < 0)
                    {
                        moveDirection(3);
                        break;
                    }
                    moveDirection(1);
                }
                break;
            case 3:
                // Moving down looks two steps past the bottom edge.
                if (isWalkable(tileIndexAt(actor_centerX, actor_bottom + player.step * 2)))
                {
                    int tileLeft = actor_centerX / tileWidth * tileWidth;
                    if (player.x - tileLeft < 0)
                    {
                        moveDirection(2);
                        break;
                    }
                    moveDirection(4);
                }
                break;
            case 4:
                if (isWalkable(tileIndexAt(actor_left - player.step, actor_centerY)))
                {
                    int tileTop = (actor_centerY / tileHeight - 1) * tileHeight;
                    if (player.y - tileTop < 0)
                    {
                        moveDirection(3);
                        break;
                    }
                    moveDirection(1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tests whether actor may take one step in its facing. It checks the map bounds, then nine
     * points of the collision box (centre, edge midpoints, corners) against unwalkable tiles, then
     * five points against other sprites. Side effects: blockedTile and canAdd describe a tile
     * block, and a collision between the player and a hostile sprite sets targetId and starts its
     * event script.
     */
    public boolean canMove(Actor actor)
    {
        blockedTile = -1;
        canAdd = false;
        int actor_left = actor.x + actor.offsetX;
        int actor_top = actor.y + actor.offsetY;
        int actor_actorX = actor.x;
        int actor_actorY = actor.y;
        // Facing 1 adds to y, 2 subtracts from x, 3 subtracts from y, 4 adds to x, as in
        // advanceActor; mirrorDirection converts this numbering to moveHero's.
        switch (actor.facing)
        {
            case 1:
                actor_top += actor.step;
                actor_actorY += actor.step;
                break;
            case 2:
                actor_left -= actor.step;
                actor_actorX -= actor.step;
                break;
            case 3:
                actor_top -= actor.step;
                actor_actorY -= actor.step;
                break;
            case 4:
                actor_left += actor.step;
                actor_actorX += actor.step;
                break;
            default:
                break;
        }

        // Bounds use the frame size, so a frame reaching the last pixel row or column counts as
        // outside.
        if (actor_actorX < 0 || actor_actorY < 0 || actor_actorX + actor.frameWidth >= mapWidth * tileWidth || actor_actorY + actor.frameHeight >= mapHeight * tileHeight)
        {
            return false;
        }

        // Each probe records the tile it tests, so the fire key can run the script of the one that
        // blocked.
        blockedTile = tileIndexAt(actor_left + actor.width / 2, actor_top);
        if (!isWalkable(blockedTile))
        {
            canAdd = true;
            return false;
        }
        blockedTile = tileIndexAt(actor_left + actor.width / 2, actor_top + actor.height);
        if (!isWalkable(blockedTile))
        {
            canAdd = true;
            return false;
        }
        blockedTile = tileIndexAt(actor_left, actor_top + actor.height / 2);
        if (!isWalkable(blockedTile))
        {
            canAdd = true;
            return false;
        }
        blockedTile = tileIndexAt(actor_left + actor.width, actor_top + actor.height / 2);
        if (!isWalkable(blockedTile))
        {
            canAdd = true;
            return false;
        }
        blockedTile = tileIndexAt(actor_left, actor_top);
        if (!isWalkable(blockedTile))
        {
            canAdd = true;
            return false;
        }
        blockedTile = tileIndexAt(actor_left + actor.width, actor_top);
        if (!isWalkable(blockedTile))
        {
            canAdd = true;
            return false;
        }
        blockedTile = tileIndexAt(actor_left + actor.width, actor_top + actor.height);
        if (!isWalkable(blockedTile))
        {
            canAdd = true;
            return false;
        }
        blockedTile = tileIndexAt(actor_left, actor_top + actor.height);
        if (!isWalkable(blockedTile))
        {
            canAdd = true;
            return false;
        }
        blockedTile = tileIndexAt(actor_left + actor.width / 2, actor_top + actor.height / 2);
        if (!isWalkable(blockedTile))
        {
            canAdd = true;
            return false;
        }
        int isMove = 1;
        for (int i = 0; i < sprites.size(); i++)
        {
            // Every other sprite is tested against the five probe points.
            if (!((Actor) sprites.elementAt(i)).equals(actor))
            {
                if (((Actor) sprites.elementAt(i)).containsPoint(actor_left, actor_top))
                {
                    isMove = 0;
                }
                else if (((Actor) sprites.elementAt(i)).containsPoint(actor_left + actor.width, actor_top))
                {
                    isMove = 0;
                }
                else if (((Actor) sprites.elementAt(i)).containsPoint(actor_left, actor_top + actor.height))
                {
                    isMove = 0;
                }
                else if (((Actor) sprites.elementAt(i)).containsPoint(actor_left + actor.width, actor_top + actor.height))
                {
                    isMove = 0;
                }
                else if (((Actor) sprites.elementAt(i)).containsPoint(actor_left + actor.width / 2, actor_top + actor.height / 2))
                {
                    isMove = 0;
                }
                if (isMove == 0)
                {
                    // a hostile sprite walking into the player starts its event
                    if (!actor.equals(player) && i == 0 && actor.hostile && actor.hp > 0)
                    {
                        // A hostile living sprite walking into slot 0, the player, becomes the
                        // target and runs its event script if the player is alive.
                        targetId = actor.id;
                        if (player.hp > 0)
                        {
                            loadScriptFile(mapfile, actor.eventScript);
                        }
                        setState(3);
                    }
                    // The player walking into a sprite makes it the target; a hostile one turns
                    // and runs its event script.
                    if (actor.equals(player))
                    {
                        targetId = ((Actor) sprites.elementAt(i)).id;
                        if (getSprite(targetId) != null && getSprite(targetId).hostile)
                        {
                            getSprite(targetId).turn(player.facing);
                            if (player.hp > 0)
                            {
                                loadScriptFile(mapfile, getSprite(targetId).eventScript);
                            }
                            setState(3);
                        }
                    }
                    // Any sprite collision blocks the step with canAdd left false.
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Puts the header and menu back to the start of the intro slide.
     */
    public void resetBattleCamera()
    {
        introOffset = 0;
        battleMenu.originY = iApp.screenHeight + 8;
    }

    /**
     * Appends the on or off text for sound to entry 2 and for vibration to entry 3.
     */
    public void updateSettingLabels()
    {
        String soundState = "开";
        if (MainCanvas.soundOn == 0)
        {
            soundState = "关";
        }
        systemMenu.labels[2] = GameText.SYSTEM_MENU[2] + soundState;
        String vibrateState = "开";
        if (MainCanvas.vibrateOn == 0)
        {
            vibrateState = "关";
        }
        systemMenu.labels[3] = GameText.SYSTEM_MENU[3] + vibrateState;
    }

    /**
     * About once in chance calls (when nextInt() % chance is 0) draws a facing from 1 to
     * turnRange; a negative remainder gives a value outside 1 to 4 and the facing stays. With
     * chance 1 a direction is drawn on every call.
     */
    public void randomTurn(Actor actor, int chance)
    {
        int dir = 0;
        if (iApp.random.nextInt() % chance == 0)
        {
            dir = iApp.random.nextInt() % actor.turnRange + 1;
        }
        switch (dir)
        {
            case 1:
                actor.setFacing(1);
                break;
            case 2:
                actor.setFacing(2);
                break;
            case 3:
                actor.setFacing(3);
                break;
            case 4:
                actor.setFacing(4);
                break;
            default:
                break;
        }
    }

    /**
     * Moves a mobile actor one step along its facing and advances its walking frame, wrapping to 0
     * at frameCount. Callers check canMove first.
     */
    public void advanceActor(Actor actor)
    {
        if (actor.mobile)
        {
            switch (actor.facing)
            {
                case 1:
                    actor.y += actor.step;
                    break;
                case 2:
                    actor.x -= actor.step;
                    break;
                case 3:
                    actor.y -= actor.step;
                    break;
                case 4:
                    actor.x += actor.step;
                    break;
                default:
                    break;
            }
            if (++actor.frameIndex >= actor.frameCount)
            {
                actor.frameIndex = 0;
            }
        }
    }

    /**
     * A tile is walkable when its layer-0 byte is non-zero and no layer byte is negative. An index
     * outside the data throws, which is caught and treated as walkable.
     */
    public boolean isWalkable(int tile)
    {
        try
        {
            if (mapfile.data[offsets + tile * 2 + 4] == 0)
            {
                return false;
            }
            for (int i = 0; i < layerCount; i++)
            {
                if (mapfile.data[offsets + tile * 2 + i + 4] < 0)
                {
                    return false;
                }
            }
            return true;
        } catch (Exception exception)
        {
        }
        return true;
    }

    /**
     * Pixel point to row-major tile index: (40, 20) with 16-pixel tiles on a 20-wide map is row 1,
     * column 2, tile 22.
     */
    public int tileIndexAt(int x, int y)
    {
        return y / tileHeight * mapWidth + x / tileWidth;
    }

    /**
     * Overlap test of the actor's frame against the visible pixel rectangle; abs is used because
     * the offsets are zero or negative.
     */
    public boolean isOnScreen(Actor actor)
    {
        if (actor.x + actor.frameWidth > Math.abs(offsetX) && actor.y + actor.frameHeight > Math.abs(offsetY) && actor.x < Math.abs(offsetX) + iApp.screenWidth
                && actor.y < Math.abs(offsetY) + iApp.screenHeight)
        {
            return true;
        }
        return false;
    }

    /**
     * Whether moving in dir should scroll the map: false while the player's centre is still on the
     * far half of the screen, e.g. moving right (2) while left of centre, so the player walks on
     * screen first.
     */
    public boolean inScreenSide(int dir)
    {
        int centerX = player.screenX + player.frameWidth / 2;
        int centerY = player.screenY + player.frameHeight / 2;
        int screenCenterX = iApp.screenWidth / 2;
        int screenCenterY = iApp.screenHeight / 2;
        switch (dir)
        {
            case 2:
                if (centerX < screenCenterX)
                {
                    return false;
                }
                break;
            case 4:
                if (centerX > screenCenterX)
                {
                    return false;
                }
                break;
            case 3:
                if (centerY < screenCenterY)
                {
                    return false;
                }
                break;
            case 1:
                if (centerY > screenCenterY)
                {
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Sprite with this id, or null when no sprite has it, because elementAt(-1) throws and is
     * caught.
     */
    public Actor getSprite(int id)
    {
        try
        {
            int slot = findSpriteSlot(id);
            return (Actor) sprites.elementAt(slot);
        } catch (Exception exception)
        {
            return null;
        }
    }

    /**
     * Slot of the sprite with this id, or -1.
     */
    public int findSpriteSlot(int id)
    {
        for (int i = 0; i < sprites.size(); i++)
        {
            if (((Actor) sprites.elementAt(i)).id == id)
            {
                return i;
            }
        }
        return -1;
    }

    //地图自动移动真正实现
    public boolean tryScrollMap(int dir, int amount)
    {
        // Scrolls the map by amount for a move toward dir while the map still extends past that
        // screen edge, returning whether it scrolled. With a 128-pixel screen and a 320-pixel map,
        // moving right scrolls while offsetX is above -192.
        switch (dir)
        {
            case 1:
                if (offsetY < 0)
                {
                    offsetY += amount;
                    return true;
                }
                return false;
            case 2:
                if (offsetX - amount > iApp.screenWidth - mapWidth * tileWidth - amount)
                {
                    offsetX -= amount;
                    return true;
                }
                return false;
            case 3:
                if (offsetY - amount > iApp.screenHeight - mapHeight * tileHeight - amount)
                {
                    offsetY -= amount;
                    return true;
                }
                return false;
            case 4:
                if (offsetX < 0)
                {
                    offsetX += amount;
                    return true;
                }
                return false;
            default:
                // Any other dir counts as scrolled.
                return true;
        }
    }

    /**
     * Steps the player: when it is at or past the screen centre and the map can scroll, the map
     * scrolls and player.move is called; otherwise player.tryStep is called with the screen
     * rectangle as limits.
     */
    private void moveDirection(int dir)
    {
        if (inScreenSide(dir))
        {
            if (tryScrollMap(dir, player.step))
            {
                player.move(dir);
            }
            else
            {
                player.tryStep(dir, 0, 0, iApp.screenWidth, iApp.screenHeight);
            }
        }
        else
        {
            player.tryStep(dir, 0, 0, iApp.screenWidth, iApp.screenHeight);
        }
    }

    /**
     * Places the player at tile (col, row) by resetting the view and stepping right, then down,
     * until the pixel target is passed, so the scroll follows as if walked. With 16-pixel tiles
     * and step 4, col 5 takes (80 - player.x) / 4 right steps.
     */
    public void moveStep(int col, int row)
    {
        offsetY = 0;
        offsetX = 0;
        player.resetState();
        for (int x = player.x; x < col * tileWidth; x += player.step)
        {
            moveDirection(2);
        }
        for (int y = player.y; y < row * tileHeight; y += player.step)
        {
            moveDirection(3);
        }
    }

    /**
     * Opens a dialog box wrapped to the screen width minus 10 and pauses the script until it
     * closes.
     */
    public void showDialog(String titleText, String text, int dialogPosition)
    {
        dialogLine = 0;
        this.titleText = titleText;
        this.dialogPosition = dialogPosition;
        dialogLines = GameUtil.wrapText(text, iApp.screenWidth - 10);
        isWhere = 12;
        setState(4);
    }

    /**
     * Shows a timed message in mode 14 and pauses the script until it times out or a key is
     * pressed.
     */
    public void showMessage(String text, int duration)
    {
        messageDuration = duration;
        messageLines = GameUtil.wrapText(text, iApp.screenWidth - 40);
        messageMenu = buildMenu(messageLines);
        isWhere = 14;
        setState(4);
    }

    /**
     * Non-selectable text box of 17 pixels per line, centred vertically: two lines on a 128-pixel
     * screen start at y 47.
     */
    private GridMenu buildMenu(String[] labels)
    {
        GridMenu gm = new GridMenu(labels, 10, (iApp.screenHeight - labels.length * 17) / 2, labels.length, 1);
        gm.cellWidth = iApp.screenWidth - 26;
        gm.selectable = false;
        gm.offsetX = -5;
        return gm;
    }

    /**
     * Popup over the current mode for duration milliseconds; it does not pause the script, and
     * align goes to labelAlign.
     */
    public void showPopup(String text, int duration, byte align)
    {
        popupTimer = 0;
        popupDuration = duration;
        popupLines = GameUtil.wrapText(text, iApp.screenWidth - 40);
        popupMenu = buildMenu(popupLines);
        popupMenu.labelAlign = align;
        popupVisible = true;
    }

    /**
     * Starts the automatic walk of movingSpriteId, which the caller sets first. moveSteps is tiles
     * * (tileWidth / step), so 2 tiles of 16 pixels at step 4 give 8; only non-player sprites are
     * turned here.
     */
    public void startAutoMove(int moveDir, int tiles)
    {
        this.moveDir = moveDir;
        moveStepCount = 0;
        int step = getSprite(movingSpriteId).step;
        if (movingSpriteId != 0)
        {
            getSprite(movingSpriteId).facing = (byte) moveDir;
        }
        moveSteps = tiles * (tileWidth / step);
        isWhere = 36;
        setState(4);
    }

    /**
     * Linear search of the used slots of markedTiles.
     */
    public boolean isTileMarked(int tile)
    {
        for (int i = 0; i < markedCount; i++)
        {
            if (tile == markedTiles[i])
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Records the tile index of (col, row); markedTiles has 30 slots and openMap resets the count.
     */
    public void markTile(int col, int row)
    {
        markedTiles[markedCount] = row * mapWidth + col;
        markedCount++;
    }

    /**
     * Downloader callbacks: 0 connecting, 1 finished, 2 progress, 3 and 101 failure.
     */
    public void onDownloadEvent(int type, int other)
    {
        switch (type)
        {
            case 0:
                // The 600000 ms popup stays until a later popup replaces it.
                showPopup("游戏需要下载10K左右场景数据，这需要30秒左右。正在连接网络，请稍候...", 600000, (byte) 0);
                repaintAll();
                break;
            case 1:
                repaintAll();
                showPopup("下载完成，保存数据！", 1000, (byte) 1);
                RecordStore store = null;
                try
                {
                    iApp.canvas.stopSound();
                    // The downloaded bytes become a record store named after the pak, and the name
                    // is added to the "PAK" store; loadMap then finds the pak and opens it.
                    store = RecordStore.openRecordStore(pakName, true);
                    store.addRecord(downloader.data, 0, downloader.data.length);
                    store.closeRecordStore();
                    RecordStoreWrapper recordStoreWrapper = new RecordStoreWrapper();
                    recordStoreWrapper.openStore("PAK");
                    recordStoreWrapper.addUtfRecord(pakName);
                    recordStoreWrapper.closeStore();
                    downloader.data = null;
                    System.gc();
                    loadMap(pakName);
                    showPopup("正在断开网络.", 1000, (byte) 0);
                    downloadFailed = false;
                    setState(3);
                } catch (RecordStoreException recordstoreexception)
                {
                    // Storage failure: downloadFailed makes updateFrame recover once the popup
                    // expires.
                    downloadFailed = true;
                    try { if (store != null) store.closeRecordStore(); } catch (RecordStoreException e) { }
                    showPopup("存储器满，下载失败，请清理存储器文件后重试！", 1000, (byte) 0);
                }
                repaintAll();
                break;
            case 2:
                showPopup("下载进度：" + downloader.getProgress() + "%", 1000, (byte) 1);
                break;
            case 3:
            case 101:
                // Download failure: same recovery path after the popup.
                showPopup("下载场景失败，稍候请重试！", 1000, (byte) 0);
                downloadFailed = true;
                break;
            default:
                break;
        }
    }

    /**
     * Releases the map data and cache and returns to the main menu.
     */
    public void unloadMap()
    {
        imgs = null;
        tileScripts = null;
        clearCache();
        mapfile.data = null;
        System.gc();
        iApp.canvas.showMainMenu();
    }

    /**
     * Adds money to the player; notify shows a message naming the amount.
     */
    public void addGold(int amount, boolean notify)
    {
        player.money += amount;
        if (notify)
        {
            showMessage("得到：" + String.valueOf(amount) + "金币", 800);
        }
    }

    /**
     * Creates a sprite from the resource path at tile (col, row) with the next free id;
     * setState(4) holds the script while the actor loads and 3 resumes it.
     */
    public void addSpriteAt(String path, int facing, int col, int row)
    {
        nextSpriteId++;
        setState(4);
        Actor actor = new Actor(path, nextSpriteId);
        actor.setFacing(facing);
        actor.x = col * tileWidth;
        actor.y = row * tileHeight;
        sprites.addElement(actor);
        setState(3);
    }

    /**
     * Starts a scripted scroll of the given pixel distances at scrollSpeed per tick in mode 15;
     * event 50 runs it and the script waits until it ends.
     */
    public void startTransition(int scrollX, int scrollY, int scrollSpeed)
    {
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        this.scrollSpeed = scrollSpeed;
        isWhere = 15;
        startBattleEvent(50);
        setState(4);
    }

    /**
     * Writes a tile byte in the loaded map data: the sign decides walkability and the magnitude
     * the tile drawn, so -5 draws imgs[4] and blocks.
     */
    public void setTileAttr(int layer, int col, int row, int value)
    {
        int tile = row * mapWidth + col;
        mapfile.data[offsets + tile * 2 + layer + 4] = (byte) value;
    }

    /**
     * Removes a tile's script so stepping onto it no longer runs anything.
     */
    public void clearTileEntry(int col, int row)
    {
        tileScripts[row * mapWidth + col] = null;
    }

    /**
     * Enters battle: builds the battle, attack and spell menus, swaps the tileset for the battle
     * background, places the menu below the screen and starts the intro event.
     */
    public void startBattle(String battleName)
    {
        clearScript();
        System.gc();
        this.battleName = battleName;
        battleMenu = new GridMenu(GameText.BATTLE_MENU, 2, iApp.screenHeight + 8, 1, 4);
        battleMenu.setListener(this);
        battleMenu.cellWidth = 29;
        battleMenu.translucent = false;
        battleMenu.offsetX = -7;
        battleMenu.reset();
        attackMenu = new GridMenu(GameText.ATTACK_MODES, 10, 52, 2, 1);
        attackMenu.setListener(this);
        attackMenu.cellWidth = 35;
        attackMenu.reset();
        spellMenu = buildMagicMenu(1);
        spellMenu.reset();
        attackMenu.reset();
        // The tileset is released before the background is loaded, so both are not held at once.
        clearMapImages();
        battleBackground = mapfile.getImage("/fbg.i");
        battleMenu.focus();
        resetBattleCamera();
        isWhere = 19;
        startBattleEvent(51);
    }

    /**
     * Removes a sprite by id and clears targetId; the id must exist, since a slot of -1 makes
     * removeElementAt throw.
     */
    public void removeSprite(int id)
    {
        targetId = -1;
        sprites.removeElementAt(findSpriteSlot(id));
    }

    /**
     * Type 1 opens the item shop (mode 20), type 2 the equipment shop (mode 33); other types do
     * nothing.
     */
    public void openShop(int type)
    {
        if (type == 1)
        {
            shopMenu = new GridMenu(GameText.ITEM_SHOP_MENU, 25, 30, 2, 1);
            shopMenu.cellWidth = 70;
            shopMenu.setListener(this);
            shopMenu.reset();
            shopMenu.focus();
            isWhere = 20;
        }
        else if (type == 2)
        {
            equipShopMenu = new GridMenu(GameText.EQUIP_SHOP_MENU, 25, 30, 2, 1);
            equipShopMenu.cellWidth = 70;
            equipShopMenu.setListener(this);
            equipShopMenu.reset();
            equipShopMenu.focus();
            isWhere = 33;
        }
    }

    /**
     * Item id stored at an inventory slot.
     */
    public int itemId(int slot)
    {
        return GameUtil.parseIntOrZero((String) items.elementAt(slot));
    }

    /**
     * Full price of an item id; selling pays half.
     */
    public int itemPrice(int item)
    {
        return GameText.ITEM_PRICES[item];
    }

    /**
     * Learns a spell unless already known; skills holds 20 ids.
     */
    public void addSkill(byte skill, boolean notify)
    {
        if (skillCount > 0)
        {
            for (int i = 0; i < skillCount; i++)
            {
                if (skills[i] == skill)
                {
                    return;
                }
            }
        }
        skills[skillCount] = skill;
        skillCount++;
        if (notify)
        {
            showMessage("掌握：" + GameText.SPELL_NAMES[skill], 1000);
        }
    }

    /**
     * Adds equipment unless already owned, charging its price only when bought from mode 34.
     */
    public void addEquip(byte equip, boolean notify)
    {
        boolean found = false;
        for (int i = 0; i < equipInfo; i++)
        {
            if (equips[i] == equip)
            {
                found = true;
                break;
            }
        }
        if (found)
        {
            showPopup("已有此装备！", 500, (byte) 0);
        }
        else
        {
            if (isWhere == 34)
            {
                player.money -= GameText.EQUIP_PRICES[equip];
            }
            equips[equipInfo] = equip;
            equipInfo++;
            if (notify)
            {
                showMessage("得到装备：\n  " + GameText.EQUIP_NAMES[equip], 1000);
            }
        }
    }

    /**
     * Adds an item unless 30 are held or, in the purchase list (mode 21), money is short; only in
     * that mode is the price deducted.
     */
    public void addItem(int item, boolean notify)
    {
        int price = itemPrice(item);
        if (items.size() >= 30)
        {
            showMessage("物品箱已满！", 500);
        }
        else if (player.money - price < 0 && isWhere == 21)
        {
            showPopup("金币不足！", 500, (byte) 0);
        }
        else
        {
            items.addElement(String.valueOf(item));
            if (isWhere == 21)
            {
                player.money -= price;
            }
            if (notify)
            {
                showMessage("得到：" + GameText.ITEM_NAMES[item], 800);
            }
        }
    }

    /**
     * Loading screen (mode 13) with a four-second entry popup naming startTitle.
     */
    public void startLoading(String startTitle)
    {
        this.startTitle = startTitle;
        loadingTicks = 0;
        loadingDots = new String(".");
        showPopup("进入" + this.startTitle, 4000, (byte) 1);
        isWhere = 13;
    }

    /**
     * Applies the position saved by loadGame once, then returns to map mode; script command 73
     * calls it.
     */
    public void restoreSavedPos()
    {
        if (hasSavedPos)
        {
            hasSavedPos = false;
            offsetX = savedOffsetX;
            offsetY = savedOffsetY;
            player.x = savedX;
            player.y = savedY;
            player.screenX = savedScreenX;
            player.screenY = savedScreenY;
            player.facing = savedFacing;
        }
        popupVisible = false;
        isWhere = 11;
    }

    /**
     * Creates the stats and script lists, loads /Variable.spt and runs it to its end before
     * returning. The loop ends only when loadState reaches 5, so that script must not use commands
     * that set loadState to 4.
     */
    public void initScript()
    {
        stats = new Vector();
        scriptLines = new Vector();
        loadScriptFile(iApp.commonPak, "/Variable.spt");
        loadState = 3;
        while (loadState != 5)
        {
            stepScript();
        }
    }

    public final void addScriptLine(String str)
    {
        scriptLines.addElement(str);
    }

    /**
     * Marks the script finished and empties its lines.
     */
    public void clearScript()
    {
        setState(5);
        scriptLines.removeAllElements();
        System.gc();
    }

    public final boolean loadScriptFile(PakFile pakFile, String scriptPath)
    {
        loadState = 4;
        System.gc();
        if (scriptPath == null)
        {
            return false;
        }
        if (scriptPath.trim().length() <= 0)
        {
            return false;
        }
        currentScript = scriptPath;
        // The appended '\r' ends the last line with a separator so it is kept.
        String scriptData = pakFile.getString(scriptPath) + '\r';
        int lineStart = 0;
        scriptIndex = 0;
        scriptLines.removeAllElements();
        for (int i = 0; i < scriptData.length(); i++)
        {
            if (scriptData.charAt(i) == '\r')
            {
                String str = new String(scriptData.substring(lineStart, i).trim());
                // lineStart points at the separator, which trim removes from the next line; a '\n'
                // following '\r' is removed the same way.
                lineStart = i;
                if (str.trim().length() > 0)
                {
                    scriptLines.addElement(str);
                }
            }
        }
        System.gc();
        loadState = 3;
        return true;
    }

    public final int firstChar(String str)
    {
        return str.charAt(0);
    }

    //执行脚本指令,根据第一个字符进行分支
    public final boolean runScriptCommand(String line)
    {
        // A line ending with ':' is a label; it does nothing itself and marks a jumpToLabel
        // target.
        if (line.charAt(line.length() - 1) == ':') // 是跳转标签
        {
            return true;
        }
        // Case numbers are character codes: 48 is '0', 65 'A', 90 'Z'. Arguments follow the first
        // character, separated by commas, argument 1 first.
        switch (firstChar(line))
        {
            case 48:
                // Places the player at tile (col, row).
                moveStep(getScriptIntArg(line, 1), getScriptIntArg(line, 2));
                break;
            case 49:
                // Dialog with title, text and position.
                showDialog(getScriptArg(line, 1), getScriptArg(line, 2), getScriptIntArg(line, 3));
                break;
            case 50:
                unloadMap();
                break;
            case 51:
                // Opens a map with its tileset name.
                openMap(getScriptArg(line, 1), getScriptArg(line, 2));
                break;
            case 52:
            {
                String text = getScriptArg(line, 1);
                int duration = getScriptIntArg(line, 2);
                blackBackground = getScriptBoolArg(line, 3);
                // A duration of 0 or less means 1000 ms.
                if (duration <= 0)
                {
                    duration = 1000;
                }
                showMessage(text, duration);
                break;
            }
            case 53:
                addGold(getScriptIntArg(line, 1), true);
                break;
            case 54:
            {
                // Switches to another script in the pak: pakName is copied into playerName, and
                // scriptIndex -1 becomes 0 after stepScript's increment.
                playerName = pakName;
                String script = getScriptArg(line, 1);
                loadState = 5;
                loadScriptFile(mapfile, script);
                scriptIndex = -1;
                break;
            }
            case 55:
            {
                String key = getScriptArg(line, 1);
                int value = getScriptIntArg(line, 2);
                // Defines a stat; an existing name keeps its value.
                if (findStat(key) == -1)
                {
                    StatEntry entry = new StatEntry();
                    entry.name = key;
                    entry.value = value;
                    stats.addElement(entry);
                }
                break;
            }
            case 56:
            {
                String key = getScriptArg(line, 1);
                int value = getScriptIntArg(line, 2);
                String op = getScriptArg(line, 3);
                // Changes a stat: op '*', '+', '-' or '/' combines it with value, anything else or
                // no op assigns, so "8gold,5,+" adds 5 to gold.
                if (findStat(key) == -1)
                {
                    break;
                }
                StatEntry entry = (StatEntry) stats.elementAt(findStat(key));
                if (op != null)
                {
                    if (op.trim().length() > 0)
                    {
                        switch ((byte) op.charAt(0))
                        {
                            case '*':
                                entry.value *= value;
                                break;
                            case '+':
                                entry.value += value;
                                break;
                            case '-':
                                entry.value -= value;
                                break;
                            case '/':
                                entry.value /= value;
                                break;
                            default:
                                entry.value = value;
                                break;
                        }
                    }
                    else
                    {
                        entry.value = value;
                    }
                }
                else
                {
                    entry.value = value;
                }
                break;
            }
            case 57:
            {
                String condition = getScriptArg(line, 1);
                String label = getScriptArg(line, 2);
                // Jumps to the label when the condition holds; command 58 jumps unconditionally.
                if (evaluateCondition(condition))
                {
                    jumpToLabel(label);
                }
                break;
            }
            case 58:
                jumpToLabel(getScriptArg(line, 1));
                break;
            case 59:
                // Stops the script at once.
                loadState = 5;
                scriptIndex = scriptLines.size();
                break;
            case 60:
            {
                String path = "/" + getScriptArg(line, 1) + ".r";
                int facing = parseDirection(getScriptArg(line, 2).toLowerCase());
                int col = getScriptIntArg(line, 3);
                int row = getScriptIntArg(line, 4);
                int rangeX = getScriptIntArg(line, 5);
                int rangeY = getScriptIntArg(line, 6);
                // Random spread: col + nextInt() % rangeX, so rangeX 3 places the sprite 2 columns
                // either side at most.
                if (rangeX > 0 && rangeY > 0)
                {
                    addSpriteAt(path, facing, col + iApp.random.nextInt() % rangeX, row + iApp.random.nextInt() % rangeY);
                    break;
                }
                addSpriteAt(path, facing, col, row);
                break;
            }
            case 61:
                // Scripted scroll by x, y pixels at a given speed.
                startTransition(getScriptIntArg(line, 1), getScriptIntArg(line, 2), getScriptIntArg(line, 3));
                break;
            case 62:
            {
                String dir = getScriptArg(line, 1).toLowerCase();
                // Turns the player toward a direction letter.
                player.setFacing(parseDirection(dir));
                break;
            }
            case 63:
                // Writes one tile byte: layer, column, row, value.
                setTileAttr(getScriptIntArg(line, 1), getScriptIntArg(line, 2), getScriptIntArg(line, 3), getScriptIntArg(line, 4));
                break;
            case 64:
                removeSprite(getScriptIntArg(line, 1));
                break;
            case 65:
            {
                int id = getScriptIntArg(line, 1);
                String dir = getScriptArg(line, 2).toLowerCase();
                // Sets the facing of the sprite with this id.
                getSprite(id).facing = (byte) parseDirection(dir);
                break;
            }
            case 66:
            {
                int id = getScriptIntArg(line, 1);
                int dir = parseDirection(getScriptArg(line, 2).toLowerCase());
                int tiles = getScriptIntArg(line, 3);
                // Walks the sprite with this id a number of tiles.
                movingSpriteId = id;
                startAutoMove(dir, tiles);
                break;
            }
            case 67:
            {
                int id = getScriptIntArg(line, 1);
                boolean active = getScriptBoolArg(line, 2);
                // Enables or disables wandering and movement of a sprite.
                getSprite(id).active = active;
                break;
            }
            case 68:
                startBattle(getScriptArg(line, 1));
                break;
            case 69:
                endBattle();
                break;
            case 70:
            {
                // Player walk: the letter gives a facing number that mirrorDirection converts to
                // moveHero's numbering, so "d" gives 1, then 3, which walks down.
                int dir = mirrorDirection(parseDirection(getScriptArg(line, 1).toLowerCase()));
                int tiles = getScriptIntArg(line, 2);
                movingSpriteId = 0;
                startAutoMove(dir, tiles);
                break;
            }
            case 71:
                openShop(getScriptIntArg(line, 1));
                break;
            case 72:
                startLoading(getScriptArg(line, 1));
                break;
            case 73:
                restoreSavedPos();
                break;
            case 75:
            {
                int id = getScriptIntArg(line, 1);
                String script = getScriptArg(line, 2);
                // Sets the script run when this sprite is defeated.
                getSprite(id).defeatScript = script;
                break;
            }
            case 76:
            {
                int id = getScriptIntArg(line, 1);
                String script = getScriptArg(line, 2);
                // Sets the script run when this sprite is touched or talked to.
                getSprite(id).eventScript = script.trim();
                break;
            }
            case 77:
                loadMap(getScriptArg(line, 1));
                break;
            case 78:
                // Commands 78, 79 and 80 grant a spell, equipment or item with a message.
                addSkill((byte) getScriptIntArg(line, 1), true);
                break;
            case 79:
                addEquip((byte) getScriptIntArg(line, 1), true);
                break;
            case 80:
                addItem(getScriptIntArg(line, 1), true);
                break;
            case 81:
                showPopup(getScriptArg(line, 1), getScriptIntArg(line, 2), (byte) getScriptIntArg(line, 3));
                break;
            case 82:
                markTile(getScriptIntArg(line, 1), getScriptIntArg(line, 2));
                break;
            case 83:
                clearTileEntry(getScriptIntArg(line, 1), getScriptIntArg(line, 2));
                break;
            case 84:
            {
                String sound = getScriptArg(line, 1);
                int loops = getScriptIntArg(line, 2);
                // Plays sound bytes from the pak a given number of times.
                iApp.canvas.playSoundData(mapfile.getBytes(sound), loops);
                break;
            }
            case 85:
                saveGame();
                break;
            case 86:
                addHp(player.maxHp);
                addMp(player.maxMp);
                break;
            case 87:
            {
                int duration = getScriptIntArg(line, 1);
                // A blank message acts as a timed pause.
                if (duration <= 0)
                {
                    duration = 1000;
                }
                showMessage("", duration);
                break;
            }
            case 88:
            {
                // Deactivates the first sprite with this name, if any.
                int slot = findSpriteSlot(findSpriteIndex(getScriptArg(line, 1)));
                if (slot >= 0)
                {
                    ((Actor) sprites.elementAt(slot)).active = false;
                }
                break;
            }
            case 89:
            {
                String name = getScriptArg(line, 1);
                int dir = parseDirection(getScriptArg(line, 2).toLowerCase());
                int tiles = getScriptIntArg(line, 3);
                // Walks the first sprite with this name, if any.
                int id = findSpriteIndex(name);
                if (id >= 0)
                {
                    movingSpriteId = id;
                    startAutoMove(dir, tiles);
                }
                break;
            }
            case 90:
            {
                String name = getScriptArg(line, 1);
                String script = getScriptArg(line, 2);
                int slot = findSpriteSlot(findSpriteIndex(name));
                if (slot >= 0)
                {
                    ((Actor) sprites.elementAt(slot)).defeatScript = script;
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Direction letter to facing: l 2, r 4, d 1, u 3, anything else 1.
     */
    public int parseDirection(String a_direction)
    {
        int dir = 1;
        if (a_direction.compareTo("l") == 0)
        {
            dir = 2;
        }
        else if (a_direction.compareTo("r") == 0)
        {
            dir = 4;
        }
        else if (a_direction.compareTo("d") == 0)
        {
            dir = 1;
        }
        else if (a_direction.compareTo("u") == 0)
        {
            dir = 3;
        }
        return dir;
    }

    /**
     * Swaps 1 with 3 and 2 with 4; any other value gives 1.
     */
    public int mirrorDirection(int dir)
    {
        switch (dir)
        {
            case 1:
                return 3;
            case 2:
                return 4;
            case 3:
                return 1;
            case 4:
                return 2;
            default:
                return 1;
        }
    }

    /**
     * Evaluates "name op number" where op is the first of <, =, > and ! found, searched in that
     * order; "gold>50" compares stat gold with 50, and an unknown name reads as 0.
     */
    public final boolean evaluateCondition(String line)
    {
        String[] operators =
        {
            "<", "=", ">", "!"
        };
        int operator = 0;
        int position = 0;
        for (int i = 0; i < operators.length; i++)
        {
            position = line.indexOf(operators[i]);
            if (position >= 0)
            {
                operator = i;
                break;
            }
        }
        int statValue = getStatValue(line.substring(0, position));
        int target = GameUtil.parseIntOrZero(line.substring(position + 1, line.length()));
        if (position < 0)
        {
            return false;
        }
        switch (operator)
        {
            case 0:
                return statValue < target;
            case 1:
                return statValue == target;
            case 2:
                return statValue > target;
            case 3:
                return statValue != target;
            default:
                return true;
        }
    }

    /**
     * Case-insensitive search for "label:"; scriptIndex is set to the label line and stepScript's
     * increment moves on to the line after. Without a match the script simply continues.
     */
    public final void jumpToLabel(String label)
    {
        for (int i = 0; i < scriptLines.size(); i++)
        {
            String str = ((String) scriptLines.elementAt(i)).toLowerCase();
            label = label.toLowerCase();
            if (str.compareTo(label + ":") == 0)
            {
                scriptIndex = i;
                break;
            }
        }
    }

    /**
     * Case-insensitive slot of a stat name, or -1.
     */
    public final int findStat(String key)
    {
        for (int i = 0; i < stats.size(); i++)
        {
            if (((StatEntry) stats.elementAt(i)).name.toLowerCase().compareTo(key.toLowerCase()) == 0)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Case-insensitive value of a stat, or 0 when no stat has that name.
     */
    public final int getStatValue(String key)
    {
        for (int i = 0; i < stats.size(); i++)
        {
            StatEntry entry = (StatEntry) stats.elementAt(i);
            if (entry.name.toLowerCase().compareTo(key.toLowerCase()) == 0)
            {
                return entry.value;
            }
        }
        return 0;
    }

    /**
     * Argument index of a script line after dropping its first character; a trailing ',' is added
     * so the last argument also ends in a separator. Returns null for a line with nothing after
     * the command or on any exception.
     */
    public final String getScriptArg(String line, int index)
    {
        try
        {
            String body = new String(line.substring(1, line.length()).trim());
            if (body.length() <= 0)
            {
                return null;
            }
            return GameUtil.getToken(body + ",", index, ",");
        } catch (Exception exception)
        {
            return null;
        }
    }

    /**
     * True only for the text "true" in any letter case.
     */
    public final boolean getScriptBoolArg(String line, int index)
    {
        if (getScriptArg(line, index) != null)
        {
            try
            {
                if (getScriptArg(line, index).toLowerCase().compareTo("true") != 0)
                {
                    return false;
                }
                return true;
            } catch (Exception exception)
            {
                return false;
            }
        }
        return false;
    }

    /**
     * Argument parsed through GameUtil.parseIntOrZero, or 0 when the argument is absent.
     */
    public final int getScriptIntArg(String line, int index)
    {
        if (getScriptArg(line, index) != null)
        {
            try
            {
                return GameUtil.parseIntOrZero(getScriptArg(line, index));
            } catch (Exception exception)
            {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Runs one line when loadState is 3; past the end it sets 5 and empties the list. The
     * increment follows every command, which is why jumps aim one line before their target.
     */
    public final void stepScript()
    {
        if (loadState == 3)
        {
            if (scriptIndex < scriptLines.size())
            {
                runScriptCommand((String) scriptLines.elementAt(scriptIndex));
                scriptIndex++;
            }
            else
            {
                loadState = 5;
                scriptLines.removeAllElements();
            }
        }
    }

    /**
     * Sets the script runner state (3 run, 4 pause, 5 done).
     */
    public void setState(int state)
    {
        loadState = state;
    }

    /**
     * Creates 20 sparks within 4 pixels of (x, y); horizontal and vertical speeds range from -1799
     * to 1801, life starts at 1000 and decay is a multiple of 5 from 0 to 120.
     */
    public void spawnParticles(int x, int y)
    {
        particles = new Particle[20];
        for (int i = 0; i < particles.length; i++)
        {
            particles[i] = new Particle();
            particles[i].x = iApp.random.nextInt() % 5 + x;
            particles[i].y = iApp.random.nextInt() % 5 + y;
            // Speeds are scaled: updateParticles moves x by vx / 200 and y by vy / 100, so a speed
            // of 1801 moves 9 pixels across or 18 down per frame.
            particles[i].vx = iApp.random.nextInt() % 10 * 200 + 1;
            particles[i].vy = iApp.random.nextInt() % 10 * 200 + 1;
            particles[i].gravity = 50;
            particles[i].life = 1000;
            particles[i].decay = 5 * (Math.abs(iApp.random.nextInt()) % 25);
        }
    }

    /**
     * Moves live sparks, adds gravity divided by a random 1 to 19, lowers life by decay / 100 (0
     * or 1 per frame) and kills sparks that reach a screen edge.
     */
    public void updateParticles()
    {
        if (particles != null && particles.length > 0)
        {
            for (int i = 0; i < particles.length; i++)
            {
                if (particles[i] != null && particles[i].life > 0)
                {
                    particles[i].x += particles[i].vx / 200;
                    particles[i].y += particles[i].vy / 100;
                    int divisor = (Math.abs(iApp.random.nextInt()) + 1) % 20;
                    if (divisor == 0)
                    {
                        divisor = 1;
                    }
                    particles[i].vy += particles[i].gravity / divisor;
                    particles[i].life -= particles[i].decay / 100;
                    if (particles[i].x <= 0 || particles[i].x >= iApp.screenWidth)
                    {
                        particles[i].life = 0;
                    }
                    if (particles[i].y <= 0 || particles[i].y >= iApp.screenHeight)
                    {
                        particles[i].life = 0;
                    }
                }
            }
        }
    }

    /**
     * Draws each live spark with the given image; does nothing before spawnParticles.
     */
    public void drawParticles(Graphics g, Image img)
    {
        if (particles == null)
        {
            return;
        }
        for (int i = 0; i < particles.length; i++)
        {
            if (particles[i] != null && particles[i].life > 0)
            {
                g.drawImage(img, particles[i].x, particles[i].y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
