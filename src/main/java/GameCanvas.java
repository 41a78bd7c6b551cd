/*
 * Runs the whole game on one canvas. A background thread ticks the script interpreter, map
 * movement, message timers and the turn-based battle, while paint draws whichever screen
 * screenState selects and keyPressed routes input by the same state. Scripts load into
 * scriptLines, and step runs one line per tick through executeLine, where the first character
 * picks the command: loading maps, adding fighters, showing dialogue, starting battles or setting
 * the shared commandValues variables. The map comes from a tile buffer that scrollView shifts as
 * scrollX and scrollY change, with depth-sorted sprites on top. Battles fill charge counters that
 * queue ready party members and enemies, and setState, update and onPhaseEnd step each action
 * through numbered phases. Progress is one RecordStore record, written by saveGame and read back
 * by loadGame in the same field order.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * Set when the player talks to one of the units named in keyPressed. It makes startBattle
     * build a boss group led by the touched unit, and it makes a won battle run that unit's script
     * again; onPhaseEnd(57) clears it.
     */
    boolean bossBattle = false;
    /**
     * While true the hero uses the six /rr frames instead of the four-frame sheet, talk scripts do
     * not start, and the value is saved as the last field of the save record.
     */
    public static boolean ridingDragon = false;
    public String[] memberNames;
    public int equipInfoTicks;
    boolean equipInfoShown;
    /**
     * Index into questHints, shown by the quest tab of the status menu. Script command 114 sets it
     * and saveGame stores it, so it must be within questHints before that tab is chosen.
     */
    int questIndex = 100;
    /**
     * Capacity of frameImages, frameOffsetX and frameOffsetY. addFrame fills them from frameCount
     * upward, and paint draws each one offset by viewX and viewY.
     */
    static byte maxFrames = 20;
    /**
     * Copies of viewX and viewY taken in loadGame, which script command 73 puts back when it
     * restores a save.
     */
    int savedViewX;
    int savedViewY;
    int frameCount = 0;
    /**
     * Static, so loadMap swaps in a fresh array and resets frameCount to drop the frames of the
     * previous map.
     */
    static Image[] frameImages = new Image[maxFrames];
    static int[] frameOffsetX = new int[maxFrames];
    static int[] frameOffsetY = new int[maxFrames];
    /**
     * Pixel offset added to frames placed by addFrame. It moves together with scrollX and scrollY
     * in scrollMap and in the pan state, so those frames stay fixed to the map.
     */
    int viewX;
    int viewY;
    /**
     * Read once, when the class is initialized, to build packedColor; changing them later does not
     * change the fill used by drawPanel and the status menu band.
     */
    public static int overlayAlpha = 133;
    public static int overlayRed = 0;
    public static int overlayGreen = 0;
    public static int overlayBlue = 0;
    // ARGB value built from the four components above
    public static int packedColor = overlayAlpha * 16777216 + overlayRed * 65536 + overlayGreen * 256 + overlayBlue;
    /**
     * Equipment slot, 0 to 4, whose item the equipment screen describes. It follows the menu
     * selection on up and down keys.
     */
    public int equipSlotIndex = 0;
    /**
     * Screen positions of the five equipment icons, handed to equipMenu.setPositions; the slot
     * order matches the slot numbers used by applyStatBonus.
     */
    static int[] equipSlotX = { 76, 57, 38, 78, 62 };
    static int[] equipSlotY = { 2, 22, 49, 36, 68 };
    public static byte cellSize = 36;
    /**
     * Raw data tables read in loadResources. Each starts with a 2-byte count and then holds rows
     * of big-endian 16-bit values, spriteFields, itemFields or skillFields values per row, read
     * through spriteField, itemField and skillField.
     */
    static byte[] spriteTable;
    static byte[] itemTable;
    static byte[] skillTable;
    static byte spriteFields = 18;
    /**
     * Every table value takes two bytes, and the first two bytes of each table hold the row count,
     * which is why the field readers add one bytesPerValue.
     */
    static byte bytesPerValue = 2;
    static byte itemFields = 10;
    static byte skillFields = 6;
    /**
     * Fixed option lists. The show methods copy them into new arrays before building a MenuPanel,
     * so the static arrays are not handed to the panel.
     */
    static final String[] reviveOptions = { "即时复活", "退出游戏" };
    static final String[] buyLevelOptions = { "购买关卡", "退出游戏" };
    /**
     * Entry 0 is the help page and entry 1 the about page. The constructor appends
     * SmsBilling.priceText to entry 0, and because the array is static each new canvas appends it
     * again.
     */
    static final String[] helpTexts = { "\n- 游戏描述 -\n年轻的女教师凌冰行为泼辣，虽为学校老学究所讨厌，但因是校长独生女，所以拿她很无奈；同学们对她又爱又怕，甚至暗恋她，一次暑假郊游时，故事开始了。\n\n- 游戏使用规则 -\n遵循RPG游戏的一般规则，练功-战斗-升级，\n游戏中遇敌采用的是随机遇敌模式，战斗中如果被敌人打死，游戏会出现结束界面并返回到游戏主界面，游戏中有保存进度的功能，下次游戏可以从进度保存处开始。  \n\n- 操作方法 -\n移动：\n    方向键 或 1,3,7,9\n\n游戏菜单：\n    左功能键\n\n短信购买菜单：\n    右功能键\n战斗中切换敌人:\n导航键上/下\n对话和攻击敌人：\n    数字键 5\n#键打开骑乘\n*键放弃骑乘\n短信购买每次:\n",
            "\n示例游戏工作室\nwww.gamestudio.example" };
    /**
     * The title menu uses this order: 0 new game, 1 load save, 2 and 3 text pages, 4 opens a link
     * through the midlet, 5 quits.
     */
    static final String[] mainMenuItems = { "开始游戏", "读取存档", "游戏帮助", "关于游戏", "更多游戏", "退出游戏" };
    /**
     * Tab order of the status menu; onMenuSelected handles choices 0 to 4 in this order, from the
     * equipment screen to the pause menu.
     */
    static final String[] statusTabs = { "属性", "物品", "技能", "任务", "系统" };
    /**
     * Pause menu order as handled in onMenuSelected: 0 shop, 1 resume, 2 save, 3 reload the last
     * save, 4 settings, 5 back to the title.
     */
    static final String[] pauseMenuItems = { "道具商店", "继续游戏", "保存游戏", "继续上次", "游戏设置", "返回主菜单" };
    /**
     * One hint per quest stage, picked by questIndex; it needs an entry for every value a script
     * gives questIndex.
     */
    static final String[] questHints = { "先走着吧", "在沙漠中找水", "回去找学生", "往东边去", "去北边帐篷看看", "寻找尼玛经石板", "回去找糟老头", "干掉所有怪物", "去学校找金岳", "去找老校长凌天", "寻找金岳结束一切", "寻找金岳结束一切" };
    /**
     * refreshSettingLabels rewrites these entries and builds each menu label by appending the on
     * or off word, so the entries act as bases and not as fixed text.
     */
    static final String[] settingLabels = { "音效：", "振动" };
    static final String[] innOptions = { "好的我掏钱", "还是算了吧" };
    static final String[] dismountOptions = { "好吧我下来", "打死也不下" };
    static final String[] dragonOptions = { "召唤小龙吧", "不花冤枉钱" };
    /**
     * Labels for the battle action bar. onMenuSelected treats choices 0 to 4 as attack, skill,
     * defend, item and escape.
     */
    static final String[] actionNames = { "攻击", "技能", "防御", "物品", "逃跑" };
    static final String[] onOffLabels = { "开", "关" };
    /**
     * Selects the screen for run, keyPressed and paint. In run, values from -1 to 99 get the game
     * tick (script, timers, effects, battle); all others, including -50 and 120 to 127, only
     * repaint or animate the front end.
     */
    static byte screenState;
    private Thread gameThread;
    /**
     * Minimum milliseconds per pass of run. Message timers add this value per tick, so a message
     * duration counts in milliseconds.
     */
    public static int frameDelay;
    String paddingText = " ";
    /**
     * Skill names shown in skill menus, indexed by the skill ids stored in learnedSkills.
     */
    static final String[] skillTitles = { "野蛮逆反", "催眠疗伤", "纸团风暴", "棒球天袭", "高频音爆", "板擦强袭", "图钉连射", "思维爆炸", "高音轰鸣", "墨水天降", "梦幻破碎", "噩梦幻想", "飞盘强击" };
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    /**
     * The one font for all text; wrapText and measureText use its character widths, so wrapped
     * lines fit the width they were measured for.
     */
    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static int animLimit = 180;
    static int flipHorizontal = DirectGraphics.FLIP_HORIZONTAL;
    static int flipVertical = DirectGraphics.FLIP_VERTICAL;
    /**
     * Nine 8 by 8 pieces cut from /r.i in loadTitleResources. drawPanel draws every box with them,
     * so no panel can be painted before the title resources load.
     */
    static Image[] buttonImages;
    static Image digitImage;
    static Image nextArrowImage;
    static Image portraitImage;
    /**
     * Off-screen map image one tile wider and taller than the view, so partly scrolled tiles are
     * covered. scrollView keeps it in step with the scroll, and paintBuffer draws it at the
     * sub-tile offset.
     */
    static Image frameBuffer;
    /**
     * Holds one tile row of frameBuffer while scrollView moves the buffer contents down or right
     * row by row.
     */
    static Image stripImage;
    Image iconImage;
    Image menuArrowImage;
    Image buttonImage;
    /**
     * When set, scrollView redraws the whole buffer once and clears the flag; enterArea sets it
     * for every new area.
     */
    public boolean needsFullRedraw = true;
    int titleChoice;
    /**
     * Images of the equipment screen: index 1 coins label, 2 stats background, 3 character panel.
     * Index 0 holds the role sheet that menuIcons[0] is cut from.
     */
    Image[] menuImages = new Image[4];
    /**
     * Shared icon slots: [0] role frames or loading-screen marker frames, [1] one icon per party
     * member or the item sheet, [2] equipment icons. Different screens overwrite them, so each
     * screen reloads what it needs.
     */
    Image[][] menuIcons = new Image[3][1];
    int animFrame;
    /**
     * Loader of the current resource pack. Script command 77 replaces it; altResourceLoader holds
     * the common pack and serves as the fallback in loadScript, loadTiles and loadText.
     */
    static ResourceLoader resourceLoader;
    static ResourceLoader altResourceLoader;
    /**
     * Number of filled slots in cacheKeys and cacheImages; loadImageSequence appends at this index
     * and clearImageCache resets it.
     */
    static byte cacheCount;
    static byte maxCache = 12;
    static String[] cacheKeys = new String[maxCache];
    static Image[][] cacheImages = new Image[maxCache][1];
    static int highlightColor = 16711680;
    static int textColor = 16777215;
    static int blueColor = 255;
    static int backgroundColor = 0;
    static int yellowColor = 16776960;
    static int greenColor = 65280;
    /**
     * Screen to return to after a message, shop, bag or menu closes. showMessage and openShop
     * store the current screenState here before switching.
     */
    byte lastState;
    /**
     * Current battle phase: 52 party attack, 53 party damage shown, 54 enemy lunge, 55 enemy
     * damage shown, 58 skill effect, -1 between phases. setState sets it and onPhaseEnd resets it
     * to -1.
     */
    static int battleState;
    /**
     * Battle animation flags that drawScene reads to choose what to draw: a party lunge, a number
     * on enemies, an enemy lunge, a number on the party.
     */
    boolean partyLunging;
    boolean showingDamage;
    static boolean enemyLunging;
    static boolean showingPartyDamage;
    boolean effectActive;
    boolean attackDone;
    int selectX;
    int selectY;
    int selectWidth;
    int selectHeight;
    /**
     * Damage an enemy deals to a party member, set by calculateDamage(1) and subtracted in
     * onPhaseEnd(55).
     */
    int damage;
    /**
     * Amount of the party's current hit, or of a heal when targetsParty is set; calculateDamage
     * and loadMagicEffect set it and onPhaseEnd(53) applies it.
     */
    int attackPower;
    /**
     * Skill id being cast. It picks the images in loadMagicEffect, the drawing in drawScene and
     * update, and whether one or all units are targets.
     */
    int effectIndex;
    Image[] tileImages;
    /**
     * The hero, with id 0 and class 0. loadMap puts it first in allSprites and activeFighters, and
     * canPlace treats index 0 of allSprites as the player.
     */
    static Unit playerUnit;
    /**
     * Every unit on the current map, player first. Depth sorting in paint, collisions in canPlace
     * and id lookups in getFighterById all walk this list.
     */
    static Vector allSprites = new Vector();
    /**
     * The party in member order, player first. Per-member arrays such as hp are indexed by each
     * unit's classId, not by the position here.
     */
    static Vector activeFighters = new Vector();
    /**
     * Built by startBattle and cleared by clearBattleState. battleParty is ordered by classId
     * where possible; enemies have negative ids.
     */
    static Unit[] battleParty;
    static Unit[] enemies;
    String lastTileSheet = null;
    byte bytesPerCell = 2;
    /**
     * Map scroll in pixels. It stays zero or negative, so Math.abs(scrollX) is the left edge of
     * the view on the map.
     */
    public static int scrollX;
    public static int scrollY;
    String mapName;
    /**
     * Parallel arrays from the map file: eventTileIds[k] is a tile number and eventScripts[k] the
     * script run when the player steps onto that tile.
     */
    String[] eventScripts;
    int[] eventTileIds;
    /**
     * Map file bytes: a 4-byte header of columns, rows, tile width and tile height, then two bytes
     * per cell in row order, then the event table. Script command 63 can change cell bytes at run
     * time.
     */
    byte[] mapData;
    int mapCols;
    int mapRows;
    int tileWidth;
    int tileHeight;
    /**
     * Whole tiles that fit on screen, set in loadMap from the screen size and tile size.
     */
    int viewCols;
    int viewRows;
    /**
     * Each direction key sets a pair of these flags, and dispatchKey turns the pair into a
     * movement code every tick. keyReleased clears all four, which stops the movement.
     */
    static boolean isPanningLeft;
    static boolean isPanningUp;
    static boolean isPanningRight;
    static boolean isPanningDown;
    /**
     * While set, keyPressed ignores every key. Battle code sets it during attacks, and the pan
     * state 15 sets it until the pan ends.
     */
    static boolean busy;
    static boolean isPaused;
    /**
     * Ticks since the current battle phase started. update adds one per tick and setState resets
     * it; the lunges in drawScene may push it back to hold a pose.
     */
    int animStep;
    /**
     * While true, run calls update every tick, and update repaints itself. Painting an open action
     * menu sets it false, so charging stops while the player chooses.
     */
    boolean battleRunning;
    /**
     * Id of the unit the player last bumped or talked to, or -1. The talk key, boss battles and
     * the end of a battle all use it.
     */
    int touchedUnitId;
    /**
     * Tile number of the last hitbox point canPlace tested for the player; -1 when the test ended
     * at the map border.
     */
    int targetTile;
    /**
     * Set when the last canPlace test hit an impassable tile. The talk key does nothing while it
     * is set.
     */
    boolean blockedFlag;
    static Image[] effectImages = new Image[3];
    static Image hpImage;
    /**
     * Read cursor of readNextByte over mapData, used only while loadMap parses the file.
     */
    int readOffset;
    int blinkTick;
    /**
     * Pack name given by script command 77; command 54 copies it to packName so a save records the
     * pack the map came from.
     */
    String pendingPackName = null;
    /**
     * Tile under the hero at the previous move. An event tile fires only when it differs, so
     * standing on it does not repeat the script.
     */
    int lastTile;
    String tileSheetName;
    String packName;
    String loadedPackName = " ";
    /**
     * Last id handed out by addFighter; each new fighter gets the next number.
     */
    int fighterSerial;
    /**
     * True when the "S1" store holds a record. The title menu disables loading without it, and the
     * pause menu's reload choice starts a new game without it.
     */
    boolean hasSave;
    /**
     * Set by loadGame when a save is read; it makes addFighter move fighters off the saved hero
     * position and lets script command 73 restore the saved fields once.
     */
    boolean restorePending;
    /**
     * Hero state read from the save. Script command 73 copies these back after the saved map
     * script has reset the hero.
     */
    int savedScrollX;
    int savedScrollY;
    int savedX;
    int savedY;
    int savedAttack;
    int savedDefense;
    byte savedDirection;
    /**
     * Shared random source. The code often takes Math.abs(random.nextInt() % n) to get 0 to n - 1.
     */
    public static Random random = new Random();
    /**
     * Map tile at the top-left of frameBuffer. scrollView compares it with the current scroll tile
     * to decide how far to shift the buffer.
     */
    int bufferCol;
    int bufferRow;
    public static String[] itemNames;
    public static String[] itemDescriptions;
    public static String[] spriteKeys;
    public static String[] spriteTexts;
    public static String[] skillKeys;
    public static String[] skillNames;
    /**
     * True during a scripted move started by startMove. run then moves the unit each tick and
     * ignores movement keys, and keyPressed ignores every key on the map.
     */
    boolean scriptMoving;
    /**
     * Money, spent at the inn and on the dragon and raised by loot and purchases; it is saved.
     */
    int coins = 500;
    /**
     * Party member shown by the equipment and skill screens; the left soft key steps it, wrapping
     * at the party size.
     */
    public int partyIndex = 0;
    static int recordCount = 31;
    /**
     * Item id worn in each of five slots, indexed [classId][slot]. -1 and itemCounts.length both
     * mean empty, since cycleEquipment uses both.
     */
    static byte[][] equipSlots = new byte[3][5];
    /**
     * The hero's last 16 positions as [step][x, y, direction], newest at 0. recordTrail shifts it
     * each move and updateFollowers places companions on older entries.
     */
    int[][] trailCoords = new int[16][3];
    /**
     * Compact list of the ids of usable items (item column 1 of 5 or more, count above 0), filled
     * by getUsableItemIcons; unused places hold -1. The bag menu index maps to an item through it.
     */
    static byte[] usableItems;
    static int[] itemCounts;
    /**
     * Columns of the item table: slotColumn gives the equipment slot or use kind, ownerColumn the
     * class that may wear the item (9 for anyone).
     */
    byte slotColumn = 1;
    byte ownerColumn = 2;
    /**
     * Per-class progress arrays, indexed by Unit.classId 0 to 2 and all saved by saveGame.
     */
    int[] experience = new int[3];
    int[] lastLevelExp = new int[3];
    int[] levels = new int[3];
    /**
     * Current and maximum HP and MP per class, static so battle code and menus share them; item
     * use and level ups clamp hp and mp to the maximums.
     */
    static int[] hp = new int[3];
    static int[] maxHp = new int[3];
    static int[] mp = new int[3];
    static int[] maxMp = new int[3];
    /**
     * Battle charge per class: each tick adds chargeRate, and reaching chargeLimit queues the
     * member to act.
     */
    static int[] chargeRate = new int[3];
    static int[] chargeLimit = new int[3];
    int[] attack = new int[3];
    int[] defense = new int[3];
    MenuPanel equipInfoPanel;
    MenuPanel settingsMenu;
    MenuPanel memberMenu;
    MenuPanel gameMenu;
    MenuPanel pauseMenu;
    MenuPanel innMenu;
    MenuPanel dismountMenu;
    MenuPanel dragonMenu;
    MenuPanel messagePanel;
    MenuPanel choiceBox;
    MenuPanel actionMenu;
    MenuPanel equipMenu;
    MenuPanel bagMenu;
    MenuPanel skillMenu;
    MenuPanel textPanel;
    MenuPanel titleMenu;
    MenuPanel choiceMenu;
    MenuPanel exitDialog;
    MenuPanel storeBg;
    /**
     * Wrapped lines of the current dialogue; paint shows two of them from firstDialogueLine and
     * the confirm key moves on by two.
     */
    static String[] dialogueLines;
    String speakerName;
    /**
     * Offset of the dialogue arrow, cycled by run in state 12.
     */
    int arrowBob;
    /**
     * Milliseconds a message stays before closing by itself; 0 or less waits for a key instead.
     */
    int messageDuration;
    int messageElapsed;
    final int maxPartyIndex = 2;
    int firstDialogueLine = 0;
    /**
     * When set, the message is drawn on a black screen instead of over the map.
     */
    boolean dialogVisible;
    /**
     * Scripted move parameters for run's state 11: direction, steps taken so far and the count at
     * which the move ends.
     */
    int moveDirection;
    int moveStep;
    int moveLimit;
    /**
     * Unit moved by a scripted move: 0 is the hero, moved through movePlayer; -1 means none.
     */
    int activeFighterId;
    static String[] messageLines;
    /**
     * Remaining pixel pan on each axis and the pixels moved per tick, set by script command 61 and
     * used up by state 15 in run.
     */
    int panX;
    int panY;
    int panStep;
    String areaName;
    /**
     * Index of the next script line for step. Commands that replace the script set it to -1
     * because step adds one after each line, which lands on the new script's first line.
     */
    private static int scriptCursor;
    /**
     * The loaded script, one trimmed non-empty line per entry; created in runGame, filled by
     * loadScript and emptied by step when it runs out.
     */
    private static Vector scriptLines;
    public static int commandCount = 26;
    public static int commandIndex = 0;
    /**
     * Script variable names, matched case-insensitively; commandValues holds each value at the
     * same index and is saved whole. R1 and R2 track the two companions: addFighter raises 0 to 1,
     * command 73 raises 1 to 2, command 100 sets 2 on joining and 0 on leaving, and loadMap
     * re-adds a companion at 2.
     */
    public static String[] commandNames = { "s", "gs", "del", "say", "good", "blue", "ss", "bao", "ctr", "sound", "smax", "emg1", "sok", "sp", "ping", "blow", "send", "give", "R1", "R2", "sx1", "sx2", "gq1", "gq2", "gq3", "long" };
    public static int[] commandValues = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Interpreter state: 3 runs one script line per tick, 4 pauses the script while a message,
     * move or load is in progress, 5 means no script is running, which is when talking and event
     * tiles work.
     */
    public static int gameState;
    /**
     * Path of the last loaded script. loadMap copies it into mapName, which is what the save
     * records as the map.
     */
    public static String loadedScriptPath;
    /**
     * Battle queue of battleParty indexes whose charge is full; readyPartyLast is the last used
     * index and -1 means empty. Only the head, readyParty[0], acts.
     */
    public int[] readyParty;
    public int[] readyEnemies;
    /**
     * Living units per side: entry 0 is the count and entries from 1 are slot indexes, with -1
     * after the last.
     */
    public int[] livingParty;
    public int[] livingEnemies;
    public int readyPartyLast;
    public int readyEnemiesLast;
    /**
     * Enemy type ids for the current area, set by script command 101; random encounters pick from
     * it and boss fights use entry 0 for the escorts.
     */
    public int[] enemyTypes;
    /**
     * Selected enemy or ally slot, -1 when nothing is selected.
     */
    public int targetIndex;
    /**
     * Party slot hit by the current enemy attack, -1 between attacks.
     */
    public int defenderIndex;
    /**
     * Battle charge per classId for the party; enemyCharge holds one counter per enemy slot.
     */
    public static int[] charge;
    public int[] enemyCharge;
    /**
     * Menu position code of the battle; the escape and item branches set it to 3 and
     * clearBattleState resets it to 0.
     */
    public byte battlePhase;
    public final int[] slotOffsetX;
    public final int[] slotOffsetY;
    /**
     * Screen anchors of the enemy and party sides, copied from Unit. Slot offsets are added to
     * them to place each unit and each effect.
     */
    public int enemySideX;
    public int enemySideY;
    public int partySideX;
    public int partySideY;
    /**
     * Start point of a lunge or travelling effect, set by setState.
     */
    public int centerX;
    public int centerY;
    /**
     * Offset between the attacker's and the target's slot, scaled down in drawScene to bend a
     * lunge toward its target.
     */
    public int targetDx;
    public int targetDy;
    public int effectX;
    public int effectY;
    /**
     * Tile given to script command 48, where the hero is placed.
     */
    public int targetCol;
    public int targetRow;
    public int trailFacing;
    /**
     * Ticks a lunge is held at its peak; drawScene uses it up and then rearms it to 2.
     */
    public int pauseTicks;
    public int overlayColor;
    /**
     * Running Effect objects. run updates them and removes the finished ones, and paint or
     * drawScene draws them over the sprites.
     */
    public Vector eventQueue;
    /**
     * Trail positions of skill 6, filled by loadMagicEffect and shifted one place per repaint in
     * drawScene.
     */
    int[] waveOffsetX;
    int[] waveOffsetY;
    /**
     * Result screen after a battle. run counts resultTimer down and opens the loot, level and
     * defeat boxes at fixed values.
     */
    public boolean showingResult;
    public int resultTimer;
    public boolean battleWon;
    public String[] lootLines;
    public String[] levelUpLines;
    /**
     * Skill ids learned per class, [classId][slot], -1 for an empty slot; lastLearnedSkill is the
     * last filled slot per class, -1 for none.
     */
    public byte[][] learnedSkills;
    public byte[] lastLearnedSkill;
    /**
     * Whether walking can start random battles; script command 102 sets it, loadMap and enterArea
     * clear it.
     */
    public boolean randomEncounters;
    public String statusText;
    public static Image portraitFrame;
    public int selectedItem;
    public boolean imageLoaded;
    public int[] fadeSteps;
    public int cursorTicks;
    int cursorPeriod;
    public String pendingScript;
    /**
     * A path of 26 tiles, (pathCols[k], pathRows[k]). For seven entries, pathStops gives the path
     * step where each can be caught, and pathStops indexes this path.
     */
    public int[] pathCols;
    public int[] pathRows;
    public int[] pathStops;
    public int[] upperOffsets;
    public int[] lowerOffsets;
    /**
     * Entries still in play, first activeCount of them used; counts, indexed by entry, holds each
     * entry's position along the path.
     */
    public int[] order;
    public int[] counts;
    public boolean[] isActive;
    /**
     * Current path step of the animation, -1 while idle; shown is how many entries are advancing.
     */
    public int frameIndex;
    public int activeCount;
    public int shown;
    public Image[] overlayImages;
    public boolean animatingFrames;
    boolean visible;
    /**
     * Number of repaints the white flash lasts and how many have passed; script command 123 starts
     * it.
     */
    public int flashFrames;
    public int flashCount;
    boolean flashing;
    public boolean isPaused2;
    public Image bgImage;
    /**
     * How many cardinal parts of the last hero move could be placed; paint advances the hero's
     * animation only when both parts moved.
     */
    public int movedParts;
    /**
     * Index of the first script line starting with '4' or 'I'. The loading screen uses it as the
     * full length of its progress bar, and 0 means no bar.
     */
    public int scriptBodyStart;
    /**
     * Settings record: [0] sound, [1] vibration, 1 for on. It is record 1 of the "ST" store.
     */
    public static byte[] settingsData = new byte[2];
    /**
     * Random battle rules from script command 102: no battle before minEncounterSteps steps, and
     * none while encounterFlag is 0 or less; stepsSinceBattle counts moves since the last battle.
     */
    public int minEncounterSteps;
    public int encounterFlag;
    public int stepsSinceBattle;
    public Image titleImage;
    public Image[] titleFrames;
    public int archiveState;
    public boolean finished;
    public boolean effectShown;
    public String[] leftLines;
    public String[] rightLines;
    public boolean loading;
    public boolean isDirty;
    /**
     * Escorts added to a boss fight on top of the boss and two escorts; script command 122 sets it
     * and loadMap clears it.
     */
    public int extraEnemies;
    /**
     * True when the current skill targets the party, which makes it heal there instead of damaging
     * enemies.
     */
    public boolean targetsParty;
    /**
     * Per class: true when that member's action menu may open again; update clears it on opening,
     * and the end of every action sets it again.
     */
    public boolean[] menuReady;
    public int selectedSkill;
    /**
     * True when the current skill hits every living unit of the target side.
     */
    public boolean isAllTargets;
    public boolean savedRandomEncounters;
    /**
     * Music players created from resources; bgMusic must exist before loadGame or the sound
     * setting plays it.
     */
    public Stage bgMusic;
    public Stage battleMusic;
    public boolean musicStarted;
    boolean running = true;
    byte inputState;
    byte inputRepeat;
    public int elapsedTicks;
    /**
     * True while a battle screen is painted. Closing the shop or a message then returns to the
     * battle menus instead of the map.
     */
    public boolean isWaiting;
    /**
     * Coin purchase dialog of state -50, built by openHelpMenu.
     */
    MenuPanel activeDialog;
    String[] purchaseOptions;
    /**
     * Set when summoning the dragon fails for lack of coins; the message then leads to the coin
     * purchase dialog.
     */
    boolean exitRequested;
    public int equipScrollTop;
    public MenuPanel shopMenu;
    /**
     * Display name for each classId, used in skill shop messages and when companions are added.
     */
    public String[] characterNames;
    String[] choiceTexts;
    MenuPanel popupPanel;
    /**
     * Class that can learn the skill chosen in the shop, and the chosen shop row: 0 is the food
     * pack, n is skill n - 1.
     */
    int shopIndex;
    int winCount;
    /**
     * Shop rows: row 0 buys ten of item 28, and row k from 1 teaches skill k - 1 in skillTitles
     * order.
     */
    static final String[] shopItems = { " 买三明治(10个)",
            " 野蛮逆反(凌冰)", " 催眠疗伤(丁满)", " 纸团风暴(阿斌)", " 棒球天袭(阿斌)",
            " 高频音爆(凌冰)", " 板擦强袭(凌冰)", " 图钉连射(阿斌)", " 思维爆炸(丁满)",
            " 高音轰鸣(凌冰)", " 墨水天降(阿斌)", " 梦幻破碎(丁满)", " 噩梦幻想(丁满)",
            " 飞盘强击(凌冰)" };

    /**
     * Set when an enemy casts; it switches calculateDamage to magicDamage and changes the image
     * choice for skills 3 and 10.
     */
    boolean enemyCasting;
    int heroAttack;
    int heroDefense;
    int enemyAttack;
    int enemyDefense;
    int enemyMagic;
    static boolean skillShopDone;
    MenuPanel shopDetailMenu;
    MenuPanel messageBox;
    MenuPanel dialogMenu;
    public boolean dialogMode;
    /**
     * When false, escaping from battle always fails.
     */
    boolean canEscape = true;
    /**
     * battleParty slot that chose defend. The next enemy hit on it counts its defense one quarter
     * higher, then this goes back to -1.
     */
    public int defendingMember;
    /**
     * Screen to restore when messageBox is confirmed.
     */
    byte savedState;
    public int menuStyle;

    public int messageTick;

    /**
     * Sets battle defaults, reads or creates the settings record, starts the tick thread and loads
     * the data tables; the thread starts before the tables exist.
     */
    public GameCanvas() {
        readyPartyLast = -1;
        readyEnemiesLast = -1;
        targetIndex = -1;
        defenderIndex = -1;
        battlePhase = 0;
        // Offsets of the three battle slots from a side's anchor, used for the party and the
        // enemies.
        slotOffsetX = new int[] { 24, 0, -24 };
        slotOffsetY = new int[] { -12, 0, 12 };
        // Copied from Unit's static anchors; drawScene and the effects place everything relative
        // to them.
        enemySideX = Unit.enemySideX;
        enemySideY = Unit.enemySideY;
        partySideX = Unit.partySideX;
        partySideY = Unit.partySideY;
        pauseTicks = 2;
        eventQueue = new Vector();
        waveOffsetX = new int[12];
        waveOffsetY = new int[12];
        showingResult = false;
        resultTimer = 0;
        battleWon = true;
        learnedSkills = new byte[3][5];
        lastLearnedSkill = new byte[3];
        randomEncounters = false;
        statusText = "";
        selectedItem = -1;
        // Alpha steps of a fade, from nearly clear to opaque.
        fadeSteps = new int[] { 1, 125, 255 };
        cursorTicks = 48;
        cursorPeriod = 64;
        pendingScript = null;
        // Each path step k is the tile (pathCols[k], pathRows[k]); pathStops values index these
        // arrays.
        pathCols = new int[] { 21, 22, 22, 21, 21, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 14, 13, 14, 14, 13, 12, 12, 11,
                11, 12 };
        pathRows = new int[] { 21, 20, 19, 19, 18, 18, 19, 20, 20, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 15, 15, 16, 16,
                17, 18 };
        pathStops = new int[] { 19, 11, 6, 3, 22, 25, 15 };
        upperOffsets = new int[] { 21, 19, 17, 15, 14, 12, 12 };
        lowerOffsets = new int[] { 19, 19, 18, 17, 15, 16, 18 };
        order = new int[] { 0, 1, 2, 3, 4, 5, 6 };
        frameIndex = -1;
        activeCount = 7;
        shown = 0;
        visible = true;
        finished = true;
        extraEnemies = 0;
        selectedSkill = -1;
        elapsedTicks = 0;
        isWaiting = false;
        // Labels of the coin purchase dialog built by openHelpMenu.
        purchaseOptions = new String[] { "2元获得1万金币", "取消" };
        exitRequested = false;
        characterNames = new String[] { "凌冰", "丁满", "阿斌" };
        this.setFullScreenMode(true);
        try {
            // The "ST" store keeps settingsData in record 1. The first run stores sound off and
            // vibration on; any failure leaves the defaults in memory.
            RecordStore rs = RecordStore.openRecordStore("ST", true);
            if (rs.getNumRecords() > 0) {
                settingsData = rs.getRecord(1);
            } else {
                settingsData[0] = 0;
                settingsData[1] = 1;
                rs.addRecord(settingsData, 0, settingsData.length);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
        // equipSlotX and equipSlotY are static, so every construction of a canvas adds another 24
        // to them.
        for (int i = 0; i < equipSlotX.length; ++i) {
            equipSlotX[i] += 24;
            equipSlotY[i] += 24;
        }
        SmsBilling.init();
        helpTexts[0] = String.valueOf(helpTexts[0]) + SmsBilling.priceText;
        GameCanvas.frameDelay = 100;
        // The thread starts before loadResources. Until that sets screenState 100, run takes the
        // game branch with gameState 0, where step does nothing.
        this.gameThread = new Thread(this);
        this.gameThread.start();
        this.loadResources();
    }

    protected void hideNotify() {
    }

    protected void showNotify() {
    }

    /**
     * Fills with an ARGB colour through DirectGraphics, so the alpha byte makes the fill
     * translucent; drawPanel and the status menu use packedColor this way.
     */
    public static void fillColorRect(final Graphics graphics, final int argb, final int x, final int y, final int width, final int height) {
        DirectUtils.getDirectGraphics(graphics).setARGBColor(argb);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Draws text from a horizontal strip of equal-width glyphs by clipping to one cell and
     * shifting the strip left, then restores the caller's clip. Only characters with a cell in the
     * strip can be drawn.
     */
    public static void drawDigits(final Graphics graphics, final Image image, final String text, int x, int y, final int digitWidth, final int spacing) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        for (int i = 0; i < text.length(); ++i) {
            // A one-character string's hashCode is its char value, so '0' gives 48 and cell 0.
            // Example: "12" with digitWidth 6 draws the strip at x - 6 for '1' and at x + 6 - 12
            // for '2'.
            int glyph = text.substring(i, i + 1).hashCode();
            final int glyphX = i * (digitWidth + spacing) + x;
            final int glyphY = y;
            // '/' is drawn with the glyph that follows the ten digits
            if (glyph == 47) {
                glyph = 58;
            }
            glyph -= 48;
            graphics.setClip(glyphX, glyphY, digitWidth, image.getHeight());
            graphics.drawImage(image, glyphX - glyph * digitWidth, glyphY, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // Cuts the image into frames; opaque white pixels become transparent.
    public static Image[] splitImageFrames(final Image image, final int frameWidth, final int frameHeight, final int unused) {
        if (image == null) {
            return null;
        }
        int offset = 0;
        int srcX = 0;
        int srcY = 0;
        // Pixels beyond a whole number of frames at the right or bottom are dropped.
        final int cols = image.getWidth() / frameWidth;
        final int rows = image.getHeight() / frameHeight;
        final Image[] frames = new Image[cols * rows];
        final int[] pixels = new int[frameWidth * frameHeight];
        // One scratch image is reused for every frame. Its white fill makes transparent source
        // pixels read as white, so they also turn transparent below.
        final Image frame = Image.createImage(frameWidth, frameHeight);
        // offset walks back by frameWidth per frame. Example: a 32-pixel-wide sheet with 16-pixel
        // frames gives (0,0), (-16,0), (0,-h), (-16,-h) for frames 0 to 3, which moves each
        // frame's cell to the origin.
        for (int i = 0; i < cols * rows; offset -= frameWidth, ++i) {
            srcX = offset % image.getWidth();
            srcY = (offset / image.getWidth()) * frameHeight;
            final Graphics graphics = frame.getGraphics();
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, frame.getWidth(), frame.getHeight());
            graphics.drawImage(image, srcX, srcY, Graphics.TOP | Graphics.LEFT);
            frame.getRGB(pixels, 0, frameWidth, 0, 0, frameWidth, frameHeight);
            for (int j = 0; j < pixels.length; ++j) {
                if (pixels[j] == -1) {
                    pixels[j] = 0;
                }
            }
            frames[i] = Image.createRGBImage(pixels, frameWidth, frameHeight, true);
        }
        return frames;
    }

    public static void drawImageDirect(final Graphics graphics, final Image image, final int x, final int y, final int manipulation) {
        // The manipulation is a DirectGraphics flag such as flipHorizontal or flipVertical.
        DirectUtils.getDirectGraphics(graphics).drawImage(image, x, y, Graphics.TOP | Graphics.LEFT, manipulation);
    }

    // Returns a horizontally mirrored copy of the named resource, or of the given image when no name is passed.
    public static Image loadMirroredImage(final ResourceLoader loader, final String name, final Image image) {
        Image source = (name != null) ? loader.readImage(name) : image;
        // A DirectUtils image filled with ARGB 0 starts fully transparent, so the mirrored copy
        // keeps the source's transparency.
        final Image mirrored = DirectUtils.createImage(source.getWidth(), source.getHeight(), 0);
        drawImageDirect(mirrored.getGraphics(), source, 0, 0, GameCanvas.flipHorizontal);
        // Drops the reference to the loaded source before collecting, so only the mirrored copy
        // stays in memory.
        source = null;
        System.gc();
        return mirrored;
    }

    /**
     * Stores the choice in settingsData[1], which vibrate checks, and writes the settings record
     * at once.
     */
    public void setVibrationEnabled(final boolean enabled) {
        if (enabled) {
            GameCanvas.settingsData[1] = 1;
        } else {
            GameCanvas.settingsData[1] = 0;
        }
        this.saveSettings();
    }

    public void setSoundEnabled(final boolean enabled) {
        if (enabled) {
            GameCanvas.settingsData[0] = 1;
            // bgMusic must already be set. Otherwise toggling sound throws here before the setting
            // is saved.
            bgMusic.play(false);
        } else {
            GameCanvas.settingsData[0] = 0;
            bgMusic.stop();
        }
        this.saveSettings();
    }

    /**
     * Overwrites record 1 of "ST". A failure is ignored, so the setting then lasts only until the
     * program ends.
     */
    private void saveSettings() {
        try {
            final RecordStore store = RecordStore.openRecordStore("ST", true);
            store.setRecord(1, GameCanvas.settingsData, 0, GameCanvas.settingsData.length);
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Does nothing while vibration is off; otherwise vibrates at strength 100 for 100 ms, ignoring
     * devices that refuse.
     */
    private void vibrate() {
        if (GameCanvas.settingsData[1] == 0) {
            return;
        }
        try {
            DeviceControl.startVibra(100, 100L);
        } catch (Exception ex) {
        }
    }

    /**
     * Opens /ma.pak and reads the item, sprite and skill tables and their name texts. Each table's
     * first two bytes give its row count, which sizes the text arrays.
     */
    public void loadResources() {
        resourceLoader = new ResourceLoader("/ma.pak");
        GameCanvas.itemTable = resourceLoader.readBytes("/g.arm");
        // The count is big-endian: the high byte keeps its sign and the low byte is masked.
        // Example: bytes 0 and 40 give 40.
        GameCanvas.recordCount = (GameCanvas.itemTable[0] << 8 | (GameCanvas.itemTable[1] & 0xFF));
        itemNames = new String[GameCanvas.recordCount];
        itemDescriptions = new String[GameCanvas.recordCount];
        this.loadText("/g.ars", GameCanvas.recordCount, itemNames, itemDescriptions);
        // The count from "/g.arm" is only used for the text arrays. itemCounts and usableItems are
        // always 31 long.
        GameCanvas.recordCount = 31;
        GameCanvas.itemCounts = new int[GameCanvas.recordCount];
        GameCanvas.usableItems = new byte[GameCanvas.recordCount];
        GameCanvas.spriteTable = resourceLoader.readBytes("/g.spr");
        final int spriteCount = GameCanvas.spriteTable[0] << 8 | (GameCanvas.spriteTable[1] & 0xFF);
        spriteKeys = new String[spriteCount];
        spriteTexts = new String[spriteCount];
        this.loadText("/g.sps", spriteCount, spriteKeys, spriteTexts);
        GameCanvas.skillTable = resourceLoader.readBytes("/g.ski");
        final int skillCount = GameCanvas.skillTable[0] << 8 | (GameCanvas.skillTable[1] & 0xFF);
        skillKeys = new String[skillCount];
        skillNames = new String[skillCount];
        this.loadText("/g.sks", skillCount, skillKeys, skillNames);
        this.repaint();
        // Hands control to run: state 100 increments blinkTick to 1 on the next tick and moves on
        // to state 1, the music prompt.
        GameCanvas.screenState = 100;
    }


    /**
     * Loads the title screen's images and menu; it runs after the music prompt and again when the
     * game returns to the title.
     */
    public void loadTitleResources() {
        buttonImage = null;
        System.gc();
        altResourceLoader = new ResourceLoader("/co.pak");
        if (bgMusic == null) {
            bgMusic = new Stage("/bg.o");
        }
        // Opens /ma.pak again, replacing any pack that script command 77 switched to during play.
        resourceLoader = new ResourceLoader("/ma.pak");
        iconImage = this.resourceLoader.readImage("/ma.i");
        nextArrowImage = this.resourceLoader.readImage("/ad.i");
        menuArrowImage = altResourceLoader.readImage("/al.i");
        buttonImages = splitImageFrames(altResourceLoader.readImage("/r.i"), 8, 8, -1);
        this.titleMenu = new MenuPanel(null, mainMenuItems, 0, 0, this.mainMenuItems.length, 1, 76);
        this.titleChoice = 0;
        this.hasSave = hasSaveData();
        if (!this.hasSave) {
            // The empty entry is the load choice; paint shows a no-save label for it and
            // keyPressed does nothing when it is chosen.
            this.titleMenu.emptyIndex = 1;
        }
        screenState = 101;
    }


    /**
     * Opens "S1" with create set, so the store exists after this call; any error reads as no save.
     */
    public boolean hasSaveData() {
        boolean found = false;
        try {
            RecordStore s = RecordStore.openRecordStore("S1", true);
            if (s.getNumRecords() > 0) {
                found = true;
            } else {
                found = false;
            }
            s.closeRecordStore();
        } catch (Exception ex) {

        }
        return found;
    }


    /**
     * Drops front-end images and the start menu before loading, so their memory can be reclaimed.
     * fromSave true loads the saved record; false starts a new game.
     */
    public void startGame(boolean fromSave) {
        this.screenState = -1;
        iconImage = null;
        nextArrowImage = null;
        titleMenu = null;
        System.gc();
        loadGame(fromSave);
    }


    /**
     * Tick loop: each pass does one frame of logic for screenState and then waits until frameDelay
     * ms have passed since the pass began. States -1 to 99 run the script, timers, effects, battle
     * and result countdown; the others only animate and repaint. While running is false the loop
     * spins without work.
     */
    public void run() {
        while (true) {
            if (running) {
                long frameStart = System.currentTimeMillis();
                if (this.screenState >= -1 && this.screenState < 100) {
                    this.animFrame++;
                    // step runs at most one script line per tick, so scripts advance at the tick
                    // rate.
                    this.step();
                    this.blinkTick++;
                    if (this.equipInfoShown) {
                        this.equipInfoTicks++;
                    }

                    switch (this.screenState) {
                        case 11:
                            this.isWaiting = false;
                            if (scriptMoving) {
                                // Post-increment: with moveStep starting at 0, the block runs
                                // moveLimit + 1 times before the scripted move ends.
                                if (moveStep++ <= moveLimit) {
                                    // The hero goes through movePlayer, so event tiles and
                                    // encounters also apply; any other unit tries each cardinal
                                    // part of the direction with canPlace and moveUnit, then takes
                                    // the facing.
                                    if (activeFighterId == 0) {
                                        movePlayer(moveDirection);
                                    } else {
                                        Unit mover = getFighterById(activeFighterId);
                                        mover.setDirection(moveDirection);
                                        for (int em = 0; em < mover.cardinalParts.length; em++) {
                                            mover.setDirection(mover.cardinalParts[em]);
                                            if (canPlace(mover)) {
                                                mover.moving = true;
                                                moveUnit(mover, mover.direction);
                                                mover.moving = false;
                                            }
                                        }
                                        mover.applyFacing(moveDirection);

                                    }
                                } else {
                                    // Ending the scripted move restores randomEncounters from
                                    // savedRandomEncounters and clears the active fighter id.
                                    randomEncounters = savedRandomEncounters;
                                    scriptMoving = false;
                                    gameState = 3;
                                    activeFighterId = -1;

                                }
                            } else {
                                dispatchKey();
                            }

                            // Every fourth tick the path animation moves on. Below the last step
                            // one more entry starts advancing each time (shown grows to
                            // activeCount) and every shown entry moves a place; on the last step
                            // shown shrinks instead. When activeCount reaches 0 the animation ends
                            // and pendingScript runs.
                            if (this.animatingFrames && this.animFrame % 4 == 0) {
                                this.frameIndex++;
                                if (frameIndex >= pathCols.length) {
                                    frameIndex = pathCols.length - 1;
                                    shown--;
                                    for (int i = 0; i < activeCount; i++) {
                                        if (i < activeCount - shown) {
                                            counts[order[i]] = -1;
                                        } else {
                                            counts[order[i]]++;
                                        }
                                    }
                                    if (shown <= 0) {
                                        shown = 0;
                                        frameIndex = -1;
                                        finished = true;
                                    }
                                } else {
                                    shown++;
                                    if (shown > activeCount) {
                                        shown = activeCount;
                                    }
                                    for (int i = 0; i < shown; i++) {
                                        counts[order[i]]++;
                                    }
                                }
                                if (activeCount <= 0) {
                                    animatingFrames = false;
                                    overlayImages = null;
                                    runScript(pendingScript);
                                }
                            }
                            break;
                        case 12:
                            // Cycles arrowBob through 0 to 4: at 4 the test passes and it
                            // wraps to 0.
                            if (this.arrowBob++ > 3) {
                                this.arrowBob = 0;
                            }
                            break;
                        case 14:
                            // Closes a timed message once messageElapsed passes messageDuration,
                            // then returns to the map, the status menu, the shop (when waiting in
                            // battle or opened from the shop) or the coin dialog when
                            // exitRequested is set.
                            this.messageElapsed += frameDelay;
                            if (this.messageDuration > 0 && this.messageElapsed >= this.messageDuration) {
                                this.busy = false;
                                this.dialogVisible = false;
                                this.messageElapsed = 0;
                                this.messagePanel = null;
                                System.gc();
                                this.gameState = 3;
                                this.screenState = 11;
                                if (this.lastState == 16) {
                                    this.screenState = this.lastState;
                                    this.gameMenu.reset();
                                }
                                if (isWaiting) {
                                    lastState = 19;
                                    screenState = 126;
                                    shopMenu.reset();
                                    break;
                                }
                                if (this.lastState == 126) {
                                    lastState = 11;
                                    screenState = 126;
                                    shopMenu.reset();
                                }

                                if (exitRequested) {
                                    screenState = -50;
                                    openHelpMenu();
                                }

                            }
                            break;
                        // Pans by panStep pixels per tick on each axis toward a target; for
                        // example, panX 24 with panStep 8 takes three ticks. The pan ends
                        // only when both remaining distances are exactly 0, so they must be
                        // multiples of panStep, and panStep must not be 0.
                        case 15:
                            // Each axis moves panStep toward zero, and viewX/viewY and the scroll
                            // move by the same amount so the map and addFrame frames pan together.
                            if (this.panX > 0) {
                                this.panX -= panStep;
                                viewX -= panStep;
                                scrollX -= panStep;
                            }
                            if (this.panX < 0) {
                                this.panX += panStep;
                                viewX += panStep;
                                scrollX += panStep;
                            }
                            if (this.panY > 0) {
                                this.panY -= panStep;
                                viewY -= panStep;
                                scrollY -= panStep;
                            }
                            if (panY < 0) {
                                panY += panStep;
                                viewY += panStep;
                                scrollY += panStep;
                            }
                            if (panX == 0 && panY == 0) {
                                busy = false;
                                gameState = 3;
                                screenState = 11;
                            }
                            break;
                        default:
                            break;

                    }
                    // Removing a finished effect shifts the next one into slot i, and that one is
                    // updated on the next tick.
                    for (int i = 0; i < eventQueue.size(); i++) {
                        if (((Effect) eventQueue.elementAt(i)).finished) {
                            eventQueue.removeElementAt(i);
                        } else {
                            ((Effect) eventQueue.elementAt(i)).update();
                        }
                    }
                    // update repaints at its end, so repaintNow below only runs when no battle
                    // tick ran. State 9, the loading screen, pauses the battle tick.
                    if (this.battleRunning && this.screenState != 9) {
                        update();
                    }
                    if (!battleRunning) {
                        repaintNow();
                    }
                    // resultTimer counts down once per tick. Message boxes open at 20 (only when a
                    // second set exists) and at 10, and onPhaseEnd(57) fires at 0. The timer keeps
                    // decreasing after that.
                    if (this.showingResult) {

                        clearBattleMenus();
                        if (this.battleWon) {
                            if (this.levelUpLines != null) {
                                if (this.resultTimer == 20) {
                                    choiceMenu = createListPanel(lootLines);
                                } else if (this.resultTimer == 10) {
                                    this.choiceMenu = createListPanel(levelUpLines);
                                }
                            } else if (this.resultTimer == 10) {
                                choiceMenu = createListPanel(lootLines);
                            }

                        } else {
                            if (this.resultTimer == 10) {
                                String[] message = new String[1];
                                message[0] = "战斗失败";
                                choiceMenu = createListPanel(message);
                            }
                        }
                        if (this.resultTimer == 0) {
                            onPhaseEnd(57);
                        }
                        resultTimer--;
                    }

                } else {
                    // Front-end states: 100 moves on to 1 on its first tick, 101 animates the
                    // title arrows, 102 lets the text page scroll.
                    switch (this.screenState) {
                        case 100:
                            this.blinkTick++;
                            if (this.blinkTick >= 0) {
                                this.screenState = 1;
                            }
                            break;
                        case 101:
                            this.animFrame++;
                            this.blinkTick++;
                            this.repaint();
                            break;
                        case 102:
                            textPanel.update();
                            this.repaint();
                            break;
                        default:
                            this.repaint();
                            break;
                    }
                }
                // Yields until frameDelay ms have passed since the pass began; a pass that took
                // longer goes on at once.
                while (System.currentTimeMillis() - frameStart < frameDelay) {
                    Thread.yield();
                }

            }
        }
    }


    /**
     * Sums the font's width for each character, the same sums wrapText uses, so measured text and
     * wrapped lines agree.
     */
    public static int measureText(String str, Font font) {
        int width = 0;
        for (int i = 0; i < str.length(); i++) {
            width += font.charWidth(str.charAt(i));
        }
        return width;
    }


    /**
     * Draws the text at four one-pixel offsets in outlineColor to form an outline, then once in
     * fillColor on top.
     */
    public static void drawOutlinedText(Graphics g, String str, int x, int y, int outlineColor, int fillColor) {
        g.setColor(outlineColor);
        g.drawString(str, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(str, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(str, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(str, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(fillColor);
        g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
    }


    /**
     * Splits str into lines at '\n', or once the summed character widths of the static font reach
     * maxWidth. The character that reaches the limit begins the next line, while a '\n' is dropped.
     * Example with 6-pixel characters and maxWidth 20: "abcd" gives "abc" and "d". An empty string
     * gives an empty array.
     */
    public static String[] wrapText(String str, int maxWidth) {
        int start = 0, index = 0, lineWidth = 0;
        Vector lines = new Vector();
        for (int i = 0; i < str.length(); i++) {
            lineWidth += font.charWidth(str.charAt(i));
            if (lineWidth >= maxWidth||str.charAt(i) =='\n') {
               index = i;
               lines.addElement(new String(str.substring(start, index)));
                start = i;
                if(str.charAt(i)=='\n'){
                	start++;
                }
                // The carried character already counts toward the next line.
                lineWidth = str.charAt(i) == '\n' ? 0 : font.charWidth(str.charAt(i));
            }
        }
        // index is where the last break was found (0 if none), and the rest of the string from
        // there becomes the last line. A trailing '\n' leaves an empty last line: "ab\n" gives
        // "ab" and "".
        if(index<str.length()){
            if(str.charAt(index)=='\n'){
        		index++;
        	}
            lines.addElement(new String(str.substring(index, str.length())));
        }
        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }


    /*
     * 存档格式：
     * 2b  命令数 n, 4b*n  命令值
     * 2b*2  地图滚动 x, y
     * 2b*4 + 1b  主角数据
     * 4b  questIndex
     * 1b + ?  资源包名
     * 1b + ?  地图名
     * 4b  coins
     * 4b * itemCounts.length  物品数量
     * 每名角色(共3名)：1b*5 装备, 1b*5, 1b, 4b*2, 1b 等级, 4b*8 属性, 2b*16 路径坐标的第 i 项
     * 4b*2  viewX, viewY
     * 1b  ridingDragon
     */
    public void loadGame(boolean fromSave) {
        // Every character, equipment and item value is reset to new-game defaults before the
        // record is read, so a missing record or a failed read leaves a fresh state. With fromSave
        // true the method always returns before start.s is loaded, whether a record was read, none
        // existed, or an exception occurred.
        if (this.battleMusic == null) {
            // Created once and kept across games.
            this.battleMusic = new Stage("/ft.o");
        }
        this.restorePending = fromSave;
        // bgMusic must already exist; it is made on the music prompt or in loadTitleResources.
        if (!this.musicStarted) {
            this.bgMusic.play(false);
        }
        this.musicStarted = true;
        ridingDragon = false;
        // A fresh hero: fighter type 0 with id 0, which canPlace and movePlayer treat as the
        // player.
        playerUnit = new Unit(0, 0);
        playerUnit.isHero = true;
        for (int i = 0; i < 3; i++) {
            this.experience[i] = 0;
            this.lastLevelExp[i] = 0;
            this.levels[i] = 1;
            // Base stats come from sprite table rows 0 to 2: column 2 HP, 3 MP, 4 charge rate, 5
            // charge limit, 7 attack, 8 defense.
            hp[i] = spriteField(i, 2);
            maxHp[i] = hp[i];
            this.mp[i] = spriteField(i, 3);
            this.maxMp[i] = this.mp[i];
            this.chargeRate[i] = spriteField(i, 4);
            this.chargeLimit[i] = spriteField(i, 5);
            this.attack[i] = spriteField(i, 7);
            defense[i] = spriteField(i, 8);
        }
        // Character 0 starts one level ahead, with its own experience values.
        this.levels[0] = 2;
        experience[0] = 700;
        lastLevelExp[0] = 1333;
        // -1 marks an empty learned-skill slot and no skill learned; saveGame writes these as
        // signed bytes.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 5; j++) {
            	this.learnedSkills[i][j] = -1;
            }
            lastLearnedSkill[i] = -1;
        }
        nextArrowImage = altResourceLoader.readImage("/ad.i");
        this.scrollY = 0;
        this.scrollX = 0;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 5; j++) {
            	this.equipSlots[i][j] = -1;
            }
        }
        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = 0;
            usableItems[i] = -1;
        }
        // runGame resets the script variables and runs /var.s to its end before the save is read,
        // so the saved values replace whatever /var.s set.
        runGame();
        if (fromSave) {
            try {
                RecordStore rs = RecordStore.openRecordStore("S1", true);
                if (rs.getNumRecords() > 0) {
                    this.gameState = 5;
                    // Clears the lines left by /var.s so step cannot run them while the record
                    // loads.
                    scriptLines.removeAllElements();
                    this.scriptBodyStart = 0;
                    System.gc();
                    this.loadedPackName = " ";
                    repaintNow();
                    byte[] by = rs.getRecord(1);
                    ByteArrayInputStream bi = new ByteArrayInputStream(by);
                    DataInputStream di = new DataInputStream(bi);
                    // saveGame writes commandCount, 26, so the loop fills the same 26 variables.
                    short storedCount = di.readShort();
                	for (int i = 0; i < storedCount; i++) {
                        commandValues[i] = di.readInt();
                    }
                    scrollX = di.readShort();
                    scrollY = di.readShort();
                    /***************
                     *hero data init 
                     *************/
                    playerUnit.posX = di.readShort();
                    playerUnit.posY = di.readShort();
                    playerUnit.attack = di.readShort();
                    playerUnit.defense = di.readShort();
                    playerUnit.direction = di.readByte();
                    /***************
                     *hero data init 
                     *************/
                    questIndex = di.readInt();
                    savedScrollX = scrollX;
                    savedScrollY = scrollY;
                    // Each name is stored as a length byte and its bytes from getBytes, and read
                    // back here with the default encoding.
                    byte[] packBytes = new byte[di.readByte()];
                    di.read(packBytes);
                    this.packName = new String(packBytes);
                    byte[] mapBytes = new byte[di.readByte()];
                    di.read(mapBytes);
                    String savedMapName = new String(mapBytes);
                    coins = di.readInt();
                    for (int i = 0; i < this.itemCounts.length; i++) {
                        this.itemCounts[i] = di.readInt();
                    }
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 5; j++) {
                        	this.equipSlots[i][j] = di.readByte();
                        }
                        for (int j = 0; j < 5; j++) {
                        	this.learnedSkills[i][j] = di.readByte();
                        }
                        lastLearnedSkill[i] = di.readByte();
                        experience[i] = di.readInt();
                        lastLevelExp[i] = di.readInt();
                        levels[i] = di.readByte();
                        hp[i] = di.readInt();
                        maxHp[i] = di.readInt();
                        mp[i] = di.readInt();
                        maxMp[i] = di.readInt();
                        chargeRate[i] = di.readInt();
                        chargeLimit[i] = di.readInt();
                        attack[i] = di.readInt();
                        defense[i] = di.readInt();
                        for (int j = 0; j < trailCoords.length; j++) {
                        	trailCoords[j][i] = di.readShort();
                        }
                    }
                    viewX = di.readInt();
                    this.viewY = di.readInt();
                    this.ridingDragon = di.readBoolean();
                    // Keeps the hero values just loaded, so script command 73 can put them back.
                    savedX = playerUnit.posX;
                    savedY = playerUnit.posY;
                    savedAttack = playerUnit.attack;
                    savedDefense = playerUnit.defense;
                    savedDirection = playerUnit.direction;
                    this.savedViewX = this.viewX;
                    this.savedViewY = this.viewY;
                    if(ridingDragon){
                    	playerUnit.frames = null;
                    	playerUnit.frames = new Image[6];
                        for (int i = 0; i < 6; i++) {
                        	playerUnit.frames[i] = altResourceLoader.readImage("/rr" + i + ".png");
                        }
                        playerUnit.frameCount = 6;
                    }
                    // 'M' is char 77, so the first line switches to the saved resource pack; '6'
                    // is char 54, which loads the saved map script, with scriptCursor starting at
                    // 0.
                    scriptCursor = 0;
                    // Queues two script lines: "M" with the pack name, then "6" with the stored map
                    // name.
                    scriptLines.addElement("M" + this.packName);
                    scriptLines.addElement("6" + savedMapName);
                    di.close();
                    bi = null;
                    by = null;
                    di = null;
                    rs.closeRecordStore();
                    rs = null;
                    System.gc();
                    // gameState 3 lets step run the two queued lines on the next ticks.
                    this.gameState = 3;
                    return;
                } else {// no saved record
                    gameState = 3;
                    rs.closeRecordStore();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        // A new game starts from /start.s of the common pack.
        loadScript(altResourceLoader, "/start.s");
    }


    /**
     * Writes the whole game state as one record, in the field order loadGame reads; the store is
     * deleted first so the new record is record 1 again.
     */
    public void saveGame() {
        try {
            // The store must already exist; deleteRecordStore throws otherwise, and the save ends
            // in the catch below.
            RecordStore.deleteRecordStore("S1");
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(os);
            output.writeShort(commandCount);// command count
            for (int i = 0; i < commandCount; i++) {
                output.writeInt(commandValues[i]);
            }
            output.writeShort(this.scrollX);
            output.writeShort(this.scrollY);
            /************
             * hero data
             ***********/
            output.writeShort(playerUnit.posX);
            output.writeShort(playerUnit.posY);
            output.writeShort(playerUnit.attack);
            output.writeShort(playerUnit.defense);
            output.writeByte(playerUnit.direction);
            /***********
             *hero data
             ***********/
            output.writeInt(questIndex);
            // packName and mapName must be set, which happens once a map script has loaded through
            // commands 54 and 51.
            byte[] packBytes = this.packName.getBytes();
            output.writeByte(packBytes.length);
            output.write(packBytes);

            byte[] map = this.mapName.getBytes();
            output.writeByte(map.length);
            output.write(map);

            output.writeInt(coins);
            for (int i = 0; i < this.itemCounts.length; i++) {
                output.writeInt(this.itemCounts[i]);
            }
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 5; j++) {
                    output.writeByte(this.equipSlots[i][j]);
                }
                for (int j = 0; j < 5; j++) {
                    output.writeByte(this.learnedSkills[i][j]);
                }
                output.writeByte(lastLearnedSkill[i]);
                output.writeInt(experience[i]);
                output.writeInt(lastLevelExp[i]);
                output.writeByte(levels[i]);
                output.writeInt(hp[i]);
                output.writeInt(maxHp[i]);
                output.writeInt(mp[i]);
                output.writeInt(maxMp[i]);
                output.writeInt(chargeRate[i]);
                output.writeInt(chargeLimit[i]);
                output.writeInt(attack[i]);
                output.writeInt(defense[i]);
                for (int j = 0; j < trailCoords.length; j++) {
                    // Pass i writes component i (x, y, facing) of all 16 trail steps; loadGame
                    // fills the same [j][i] order.
                    output.writeShort(trailCoords[j][i]);
                }
            }
            output.writeInt(this.viewX);
            output.writeInt(this.viewY);
            output.writeBoolean(this.ridingDragon);
            RecordStore st = RecordStore.openRecordStore("S1", true);
            byte[] bt = os.toByteArray();
            try {
                st.addRecord(bt, 0, bt.length);
            } finally {
                st.closeRecordStore();
            }
            os.close();
            output.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            // After a failed save hasSave is checked again, since the old record may already be
            // deleted.
            hasSave = hasSaveData();
            return;
        }
        hasSave = true;
        // The confirmation appears only when the save came from the pause menu, state 18.
        if (this.screenState == 18) {
            this.showMessage("游戏已保存", 800);
        }
    }


    /**
     * Empties both sprite lists as well as the image cache, so loadMap adds the player back right
     * after calling it.
     */
    public static void clearImageCache() {
        GameCanvas.allSprites.removeAllElements();
        GameCanvas.activeFighters.removeAllElements();
        GameCanvas.cacheKeys = null;
        GameCanvas.cacheImages = null;
        System.gc();
        GameCanvas.cacheKeys = new String[GameCanvas.maxCache];
        GameCanvas.cacheImages = new Image[GameCanvas.maxCache][1];
        GameCanvas.cacheCount = 0;
    }


    /**
     * Returns the frames for key, cutting the image into frameWidth by frameHeight pieces once
     * and reusing them afterwards. Lookup compares strings one slot at a time. A new key always
     * takes slot cacheCount, so at most maxCache (12) distinct keys fit before clearImageCache is
     * called.
     */
    public static Image[] loadImageSequence(final ResourceLoader loader, final String key, final int frameWidth, final int frameHeight) {
        int slot = -1;
        for (int i = 0; i < GameCanvas.cacheCount; ++i) {
            if (key.compareTo(GameCanvas.cacheKeys[i]) == 0) {
                slot = i;
                break;
            }
        }
        if (slot == -1) {
            GameCanvas.cacheKeys[GameCanvas.cacheCount] = key;
            GameCanvas.cacheImages[GameCanvas.cacheCount] = splitImageFrames(loader.readImage(key), frameWidth, frameHeight, -1);
            ++GameCanvas.cacheCount;
            return GameCanvas.cacheImages[GameCanvas.cacheCount - 1];
        }
        if (GameCanvas.cacheImages[slot] == null) {
            GameCanvas.cacheImages[slot] = splitImageFrames(loader.readImage(key), frameWidth, frameHeight, -1);
        }
        return GameCanvas.cacheImages[slot];
    }



    /**
     * Frees the frames but keeps the key, so cacheCount and slot positions do not change.
     */
    public void releaseImage(String key) {
        int slot = -1;
        for (int i = 0; i < cacheCount; ++i) {
            if (key.compareTo(cacheKeys[i]) == 0) {
                slot = i;
                break;
            }
        }
        if (slot != -1) {
            if (cacheImages[slot] != null) {
                cacheImages[slot] = null;
                System.gc();
            }
        }
    }


    /**
     * Experience the next level takes. Levels 0, 1 and 2 are fixed at 100, 250 and 350. From
     * level 3 the result scales the previous amount held in lastLevelExp, with integer division
     * truncating. Example: level 3 with lastLevelExp 1333 gives 1333 * 200 / 120 = 2221.
     */
    public int getLevelUpExp(int index) {
        if (this.levels[index] == 0) {
            return 100;
        }
        if (this.levels[index] == 1) {
            return 250;
        }
        if (this.levels[index] == 2) {
            return 350;
        }
        if (this.levels[index] > 2 && this.levels[index] < 7) {
            return this.lastLevelExp[index] * (200 - (levels[index] - 3) * 12) / 120;
        } else if (levels[index] >= 7 && levels[index] <= 9) {
            return this.lastLevelExp[index] * (200 - (levels[index] - 6) * 14) / 120;
        } else if (levels[index] >= 10 && levels[index] < 14) {

            return lastLevelExp[index] * (200 - (levels[index] - 9) * 12) / 130;
        } else {
            return lastLevelExp[index] + 2750;
        }
    }


    /**
     * Stores the experience of the level being left, then raises the level and scales the four
     * base stats. The bonuses from the first four equipment slots are removed before the scaling
     * and added back after, so only the base values grow.
     */
    public void levelUp(int index) {
        this.lastLevelExp[index] = getLevelUpExp(index);
        int[] growth = new int[4];
        switch (index) {
            case 0:
                growth[0] = 105;
                growth[1] = 102;
                growth[2] = 105;
                growth[3] = 104;
                break;
            case 1:
                growth[0] = 104;
                growth[1] = 102;
                growth[2] = 104;
                growth[3] = 103;
                break;
            case 2:
                growth[0] = 103;
                growth[1] = 104;
                growth[2] = 103;
                growth[3] = 102;
                break;
        }
        // Equipment bonuses come off at the current level, before it rises; they go back on below.
        for (int i = 0; i < 4; i++) {
        	applyStatBonus(index, equipSlots[index][i], i, -1);
        }
        this.levels[index]++;
        // Below level 41 and from 60 to 69 the per-character growth applies over a divisor of
        // 100, so maxHp 200 for character 0 becomes 200 * 105 / 100 = 210. Other ranges: 41–50
        // gives *101/100, 51–59 gives *108/105, 70–89 gives *108/106, 90–119 gives *121/120, and
        // 120 up gives *201/200. Level 50 takes the first branch because it is tested first.
        int divisor = 100;
        if (this.levels[index] > 40 && this.levels[index] <= 50) {
            growth[0] = 101;
            growth[1] = 101;
            growth[2] = 101;
            growth[3] = 101;
        } else if (this.levels[index] >= 50 && this.levels[index] < 60) {
            divisor = 105;
            growth[0] = 108;
            growth[1] = 108;
            growth[2] = 108;
            growth[3] = 108;
        } else if (this.levels[index] >= 70 && this.levels[index] < 90) {
            divisor = 106;
            growth[0] = 108;
            growth[1] = 108;
            growth[2] = 108;
            growth[3] = 108;
        } else if (this.levels[index] >= 90 && this.levels[index] < 120) {
            divisor = 120;
            growth[0] = 121;
            growth[1] = 121;
            growth[2] = 121;
            growth[3] = 121;
        } else if (this.levels[index] >= 120) {
            divisor = 200;
            growth[0] = 201;
            growth[1] = 201;
            growth[2] = 201;
            growth[3] = 201;
        }
        this.maxHp[index] = this.maxHp[index] * growth[0] / divisor;
        this.maxMp[index] = this.maxMp[index] * growth[1] / divisor;
        this.attack[index] = this.attack[index] * growth[2] / divisor;
        this.defense[index] = this.defense[index] * growth[3] / divisor;
        for (int i = 0; i < 4; i++) {
            this.applyStatBonus(index, this.equipSlots[index][i], i, 1);
        }
        // Every level up refills HP and MP to the new maximums.
        this.hp[index] = this.maxHp[index];
        this.mp[index] = this.maxMp[index];
    }


    /**
     * Left map column in view. Returns 0 while no map is loaded, when tileWidth is still 0.
     */
    public final int getColumnIndex() {
        if (tileWidth <= 0) {
            return 0;
        }
        return Math.abs(scrollX) / tileWidth;
    }


    public final int getRowIndex() {
        if (tileHeight <= 0) {
            return 0;
        }
        return Math.abs(scrollY) / tileHeight;
    }


    /**
     * Counts one column more than viewCols, unless the map's right edge, mapCols * tileWidth +
     * scrollX, sits exactly on screenWidth. Example: 20 tiles of 16 with scrollX -192 gives 128,
     * so viewCols itself is returned.
     */
    public final int getDrawCols() {
        if (mapCols * tileWidth + scrollX == screenWidth) {
            return viewCols;
        }
        return viewCols + 1;
    }


    /**
     * Same rule as getDrawCols, for rows against screenHeight.
     */
    public final int getDrawRows() {
        if (mapRows * tileHeight + scrollY == screenHeight) {
            return viewRows;
        }
        return viewRows + 1;
    }


    /**
     * Map cells take two bytes each after a 4-byte header, and layer picks the byte. Example:
     * mapCols 10, col 3, row 2, layer 1 reads index 23 * 2 + 1 + 4 = 51. A stored -128 comes back
     * as -128, since its absolute value 128 wraps when cast to byte.
     */
    public final byte getCellByte(final int col, final int row, final int layer) {
        return (byte) Math.abs(mapData[(mapCols * row + col) * bytesPerCell + layer + 4]);
    }


    /**
     * Returns the byte at readOffset and moves past it; loadMap reads the header and event table
     * with it.
     */
    public byte readNextByte() {
        byte b = mapData[readOffset];
        ++readOffset;
        return b;
    }


    /**
     * Resets scrolling, effects, sprites, the image cache and frames, parses the map file and
     * rebuilds both tile buffers. It ends with gameState 3 so the calling script goes on, and
     * re-adds companions whose R1 or R2 value is 2.
     */
    public boolean loadMap(String mapPath, String tileSheet) {
        gameState = 4;
        scrollY = 0;
        scrollX = 0;
        viewY = 0;
        frameCount = 0;
        viewX = 0;
        frameBuffer = null;
        stripImage = null;
        System.gc();
        isDirty = true;
        visible = true;
        eventQueue.removeAllElements();
        isPanningDown = false;
        isPanningRight = false;
        isPanningUp = false;
        isPanningLeft = false;
        isPaused = false;
        flashing = false;
        scriptMoving = false;
        randomEncounters = false;
        scrollY = 0;
        scrollX = 0;
        extraEnemies = 0;
        portraitFrame = null;
        bgImage = null;
        System.gc();
        mapName = loadedScriptPath;
        eventScripts = null;
        clearImageCache();
        frameImages = new Image[maxFrames];
        System.gc();
        fighterSerial = 0;

        // The player goes in first, so index 0 of allSprites is always the player, as canPlace and
        // paint expect.
        allSprites.addElement(playerUnit);
        activeFighters.addElement(playerUnit);
        playerUnit.reset();

        readOffset = 0;

        mapData = resourceLoader.readBytes(mapPath);

        // Each header value is one signed byte, so columns, rows and tile sizes are at most 127.
        mapCols = readNextByte();
        mapRows = readNextByte();
        tileWidth = readNextByte();
        tileHeight = readNextByte();
        // Skips the cell grid; cells are read later through getCellByte.
        readOffset += mapCols * mapRows * bytesPerCell;

        // Event table: a count byte, then per event a big-endian 2-byte tile number, a length byte
        // and that many bytes of script name.
        byte count = readNextByte();
        eventScripts = new String[count];
        eventTileIds = new int[count];

        for (int idx = 0; idx < count; idx++) {
            // The left call runs first and gives the high byte; the low byte is masked. Example:
            // bytes 1 and 44 give tile 300.
            int id = readNextByte() << 8 | readNextByte() & 0xff;
            byte len = readNextByte();
            eventTileIds[idx] = id;
            String name = new String(mapData, readOffset, len);
            readOffset += len;
            eventScripts[idx] = name;
        }
        tileSheetName = tileSheet;
        // The tile sheet is reloaded unless lastTileSheet matches tileSheet.
        if (lastTileSheet == null) {
            loadTiles(tileSheet);
        } else if (lastTileSheet.compareTo(tileSheet) != 0) {
            loadTiles(tileSheet);
        }
        // Whole tiles on screen; the buffers get one more of each so partly scrolled tiles fit.
        viewCols = screenWidth / tileWidth;
        viewRows = screenHeight / tileHeight;
        frameBuffer = Image.createImage((viewCols + 1) * tileWidth, (viewRows + 1) * tileHeight);
        stripImage = Image.createImage((viewCols + 1) * tileWidth, tileHeight);
        bufferRow = 0;
        bufferCol = 0;
        gameState = 3;
        // A companion at value 2 is re-added at the hero's tile, so it appears on each new map.
        if (valueOfCommand("R1") == 2) {
            addFighter(1, 7, playerUnit.posX / tileWidth, playerUnit.posY / tileHeight, true, true, null, characterNames[1]);
        }
        if (valueOfCommand("R2") == 2) {
            addFighter(2, 7, playerUnit.posX / tileWidth, playerUnit.posY / tileHeight, true, true, null, characterNames[2]);
        }
        return true;
    }


    /**
     * Clears the old tiles first so their memory can be reclaimed, then cuts the sheet at the
     * map's tile size; a sheet missing from the main pack comes from the common pack.
     */
    public void loadTiles(String sheetName) {
        tileImages = null;
        System.gc();
        Image m = resourceLoader.readImage(sheetName);
        if (m == null) {
            m = altResourceLoader.readImage(sheetName);
        }
        Image[] images = splitImageFrames(m, tileWidth, tileHeight, -1);
        m = null;
        tileImages = images;
        System.gc();
    }


    /**
     * Maps a tile number to its event index; -1 when no event is on that tile.
     */
    public int findEventIndex(int stringId) {
        for (int idx = 0; idx < eventTileIds.length; idx++) {
            if (stringId == eventTileIds[idx] && eventScripts[idx] != null) {
                return idx;
            }
        }
        return -1;
    }


    /**
     * 53 is Canvas.KEY_NUM5, the '5' key; -5 and -6 are device key codes that also confirm.
     */
    public static boolean isConfirmKey(int keyCode) {
        if (keyCode == -6 || keyCode == 53 || keyCode == -5) {
            return true;
        }
        return false;
    }


    /**
     * Routes a key by screenState. Nothing happens while busy is set.
     */
    public void keyPressed(int keyCode) {
        if (busy) {
            return;
        }
        switch (screenState) {
        case -50:
            // The coin purchase dialog; -7 closes it and returns to the map.
            activeDialog.handleKey(keyCode);
            if (keyCode == -7) {
                exitRequested = false;
                activeDialog = null;
                lastState = 11;
                screenState = 11;
            }
            break;
        case 1:
            // The music player is built on the first key press on this screen and kept after that.
            if (bgMusic == null) {
                bgMusic = new Stage("/bg.o");
            }
            // Both answers lead to the title screen. -7 stores vibration off, and -6 or -5 store
            // it on.
            if (keyCode == -7) {
                setVibrationEnabled(false);
                loadTitleResources();
            }

            if (keyCode == -6 || keyCode == -5) {
                setVibrationEnabled(true);
                loadTitleResources();
            }
            repaint();
            break;
        case 11:
            if (scriptMoving) {
                return;
            }
            switch (keyCode) {
            case -7:
                // -7 opens the shop from the map and -6 builds the status menu with its icons and
                // portrait.
                openShop();
                screenState = 126;
                break;
            case -6:
                portraitImage = altResourceLoader.readImage("/la.i");
                Image iconSheet = altResourceLoader.readImage("/i.i");
                Image[] icons = splitImageFrames(iconSheet, 16, 16, -1);
                gameMenu = new MenuPanel(icons, 0, 45, 1, 5);
                gameMenu.itemWidth = 24;
                gameMenu.itemHeight = 24;
                gameMenu.labels = statusTabs;
                gameMenu.bordered = false;
                Image selectedSheet = altResourceLoader.readImage("/ib.i");
                Image[] selectedIcons = splitImageFrames(selectedSheet, 32, 32, -1);
                gameMenu.selectedIcons = selectedIcons;
                gameMenu.icons = icons;
                gameMenu.reset();
                gameMenu.layout();
                screenState = 16;
                break;
            case -5:
            case 53:
                // Talking needs state 5, no blocking flag, no open action menu, and a living unit
                // under touchedUnitId. gameState goes back to 3 whether or not a script runs.
                if (gameState == 5 && !blockedFlag && getFighterById(touchedUnitId) != null && actionMenu == null
                        && getFighterById(touchedUnitId).hp > 0) {
                    if (getFighterById(touchedUnitId).facesPlayer) {
                        getFighterById(touchedUnitId).faceTowards(playerUnit.id);
                    }

                    // A script runs only while ridingDragon is false. The listed names set
                    // bossBattle first, and nothing here clears it again.
                    if (getFighterById(touchedUnitId).script != null && !ridingDragon) {
                        if (getFighterById(touchedUnitId).name.equals("糟老头")) {
                            bossBattle = true;
                        }
                        if (getFighterById(touchedUnitId).name.equals("狼")) {
                            bossBattle = true;
                        }
                        if (getFighterById(touchedUnitId).name.equals("狼1")) {
                            bossBattle = true;
                        }
                        if (getFighterById(touchedUnitId).name.equals("狼2")) {
                            bossBattle = true;
                        }
                        if (getFighterById(touchedUnitId).name.equals("猫头鹰1")) {
                            bossBattle = true;
                        }
                        if (getFighterById(touchedUnitId).name.equals("猫头鹰2")) {
                            bossBattle = true;
                        }
                        if (getFighterById(touchedUnitId).name.equals("猫头鹰3")) {
                            bossBattle = true;
                        }
                        if (getFighterById(touchedUnitId).name.equals("猫头鹰4")) {
                            bossBattle = true;
                        }
                        if (getFighterById(touchedUnitId).name.equals("猫头鹰5")) {
                            bossBattle = true;
                        }
                        if (getFighterById(touchedUnitId).name.equals("守护者")) {
                            bossBattle = true;
                        }
                        if (getFighterById(touchedUnitId).name.equals("金岳")) {
                            bossBattle = true;
                        }
                        loadScript(resourceLoader, getFighterById(touchedUnitId).script);
                    }

                    gameState = 3;
                }
                // On confirm, an entry whose count equals its stop and whose stop tile lies under
                // the hero's feet is caught: it leaves order, the entries after it move up, and
                // each moved entry advances one place.
                if (animatingFrames && finished) {
                    finished = false;
                    // Tile under the player's feet
                    int tileCol = (playerUnit.posX + playerUnit.width / 2) / tileWidth;
                    int tileRow = (playerUnit.posY + playerUnit.height) / tileHeight;
                    // When the path is at its last step only the last shown entries are checked,
                    // those from activeCount - shown.
                    if (frameIndex == pathCols.length - 1 && shown < activeCount) {
                        for (int i = activeCount - shown; i < activeCount; i++) {
                            if (counts[order[i]] == pathStops[order[i]] && tileCol == pathCols[pathStops[order[i]]] && tileRow == pathRows[pathStops[order[i]]]) {
                                isActive[order[i]] = false;

                                for (int k = i; k < activeCount - 1; k++) {
                                    order[k] = order[k + 1];
                                    counts[order[k]]++;
                                }

                                activeCount--;
                                shown--;
                            }
                        }
                    } else {
                        for (int i = 0; i < shown; i++) {
                            if (counts[order[i]] == pathStops[order[i]] && tileCol == pathCols[pathStops[order[i]]] && tileRow == pathRows[pathStops[order[i]]]) {
                                isActive[order[i]] = false;
                                for (int k = i; k < activeCount - 1; k++) {
                                    order[k] = order[k + 1];
                                    counts[order[k]]++;
                                }

                                activeCount--;
                                shown--;
                            }
                        }
                    }
                }

                break;
            case -4:
            case 57:
                // Each direction key sets a pair of flags that dispatchKey reads every tick, so
                // holding a key keeps moving. '9' (57) sets the pair that gives code 8, '1' (49)
                // gives 5, '7' (55) gives 7 and '3' (51) gives 6.
                isPanningUp = true;
                isPanningDown = true;
                break;
            case -3:
            case 49:
                isPanningLeft = true;
                isPanningRight = true;
                break;
            case -2:
            case 55:
                isPanningUp = true;
                isPanningRight = true;
                break;
            case -1:
            case 51:
                isPanningLeft = true;
                isPanningDown = true;
                break;
            case '#':
                // '#' opens its dialog only when command slot 25 holds 1 and ridingDragon is false;
                // '*' opens its dialog only when ridingDragon is set.
                if (!ridingDragon && commandValues[25] == 1) {
                    showDragonMenu();
                }
                break;
            case '*':
                if (ridingDragon) {
                    showDismountMenu();
                }
                break;
            default:
                break;
            }
            break;
        case 12:
            if (isConfirmKey(keyCode)) {
                // Each confirm shows the next two lines; after the last pair the map returns and
                // the paused script goes on.
                firstDialogueLine += 2;
                if (firstDialogueLine >= dialogueLines.length) {
                    lastState = 12;
                    gameState = 3;
                    screenState = 11;
                }
            }
            break;
        case 14:
            if (lastState == 126) {
                // A message opened from the shop waits for a confirm key and then opens the
                // purchase popup, priced per skill when winCount is 1 or more and per food pack
                // when it is 0.
                if ((keyCode != 53) && (keyCode != -5) && (keyCode != -6)) {
                    break;
                }

                messagePanel = null;
                gameState = 3;

                if (winCount >= 1) {
                    choiceTexts = new String[] { SmsBilling.priceText + "永久获得", "取消" };
                } else {
                    choiceTexts = new String[] { SmsBilling.priceText + "买10个", "取消" };
                }
                popupPanel = new MenuPanel(null, choiceTexts, 0, 0, 2, 1, 85);
                popupPanel.layout();
                popupPanel.selectFirst();
                screenState = 127;
                break;
            }
            // Any other message returns to lastState, or to the map when neither the pause nor the
            // status menu exists.
            if (lastState != 126) {
                if (skillMenu != null) {
                    skillMenu.reset();
                }
                if (lastState == 16 && gameMenu != null) {
                    gameMenu.reset();
                }
                messagePanel = null;
                messageElapsed = 0;
                gameState = 3;
                System.gc();
                screenState = lastState;
                if (pauseMenu == null && gameMenu == null) {
                    screenState = 11;
                }
            }
            if (exitRequested) {
                screenState = -50;
                openHelpMenu();
            }
            break;
        case 16:
            gameMenu.handleKey(keyCode);
            if (keyCode == -7) {
                portraitImage = null;
                gameMenu = null;
                screenState = 11;
            }
            break;
        case 18:
            pauseMenu.handleKey(keyCode);
            if (keyCode == -7) {
                pauseMenu = null;
                System.gc();
                if (gameMenu != null) {
                    gameMenu.reset();
                }
                screenState = lastState;
            }
            break;
        case 19:
            // '#' (35) opens the shop from the action menu, and closing the shop returns here.
            if (keyCode == 35 && actionMenu != null) {
                openShop();
                lastState = screenState;
                screenState = 126;
            }
            // Any key skips the rest of the result screen; run calls onPhaseEnd(57) on the next
            // tick.
            if (showingResult) {
                resultTimer = 0;
                break;
            }

            boolean targetConfirmed = false;
            // busy blocks other keys while this one is handled. It is cleared at the end, except
            // after a confirmed target, where onPhaseEnd clears it when the attack ends.
            busy = true;
            moveSelection(enemies, keyCode);
            if (targetIndex != -1 && actionMenu != null) {
                switch (keyCode) {
                // -7 drops the target and shows the action menu again; a confirm key starts the
                // melee attack, phase 52.
                case -7:
                    releaseSelection(targetsParty);
                    actionMenu.visible = true;
                    actionMenu.active = true;
                    battleRunning = true;
                    break;
                case -6:
                case -5:
                case 53:
                    busy = true;
                    targetConfirmed = true;
                    enemies[targetIndex].selected = false;
                    actionMenu = null;
                    System.gc();
                    battleRunning = true;
                    setState(52);
                    break;
                default:
                    break;
                }
            }
            if (targetConfirmed) {
                break;
            }
            if (actionMenu != null && actionMenu.active) {
                actionMenu.handleKey(keyCode);
            }
            busy = false;
            break;
        case 20:
            equipMenu.handleKey(keyCode);
            // Left and right change the item in the selected slot; up and down take the slot from
            // the menu selection. Either way the item's level requirement and result are shown.
            if (keyCode == -1 || keyCode == 50 || keyCode == -2 || keyCode == 56 || keyCode == -3 || keyCode == 52 || keyCode == -4 || keyCode == 54) {
                equipInfoTicks = 0;
                if (keyCode == -3 || keyCode == 52) {
                    cycleEquipment(-1);
                } else if (keyCode == -4 || keyCode == 54) {
                    cycleEquipment(1);
                } else {
                    equipSlotIndex = equipMenu.getSelectedIndex();
                }
                byte memberType = getMember(partyIndex).classId;
                byte itemId = equipSlots[memberType][equipSlotIndex];
                if (itemId < 0 || itemId >= itemCounts.length) {
                    equipInfoPanel = null;
                } else {
                    if (equipInfoPanel != null) {
                        equipInfoPanel = null;
                    }
                    int requiredLevel = itemField(itemId, 4);
                    String infoText = itemNames[itemId] + "：" + itemDescriptions[itemId] + "\n";
                    infoText += "等级要求：" + requiredLevel + "\n";
                    int color = 1;
                    if (levels[memberType] >= requiredLevel) {
                        color = -1;
                        infoText += "装备使用成功";
                    } else {
                        infoText += "装备使用失败";
                    }
                    String[] itemIntroText = wrapText(infoText, 100);
                    equipInfoPanel = new MenuPanel(null, itemIntroText, 0, 0, itemIntroText.length, 1, 115);
                    equipInfoPanel.active = false;
                    equipInfoPanel.textColor = (byte) color;
                    equipMenu.reset();
                    equipMenu.selectFirst();
                    equipInfoShown = true;
                }
                showEquipment(partyIndex);
            }

            // The left soft key shows the next party member, wrapping at the party size.
            if (keyCode == -6) {
                equipInfoPanel = null;
                partyIndex++;
                if (partyIndex >= activeFighters.size()) {
                    partyIndex = 0;
                }
                showEquipment(partyIndex);
                break;
            }

            if (keyCode == -7) {
                // Leaving keeps the list position and frees this screen's images before the status
                // menu returns.
                equipScrollTop = equipMenu.topIndex;
                for (int i = 0; i < menuIcons.length; i++) {
                    menuIcons[i] = null;
                }
                for (int i = 0; i < menuImages.length; i++) {
                    menuImages[i] = null;
                }
                digitImage = null;
                equipInfoPanel = null;
                partyIndex = 0;
                System.gc();
                screenState = 16;
                gameMenu.reset();
            }
            break;
        case 22:
            memberMenu.handleKey(keyCode);
            if (keyCode == -7) {
                // Cancelling the member choice goes back to the bag with its selection reset.
                bagMenu.reset();
                if (memberMenu != null) {
                    memberMenu = null;
                }
                screenState = 23;
            }
            repaint();
            break;
        case 23:
            bagMenu.handleKey(keyCode);
            if (keyCode == -7) {
                if (bagMenu != null) {
                    bagMenu = null;
                }
                menuIcons[1] = null;
                digitImage = null;
                System.gc();
                // Leaving the bag returns to the battle or the status menu, whichever opened it.
                screenState = lastState;
                if (screenState == 19) {
                    actionMenu.reset();
                    battleRunning = true;
                }
                if (screenState == 16) {
                    gameMenu.reset();
                }
                break;
            }
            if (keyCode == 35) {
                // '#' rebuilds the icons, which also refills usableItems after counts changed.
                bagMenu.icons = getUsableItemIcons();
            }
            break;
        case 32:
            skillMenu.handleKey(keyCode);
            Unit[] targets = enemies;
            if (keyCode == -7) {
                if (targetIndex != -1) {
                    releaseSelection(targetsParty);
                    skillMenu.active = true;
                    skillMenu.visible = true;
                    isAllTargets = false;
                    targetsParty = false;
                    screenState = 32;
                } else {
                    skillMenu = null;
                    actionMenu.reset();
                    battleRunning = true;
                    screenState = 19;
                }
                System.gc();
            } else if (isConfirmKey(keyCode) && skillMenu.itemCount - 1 == skillMenu.getSelectedIndex()) {
                openShop();
                screenState = 126;
            } else if (isConfirmKey(keyCode) && learnedSkills[battleParty[readyParty[0]].classId][skillMenu.getSelectedIndex()] >= 0) {
                effectIndex = learnedSkills[battleParty[readyParty[0]].classId][skillMenu.getSelectedIndex()];
                // The skill's cost comes from skillField(effectIndex, 2) and is checked against
                // the caster's current MP. The caster is always battleParty[readyParty[0]].
                if (mp[battleParty[readyParty[0]].classId] < skillField(effectIndex, 2)) {
                    showMessage("法力不足，无法使用此武术！", 1000);
                    gameState = 3;
                    skillMenu.reset();
                    screenState = 32;
                } else {
                    busy = true;
                    if (targetIndex == -1) {
                        // Pick the first target that is still alive
                        boolean searching = true;
                        int i = 0;
                        // Walks the list from index 0, wrapping at the end, until it finds a living
                        // unit. At least one unit in targets must be alive for the loop to stop.
                        while (searching) {
                            // Effects 0 and 1 aim at battleParty instead of enemies and set
                            // targetsParty, so later keys keep using that list.
                            if (effectIndex <= 1) {
                                targets = battleParty;
                                targetsParty = true;
                                battleParty[readyParty[0]].selected = false;
                            }
                            if (!targets[i].dead) {
                                switch (effectIndex) {
                                case 1:
                                case 3:
                                case 6:
                                case 7:
                                case 10:
                                    isAllTargets = true;
                                    break;
                                default:
                                    isAllTargets = false;
                                    break;
                                }
                                if (isAllTargets) {
                                    for (int k = 0; k < targets.length; ++k) {
                                        targets[k].selected = true;
                                    }
                                } else {
                                    targets[i].selected = true;
                                }
                                targetIndex = i;
                                searching = false;
                                continue;
                            }
                            i++;
                            if (i > targets.length - 1) {
                                i = 0;
                            }
                        }
                        skillMenu.active = false;
                        skillMenu.visible = false;
                        repaintNow();
                        busy = false;
                        return;
                    }
                }
            }
            // After the first target is chosen, later keys move the selection, unless the skill
            // hits everyone.
            if (targetsParty) {
                targets = battleParty;
            }
            if (!isAllTargets) {
                moveSelection(targets, keyCode);
            }
            // Confirming a target starts phase 58, loads the skill's images and takes its MP cost
            // from the caster.
            if (targetIndex != -1 && isConfirmKey(keyCode)) {
                busy = true;
                for (int i = 0; i < targets.length; i++) {
                    targets[i].selected = false;
                }
                battleRunning = true;
                screenState = 19;
                setState(58);
                loadMagicEffect(effectIndex, targetsParty);
                mp[battleParty[readyParty[0]].classId] -= skillField(effectIndex, 2);

                skillMenu = null;
                actionMenu = null;
                System.gc();
                busy = false;
            }
            break;
        case 37:
            skillMenu.handleKey(keyCode);
            if (keyCode == -6) {
                partyIndex++;
                if (partyIndex >= activeFighters.size()) {
                    partyIndex = 0;
                }
                openSkillMenu(partyIndex, 0);
                break;
            }
            if (keyCode == -7) {
                skillMenu = null;
                menuIcons[0] = null;
                menuIcons[1] = null;
                System.gc();
                gameMenu.reset();
                screenState = 16;
                break;
            }
            if (skillMenu.active && (keyCode == -5 || keyCode == 53)) {
                // The last entry (学习技能) opens the shop; any other shows that skill's name.
                if (skillMenu.itemCount - 1 == skillMenu.getSelectedIndex()) {
                    openShop();
                    screenState = 126;
                    break;
                }
                showMessage(skillNames[learnedSkills[((Unit) activeFighters.elementAt(partyIndex)).classId][skillMenu.getSelectedIndex()]], 0);
            }
            break;
        case 38:
            choiceBox.handleKey(keyCode);
            break;
        case 75:
            settingsMenu.handleKey(keyCode);
            if (keyCode == -7) {
                settingsMenu = null;
                System.gc();
                pauseMenu.reset();
                screenState = 18;
            }
            break;
        case 101:
            // The title menu is vertical, so -3 becomes -1 and -4 becomes -2 before the menu sees
            // the key.
            if (keyCode == -3) {
                keyCode = -1;
            }
            if (keyCode == -4) {
                keyCode = -2;
            }

            titleMenu.handleKey(keyCode);
            titleChoice = titleMenu.getSelectedIndex();
            switch (keyCode) {
            case -7:
                screenState = 101;
                break;
            case -6:
            case -5:
            case 53:
                switch (titleChoice) {
                case 0:
                    startGame(false);
                    break;
                case 1:
                    if (hasSave == false) {
                        break;
                    }
                    startGame(true);
                    break;
                case 2:
                case 3:
                    // Help and about open as a scrollable text page, wrapped 10 pixels narrower
                    // than the screen.
                    String[] textLines = wrapText(helpTexts[titleChoice - 2], screenWidth - 10);
                    textPanel = new MenuPanel(null, textLines, 12, 8, 7, 1, screenWidth);
                    textPanel.active = false;
                    textPanel.bordered = false;
                    textPanel.scrollable = true;
                    screenState = 102;
                    break;
                case 4:
                    MainMidlet.midlet.openUrl("http://www.portal.example/go.asp?g=741");
                    break;
                case 5:
                    MainMidlet.quitApp();
                    break;
                default:
                    break;
                }
                repaint();
                serviceRepaints();
                break;
            default:
                break;
            }
            break;
        case 102:
            textPanel.handleKey(keyCode);
            // -7 returns to the title and frees the text page.
            if (keyCode == -7) {
                screenState = 101;
                textPanel = null;
                System.gc();
            }
            repaint();
            break;
        case 120:
            dragonMenu.handleKey(keyCode);
            if (keyCode == -7) {
                dragonMenu = null;
                screenState = 11;
            }
            break;
        case 121:
            dismountMenu.handleKey(keyCode);
            if (keyCode == -7) {
                dismountMenu = null;
                screenState = 11;
            }
            break;
        case 122:
            innMenu.handleKey(keyCode);
            if (keyCode == -7) {
                innMenu = null;
                screenState = 11;
            }
            break;
        case 124:
            exitDialog.handleKey(keyCode);
            switch (keyCode) {
            case -6:
            case -5:
            case 53:
                switch (exitDialog.getSelectedIndex()) {
                case 0:
                    exitDialog = null;
                    screenState = 11;
                    // A successful purchase refills the whole party's HP and MP and saves; a
                    // failed purchase or the second choice runs /end.s.
                    if (SmsBilling.purchase(0)) {
                        int getMoney = 0;
                        for (int i = 0; i < activeFighters.size(); i++) {
                            byte type3 = ((Unit) activeFighters.elementAt(i)).classId;
                            hp[type3] = maxHp[type3];
                            mp[type3] = maxMp[type3];
                        }
                        saveGame();
                    } else {
                        loadScript(altResourceLoader, "/end.s");
                    }
                    break;
                case 1:
                    exitDialog = null;
                    screenState = 11;
                    loadScript(altResourceLoader, "/end.s");
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
            break;
        case 125:
            storeBg.handleKey(keyCode);
            switch (keyCode) {
            case -6:
            case -5:
            case 53:
                switch (storeBg.getSelectedIndex()) {
                case 0:
                    // Same choice for the level purchase, with /end1.s when it fails or is
                    // refused.
                    if (SmsBilling.purchase(0)) {
                        storeBg = null;
                        screenState = 11;
                        saveGame();
                    } else {
                        storeBg = null;
                        screenState = 11;
                        loadScript(altResourceLoader, "/end1.s");
                    }
                    break;
                case 1:
                    storeBg = null;
                    screenState = 11;
                    loadScript(altResourceLoader, "/end1.s");
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
            break;
        case 126:
            shopMenu.handleKey(keyCode);
            // Closing the shop returns to the battle menus while isWaiting is set, otherwise to
            // lastState; from the pause menu it also resets that menu.
            if (keyCode == -7) {
                shopMenu = null;
                if (isWaiting) {
                    if (actionMenu != null) {
                        actionMenu.reset();
                        screenState = 19;
                    }
                    if (skillMenu != null) {
                        skillMenu.reset();
                        screenState = 32;
                    }
                    break;
                }
                screenState = lastState;
                if (lastState == 18) {
                    lastState = 11;
                    pauseMenu.reset();
                }
                if (skillMenu != null) {
                    skillMenu.reset();
                }
            }
            break;
        case 127:
            popupPanel.handleKey(keyCode);
            // Cancelling the purchase popup goes back to the shop list.
            if (keyCode == -7) {
                messagePanel = null;
                popupPanel = null;
                showInnMenu();
                shopMenu.reset();
                if (isWaiting) {
                    lastState = 19;
                    screenState = 126;
                    break;
                }
                lastState = 11;
                screenState = 126;
            }
            break;
        default:
            break;
        }
    }


	/**
	 * Any release stops movement and clears isPaused, whichever key it was.
	 */
	public void keyReleased(int keyCode) {
		isPanningDown = false;
		isPanningRight = false;
		isPanningUp = false;
		isPanningLeft = false;
		isPaused = false;
	}


	/**
	 * index is the position in the party. Unit.classId is the row used for the per-member arrays,
	 * which hold three entries.
	 */
	public Unit getMember(int index) {
		return (Unit) activeFighters.elementAt(index);
	}


	/** 刷新装备菜单中指定队员的装备图标 */
	private void showEquipment(int index) {
		// Icons come from menuIcons[2], so the equipment sheet must be loaded, as gameMenu choice
		// 0 does before this is called.
		byte member = getMember(index).classId;
		for (int slot = 0; slot < 5; slot++) {
			if (equipSlots[member][slot] >= 0 && equipSlots[member][slot] < itemCounts.length) {
				equipMenu.icons[slot] = menuIcons[2][equipSlots[member][slot]];
			} else {
				equipMenu.icons[slot] = null;
			}
		}
	}


	/**
	 * Tries item ids from from toward to, not including to, and equips the first one tryEquip
	 * accepts. from is raised to -1 and to capped at itemCounts.length; the loop walks down when
	 * from > to, subtracting step.
	 */
	private boolean findEquipment(int slot, int member, int from, int to, int step) {
		if (from < -1) {
			from = -1;
		}
		if (to > itemCounts.length) {
			to = itemCounts.length;
		}
		int direction = 1;
		if (from > to) {
			direction = -1;
		}
		if (direction > 0) {
			for (int item = from; item < to; item += step) {
				if (tryEquip(slot, member, item)) {
					return true;
				}
			}
		} else if (direction < 0) {
			for (int item = from; item > to; item -= step) {
				if (tryEquip(slot, member, item)) {
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * An item fits when at least one is owned, its slotColumn value equals the slot, and its
	 * ownerColumn value is this member or 9, which lets any member use it. Copies worn in the same
	 * slot by all three members are counted, so owning 2 allows only two wearers. item must be a
	 * valid index into itemCounts.
	 */
	public boolean tryEquip(int slot, int member, int item) {
		if (itemCounts[item] > 0 && itemField(item, slotColumn) == slot
				&& (itemField(item, ownerColumn) == member || itemField(item, ownerColumn) == 9)) {
			int used = 0;
			for (int m = 0; m < 3; m++) {
				if (equipSlots[m][slot] == item) {
					used++;
				}
			}
			if (used < itemCounts[item]) {
				equipSlots[member][slot] = (byte) item;
				return true;
			}
		}
		return false;
	}


	/** 在当前装备栏中切换到下一件或上一件可用装备 */
	private void cycleEquipment(int direction) {
		int slot = equipMenu.getSelectedIndex();
		byte member = getMember(partyIndex).classId;
		byte previous = equipSlots[member][slot];
		// The old item's bonus comes off before the search and the new one's goes on after, so
		// stats always match the worn items.
		applyStatBonus(member, previous, slot, -1);
		if (direction > 0) {
			if (equipSlots[member][slot] == itemCounts.length) {
				equipSlots[member][slot] = -1;
			}
			findEquipment(slot, member, equipSlots[member][slot] + 1, itemCounts.length, 1);
		} else {
			if (equipSlots[member][slot] == -1) {
				equipSlots[member][slot] = (byte) itemCounts.length;
			}
			findEquipment(slot, member, equipSlots[member][slot] - 1, -1, 1);
		}
		// When no other item fits, the slot empties: -1 going forward, itemCounts.length going
		// back. Example: pressing right on item 7 with nothing higher empties the slot, and the
		// next right starts again from item 0.
		if (previous == equipSlots[member][slot]) {
			if (direction > 0) {
				equipSlots[member][slot] = -1;
			} else {
				equipSlots[member][slot] = (byte) itemCounts.length;
			}
		}
		applyStatBonus(member, equipSlots[member][slot], slot, 1);
	}


	/**
	 * The menu shares itemCounts, so later count changes show up. Its icons come from
	 * getUsableItemIcons, which refills usableItems in the same order as the icons.
	 */
	public MenuPanel createItemMenu() {
		Image[] images = getUsableItemIcons();
		MenuPanel menu = new MenuPanel(images, 0, 0, 2, 4);
		menu.itemWidth = 25;
		menu.itemHeight = 25;
		menu.counts = itemCounts;
		menu.wrapAround = false;
		return menu;
	}


	/**
	 * Handles a confirmed choice. source is compared by identity with each panel field and at most
	 * one branch runs; choice is the chosen row.
	 */
	public void onMenuSelected(Object source, int unused, int choice) {
		if (source == innMenu) {
			switch (choice) {
				case 0:
					{
						innMenu = null;
						screenState = 11;
						// A night costs 30 coins and refills HP, but not MP, for every party
						// member.
						if (coins - 30 < 0) {
							showMessage("\u771f\u9057\u61be\uff0c\u94b1\u4e0d\u591f\uff01", 2000);
							break;
						}
						coins -= 30;
						for (int i = 0; i < activeFighters.size(); i++) {
							byte member = ((Unit) activeFighters.elementAt(i)).classId;
							hp[member] = maxHp[member];
							showMessage("\u5168\u5458\u751f\u547d\u503c\u52a0\u6ee1\uff01", 2000);
						}
						break;
					}
				case 1:
					innMenu = null;
					screenState = 11;
					break;
				default:
					break;
			}
		} else if (source == dragonMenu) {
			switch (choice) {
				case 0:
					dragonMenu = null;
					screenState = 11;
					// Summoning costs 500 and swaps the hero's frames for 6 frames. Dismissing
					// restores the 4-frame sheet only while ridingDragon is set.
					if (coins - 500 < 0) {
						showMessage("\u91d1\u94b1\u4e0d\u8db3,\u65e0\u6cd5\u53ec\u5524\uff01", 2000);
						exitRequested = true;
						break;
					}
					exitRequested = false;
					coins -= 500;
					ridingDragon = true;
					playerUnit.frames = null;
					playerUnit.frames = new Image[6];
					for (int i = 0; i < 6; i++) {
						playerUnit.frames[i] = altResourceLoader.readImage("/rr" + i + ".png");
					}
					playerUnit.frameCount = 6;
					showMessage("500\u5757\u94b1\u6ca1\u4e86\uff01", 2000);
					break;
				case 1:
					dragonMenu = null;
					screenState = 11;
					break;
				default:
					break;
			}
		} else if (source == dismountMenu) {
			switch (choice) {
				case 0:
					dismountMenu = null;
					screenState = 11;
					if (ridingDragon) {
						// Dismounting loads the walking sheet /r0.i again as four 15 by 28 frames.
						playerUnit.frames = null;
						if (playerUnit.frames == null) {
							playerUnit.frames = splitImageFrames(altResourceLoader.readImage("/r0.i"), 15, 28, -1);
						}
						playerUnit.frameCount = 4;
						ridingDragon = false;
					}
					break;
				case 1:
					dismountMenu = null;
					screenState = 11;
					break;
				default:
					break;
			}
		} else if ((MenuPanel) source == activeDialog) {
			switch (choice) {
				case 0:
					// A successful purchase adds 10000 coins, closes the dialog and saves at once.
					if (SmsBilling.purchase(0)) {
						activeDialog = null;
						coins += 10000;
						showMessage("\u83b7\u5f971\u4e07\u91d1\u5e01!", 2000);
						exitRequested = false;
						saveGame();
					}
					break;
				case 1:
					exitRequested = false;
					activeDialog = null;
					lastState = 11;
					screenState = 11;
					break;
				default:
					break;
			}
		} else if (source == messageBox) {
			if (choice == 0) {
				// Returns to the screen saved in savedState and resets the menu that was open
				// there.
				screenState = savedState;
				battleRunning = true;
				messageBox = null;
				System.gc();
				if (dialogMode) {
					if (dialogMenu != null) {
						dialogMenu.reset();
					}
				} else if (screenState == 32 && targetIndex < 0) {
					skillMenu.reset();
				} else if (screenState == 22) {
					memberMenu.reset();
				} else if (screenState == 23) {
					bagMenu.reset();
				} else if (screenState == 19 && actionMenu != null && targetIndex < 0) {
					actionMenu.reset();
				}
			}
		} else if (source == gameMenu) {
			switch (choice) {
				case 0:
					{
						// Loads the equipment screen: the role sheet, one portrait per member
						// picked by classId, the equipment icons, panel images and digits.
						menuImages[0] = altResourceLoader.readImage("/role.i");
						menuIcons[0] = splitImageFrames(menuImages[0], 16, 15, -1);
						menuIcons[1] = new Image[activeFighters.size()];
						menuIcons[2] = splitImageFrames(altResourceLoader.readImage("/arm.i"), 16, 16, -1);
						for (int i = 0; i < menuIcons[1].length; i++) {
							menuIcons[1][i] = menuIcons[0][getMember(i).classId];
						}
						menuImages[1] = altResourceLoader.readImage("/mo.i");
						menuImages[2] = altResourceLoader.readImage("/st.i");
						menuImages[3] = altResourceLoader.readImage("/p.i");
						digitImage = altResourceLoader.readImage("/num.i");
						equipMenu = new MenuPanel(new Image[5], 0, 0, 5, 1);
						equipMenu.style = menuStyle;
						equipMenu.setPositions(equipSlotX, equipSlotY);
						equipMenu.wrapAround = false;
						equipMenu.showCounts = true;
						showEquipment(0);
						screenState = 20;
						break;
					}
				case 1:
					if (!hasUsableItem()) {
						showMessage("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 1500);
						break;
					}
					if (menuIcons[1] != null) {
						menuIcons[1] = null;
						System.gc();
					}
					openItemInfo();
					break;
				case 2:
					menuIcons[0] = splitImageFrames(altResourceLoader.readImage("/role.i"), 16, 15, -1);
					menuIcons[1] = new Image[activeFighters.size()];
					for (int i = 0; i < menuIcons[1].length; i++) {
						menuIcons[1][i] = menuIcons[0][getMember(i).classId];
					}
					openSkillMenu(0, 0);
					break;
				case 3:
					// questIndex must be within questHints here.
					statusText = questHints[questIndex];
					showMessage(statusText, 0);
					break;
				case 4:
					lastState = 16;
					openPauseMenu();
					break;
				default:
					break;
			}
		} else if (source == pauseMenu) {
			switch (choice) {
				case 0:
					openShop();
					screenState = 126;
					break;
				case 1:
					pauseMenu = null;
					System.gc();
					if (gameMenu != null) {
						gameMenu.reset();
					}
					screenState = lastState;
					break;
				case 2:
					saveGame();
					pauseMenu = null;
					if (gameMenu != null) {
						gameMenu = null;
					}
					break;
				case 3:
					screenState = -1;
					clearScene(1);
					// Reloads the last save, or starts a new game when there is none.
					startGame(hasSave);
					break;
				case 4:
					settingsMenu = new MenuPanel(null, settingLabels, 0, 0, 2, 1, 70);
					refreshSettingLabels();
					settingsMenu.layout();
					screenState = 75;
					break;
				case 5:
					gameMenu = null;
					System.gc();
					clearScene(0);
					break;
				default:
					break;
			}
		} else if (source == settingsMenu) {
			switch (choice) {
				case 0:
					if (settingsData[0] == 1) {
						setSoundEnabled(false);
					} else {
						setSoundEnabled(true);
					}
					refreshSettingLabels();
					break;
				case 1:
					if (settingsData[1] == 1) {
						setVibrationEnabled(false);
					} else {
						setVibrationEnabled(true);
					}
					refreshSettingLabels();
					break;
				default:
					break;
			}
		} else if (source == shopMenu) {
			skillMenu = null;
			// 每个队员可以学习的技能编号
			int[][] learnable = {{0, 4, 5, 8, 12}, {1, 7, 10, 11}, {2, 3, 6, 9}};
			byte learner = -2;
			for (int m = 0; m < learnable.length; m++) {
				for (int s = 0; s < learnable[m].length; s++) {
					if (choice - 1 == learnable[m][s]) {
						learner = (byte) m;
					}
				}
			}
			if (learner != -2) {
				int learned = 0;
				// A skill counts as known when any member has a learned skill with the same name.
				for (int m = 0; m < learnedSkills.length; m++) {
					for (int s = 0; s < learnedSkills[m].length; s++) {
						if (learnedSkills[m][s] >= 0) {
							byte skill = learnedSkills[m][s];
							if (skillNames[choice - 1].equals(skillNames[skill])) {
								learned = 1;
							}
						}
					}
				}
				if (learned != 0) {
					showMessage("\u6b64\u6280\u80fd\u5df2\u5b66\u4e60!", 1000);
					skillShopDone = true;
				} else {
					String description = skillNames[choice - 1];
					if (lastState == 19) {}
					showMessage(description, 0);
					shopIndex = learner;
					winCount = choice;
				}
			}
			// Row 0, the food pack, shows item 28's description before the purchase popup.
			if (choice - 1 < 0) {
				winCount = choice;
				showMessage(itemDescriptions[28], 0);
			}
		} else if ((MenuPanel) source == popupPanel) {
			switch (choice) {
				case 0:
					// A skill purchase teaches shopIndex the skill winCount - 1 and adds three of
					// item 28; a food purchase adds ten. Either saves at once.
					if (SmsBilling.purchase(0)) {
						if (winCount >= 1) {
							learnSkill((byte) shopIndex, (byte) (winCount - 1), false);
							System.out.println(characterNames[shopIndex] + skillNames[(winCount - 1)]);
							showMessage(characterNames[shopIndex] + "\u4e60\u5f97: " + skillNames[(winCount - 1)],
									2000);
							for (int i = 0; i < 3; i++) {
								addItem(28, false);
							}
							skillShopDone = true;
						} else {
							for (int i = 0; i < 10; i++) {
								addItem(28, false);
							}
							showMessage("\u5f97\u523010\u4e2a\u4e09\u660e\u6cbb", 2000);
							skillShopDone = true;
						}
						saveGame();
					}
					break;
				case 1:
					shopDetailMenu = null;
					popupPanel = null;
					showInnMenu();
					shopMenu.reset();
					if (isWaiting) {
						lastState = 19;
						screenState = 126;
						break;
					}
					lastState = 11;
					screenState = 126;
					break;
				default:
					break;
			}
		} else if (source == actionMenu) {
			switch (choice) {
				case 0:
					// Attack selects the first living enemy and hides the action bar until the
					// target is confirmed or cancelled.
					selectFirstEnemy();
					break;
				case 1:
					openSkillMenu(readyParty[0], 1);
					break;
				case 2:
					// Defending ends the member's turn and leaves it in the queue no longer; the
					// defense bonus applies to the next enemy hit.
					defendingMember = readyParty[0];
					dequeueReadyMember();
					clearBattleMenus();
					battleRunning = true;
					break;
				case 3:
					if (!hasUsableItem()) {
						showMessage("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 1500);
						battlePhase = 3;
						screenState = 19;
						break;
					}
					menuIcons[1] = null;
					System.gc();
					openItemInfo();
					break;
				case 4:
					{
						// 撤退有 85% 的几率失败
						int roll = Math.abs(random.nextInt() % 100);
						// roll is 0 to 99, so 85 of the 100 values fail; with canEscape false
						// every roll fails. A failed escape costs the member's turn.
						if (roll >= 0 && roll < 85 || !canEscape) {
							battleRunning = true;
							showMessage("\u64a4\u9000\u5931\u8d25\uff01", 1000);
							battlePhase = 3;
							dequeueReadyMember();
							clearBattleMenus();
							screenState = 19;
							break;
						}
						// A successful escape revives the fallen with 1 HP, clears the battle and
						// returns to the map.
						reviveParty();
						clearBattleState();
						eventQueue.removeAllElements();
						System.gc();
						gameState = 3;
						screenState = 11;
						break;
					}
				default:
					break;
			}
		} else if (source == bagMenu) {
			// Only usable items whose column 1 is not 8 go on to the member choice.
			if (usableItems[bagMenu.getSelectedIndex()] >= 0 && itemCounts[usableItems[bagMenu.getSelectedIndex()]] > 0
					&& itemField(usableItems[bagMenu.getSelectedIndex()], slotColumn) != 8) {
				memberNames = new String[activeFighters.size()];
				for (int i = 0; i < activeFighters.size(); i++) {
					Unit member = (Unit) activeFighters.elementAt(i);
					memberNames[i] = member.name;
				}
				memberMenu = new MenuPanel(null, memberNames, 54, 54, activeFighters.size(), 1, 63);
				memberMenu.itemHeight = 20;
				memberMenu.layout();
				screenState = 22;
			}
		} else if (source == memberMenu) {
			byte item = usableItems[bagMenu.getSelectedIndex()];
			int target = memberMenu.getSelectedIndex();
			// Column 1 value 5 restores HP, 6 MP and 7 both; the used copy is taken away and an
			// emptied item leaves the bag.
			if (item >= 0 && itemField(item, slotColumn) >= 5 && itemField(item, slotColumn) <= 7) {
				if (itemField(item, slotColumn) == 5) {
					useItem(target, item, 0);
				} else if (itemField(item, slotColumn) == 6) {
					useItem(target, item, 1);
				} else if (itemField(item, slotColumn) == 7) {
					useItem(target, item, 0);
					useItem(target, item, 1);
				}
				if (--itemCounts[item] <= 0) {
					itemCounts[item] = 0;
					usableItems[bagMenu.getSelectedIndex()] = -1;
					bagMenu.icons[bagMenu.getSelectedIndex()] = null;
					bagMenu.counts = itemCounts;
				}
			}
			if (memberMenu != null) {
				memberMenu = null;
				System.gc();
			}
			bagMenu.reset();
			screenState = 23;
		}
	}


	/** 使用物品：kind 为 0 时恢复生命值，否则恢复魔法值 */
	public void useItem(int index, int item, int kind) {
		byte member = ((Unit) activeFighters.elementAt(index)).classId;
		if (kind == 0) {
			// Item column 5 is the HP amount and column 6 the MP amount, as applyStatBonus also
			// reads them; the result is capped at the member's maximum.
			hp[member] += itemField(item, 5);
			if (hp[member] > maxHp[member]) {
				hp[member] = maxHp[member];
			}
		} else {
			mp[member] += itemField(item, 6);
			if (mp[member] > maxMp[member]) {
				mp[member] = maxMp[member];
			}
		}
	}


	/** 计算伤害：mode 为 1 时计算怪物对队员的伤害，否则计算队员对怪物的伤害 */
	public void calculateDamage(int mode) {
		if (mode == 1) {
			// Example: defense 40 rolls 95 to 100 percent, so 38 to 40; a defending member gets a
			// quarter more, 38 becomes 47. Enemy attack 60 at 100 or 101 percent against 38 gives
			// 22 damage.
			heroDefense = defense[battleParty[defenderIndex].classId] * (95 + Math.abs(random.nextInt()) % 6) / 100;
			if (defenderIndex == defendingMember) {
				heroDefense += heroDefense / 4;
			}
			enemyAttack = enemies[readyEnemies[0]].attack * (100 + Math.abs(random.nextInt()) % 2) / 100;
			damage = enemyAttack - heroDefense;
			// Damage that would be 0 or less is replaced by 10 to 19.
			if (damage <= 0) {
				damage = Math.abs(random.nextInt() % 10) + 10;
			}
			defendingMember = -1;
		} else if (enemyCasting) {
			attackPower = magicDamage(enemyMagic, 3);
		} else {
			heroAttack = attack[battleParty[readyParty[0]].classId] * (100 + Math.abs(random.nextInt()) % 6) / 100;
			enemyDefense = enemies[targetIndex].defense * (95 + Math.abs(random.nextInt()) % 6) / 100;
			attackPower = heroAttack - enemyDefense;
			if (attackPower <= 0) {
				attackPower = Math.abs(random.nextInt() % 10) + 10;
			}
		}
	}


	/** 技能威力：技能表第 column 列的值，浮动 0 到 5% */
	public int magicDamage(int magic, int column) {
		// Example: a column value of 50 gives 50 to 52 after the 0 to 5 percent roll and integer
		// division.
		return skillField(magic, column) * (100 + Math.abs(random.nextInt()) % 6) / 100;
	}


	/** 加载魔法效果图像并设置效果颜色 */
	public void loadMagicEffect(int magic, boolean healsParty) {
		// A healing skill takes its amount from skill column 3; any other goes through
		// calculateDamage(0), which uses the caster's attack against the target's defense.
		if (healsParty) {
			attackPower = magicDamage(magic, 3);
		} else {
			calculateDamage(0);
		}
		// effectImages is cleared first, so every case builds a new array and loads each image it
		// names.
		effectImages = null;
		switch (magic) {
			case 0:
				if (effectImages == null) {
					effectImages = new Image[2];
				}
				if (effectImages[0] == null) {
					effectImages[0] = altResourceLoader.readImage("/mg01.i");
				}
				if (effectImages[1] == null) {
					effectImages[1] = altResourceLoader.readImage("/mg02.i");
				}
				overlayColor = -2013200640;
				break;
			case 1:
				if (effectImages == null) {
					effectImages = new Image[3];
				}
				if (effectImages[0] == null) {
					effectImages[0] = altResourceLoader.readImage("/mg00.i");
				}
				if (effectImages[1] == null) {
					effectImages[1] = altResourceLoader.readImage("/mg01.i");
				}
				if (effectImages[2] == null) {
					effectImages[2] = altResourceLoader.readImage("/mg02.i");
				}
				break;
			case 2:
				if (effectImages == null) {
					effectImages = new Image[1];
				}
				if (effectImages[0] == null) {
					effectImages[0] = altResourceLoader.readImage("/mg3.i");
				}
				overlayColor = -1996488960;
				break;
			case 3:
				if (effectImages == null) {
					effectImages = new Image[2];
				}
				if (effectImages[0] == null) {
					effectImages[0] = altResourceLoader.readImage("/mg41.i");
				}
				if (enemyCasting) {
					if (effectImages[1] == null) {
						effectImages[1] = altResourceLoader.readImage("/mg42.i");
					} else {
						Image image = altResourceLoader.readImage("/mg42.i");
						if (effectImages[1] == null) {
							effectImages[1] = DirectUtils.createImage(image.getWidth(), image.getHeight(), 0);
						}
						Graphics graphics = effectImages[1].getGraphics();
						if (image != null) {
							drawImageDirect(graphics, image, 0, 0, 2);
						}
						System.gc();
					}
				}
				overlayColor = -1996553985;
				break;
			case 4:
				if (effectImages == null) {
					effectImages = new Image[3];
				}
				if (effectImages[0] == null) {
					effectImages[0] = altResourceLoader.readImage("/mg01.i");
				}
				if (effectImages[1] == null) {
					effectImages[1] = loadMirroredImage(altResourceLoader, "/mgh2.i", null);
				}
				if (effectImages[2] == null) {
					effectImages[2] = altResourceLoader.readImage("/mgh2.i");
				}
				overlayColor = -2013265665;
				break;
			case 5:
				if (effectImages == null) {
					effectImages = new Image[1];
				}
				if (effectImages[0] == null) {
					effectImages[0] = altResourceLoader.readImage("/mg6.i");
				}
				overlayColor = -1275068416;
				break;
			case 6:
				if (effectImages == null) {
					effectImages = new Image[2];
				}
				if (effectImages[0] == null) {
					effectImages[0] = altResourceLoader.readImage("/mg7.i");
				}
				if (effectImages[1] == null) {
					effectImages[1] = altResourceLoader.readImage("/mg71.i");
				}
				// waveOffsetX must already be allocated. It is filled with 0, 6, 12 and so on.
				// The 12 offsets form one loop of a wave.
				for (int i = 0; i < waveOffsetX.length; i++) {
					// With the 12 vertical offsets below, the trail starts as one sine-like wave
					// 66 pixels long.
					waveOffsetX[i] = 6 * i;
				}
				waveOffsetY = new int[]{0, 15, 26, 30, 26, 15, 0, -15, -26, -30, -26, -15};
				overlayColor = -2013200640;
				break;
			case 7:
				if (effectImages == null) {
					effectImages = new Image[2];
				}
				if (effectImages[0] == null) {
					effectImages[0] = loadMirroredImage(altResourceLoader, "/mgh2.i", null);
				}
				if (effectImages[1] == null) {
					effectImages[1] = altResourceLoader.readImage("/mgh2.i");
				}
				overlayColor = -2013265665;
				break;
			case 8:
				if (effectImages == null) {
					effectImages = new Image[2];
				}
				if (effectImages[0] == null) {
					effectImages[0] = loadMirroredImage(altResourceLoader, "/mgh2.i", null);
				}
				if (effectImages[1] == null) {
					effectImages[1] = altResourceLoader.readImage("/mgh2.i");
				}
				overlayColor = -2013265665;
				break;
			case 9:
				if (effectImages == null) {
					effectImages = new Image[1];
				}
				if (effectImages[0] == null) {
					effectImages[0] = altResourceLoader.readImage("/mg9.i");
				}
				overlayColor = -2013265665;
				break;
			case 10:
				if (effectImages == null) {
					effectImages = new Image[2];
				}
				if (enemyCasting) {
					if (effectImages[0] == null) {
						effectImages[0] = altResourceLoader.readImage("/mg81.i");
					}
					if (effectImages[1] == null) {
						effectImages[1] = altResourceLoader.readImage("/mg82.i");
					}
				} else {
					// 队员施法时将效果图像水平翻转
					Image image = altResourceLoader.readImage("/mg81.i");
					if (effectImages[0] == null) {
						effectImages[0] = DirectUtils.createImage(image.getWidth(), image.getHeight(), 0);
					}
					if (image != null) {
						drawImageDirect(effectImages[0].getGraphics(), image, 0, 0, flipHorizontal);
					}
					Image image2 = altResourceLoader.readImage("/mg82.i");
					if (effectImages[1] == null) {
						effectImages[1] = DirectUtils.createImage(image2.getWidth(), image2.getHeight(), 0);
					}
					if (image2 != null) {
						drawImageDirect(effectImages[1].getGraphics(), image2, 0, 0, flipHorizontal);
					}
				}
				overlayColor = -2013265665;
				break;
			case 11:
				if (effectImages == null) {
					effectImages = new Image[1];
				}
				if (effectImages[0] == null) {
					effectImages[0] = altResourceLoader.readImage("/mg11.i");
				}
				overlayColor = -2013265665;
				break;
			case 12:
				if (effectImages == null) {
					effectImages = new Image[1];
				}
				if (effectImages[0] == null) {
					effectImages[0] = altResourceLoader.readImage("/mg12.i");
				}
				overlayColor = -2013265665;
				break;
			default:
				break;
		}
	}


    /**
     * Enters battle phase newState: repaints, restarts animStep, turns the battle tick on, then
     * prepares the phase. Values other than 52, 53, 54, 55 and 58 only set battleState.
     */
    public void setState(int newState) {
        this.repaintNow();
        battleState = newState;
        animStep = 0;
        battleRunning = true;
        switch (battleState) {
            case 53:
                showingDamage = true;
                vibrate();
                return;
            case 54:
                showingDamage = false;
                partyLunging = false;
                clearBattleMenus();
                for (int i = 0; i < battleParty.length; i++)
                    battleParty[i].selected = false;
                screenState = 19;
                enemyLunging = true;
                // pick a random living party member as the enemy's target
                defenderIndex = livingParty[Math.abs(random.nextInt() % livingParty[0]) + 1];
                calculateDamage(1);
                centerX = slotOffsetX[readyEnemies[0]];
                centerY = slotOffsetY[readyEnemies[0]];
                // Lunge offset from the attacker's slot to the defender's. Example: enemy slot 0
                // (24, -12) against party slot 2 (-24, 12) gives -48 and 24.
                targetDx = slotOffsetX[defenderIndex] - slotOffsetX[readyEnemies[0]];
                targetDy = slotOffsetY[defenderIndex] - slotOffsetY[readyEnemies[0]];
                return;
            case 55:
                showingPartyDamage = true;
                vibrate();
                return;
            case 58:
                effectActive = true;
                effectX = centerX = partySideX + slotOffsetX[readyParty[0]];
                effectY = centerY = (partySideY - 5) + slotOffsetY[readyParty[0]];
                // The party faces the other way, so the offset is attacker minus target.
                targetDx = slotOffsetX[readyParty[0]] - slotOffsetX[targetIndex];
                targetDy = slotOffsetY[readyParty[0]] - slotOffsetY[targetIndex];
                return;
            case 52:
                isAllTargets = false;
                partyLunging = true;
                calculateDamage(0);
                centerX = slotOffsetX[readyParty[0]];
                centerY = slotOffsetY[readyParty[0]];
                targetDx = slotOffsetX[readyParty[0]] - slotOffsetX[targetIndex];
                targetDy = slotOffsetY[readyParty[0]] - slotOffsetY[targetIndex];
                return;
        }
    }


    public void learnSkill(byte member, byte skill, boolean announce) {
        // lastLearnedSkill[member] is the index of the last filled slot. A skill past the end of
        // the array is dropped but is still announced when announce is set.
        int slot = 1 + lastLearnedSkill[member];
        if (slot < learnedSkills[member].length) {
            learnedSkills[member][slot] = skill;
            lastLearnedSkill[member]++;
        }
        if (announce) {
            this.showMessage("掌握：" + skillNames[skill], 1000);
        }
    }


    /**
     * Repaints at once instead of waiting, so battle frames and loading screens show before the
     * next step runs.
     */
    public void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }


    /**
     * True when no attack, damage or effect phase is running, which is when a new action may
     * start.
     */
    public boolean isIdleState() {
        return (battleState != 53)
                && (battleState != 52)
                && (battleState != 58)
                && (battleState != 54)
                && (battleState != 55);
    }


    /**
     * One battle tick: charge both sides, open the head member's menu or start an enemy attack,
     * advance the current phase by animStep, spawn particles for skills 10 to 12, then repaint.
     */
    public void update() {
        byte cls;
        int i;

        // charge up party members; fully charged ones join the action queue
        for (i = 0; i < battleParty.length; i++) {
            Unit unit = battleParty[i];
            cls = unit.classId;
            // Charge is clamped to chargeLimit, so a full member is queued once. It stays out of
            // this loop until onPhaseEnd(53) resets its charge to 0.
            if (!unit.dead && charge[cls] < chargeLimit[cls]) {
                charge[cls] += chargeRate[cls];
                if (charge[cls] >= chargeLimit[cls]) {
                    charge[cls] = chargeLimit[cls];
                    // The queue holds battleParty indexes; readyParty has one place per member and
                    // the clamp queues each member once per full charge.
                    readyParty[++readyPartyLast] = i;
                }
            }
        }
        // Only the queue head gets a menu, and only while menuReady for its class is set. The flag
        // is cleared here so the menu opens once; it is set again after every resolved action.
        if (readyParty[0] >= 0 && menuReady[battleParty[readyParty[0]].classId] && isIdleState()) {
            menuReady[battleParty[readyParty[0]].classId] = false;
            battleParty[readyParty[0]].selected = true;
            initActionMenu();
        }

        // charge up enemies; fully charged ones join the attacker queue
        for (i = 0; i < enemies.length; i++) {
            Unit unit = enemies[i];
            // Same clamp as for the party. enemyCharge goes back to 0 in onPhaseEnd(55) once the
            // attack is done.
            if (!unit.dead && enemyCharge[i] < unit.maxCharge) {
                enemyCharge[i] += unit.chargeRate;
                if (enemyCharge[i] >= unit.maxCharge) {
                    enemyCharge[i] = unit.maxCharge;
                    readyEnemies[++readyEnemiesLast] = i;
                }
            }
        }
        // An enemy attack starts only while no member's action menu is open. A pending selection is
        // released before state 54 starts.
        if (readyEnemiesLast >= 0 && isIdleState() && actionMenu == null) {
            if (targetIndex != -1)
                releaseSelection(targetsParty);
            setState(54);
        }

        ++animStep;
        switch (battleState) {
            default:
                break;
            case 52:
                // Melee: the attack animation plays at step 5 and the phase ends after step 8,
                // moving on to phase 53.
                if (animStep == 5) {
                    battleParty[readyParty[0]].playAnim(0, 600);
                }

                if (animStep > 8) {
                    onPhaseEnd(52);
                }
                break;
            case 53:
                // The damage number shows for three ticks before the result applies.
                if (animStep == 3) {
                    onPhaseEnd(53);
                }
                break;
            case 54:
                // The enemy lunge takes twelve ticks, plus any hold drawScene adds.
                if (animStep > 11) {
                    onPhaseEnd(54);
                }
                break;
            case 55:
                if (animStep == 3) {
                    onPhaseEnd(55);
                }
                break;
            case 57:
                onPhaseEnd(57);
                break;
            case 51:
                onPhaseEnd(51);
                break;
        }
        // Skills 10 to 12 are spawned here as particle effects; the others are drawn by drawScene.
        if (effectActive) {
            cls = 58;
            switch (effectIndex) {
                default:
                    break;
                case 12:
                    // Spawned once at step 1: 20 particles at sprite readyParty[0], offset by the
                    // party base, with leftward speed 0..9 and vertical speed -9..9. The phase
                    // ends at step 11.
                    if (animStep == 1) {
                        int num = 20;

                        if (effectImages[0] == null) {
                            break;
                        }

                        Effect fx = new Effect(effectImages[0], num);
                        int startX = partySideX;
                        int startY = partySideY;
                        int casterSlot = readyParty[0];
                        int dir = -1;
                        for (int i1 = 0; i1 < num; i1++) {
                            fx.setParticle(i1, startX + slotOffsetX[casterSlot], startY + slotOffsetY[casterSlot], dir
                                            * Math.abs(random.nextInt() % 10), (random.nextInt() % 10), 20);
                        }
                        eventQueue.addElement(fx);
                    }
                    if (animStep > 10) {
                        onPhaseEnd(cls);
                    }
                    break;

                case 11:
                    // Five particles per step rise at speed -10 from a 25 by 20 box on the target
                    // sprite, until step 16.
                    if (animStep > 15) {
                        onPhaseEnd(cls);
                    } else {
                        int num = 5;
                        int baseX = enemySideX;
                        int baseY = enemySideY;
                        int spriteIndex = targetIndex;

                        if (effectImages[0] == null) {
                            break;
                        }

                        Effect fx = new Effect(effectImages[0], num);
                        for (int i1 = 0; i1 < num; i1++) {
                            fx.setParticle(i1, baseX + slotOffsetX[spriteIndex] + Math.abs(random.nextInt() % 25),
                                    baseY + slotOffsetY[spriteIndex] + Math.abs(random.nextInt() % 20), 0, -10, 10);
                        }
                        eventQueue.addElement(fx);
                    }
                    break;
                case 10:
                    // Ten falling particles each tick until step 16, spread across the screen
                    // width.
                    if (animStep > 15) {
                        onPhaseEnd(cls);
                    } else {
                        int num = 10;
                        int dir = -1;

                        if (effectImages == null) {
                            break;
                        }

                        Effect fx = new Effect(effectImages, num);
                        for (int i1 = 0; i1 < num; i1++) {
                            fx.setParticle(i1, Math.abs(random.nextInt() % screenWidth), -20, dir * 15,
                                    15, 15);
                        }
                        eventQueue.addElement(fx);
                    }
                    break;
            }
        }
        repaintNow();
    }


    /**
     * Finishes the phase which and picks the next one. It calls setState for follow-up phases and
     * calls itself with 60 when one side is wiped out.
     */
    public void onPhaseEnd(int which) {
        byte cls;
        int i;

        battleState = -1;
        // While a skill effect runs, animStep is left alone; the setState that follows resets it.
        if (!effectActive)
            animStep = 0;
        switch (which) {
            case 51:
                busy = false;
                break;
            case 52:
                partyLunging = false;
                battleParty[readyParty[0]].overlay = null;
                battleParty[readyParty[0]].lunging = false;
                if (!effectActive)
                    setState(53);
                break;
            case 53:
                overlayColor = 0x88000000;
                showingDamage = false;
                attackDone = false;
                if (effectActive)
                    effectActive = false;
                boolean targetDied = false;
                byte memberClass = 0;
                Unit[] units = enemies;
                int chosenTarget = targetIndex;

                // When targetsParty is set, party members are healed; otherwise attackPower is
                // dealt to enemies.
                if (targetsParty) {
                    // healing: restore the target (or every living member) up to max
                    units = battleParty;
                    for (i = 0; i < battleParty.length; i++) {
                        if (battleParty[i].dead)
                            continue;
                        // effectIndex 0 means a single target: i jumps to targetIndex and the
                        // loop breaks after one heal.
                        if (effectIndex == 0)
                            i = targetIndex;
                        memberClass = battleParty[i].classId;
                        hp[memberClass] += attackPower;
                        if (hp[memberClass] > maxHp[memberClass])
                            hp[memberClass] = maxHp[memberClass];
                        if (effectIndex == 0)
                            break;
                    }
                } else {
                    for (i = 0; i < enemies.length; i++) {
                        if (!enemies[i].dead) {
                            // With isAllTargets, every living enemy is hit. Otherwise the first
                            // living enemy reached ends the loop after targetIndex is hit.
                            if (isAllTargets)
                                targetIndex = i;
                            enemies[targetIndex].hp -= attackPower;
                            if (enemies[targetIndex].hp <= 0) {
                                enemies[targetIndex].dead = true;
                                // livingEnemies[0] counts down here; the last death adds a burst
                                // and ends the battle through phase 60.
                                if (--livingEnemies[0] <= 0) {
                                    addParticles(enemySideX
                                                    + slotOffsetX[targetIndex]
                                                    + enemies[targetIndex].width / 2, enemySideY
                                                    + slotOffsetY[targetIndex]
                                                    + enemies[targetIndex].height / 2, 40, 20, true);

                                    onPhaseEnd(60);

                                    return;
                                }
                                // A dead enemy leaves the attack queue, and the later entries move
                                // up.
                                int j = -1;
                                for (int k = 0; k <= readyEnemiesLast; k++) {
                                    if (readyEnemies[k] == targetIndex) {
                                        j = k;
                                        break;
                                    }
                                }
                                if (j >= 0) {
                                    for (int k = j; k < readyEnemiesLast; k++)
                                        readyEnemies[k] = readyEnemies[k + 1];
                                    readyEnemies[readyEnemiesLast] = -1;
                                    readyEnemiesLast--;
                                }

                                addParticles(enemySideX + slotOffsetX[targetIndex]
                                                + enemies[targetIndex].width / 2, enemySideY
                                                + slotOffsetY[targetIndex]
                                                + enemies[targetIndex].height / 2, 40, 20, true);

                                // livingEnemies[0] is already one lower, so the search runs to the
                                // old last entry. Example: [3, 0, 1, 2] with enemy 1 dying becomes
                                // [2, 0, 2, -1].
                                j = -1;
                                for (int k = 1; k <= livingEnemies[0] + 1; k++) {
                                    if (livingEnemies[k] == targetIndex) {
                                        j = k;
                                        break;
                                    }
                                }
                                if (j >= 0) {
                                    for (int k = j; k < livingEnemies[0] + 1; k++)
                                        livingEnemies[k] = livingEnemies[k + 1];
                                }
                                livingEnemies[livingEnemies[0] + 1] = -1;
                                targetDied = true;
                            }
                            if (!isAllTargets)
                                break;
                        }
                    }
                }
                // The acting member leaves the queue and its charge restarts from 0.
                if (units[chosenTarget].hp > 0 || targetDied) {
                    battleParty[readyParty[0]].selected = false;
                    charge[battleParty[readyParty[0]].classId] = 0;
                    for (i = 0; i < readyPartyLast; i++)
                        readyParty[i] = readyParty[i + 1];
                    readyParty[readyPartyLast] = -1;
                }
                readyPartyLast--;
                targetIndex = -1;

                // Every living member may get its menu again, so the next queue head can act.
                for (i = 0; i < battleParty.length; i++) {
                    if (!battleParty[i].dead)
                        menuReady[battleParty[i].classId] = true;
                }
                targetsParty = false;
                busy = false;
                break;
            case 54:
                System.gc();
                enemyLunging = false;
                // The lunge is over; phase 55 shows the damage on the defender.
                setState(55);
                break;
            case 55:
                overlayColor = 0x88000000;
                if (enemies[readyEnemies[0]].shield < 0)
                    enemies[readyEnemies[0]].shield = 0;
                showingPartyDamage = false;
                cls = battleParty[defenderIndex].classId;
                hp[cls] -= damage;
                boolean hit = false;
                // Only a result below 0 kills; a member left at exactly 0 HP stays alive.
                if (hp[cls] < 0) {
                    hp[cls] = 0;
                    battleParty[defenderIndex].dead = true;
                    livingParty[0]--;
                    busy = true;
                    clearBattleMenus();
                    busy = false;

                    // With no living member left, defeat goes through phase 60 with
                    // livingParty[0] held at 0.
                    if (livingParty[0] <= 0) {
                        livingParty[0] = 0;

                        onPhaseEnd(60);

                        return;
                    }

                    // A fallen member leaves the queue and the living list, like fallen enemies in
                    // phase 53.
                    int j = -1;
                    for (int k = 0; k <= readyPartyLast; k++) {
                        if (readyParty[k] == defenderIndex) {
                            j = k;
                            break;
                        }
                    }
                    if (j >= 0) {
                        for (int k = j; k < readyPartyLast; k++)
                            readyParty[k] = readyParty[k + 1];
                        readyParty[readyPartyLast] = -1;
                        readyPartyLast--;
                    }

                    j = -1;
                    for (int k = 1; k <= livingParty[0] + 1; k++) {
                        if (livingParty[k] == defenderIndex) {
                            j = k;
                            break;
                        }
                    }
                    if (j >= 0) {
                        for (int k = j; k < livingParty[0] + 1; k++) {
                            livingParty[k] = livingParty[k + 1];
                        }
                    }
                    livingParty[livingParty[0] + 1] = -1;

                    hit = true;
                }
                // The attacking enemy leaves its queue with its charge reset to 0.
                if (hp[cls] >= 0 || hit) {
                    enemies[readyEnemies[0]].selected = false;
                    enemyCharge[readyEnemies[0]] = 0;

                    for (i = 0; i < readyEnemiesLast; i++)
                        readyEnemies[i] = readyEnemies[i + 1];
                    readyEnemies[readyEnemiesLast] = -1;
                    readyEnemiesLast--;
                }
                for (i = 0; i < battleParty.length; i++) {
                    if (!battleParty[i].dead)
                        menuReady[battleParty[i].classId] = true;
                }
                defenderIndex = -1;
                busy = false;
                break;

            case 57:
                battleWon = true;
                visible = true;
                eventQueue.removeAllElements();

                // If the party is alive, the battle returns to the map with screenState 11;
                // otherwise the revive menu opens after the same reset.
                if (livingParty[0] > 0) {
                    if (touchedUnitId >= 0
                            && getFighterById(touchedUnitId).script != null) {
                        if (bossBattle) {
                            loadScript(resourceLoader, getFighterById(touchedUnitId).script);
                        }
                    } else {
                        // A touched unit with a script reruns it only after a boss battle; any
                        // other touched unit is removed from the map. With no touched unit,
                        // removeFighter only clears touchedUnitId.
                        removeFighter(touchedUnitId);
                    }
                    bossBattle = false;
                    screenState = 11;

                    reviveParty();

                    clearBattleState();

                    stepsSinceBattle = 0;

                    busy = false;
                } else {
                    reviveParty();

                    clearBattleState();

                    stepsSinceBattle = 0;

                    screenState = 11;

                    busy = false;

                    openReviveMenu();
                }
                break;
            case 58:
                // The effect's images are freed before the numbers show in phase 53.
                effectActive = false;
                attackDone = true;
                if (effectImages != null) {
                    for (i = 0; i < effectImages.length; i++)
                        effectImages[i] = null;
                }
                System.gc();
                setState(53);
                break;
            case 60: {
                busy = true;
                battleRunning = false;
                showingResult = true;
                if (livingParty[0] > 0) {
                    // victory: hand out loot and experience
                    int tmpExp = 0;
                    int k;
                    for (k = 0; k < enemies.length; k++) {
                        tmpExp += enemies[k].expValue;
                    }

                    // Experience is the enemies' total, raised by 0 to 5 percent; every party
                    // member gets the whole amount.
                    tmpExp = tmpExp * (100 + Math.abs(random.nextInt()) % 6) / 100;

                    // Slot 0 holds the loot line and one line follows per party member, so
                    // battleParty.length must not exceed activeFighters.size().
                    lootLines = new String[activeFighters.size() + 1];

                    // One roll in three gives 10 coins; otherwise an item.
                    if (Math.abs(random.nextInt()) % 3 == 1) {
                        int num = 0;
                        for (int j = 0; j < battleParty.length; j++)
                            num = battleParty[j].expValue / 2;
                        if (num / 6 <= 0)
                            num = 6;
                        int v = (num / 3) + Math.abs(random.nextInt() % (num / 6));

                        addCoins(10, false);

                        lootLines[0] = "得到金币：" + 10;
                    } else {
                        // The item is any but the last two ids, but two times in three the pick
                        // moves to ids 21 to 26.
                        k = Math.abs(random.nextInt() % (itemCounts.length - 2));
                        if (Math.abs(random.nextInt() % 3) != 1)
                            k = 21 + Math.abs(random.nextInt() % 6);
                        itemCounts[k]++;
                        lootLines[0] = "得到：" + itemNames[k];
                    }
                    if (battleParty.length == 1)
                        lootLines[1] = "经验：+" + tmpExp;
                    else {
                        for (int j = 0; j < battleParty.length; j++)
                            lootLines[j + 1] = battleParty[j].name + " " + "经验："
                                    + "+" + tmpExp;
                    }

                    Vector vector = new Vector();
                    for (int j = 0; j < battleParty.length; j++) {
                        byte tmpCls = battleParty[j].classId;
                        experience[tmpCls] += tmpExp;
                        int lvl = levels[tmpCls];
                        // The check runs once, so a battle raises a member by at most one level.
                        if (experience[tmpCls] >= getLevelUpExp(tmpCls))
                            levelUp(tmpCls);

                        String str = "";
                        if (lvl < levels[tmpCls]) {
                            if (battleParty.length > 1)
                                str = battleParty[j].name + " ";
                            vector.addElement(str + "升级至：" + levels[tmpCls]);
                        }
                    }

                    // 10 opens only the loot box; 20 opens loot at 20 and level-ups at 10,
                    // matching run's result schedule.
                    resultTimer = 10;

                    if (vector.size() > 0) {
                        levelUpLines = new String[vector.size()];
                        for (int j = 0; j < vector.size(); j++)
                            levelUpLines[j] = (String) vector.elementAt(j);
                        resultTimer = 20;
                    }

                } else {
                    battleWon = false;
                    resultTimer = 10;
                }
                busy = false;
                break;
            }
        }

        System.gc();

    }


    public void reviveParty() {
        int i;

        // Revives every party unit and gives it at least 1 in hp, so the next battle starts
        // with no one dead.
        for (i = 0; i < activeFighters.size(); i++) {
            ((Unit) activeFighters.elementAt(i)).dead = false;
            byte cls = ((Unit) activeFighters.elementAt(i)).classId;

            if (hp[cls] <= 0)
                hp[cls] = 1;
        }
    }


    /**
     * Drops every battle menu so none is painted or gets keys.
     */
    public void clearBattleMenus() {
        skillMenu = null;
        bagMenu = null;
        memberMenu = null;
        actionMenu = null;
        System.gc();
    }


    /**
     * Frees the enemies' cached images and every battle array; startBattle builds them again.
     */
    public void clearBattleState() {
        int i;

        for (i = 0; i < enemies.length; i++) {
            releaseImage(enemies[i].imageName);
        }

        showingResult = false;
        isWaiting = false;
        inputState = 0;
        overlayColor = 0;
        choiceMenu = null;
        actionMenu = null;
        skillMenu = null;
        hpImage = null;
        readyParty = null;
        readyEnemies = null;
        livingParty = null;
        livingEnemies = null;
        menuReady = null;
        levelUpLines = null;
        selectedSkill = -1;
        readyPartyLast = -1;
        readyEnemiesLast = -1;
        targetIndex = -1;
        defenderIndex = -1;
        battlePhase = 0;
        enemies = null;
        battleParty = null;
        System.gc();
    }


    /**
     * Turns the flag pairs set by keyPressed into movement codes 5 to 8; the first matching pair
     * wins, and with no pair the hero stays put.
     */
    public void dispatchKey() {
        if (isPanningLeft && isPanningRight)
            movePlayer(5);
        else if (isPanningLeft && isPanningDown)
            movePlayer(6);
        else if (isPanningUp && isPanningRight)
            movePlayer(7);
        else if (isPanningUp && isPanningDown)
            movePlayer(8);
    }


    /**
     * Draws frameBuffer shifted by the sub-tile part of the scroll. Example: scrollX -40 with
     * 16-pixel tiles gives -40 + 32 = -8.
     */
    public void paintBuffer(Graphics g) {
        int i = scrollX + Math.abs(scrollX / tileWidth * tileWidth);
        int j = scrollY + Math.abs(scrollY / tileHeight * tileHeight);

        GameCanvas.drawImageAt(g, frameBuffer, i, j);
    }


    /**
     * Full rebuild: clears the buffer, then draws every visible cell relative to the top-left
     * tile.
     */
    public void renderMapBuffer() {
        Graphics g = frameBuffer.getGraphics();

        g.setColor(backgroundColor);
        g.fillRect(0, 0, frameBuffer.getWidth(), frameBuffer.getHeight());

        // Buffer origin in tiles; it is stored in bufferCol and bufferRow to detect the next
        // scroll.
        int j = getColumnIndex();
        int i = getRowIndex();
        int k = getDrawCols();
        int m = getDrawRows();

        for (int i1 = i; i1 < i + m; i1++) {
            for (int i2 = j; i2 < j + k; i2++) {
                drawCell(g, i2, i1, j, i);
            }

        }

        bufferCol = j;
        bufferRow = i;
    }


    /**
     * Keeps frameBuffer in step with the scroll. needsFullRedraw forces a full rebuild; otherwise,
     * when the top-left tile changes, the contents shift one tile and only the uncovered row or
     * column is drawn, so each call covers a move of one tile per axis.
     */
    public void scrollView() {
        if (needsFullRedraw) {
            renderMapBuffer();
            needsFullRedraw = false;
        } else {
            int j = getColumnIndex();
            int i = getRowIndex();
            int k = getDrawCols();
            int m = getDrawRows();
            if (bufferCol != j || bufferRow != i) {
                // shift the existing buffer and redraw only the newly exposed tiles
                int i1 = (i + m) - 1;
                int k1 = (j + k) - 1;
                Graphics g = frameBuffer.getGraphics();
                Graphics g2 = stripImage.getGraphics();
                g2.setColor(backgroundColor);

                // Diagonal moves shift both ways at once and redraw one uncovered row and one
                // column.
                if (bufferCol != j && bufferRow != i) {
                    int i4 = j;
                    int i5 = i;
                    if (bufferCol > j && bufferRow > i) {
                        // When the view moves up and left, the contents shift down and right; the
                        // copy goes through stripImage one tile row at a time from the bottom. Each
                        // row is read before the shifted copy overwrites it.
                        for (int i2 = viewRows - 1; i2 >= 0; i2--) {
                            g2.fillRect(0, 0, stripImage.getWidth(),
                                    stripImage.getHeight());
                            GameCanvas.drawImageAt(g2, frameBuffer, 0, -i2 * tileHeight);
                            GameCanvas.drawImageAt(g, stripImage, tileWidth, (i2 + 1) * tileHeight);
                        }

                        for (int i3 = i; i3 < i + m; i3++)
                            drawCell(g, i4, i3, i4, i5);

                        for (int j3 = i4 + 1; j3 < i4 + k; j3++)
                            drawCell(g, j3, i5, i4, i5);

                    } else if (bufferCol < j && bufferRow > i) {
                        for (int j2 = viewRows - 1; j2 >= 0; j2--) {
                            g2.fillRect(0, 0, stripImage.getWidth(),
                                    stripImage.getHeight());
                            GameCanvas.drawImageAt(g2, frameBuffer, -tileWidth, -j2 * tileHeight);
                            GameCanvas.drawImageAt(g, stripImage, 0, (j2 + 1) * tileHeight);
                        }

                        for (int k3 = i + 1; k3 < i + m; k3++)
                            drawCell(g, k1, k3, i4, i5);

                        for (int l3 = i4; l3 < i4 + k; l3++)
                            drawCell(g, l3, i5, i4, i5);

                    } else if (bufferCol > j && bufferRow < i) {
                        // Content moving up or left is drawn onto the buffer itself in one call;
                        // moves that push content down go row by row through stripImage.
                        GameCanvas.drawImageAt(g, frameBuffer, tileWidth, -tileHeight);
                        for (int k2 = i; k2 < i + m; k2++)
                            drawCell(g, i4, k2, i4, i5);

                        for (int l2 = i4 + 1; l2 < i4 + k; l2++)
                            drawCell(g, l2, i1, i4, i5);

                    } else if (bufferCol < j && bufferRow < i) {
                        GameCanvas.drawImageAt(g, frameBuffer, -tileWidth, -tileHeight);
                        for (int m4 = i; m4 < i + m; m4++) {
                            drawCell(g, k1, m4, i4, i5);
                        }

                        for (int k4 = i4; k4 < i4 + k - 1; k4++) {
                            drawCell(g, k4, i1, i4, i5);
                        }
                    }
                    bufferCol = j;
                    bufferRow = i;
                } else {
                    int j4 = (i + m) - 1;
                    int l4 = (j + k) - 1;
                    // Moves on one axis: shift by one tile and draw the newly uncovered column or
                    // row.
                    if (bufferCol < j) {
                        GameCanvas.drawImageAt(g, frameBuffer, -tileWidth, 0);
                        for (int j5 = i; j5 < i + m; j5++) {
                            drawCell(g, l4, j5, j, i);
                        }

                        bufferCol = j;
                    } else if (bufferCol > j) {
                        // Content moves right one row at a time through stripImage, from the
                        // bottom row up.
                        for (int k5 = viewRows; k5 >= 0; k5--) {
                            g2.fillRect(0, 0, stripImage.getWidth(),
                                    stripImage.getHeight());
                            GameCanvas.drawImageAt(g2, frameBuffer, 0, -k5 * tileHeight);
                            GameCanvas.drawImageAt(g, stripImage, tileWidth, k5 * tileHeight);
                        }

                        for (int k6 = i; k6 < i + m; k6++) {
                            drawCell(g, j, k6, j, i);
                        }

                        bufferCol = j;
                    } else if (bufferRow < i) {
                        GameCanvas.drawImageAt(g, frameBuffer, 0, -tileHeight);
                        for (int l5 = j; l5 < j + k; l5++) {
                            drawCell(g, l5, j4, j, i);
                        }

                        bufferRow = i;
                    } else if (bufferRow > i) {
                        for (int i6 = viewRows; i6 >= 0; i6--) {
                            g2.fillRect(0, 0, stripImage.getWidth(),
                                    stripImage.getHeight());
                            GameCanvas.drawImageAt(g2, frameBuffer, 0, -i6 * tileHeight);
                            GameCanvas.drawImageAt(g, stripImage, 0, (i6 + 1) * tileHeight);
                        }

                        for (int j6 = j; j6 < j + k; j6++) {
                            drawCell(g, j6, i, j, i);
                        }

                        bufferRow = i;
                    }
                }
            }
        }
    }


    public void drawCell(Graphics g, int col, int row, int originCol, int originRow) {
        // Cells outside mapCols by mapRows draw nothing.
        if (col < mapCols && row < mapRows && col >= 0 && row >= 0) {
            g.setColor(backgroundColor);
            g.fillRect((col - originCol) * tileWidth, (row - originRow) * tileHeight, tileWidth, tileHeight);

            // layer 0 is the ground tile, layer 1 the overlay tile
            if (getCellByte(col, row, 0) != 0) {
                GameCanvas.drawImageAt(g, tileImages[getCellByte(col, row, 0) - 1], (col - originCol)
                        * tileWidth, (row - originRow) * tileHeight);
            }

            // getCellByte returns absolute values, so a cell stored negative, which isPassable
            // treats as blocked, still draws its tile.
            if (getCellByte(col, row, 1) > 0) {
                GameCanvas.drawImageAt(g, tileImages[getCellByte(col, row, 1) - 1], (col - originCol)
                        * tileWidth, (row - originRow) * tileHeight);
            }
        }
    }


    public static void drawImageAt(Graphics g, Image img, int x, int y) {
        // A null image is skipped.
        if (img != null)
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }



    /**
     * The four switches run in order and each paints over the previous one, so one state can add
     * layers in several of them. For example, 22 gets the world layer and then memberMenu.
     */
    public void paint(Graphics g) {
        g.setFont(font);
        switch (screenState) {
            case -50:
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 18:
            case 20:
            case 22:
            case 23:
            case 37:
            case 75:
            case 120:
            case 121:
            case 122:
            case 124:
            case 125:
            case 126:
            case 127:
                 {
                    // Item and member screens draw the map only when opened from the status menu;
                    // from a battle, the third switch draws them over the battle.
                    if ((screenState != 23 && screenState != 22 || lastState == 16)) {
                        try {
                            // The map needs a loaded map and is skipped on the loading screen.
                            if (tileWidth != 0 && tileHeight != 0 && screenState != 9) {
                                scrollView();
                                paintBuffer(g);

                                for (int k1 = 0; k1 < frameCount; k1++) {
                                    drawImageAt(g, frameImages[k1], frameOffsetX[k1] + viewX, frameOffsetY[k1] + viewY);
                                }
                                // While flashing, every odd animFrame is covered in textColor.
                                // flashCount counts painted frames, so the flash ends after
                                // flashFrames repaints even though the flag stays set.
                                if (flashing && flashCount < flashFrames) {
                                    if (animFrame % 2 == 1) {
                                        g.setColor(textColor);
                                        g.fillRect(0, 0, screenWidth, screenHeight);
                                    }

                                    flashCount++;
                                }

                                int j = 0;
                                int l = 0;
                                int k = 0;
                                // allSprites must hold at least the player, since element 0 is
                                // read before the loop.
                                int count = allSprites.size();
                                int[] depths = new int[count];
                                int[] order = new int[count];
                                boolean flag = true;
                                Unit first = (Unit) allSprites.elementAt(0);
                                // Depth is posY plus depthOffset; smaller depth draws first, so
                                // lower units cover higher ones.
                                depths[0] = first.posY + first.depthOffset;
                                order[0] = 0;
                                int pos = 0;
                                // selection sort by depth, drawing each sprite as soon as its slot is settled
                                while (pos <= count - 1) {

                                    if (pos < count - 1) {
                                        int minDepth = depths[pos];
                                        int minIndex = order[pos];
                                        int minPos = pos;
                                        for (int next = pos + 1; next < count; next++) {
                                            // Only the first pass fills depths and order for the
                                            // later slots; later passes reuse them.
                                            if (flag) {
                                                Unit other = (Unit) allSprites.elementAt(next);
                                                depths[next] = other.posY + other.depthOffset;
                                                order[next] = next;
                                            }
                                            if (depths[next] < minDepth) {
                                                minDepth = depths[next];
                                                minIndex = order[next];
                                                minPos = next;
                                            }
                                        }

                                        flag = false;
                                        depths[minPos] = depths[pos];
                                        depths[pos] = minDepth;
                                        order[minPos] = order[pos];
                                        order[pos] = minIndex;
                                    }
                                    Unit unit = (Unit) allSprites.elementAt(order[pos]);
                                    if (!unit.visible) {
                                        pos++;
                                        continue;
                                    }
                                    if (isOnScreen(unit)) {
                                        unit.draw(g, scrollX, scrollY);
                                        // Animation advances only for units actually drawn. Class
                                        // 0 animates only while movedParts is 2.
                                        if ((unit.classId == 0 && movedParts == 2) || unit.classId == 1 || unit.classId == 2) {
                                            unit.frameTick++;
                                        }

                                    }
                                    pos++;
                                }
                            }
                            // Effects are painted over all sprites.
                            for (int i = 0; i < eventQueue.size(); i++) {

                                ((Effect) eventQueue.elementAt(i)).paint(g);

                            }
                        } catch (Exception ignored) {
                        }

                        // The band is 40 pixels tall, starting 5 above the menu. The two lines
                        // mark its top row and bottom row (y-5 and y+34).
                        if (gameMenu != null && screenState == 16) {
                            // Status menu band in translucent packedColor, with the portrait drawn
                            // at both ends, mirrored on the right.
                            fillColorRect(g, packedColor, 0, gameMenu.y - 5, screenWidth, 40);
                            g.setColor(highlightColor);
                            g.drawLine(0, gameMenu.y - 5, screenWidth, gameMenu.y - 5);
                            g.drawLine(0, gameMenu.y + 34, screenWidth, gameMenu.y + 34);
                            gameMenu.paint(g);
                            g.drawImage(portraitImage, gameMenu.x - 5, gameMenu.y + 7, Graphics.TOP | Graphics.LEFT);
                            drawImageDirect(g, portraitImage, gameMenu.x + gameMenu.getWidth() - 1, gameMenu.y + 7, flipHorizontal);
                        }

                        if (areaName != null) {
                            g.setColor(yellowColor);
                            g.drawString(areaName, 2, 2, Graphics.TOP | Graphics.LEFT);
                        }

                        if (bagMenu != null) {
                            paintItemInfo(g);
                        }
                    }
                    break;
                }


            case 1:
                // Music prompt: the question in the middle and the two soft-key answers in the
                // bottom corners.
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                g.drawString("是否开启音乐", screenWidth >> 1, screenHeight / 2, Graphics.HCENTER | Graphics.BASELINE);
                g.drawString("关", screenWidth / 20 * 18, screenHeight / 20 * 18, Graphics.TOP | Graphics.LEFT);
                g.drawString("开", screenWidth / 20, screenHeight / 20 * 18, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }


        switch (screenState) {
            case 22:
                memberMenu.paint(g);
                break;
            default:
                break;
        }

        switch (screenState) {
            case -50:
                activeDialog.paint(g);
                break;
            case 9:
                {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // Before a script has a body start there is nothing to measure, and returning
                    // also avoids dividing by 0.
                    if (scriptBodyStart <= 0) {
                        return;
                    }
                    g.setColor(0xFFDC00);
                    int barWidth = 0;
                    // Progress up to 75 pixels. Example: cursor 10 of 30 gives 25.
                    barWidth = scriptCursor * 75 / scriptBodyStart;
                    if (barWidth > 75) {
                        barWidth = 75;
                    }

                    if (scriptLines != null) {
                        g.fillRect(24, 24 + screenHeight / 2, barWidth, 10);
                    }
                    drawPanel(g, 22, 24 + screenHeight / 2, 80, 11, false);
                    // menuIcons[0] must hold at least three images, because blinkTick%3 picks
                    // the marker frame.
                    int frame = blinkTick % 3;
                    int markerX = scriptCursor * 80 / scriptBodyStart;
                    if (markerX > 80) {
                        markerX = 80;
                    }

                    if (scriptLines != null) {
                        drawImageDirect(g, menuIcons[0][frame], 18 + markerX, 24 + screenHeight / 2 - 30, flipHorizontal);
                    }
                    break;
                }

            case 12:
                {
                    // The speaker is looked up by name among all sprites; without a match no
                    // portrait is drawn and the name box is narrower.
                    int speakerId = findUnitByName(speakerName);
                    int portraitWidth = 0;
                    Unit speaker = null;
                    if (speakerId >= 0) {
                        speaker = getFighterById(speakerId);
                        portraitWidth = speaker.width;
                    }
                    drawPanel(g, 2, screenHeight - 42, screenWidth - 4, 41, true);
                    drawPanel(g, 2, screenHeight - 66, measureText(speakerName, font) + portraitWidth + 14, 25, true);
                    if (speakerId >= 0) {
                        g.setClip(6, screenHeight - 62, speaker.width, 18);
                        int frame = 0 * speaker.frameStep;
                        if (frame >= speaker.frames.length) {
                            frame = speaker.frames.length - 1;
                        }

                        // The riding hero is drawn at x -8 instead of 6, inside the same clip.
                        if (speaker.classId == 0 && ridingDragon) {
                            drawImageAt(g, speaker.frames[frame], -8, screenHeight - 62);
                            g.setClip(0, 0, screenWidth, screenHeight);
                        } else {
                            g.drawImage(speaker.frames[frame], 6, screenHeight - 62, Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, screenWidth, screenHeight);
                        }
                    }

                    drawOutlinedText(g, speakerName, 8 + portraitWidth + 3, screenHeight - 61, textColor, 0);

                    int shown = 0;
                    // At most two lines are shown, starting at firstDialogueLine, 16 pixels apart.
                    for (int line = firstDialogueLine; line < dialogueLines.length; line++) {
                        drawOutlinedText(g, dialogueLines[line], 9, (screenHeight - 36) + (line - firstDialogueLine) * 16, 0, textColor);
                        if (++shown >= 2) {
                            break;
                        }

                    }
                    g.drawImage(nextArrowImage, screenWidth / 2, (screenHeight - 12) + arrowBob, Graphics.TOP | Graphics.LEFT);
                    break;
                }

            case 14:
            case 37:
                if (skillMenu != null) {
                    skillMenu.paint(g);
                    int panelX = skillMenu.x;
                    int panelY = skillMenu.y;
                    // partyIndex must be a valid index into activeFighters.
                    String name = ((Unit) activeFighters.elementAt(partyIndex)).name;
                    drawPanel(g, panelX, panelY - 25, font.stringWidth(name) + 4, 24, true);
                    drawOutlinedText(g, name, panelX + 2, panelY - 22, highlightColor, textColor);
                    // One icon per party member; the current member gets a frame around its icon.
                    for (int slot = 0; slot < menuIcons[1].length; slot++) {
                        if (slot == partyIndex) {
                            drawPanel(g, skillMenu.x + slot * (menuIcons[1][slot].getWidth() + 2) + 3, skillMenu.y + 3, menuIcons[1][slot].getWidth() + 4, menuIcons[1][slot].getHeight() + 4, false);
                        }

                        g.drawImage(menuIcons[1][slot], skillMenu.x + slot * (menuIcons[1][slot].getWidth() + 2) + 5, skillMenu.y + 5, Graphics.TOP | Graphics.LEFT);
                    }

                }
                if (messagePanel != null) {
                    if (dialogVisible) {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    // When messageTick is 0 the panel shows only if messageLines has entries, so
                    // messageLines must be non-null then.
                    if ((messageTick == 0 && messageLines.length > 0)
                            || messageTick > 0) {
                        if (messageTick % 6 == 3) {
                            messagePanel.y = screenHeight - messageElapsed * 2 / 100;
                        }
                        messagePanel.paint(g);
                        // The next-page arrow shows only for messages that wait for a key, outside
                        // the shop and the skill list.
                        if (messageDuration <= 0 && lastState != 126 && screenState != 37) {
                            g.drawImage(nextArrowImage, (messagePanel.x + messagePanel.getWidth()) - 10, (messagePanel.y + messagePanel.getHeight()) - 18 + blinkTick % 3, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                break;

            case 18:
                if (pauseMenu != null) {
                    pauseMenu.paint(g);
                }
                break;

            case 19:
            case 23:
            case 32:
            case 38:
                // Set on every repaint of the battle states; the item list (23) counts only when
                // it was opened from the battle.
                isWaiting = screenState != 23 || lastState == 19;
                if (screenState == 19 || screenState == 32 || screenState == 38
                        || (lastState == 19 && (screenState == 23 || screenState == 22))) {
                    // The battle is drawn over the map buffer, with menus and boxes on top.
                    paintBuffer(g);

                    g.setColor(highlightColor);
                    drawScene(g);
                    if (showingResult && choiceMenu != null) {
                        choiceMenu.paint(g);
                    }
                    if (actionMenu != null) {
                        // Painting an open action menu stops the battle tick, so charging pauses
                        // while the player chooses.
                        battleRunning = false;
                        actionMenu.paint(g);
                    }
                    if (screenState == 32) {
                        skillMenu.paint(g);
                    }
                    if (bagMenu != null) {
                        paintItemInfo(g);
                    }
                    if (messagePanel != null) {
                        messagePanel.paint(g);
                        // In battle the message timer counts frameDelay per repaint and closes the
                        // message at messageDuration.
                        messageElapsed += frameDelay;
                        if (messageElapsed >= messageDuration) {
                            messageElapsed = 0;
                            messagePanel = null;
                            System.gc();
                            if (lastState == 19 && actionMenu != null) {
                                actionMenu.reset();
                            }
                            if (lastState == 32 && skillMenu != null) {
                                skillMenu.reset();
                            }
                        }
                    }
                    if (choiceBox != null) {
                        choiceBox.paint(g);
                    }
                    if (actionMenu != null && screenState != 23) {
                        g.setColor(0);
                        g.drawString("按#键购买道具", 1, 1, 0);
                        g.setColor(0xFFFFFFFF);
                        g.drawString("按#键购买道具", 0, 0, 0);
                    }
                }
                break;

            // Equipment screen: member icons, coins, stats, worn items and the info panel of the
            // chosen slot.
            case 20:
                {
                    drawPanel(g, 0, 0, screenWidth, screenHeight, true);
                    for (int slot = 0; slot < menuIcons[1].length; slot++) {
                        if (slot == partyIndex) {
                            drawPanel(g, 7 + slot * 18 - 2, 5, menuIcons[1][slot].getWidth() + 4, menuIcons[1][slot].getHeight() + 4, false);
                        }

                        g.drawImage(menuIcons[1][slot], 7 + slot * 18, 7, Graphics.TOP | Graphics.LEFT);
                    }

                    g.drawImage(menuImages[2], 7, 40, Graphics.TOP | Graphics.LEFT);
                    drawOutlinedText(g, ((Unit) activeFighters.elementAt(partyIndex)).name, 70, 5, highlightColor, textColor);
                    g.drawImage(menuImages[3], 60, 23, Graphics.TOP | Graphics.LEFT);
                    equipMenu.paint(g);
                    g.drawImage(menuImages[1], 7, 28, Graphics.TOP | Graphics.LEFT);
                    drawDigits(g, digitImage, (new StringBuffer()).append(coins).append("").toString(), 26, 28, 6, 0);
                    // Indexes arrays of length 3, so role must be 0 to 2.
                    byte role = ((Unit) activeFighters.elementAt(partyIndex)).classId;
                    int[] stats = {
                            levels[role], experience[role], attack[role], defense[role], chargeRate[role], hp[role], mp[role],
                            maxHp[role], maxMp[role]
                    };
                    // the last two entries are the maximums shown after the two "current/max" rows
                    for (int row = 0; row < stats.length - 2; row++) {
                        // Rows 0 to 4 show a single value. Rows 5 and 6 pair with the entries two
                        // places later: hp/maxHp and mp/maxMp.
                        if (row < 5) {
                            drawDigits(g, digitImage, (new StringBuffer()).append(stats[row]).append("").toString(), 29, 42 + 12 * row, 6, 0);
                        } else {
                            drawDigits(g, digitImage, (new StringBuffer()).append(stats[row]).append("/").append(stats[row + 2]).toString(), 29, 42 + 12 * row, 6, 0);
                        }
                    }

                    if (equipInfoPanel != null) {
                        equipInfoPanel.paint(g);
                    }
                    // The info panel closes when equipInfoTicks, counted by run while it shows,
                    // reaches exactly 25.
                    if (equipInfoTicks == 25) {
                        if (equipInfoPanel != null) {
                            equipInfoPanel = null;
                            System.gc();
                        }
                        equipInfoShown = false;
                    }
                    break;
                }

            case 75:
                settingsMenu.paint(g);
                break;

            case 120:
                if (dragonMenu != null) {
                    dragonMenu.paint(g);
                }
                break;

            case 121:
                if (dismountMenu != null) {
                    dismountMenu.paint(g);
                }
                break;

            case 122:
                if (innMenu != null) {
                    innMenu.paint(g);
                }
                break;

            case 124:
                drawOutlinedText(g, (new StringBuffer()).append("短信购买每次").append(SmsBilling.priceText).toString(), 0, screenHeight - 25, 0, 0xffff00);
                if (exitDialog != null) {
                    exitDialog.paint(g);
                }
                break;

            case 125:
                drawOutlinedText(g, (new StringBuffer()).append("短信购买每次").append(SmsBilling.priceText).toString(), 0, screenHeight - 25, 0, 0xffff00);
                if (storeBg != null) {
                    storeBg.paint(g);
                }
                break;

            default:
                break;
        }


        switch (screenState) {
            case 100:
                g.setColor(textColor);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Splash screen; it keeps asking for repaints until run moves to state 1.
                if (buttonImage != null) {
                    g.drawImage(buttonImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                repaint();
                break;

            case 101:
                {
                    g.drawImage(iconImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    String label = titleMenu.labels[titleMenu.getSelectedIndex()];
                    int labelWidth = measureText(label, font);
                    int labelX = (screenWidth - labelWidth) / 2;
                    // The arrows on both sides of the chosen entry bob by one pixel with
                    // animFrame.
                    g.drawImage(menuArrowImage, (labelX - 12) + animFrame % 3, 108, Graphics.TOP | Graphics.LEFT);
                    drawImageDirect(g, menuArrowImage, (labelX + 5) - animFrame % 3 + labelWidth, 108, flipHorizontal);
                    if (titleMenu.getSelectedIndex() == titleMenu.emptyIndex) {
                        drawOutlinedText(g, "没有存档", labelX, 106, 0, yellowColor);
                    } else {
                        drawOutlinedText(g, label, labelX, 106, 0, textColor);
                    }
                    break;
                }

            case 102:
                g.setColor(backgroundColor);
                g.fillRect(0, 0, screenWidth, screenHeight);
                textPanel.paint(g);
                break;

            case 126:
                shopMenu.paint(g);
                break;

            case 127:
                drawOutlinedText(g, (new StringBuffer()).append("每条短信收费").append(SmsBilling.priceText).toString(), 0, screenHeight - 29, 0, 0xffff00);
                drawOutlinedText(g, "不含信息费", 0, screenHeight - 15, 0, 0xffff00);
                popupPanel.paint(g);
                break;

            default:
                break;
        }
    }


	/**
	 * Draws the battle: enemies, then the party, with the current phase's lunge or number, then
	 * the active skill and all effects. Several skill cases call onPhaseEnd(58) from here, so
	 * those skills end on a repaint.
	 */
	public void drawScene(Graphics g) {
		Unit[] sideUnits ;
		int sideX,sideY;
		String amountText;
		if (showingDamage) {
				// targetsParty picks the sign, the target side and its base point; the number rises
				// 2 px per animation step.
				amountText = new StringBuffer()
				.append(targetsParty?"+":"-")
				.append(attackPower).toString();
				sideUnits = targetsParty?battleParty : enemies;
				sideX = targetsParty?partySideX:enemySideX;
				sideY = targetsParty?partySideY - hpImage.getHeight() - 10 : enemySideY;
				// The target is drawn first; the loop at the end draws the other living enemies.
				if(!targetsParty)enemies[targetIndex].draw(g, slotOffsetX[targetIndex], slotOffsetY[targetIndex]);
				// After a skill (attackDone), area skills show the number on every living unit of
				// the target side and others on the target only.
				if(attackDone){
					switch(effectIndex){
					case 1:
					case 3:
					case 6:
					case 7:
					case 10:
						for (int i = 0; i < sideUnits.length; i++) {
							if (!sideUnits[i].dead) {
								if(animStep==1&&!targetsParty)sideUnits[i].playAnim(3);
								drawOutlinedText(g,amountText, sideX + slotOffsetX[i] + 5,sideY + slotOffsetY[i] - 5 - animStep * 2, 0,textColor);
							}
						}
						break;
					default:
						if(animStep==1&&!targetsParty)sideUnits[targetIndex].playAnim(3);
						drawOutlinedText(g,amountText, sideX + slotOffsetX[targetIndex] + 5,sideY + slotOffsetY[targetIndex] - 5 - animStep * 2, 0,textColor);
						break;
					}
				}else{
					if(animStep==1)enemies[targetIndex].playAnim(3);
					drawOutlinedText(g,new StringBuffer()
					.append("-")
					.append(attackPower).toString(), enemySideX
					+ slotOffsetX[targetIndex] + 5, enemySideY
					+ slotOffsetY[targetIndex] - 5 - animStep * 2, 0,textColor);
				}
				
	    	for (int i = 0; i < enemies.length; i++) {
					if((targetsParty||i!=targetIndex)&&enemies[i].hp>0)
							enemies[i].draw(g, slotOffsetX[i], slotOffsetY[i]);
				}
		} else if (enemyLunging) {
		if(animStep/1>=6){
			for (int i = 0; i < enemies.length; i++) {
				if(i==readyEnemies[0]||enemies[i].hp<=0){
					if(animStep==8)enemies[readyEnemies[0]].spriteMode = 1;
					// When the count first reaches 6 it is pushed back to 5 up to pauseTicks
					// times, so the step-5 pose shows two extra ticks; step 9 rearms the hold.
					if(animStep==6&&pauseTicks>0){animStep-=1;pauseTicks-=1;}
					int savedStep = animStep;
					// The clamp only feeds the position maths; the real step is kept in savedStep
					// and restored below, so the frame counter keeps running.
					if((animStep/1)>=7)animStep=7;
					// Example: step 5 gives -26, step 6 gives -19, step 7 and later 0. The x step
					// is 18 plus a third of targetDx per step past 5.
					int floatY=-27+(animStep/1-4)* (animStep/1-4)*(animStep/1-4);
					enemies[readyEnemies[0]].floatY=floatY;
					enemies[readyEnemies[0]].draw(g, centerX+(animStep/1-5)*18+ (animStep/1-5)*targetDx/3, centerY+(animStep/1-5)*18+(animStep/1-5)*targetDy/3+floatY);
					animStep=savedStep;
					if(animStep==9){enemies[readyEnemies[0]].spriteMode = 0;pauseTicks=2; }
				}else enemies[i].draw(g, slotOffsetX[i], slotOffsetY[i]);
		}
				
		}else{
			for (int i = 0; i < enemies.length; i++) {
			if(enemies[i].hp>0)enemies[i].draw(g, slotOffsetX[i], slotOffsetY[i]);}
		}
		} else {
			for (int i = 0; i < enemies.length; i++) {
			if(enemies[i].hp>0)enemies[i].draw(g, slotOffsetX[i], slotOffsetY[i]);}
		}
		sideUnits =battleParty;
			if(partyLunging){
			for (int i = 0; i < sideUnits.length; i++) {
				if(i==readyParty[0]){
					// Same hold as in the enemyLunging branch, but at step 4; rearmed at step 8.
					if(animStep==4&&pauseTicks>0){animStep-=1;pauseTicks-=1;}
					int savedStep = animStep;
					if((animStep/1)>=5)animStep=5;
					// Example: step 1 gives 0, step 3 gives -32, step 5 and later 0, since (s -
					// 3)^5 is 32 at both ends.
					int floatY=Math.abs((animStep/1-3)* (animStep/1-3)*(animStep/1-3)*(animStep/1-3)*(animStep/1-3))-32;
					sideUnits[readyParty[0]].floatY=floatY;
					sideUnits[readyParty[0]].draw(g,centerX-animStep*9-(animStep/1)*targetDx/5,centerY-animStep*9-(animStep/1)*targetDy/5+floatY);
					animStep=savedStep;
					if(animStep==8){ pauseTicks=2;}
				}else {if(!sideUnits[i].dead)sideUnits[i].draw(g, slotOffsetX[i], slotOffsetY[i]);	}
			}
			} else {
			 if(showingPartyDamage){
				// The enemy's hit shows as a number rising 2 pixels per tick above the defender.
				if(animStep==1)sideUnits[defenderIndex].playAnim(3);
			drawOutlinedText(g, new StringBuffer()
					.append("-").append(damage).toString(),
					partySideX + slotOffsetX[defenderIndex],
					partySideY + slotOffsetY[defenderIndex]
							- hpImage.getHeight() - 10 - animStep * 2, 0,textColor);
				   for (int i = 0; i < sideUnits.length; i++) {
							if(!sideUnits[i].dead)
							sideUnits[i].draw(g, slotOffsetX[i], slotOffsetY[i]);
					}
			}else{
			for (int i = 0; i < sideUnits.length; i++) {
				if(!sideUnits[i].dead)
				sideUnits[i].draw(g, slotOffsetX[i], slotOffsetY[i]);
			}}
		}

		if(effectActive){
			int effectPhase=58;
			// The skill name shows at the top left while its effect runs.
			drawOutlinedText(g,skillNames[effectIndex], 5, 5, backgroundColor,highlightColor);
			switch(effectIndex){
			case 0:{
				int num=30;
				// Skill 0: at step 1, 30 particles start at random points and fly toward the
				// target a tenth of the distance per tick; the phase ends after step 16.
				if(animStep==1){
					if(effectImages==null)break;
					Effect effect = new Effect(effectImages, num);
				for(int i=0;i<num;i++){
					int x = Math.abs(random.nextInt() % (screenWidth));
					int y = Math.abs(random.nextInt() % (screenHeight));
					effect.setParticle(i, x,y,(partySideX + slotOffsetX[targetIndex]-x)/10,(partySideY + slotOffsetY[targetIndex]-y)/10,15);
				}
				eventQueue.addElement(effect);}
				if(animStep>16)onPhaseEnd(effectPhase);
				break;
			}
			case 1:{
				// effect images rise in four steps
				int rise=(animStep-1)%4;
				for(int i=0;i<6;i++){
					int t=Math.abs(random.nextInt()%3);
					for(int m=0;m<battleParty.length;m++){
						if(battleParty[m].dead)continue;
						if(effectImages[t]==null)continue;
					// The effect image must be narrower than the member's sprite, or the modulo
					// divisor is zero and the call throws.
					int x=Math.abs(random.nextInt()%(battleParty[m].width-effectImages[t].getWidth()));
					g.drawImage(effectImages[t], partySideX+slotOffsetX[m]+x, partySideY+slotOffsetY[m]+battleParty[m].height-effectImages[t].getHeight()-rise*8,
					Graphics.TOP | Graphics.LEFT);
				}}
				if(animStep>5*4)onPhaseEnd( effectPhase);
				break;
			}
			case 2:{
				int offsetX=Unit.particleStartX;
				int x=targetIndex;
				int num=4;
				if(effectImages[0]==null)break;
			Effect effect = new Effect(effectImages[0], num);
			for(int i=0;i<num;i++){
				// Skill 2 adds four particles on every repaint until the phase ends after step 9.
				effect.setParticle(i, offsetX+slotOffsetX[x] + random.nextInt()%30, 0,0, random.nextInt()%20,10);
			}
			eventQueue.addElement(effect);		
				if(animStep>1*9)onPhaseEnd( effectPhase);
				break;
			}
			case 3:{
				int x0=partySideX;
				int y=partySideY;
			int m=readyParty[0];
			int dir=-1;
			int offsetY=0;
				// Skill 3: the image rises over the caster on steps 2 and 3, then at step 4
				// fifteen particles fly from above; the phase ends after step 13.
				if(animStep<4){
					if(animStep>=2)offsetY=-55;
					if(effectImages[0]!=null)
					g.drawImage(effectImages[0],x0+slotOffsetX[m],y+offsetY+slotOffsetY[m]-30,
					Graphics.TOP | Graphics.LEFT);
				}else if(animStep==4){
					int num = 15 ;
					if(effectImages[1]==null)break;
				Effect effect = new Effect(effectImages[1], num);
				for(int i=0;i<num;i++){
					effect.setParticle(i, 
						x0+slotOffsetX[m], y+slotOffsetY[m]-85,dir*(Math.abs(random.nextInt() % 10)+10),Math.abs(random.nextInt() % 10)+5,10);
				}
				eventQueue.addElement(effect);}
				if(animStep>13/1)onPhaseEnd( effectPhase);
				break;
			}
			case 4:{
				int x1=enemySideX;
				int y1=enemySideY;
				int unit=this.targetIndex;
				int num=20;
				// Skill 4: twenty copies at random spots each repaint; steps 7 and 8 stamp four
				// copies on the target.
				for(int i=0;i<num;i++){
					if(effectImages[0]==null)break;
					int x=Math.abs(random.nextInt() % (screenWidth-effectImages[0].getWidth()));
					int y=Math.abs(random.nextInt() % (screenHeight-effectImages[0].getHeight()));
					g.drawImage(effectImages[0],x,y,
					Graphics.TOP | Graphics.LEFT);
					}
				if(animStep==7||animStep==8){
					int[] offsetX1={0,16,0,16};
					int[] offsetY1= {0,0,-8,-8};
					int t=1;
					if(animStep==8)t=2;
					for(int i=0;i<offsetX1.length;i++){
						if(effectImages[t]==null)continue;
					g.drawImage(effectImages[t],x1+slotOffsetX[unit]+offsetX1[i],y1+slotOffsetY[unit]+offsetY1[i],
						Graphics.TOP | Graphics.LEFT);
					}
				}
				
				if(animStep>8)onPhaseEnd( effectPhase);
				break;
			}
			case 5:{
				// Skill 5: every third frame flashes white, the image flips each step and moves
				// toward the target after step 4.
				if((animFrame % 3) == 1){
				g.setColor(textColor);
				g.fillRect(0, 0,screenWidth,screenHeight);}
				int x_=partySideX;
				int y=partySideY;
				int m=readyParty[0];
				int dir=1;
				int flipFlag=animStep%2==0?0:flipHorizontal;
				if(animStep<=4){
					if(effectImages[0]!=null)
				drawImageDirect(g,effectImages[0],
					x_+slotOffsetX[m],y+slotOffsetY[m]-10,
					flipFlag);
				}else {
					if(effectImages[0]!=null)
					drawImageDirect(g,effectImages[0], 
						centerX-(dir)*(animStep-4)*11-(animStep-4)*targetDx/5,
						centerY-10-(dir)*(animStep-4)*11-(animStep-4)*targetDy/5,
						flipFlag);
				}
				if(animStep>9)onPhaseEnd( effectPhase);
				break;
			}
			case 6:
			if(effectActive){
				// shift the trail one step and move its head to the left
				int  n=waveOffsetY[waveOffsetY.length - 1];
				  for (int i = waveOffsetX.length - 1; i > 0; i--) {
					  waveOffsetX[i] = waveOffsetX[i - 1];
					  waveOffsetY[i] = waveOffsetY[i - 1];
				  }
				 waveOffsetX[0] = waveOffsetX[0] - 6;
				 waveOffsetY[0] = n;			
				  for (int i = 0; i < waveOffsetX.length; i++) {
						int t=1;
						int offsetX=0;
						if(i==0){t=0;offsetX=-25;}
					if(effectImages[t]==null)continue;
				  g.drawImage(effectImages[t], 
				  centerX+ waveOffsetX[i]+offsetX,
				  centerY+ waveOffsetY[i],
				  Graphics.TOP | Graphics.LEFT);
				  }
			  }
				if(animStep>20)onPhaseEnd( effectPhase);
				break;
			case 7:
				for(int i=enemies.length-1;i>=0;i--){
					int t=1;
					int[] offsetX1={-16,0,16,32};
					int[] offsetY1= {-8,0,8,16};
					// Skill 7 stamps four images on every enemy, with image 0 on steps 1, 4, 7 and
					// 10.
					if((animStep-1)%3==0)t=0;
				for(int i1=0;i1<offsetX1.length;i1++){
					if(effectImages[t]==null)continue;
				g.drawImage(effectImages[t],enemySideX+slotOffsetX[i]+offsetX1[i1],
				enemySideY+slotOffsetY[i]+offsetY1[i1]
				,Graphics.TOP | Graphics.LEFT);
				}}
				if(animStep>12)onPhaseEnd( effectPhase);	
				break;
			case 8:{
				int baseX=enemySideX;
				int baseY=enemySideY;
				int dir=1;
				int offsetX=0;
				// Skill 8 has three parts: up to step 5 a volley flies toward the target, steps 6
				// and 7 strike every enemy, and later four images spread out from the enemy
				// anchor.
				if(animStep<=5){
					int[] offsetX1={0,16,-16};
					int[] offsetY1={0,-8,8};
					int t=animStep%2;
					for(int i=0;i<offsetX1.length;i++){
					if(effectImages[t]==null)continue;
					g.drawImage(effectImages[t],
							   centerX-(dir)*animStep*16-(dir)*(animStep*targetDx)/5+offsetX1[i],
							   centerY-5-(dir)*animStep*4-(dir)*(animStep*targetDy)/5+offsetY1[i],
							   Graphics.TOP | Graphics.LEFT);
					}
				}else if(animStep<=7){
					for(int i=enemies.length-1;i>=0;i--){
						int t=1;
						int[] offsetX1={0,16};
						int[] offsetY1= {0,8};
						if(animStep%2==0)t=0;
					for(int i1=0;i1<offsetX1.length;i1++){ 
						if(effectImages[t]==null)continue;
					g.drawImage(effectImages[t],baseX+slotOffsetX[i]+offsetX1[i1],
						baseY+slotOffsetY[i]+offsetY1[i1]
					,Graphics.TOP | Graphics.LEFT);
					}}
				}else{
					int t=1;
					if(animStep%2==0)t=0;
					int[] offsetXs = { 32, 32, -32, -32 };
					int[] offsetYs = { 16, -16, 16, -16 };
					for(int i = 0 ;i<offsetXs.length;i++){
					if (i / 2 == 0)
						offsetXs[i] = offsetXs[i]+(animStep - 7) * 16;
					else
						offsetXs[i] = offsetXs[i]-(animStep - 7) * 16;
					if (i % 2 == 0)
						offsetYs[i] = offsetYs[i]+(animStep - 7) * 8;
					else
						offsetYs[i] = offsetYs[i]-(animStep - 7) * 8;
					if(effectImages[t]==null)continue;
					g.drawImage(effectImages[t], baseX+offsetXs[i], baseY+offsetYs[i],
							Graphics.TOP | Graphics.LEFT);}
				}
				if(animStep>16)onPhaseEnd( effectPhase);
				break;
			}
			case 9:{
				int x=enemySideX;
				int y=enemySideY;
				int unit=this.targetIndex;
				// Skill 9 falls 5 pixels a step onto the target, and step 4 adds forty sparks.
				if(effectImages[0]!=null)
				g.drawImage(effectImages[0],x+slotOffsetX[unit],animStep*5+slotOffsetY[unit],
					Graphics.TOP | Graphics.LEFT);
				if(animStep==4){
			Image[] sparkImages = new Image[2];
			sparkImages[0] = altResourceLoader.readImage("/mg01.i");
			sparkImages[1] = altResourceLoader.readImage("/mg02.i");
				int num = 40;
				Effect effect = new Effect(sparkImages, num);
				for(int i=0;i<num;i++){
					effect.setParticle(i, x+slotOffsetX[unit], y+slotOffsetY[unit], random.nextInt() % 10,random.nextInt() %10,20 );
				}
				eventQueue.addElement(effect);}
				if(animStep>4)onPhaseEnd( effectPhase);
				break;
			}
			default:
				break;
			}
		}
		for (int i = 0; i < eventQueue.size(); i++) {
			((Effect) eventQueue.elementAt(i)).paint(g);
		}
	}

	public int findUnitIndex(int classId,int source) {
		// source == 0 searches the active fighters and any other value searches all sprites; the
		// result is a position in that vector, or -1.
		Vector units=source==0?activeFighters:allSprites;
		for (int i = 0; i < units.size(); i++) {
			if (classId == ((Unit) units.elementAt(i)).classId) return i;
		}
		return -1;
	}

	/**
	 * Returns the unit's id, not its list position; getFighterById turns an id back into a unit.
	 */
	public int findUnitByName(String s) {
		for (int i = 0; i < allSprites.size(); i++) {
			if (s.compareTo(((Unit) allSprites.elementAt(i)).name) ==0)
				return ((Unit) allSprites.elementAt(i)).id;
		}
		return -1;
	}

	/**
	 * One hero move in a direction code. It fires the event under the hitbox centre once on
	 * entering that tile, tries each cardinal part of the direction, records the trail, moves the
	 * companions and may start a random battle.
	 */
	public void movePlayer(int direction) {
		playerUnit.setDirection(direction);
		int tileNo = tileIndex(playerUnit.posX + playerUnit.offsetX+playerUnit.hitWidth/2,
				playerUnit.posY + playerUnit.offsetY+playerUnit.hitHeight/2);
		int eventIndex = findEventIndex(tileNo);
		// Events fire only when no script runs (gameState 5) and the tile changed since the last
		// move.
		if(eventIndex!=-1&&lastTile!=tileNo&&gameState==5){
			loadScript(resourceLoader,"/"+eventScripts[eventIndex]);
			gameState =3;
		}
		lastTile=tileNo;
		playerUnit.facing =direction;
        int blockerId=-1;
        movedParts=0;
		// Tries every cardinal part in turn; movedParts ends as the number of them that could be
		// placed.
		for (int i = 0; i < playerUnit.cardinalParts.length; i++) {
			playerUnit.setDirection(playerUnit.cardinalParts[i]);
			if (canPlace(playerUnit)) {
				moveHero(playerUnit.cardinalParts[i]);
				++movedParts;
			}else if(touchedUnitId!=0)blockerId=touchedUnitId;
		}
		touchedUnitId=blockerId;
		playerUnit.applyFacing( playerUnit.facing);
		recordTrail();
		updateFollowers();
			++stepsSinceBattle;
	// After minEncounterSteps steps a battle has one chance in 60 per move, when encounterFlag is
	// positive and the hero is not on an event tile.
	if(eventIndex==-1&&randomEncounters&&stepsSinceBattle>minEncounterSteps&&encounterFlag>0&& Math.abs(random.nextInt() %60)==0)startBattle();
	}

    /**
     * Tests whether unit p can take one step in p.direction: map bounds on its box, nine hitbox
     * points against passable tiles, then overlap with on-screen sprites. A bump while no script
     * runs can start a script as a side effect.
     */
    public boolean canPlace(Unit p) {
        if(p.id==0)targetTile=-1;
        blockedFlag=false;
        int x = p.posX + p.offsetX;
        int y = p.posY + p.offsetY;
        int nextX=p.posX;
        int nextY=p.posY;
        switch(p.direction){
            // Direction codes: 1 down, 2 left, 3 up, 4 right.
            case 1: y+=p.step; nextY+=p.step;break;
            case 2: x-=p.step; nextX-=p.step;break;
            case 3: y-=p.step; nextY-=p.step;break;
            case 4: x+=p.step; nextX+=p.step;break;
            default: break;
        }
        // The whole box must stay inside the map, ending at least one pixel before its far edges.
        if(nextX<0
				||nextY<0
				||nextX+p.width>=
				mapCols*tileWidth
				||nextY+p.height>=
				mapRows*tileHeight) {
			if(p.id==0) {
				touchedUnitId=-1;
			}
			return false;
		}
        if(!isUnitTilePassable(p,x + p.hitWidth/2,y)) return false;
        if(!isUnitTilePassable(p,x +p.hitWidth /2,y + p.hitHeight)) return false;
        if(!isUnitTilePassable(p,x,y + p.hitHeight/2)) return false;
        if(!isUnitTilePassable(p,x + p.hitWidth,y +p.hitHeight / 2)) return false;
        if(!isUnitTilePassable(p,x,y )) return false;
        if(!isUnitTilePassable(p,x + p.hitWidth,y )) return false;
        if(!isUnitTilePassable(p,x + p.hitWidth, y + p.hitHeight)) return false;
        if(!isUnitTilePassable(p,x, y + p.hitHeight)) return false;
        if(!isUnitTilePassable(p,x + p.hitWidth /2, y + p.hitHeight / 2)) return false;
        boolean noCollision=true;
        //检测所有单位的碰撞
		for (int i = 0; i < allSprites.size(); i++) {
            Unit s = (Unit) allSprites.elementAt(i);
            // Floating sprites are ignored, except the player at index 0.
            if (s.floating&&i>0) continue;
			if (s.equals(p)) continue;
			if(!isOnScreen((Unit) allSprites.elementAt(i))) continue;
            if(s.containsPoint(x,y)) noCollision=false;
            else if(s.containsPoint(x+p.hitWidth,y)) noCollision=false;
            else if(s.containsPoint(x,y+p.hitHeight)) noCollision=false;
            else if(s.containsPoint(x+p.hitWidth,y+p.hitHeight)) noCollision=false;
            else if(s.containsPoint(x+p.hitWidth /2,y+p.hitHeight/2)) noCollision=false;
            if (!noCollision){
               // A moving unit with triggersEvent that touches the player runs its own script.
               if(!p.equals(playerUnit)&&i==0&&p.triggersEvent&&p.hp>0&&gameState==5&&actionMenu==null) {
                   touchedUnitId=p.id;
					if (playerUnit.hp > 0) loadScript(resourceLoader, p.script);
				   gameState =3;
               }
                // The player bumping a selectable unit turns it to the player's direction and runs
                // its script.
                if(p.equals(playerUnit)) {
                    touchedUnitId =s.id;
                	Unit e=getFighterById(touchedUnitId);
                	if(e!=null&&gameState==5&&actionMenu==null&&e.selectable) {
						e.setDirection(playerUnit.direction);
						if (playerUnit.hp > 0) loadScript(resourceLoader, e.script);

						gameState = 3;
					}
                }
               return false;
            }
		}
		if (noCollision) return true;
		return false;
	}

	/**
	 * Tests one point's tile and records it in targetTile when p is the player.
	 */
	public boolean isUnitTilePassable(Unit p,int x,int y){
		int tileNo = tileIndex(x, y);
		if(p.id==0) targetTile=tileNo;
		if (!isPassable(tileNo)) {
			blockedFlag=true;
			return false;	
		}
		return true;
	}

///////////////////////////////系统设置//////////////////////////////////////
	public void refreshSettingLabels() {
		String soundLabel=onOffLabels[0];
		if(settingsData[0]==0)soundLabel=onOffLabels[1];
		settingLabels[0]="音效：";
		settingsMenu.labels[0]= new StringBuffer()
		.append(settingLabels[0]).append(soundLabel).toString();
		String vibraLabel=onOffLabels[0];
		if(settingsData[1]==0)vibraLabel=onOffLabels[1];
		settingLabels[1]="振动：";
		settingsMenu.labels[1]= new StringBuffer()
		.append( settingLabels[1]).append(vibraLabel).toString();
	}

///////////////////////////////底层方法//////////////////////////////////////
    public void moveUnit(Unit p, byte direction) {
    	if(!p.selectable||!p.movable	) return;
    	switch( direction){
    	case 1: p.posY+=p.step/2; break;
    	case 2: p.posX-=p.step; break;
    	case 3: p.posY-=p.step/2; break;
    	case 4: p.posX+=p.step; break;
    	default: break;
    	}
    	++p.moveCount;
    }

	// a tile is blocked when its first cell byte is zero or any cell byte is negative
	public boolean isPassable(int tileNo) {
		// Tile numbers out of range throw here and count as passable.
		try {
			 if(mapData[tileNo*bytesPerCell+4]==0)return false;
			 for(int j=0;j<bytesPerCell;j++){
				 if((mapData[tileNo*bytesPerCell+j+4]<0)) return false;
			 }
			 return true;
			} catch (Exception e) {}
			return true;
	}

	/**
	 * Example: point (40, 20) with 16-pixel tiles on a 10-column map is row 1, column 2, tile 12.
	 */
	public int tileIndex(int x, int y) {
		return (y / tileHeight) * mapCols + x / tileWidth;
	}

	/**
	 * True when the unit's box overlaps the visible part of the map, which starts at the absolute
	 * scroll values.
	 */
	public boolean isOnScreen(Unit p){
		if ((p.posX + p.width        > Math.abs(scrollX)&&
        	 p.posY + p.height		 > Math.abs(scrollY)&&
        	 p.posX                  < Math.abs(scrollX) + screenWidth&&
        	 p.posY                  < Math.abs(scrollY) + screenHeight)) return true;
		return false;
	}

	/**
	 * Uses scrollMap's numbering (1 up, 2 right, 3 down, 4 left). True when the hero's screen
	 * centre has reached the middle that way, so the map scrolls only once the hero is centred.
	 */
	public boolean isUnitOnSide(int direction){
		int cx = playerUnit.drawX+playerUnit.width/2;
		int cy = playerUnit.drawY+playerUnit.height/2;
		switch(direction){
		case 2:
			if(cx<screenWidth/2) return false;
			return true;
		case 4:
			if(cx>screenWidth/2) return false;
			return true;
		case 3:
			if(cy<screenHeight/2) return false;
			return true;
		case 1:
			if(cy>screenHeight/2) return false;
			return true;
		}
		return true;
	}


    /**
     * Returns null for an unknown id or any error.
     */
    public Unit getFighterById(int id) {
        try {
            int index = indexOfFighter(id);
            if (index < 0) {
                return null;
            }
            return (Unit) allSprites.elementAt(index);
        } catch (Exception e) {
            return null;
        }
    }


    public int indexOfFighter(int id) {
        for (int j = 0; j < allSprites.size(); ++j) {
            if (((Unit) allSprites.elementAt(j)).id == id) {
                return j;
            }
        }

        return -1;
    }


    /**
     * 按方向滚动地图，越界时返回 false
     */
    public boolean scrollMap(int direction, int distance) {
        switch (direction) {
            case 1:
                // Up and down move half the distance, like vertical steps in moveUnit; up stops
                // when scrollY would rise above 0.
                if (scrollY + distance / 2 <= 0) {
                    scrollY += distance / 2;
                    viewY += distance / 2;
                    return true;
                }
                return false;
            case 2:
                // Subtracting distance on both sides means this test reduces to scrollX >
                // screenWidth - mapCols * tileWidth. For example, 128 - 20 * 16 = -192.
                if (scrollX - distance > screenWidth - mapCols * tileWidth - distance) {
                    scrollX -= distance;
                    viewX -= distance;
                    return true;
                }
                return false;
            case 3:
                // Down stops once the map's bottom edge reaches the screen's, the same test as
                // case 2 for rows.
                if (scrollY - distance / 2 > screenHeight - mapRows * tileHeight - distance / 2) {
                    scrollY -= distance / 2;
                    viewY -= distance / 2;
                    return true;
                }
                return false;
            case 4:
                if (scrollX + distance <= 0) {
                    scrollX += distance;
                    viewX += distance;
                    return true;
                }
                return false;
            default:
                return true;
        }
    }


    private void moveHero(int direction) {
        // Units number the directions 1 down, 2 left, 3 up, 4 right; isUnitOnSide and scrollMap
        // number them 1 up, 2 right, 3 down, 4 left.
        int scrollDir = (direction + 1) % 4 + 1;
        // Example: direction 4 gives (5 % 4) + 1 = 2. The map scrolls only when the hero is past
        // the centre that way and scrollMap succeeds; otherwise the hero moves within the screen.
        if (isUnitOnSide(scrollDir)) {
            if (scrollMap(scrollDir, playerUnit.step) == true) {
                playerUnit.step(direction);
            } else {
                playerUnit.moveInBounds(direction, 0, 0, screenWidth, screenHeight);
            }
        } else {
            playerUnit.moveInBounds(direction, 0, 0, screenWidth, screenHeight);
        }

    }


    /**
     * Opens a message box wrapped 40 pixels narrower than the screen and centred vertically, saves
     * the current screen in lastState, switches to state 14 and pauses the script until it closes.
     */
    public void showMessage(String text, int duration) {
        lastState = screenState;
        this.messageDuration = duration;
        messageLines = wrapText(text, screenWidth - 40);
        messagePanel = new MenuPanel(null, messageLines, 8, (screenHeight - messageLines.length * 17) / 2, messageLines.length, 1, screenWidth - 26);
        messagePanel.bordered = false;
        screenState = 14;
        gameState = 4;
    }


    /**
     * Starts a scripted move of activeFighterId in a direction; run moves it one step a tick until
     * moveStep passes moveLimit, with the script paused.
     */
    public void startMove(int direction, int steps) {
        moveDirection = direction;
        moveStep = 0;
        int speed = getFighterById(activeFighterId).step;
        if (activeFighterId != 0) {
            getFighterById(activeFighterId).direction = (byte) direction;
        }
        direction = steps * (tileWidth / speed) - 1;
        scriptMoving = true;           //在移动中的标志
        gameState = 4;
    }


    /**
     * Opens the inn question on state 122; the choice arrives in onMenuSelected.
     */
    public void showInnMenu() {
        String args[] = new String[innOptions.length];
        for (int i = 0; i < innOptions.length; i++) {
            args[i] = innOptions[i];
        }
        innMenu = new MenuPanel(null, args, 0, 40, 2, 1, 75);
        screenState = 122;
    }


    public void showDismountMenu() {
        String args[] = new String[dismountOptions.length];
        for (int i = 0; i < dismountOptions.length; i++) {
            args[i] = dismountOptions[i];
        }
        dismountMenu = new MenuPanel(null, args, 0, 40, 2, 1, 75);
        screenState = 121;
    }


    public void showDragonMenu() {
        String args[] = new String[dragonOptions.length];
        for (int i = 0; i < dragonOptions.length; i++) {
            args[i] = dragonOptions[i];
        }
        dragonMenu = new MenuPanel(null, args, 0, 40, 2, 1, 75);
        screenState = 120;
    }


    /**
     * Mode 0 clears the scene and returns to the title screen. Mode 1 clears it and only sets
     * musicStarted. Any other mode resumes play with screenState 11.
     */
    public void clearScene(int mode) {
        if (mode == 0 || mode == 1) {
            loadedPackName = " ";
            tileImages = null;
            eventScripts = null;
            gameMenu = null;
            areaName = null;
            innMenu = null;
            dismountMenu = null;
            dragonMenu = null;

            clearImageCache();
            mapData = null;

            scriptLines.removeAllElements();
            scriptCursor = -1;
            System.gc();
            if (mode == 0) {
                if (bgMusic != null) {
                    bgMusic.release();
                }
                musicStarted = false;
                loadTitleResources();
            } else {
                musicStarted = true;
            }
        } else {
            // Any other mode ends a talk: the touched unit must still exist, and the script state
            // returns to free play.
            this.clearDialog();
            if (getFighterById(touchedUnitId).facesPlayer == true) {
                // 队长与主角朝向一致
                getFighterById(touchedUnitId).setDirection(playerUnit.direction);
            }
            gameState = 5;
            screenState = 11;
        }
    }


    /**
     * Adds value to coins and optionally shows how much was gained.
     */
    public void addCoins(int value, boolean showMessage) {
        coins += value;
        if (showMessage) {
            showMessage("得到：" + String.valueOf(value) + "金币", 800);
        }
    }


    public Unit addFighter(int fighterType, int direction, int x, int y, boolean inParty, boolean facesPlayer, String script, String name) {
        // Ids count up from fighterSerial and are never reused, not even after removeFighter.
        fighterSerial += 1;
        gameState = 4;
        Unit fighter = new Unit(fighterType, fighterSerial);
        fighter.setDirection(direction);
        fighter.visible = true;
        fighter.inParty = inParty;
        fighter.facesPlayer = facesPlayer;
        fighter.script = script;
        fighter.name = name;
        fighter.posX = x * tileWidth;
        fighter.posY = y * tileHeight;

        // When restoring a save, a fighter overlapping the saved hero position moves one tile
        // down, or one tile up from where it started when the lower spot is blocked.
        if (restorePending) {
            if (fighter.containsPoint(savedX + playerUnit.offsetX, savedY + playerUnit.offsetY)
                    || fighter.containsPoint(savedX + playerUnit.offsetX, savedY + playerUnit.offsetY + playerUnit.hitHeight)
                    || fighter.containsPoint(savedX + playerUnit.offsetX + playerUnit.hitWidth, savedY + playerUnit.offsetY + playerUnit.hitHeight)
                    || fighter.containsPoint(savedX + playerUnit.offsetX + playerUnit.hitWidth, savedY + playerUnit.offsetY)) {
                fighter.posY += tileHeight;
                if (canPlace(fighter) == false) {
                    fighter.posY -= 2 * tileHeight;
                } else if (canPlace(fighter) == false) {
                    fighter.posX += tileWidth;
                } else if (canPlace(fighter) == false) {
                    fighter.posX -= 2 * tileWidth;
                }
            }
        }

        // A companion joining the party for the first time raises its R flag from 0 to 1.
        if (inParty) {
            if (fighterType == 1) {
                if (valueOfCommand("R1") == 0) {
                    setFlag("R1", 1);
                }
            } else if (fighterType == 2 && valueOfCommand("R2") == 0) {
                setFlag("R2", 1);
            }
        }

        fighter.setDirection(direction);
        allSprites.addElement(fighter);
        if (fighter.inParty) {          //加入队伍
            activeFighters.addElement(fighter);
        }

        gameState = 3;
        return fighter;
    }


    /**
     * Starts a battle: builds the enemy group, orders the party by classId, fills the queues and
     * living lists with charges at two thirds, and switches to state 19.
     */
    public void startBattle() {
        screenState = 19;
        gameState = 5;
        scriptLines.removeAllElements();
        eventQueue.removeAllElements();
        try {
            hpImage = altResourceLoader.readImage("/hp.i");
        } catch (Exception e) {
        }

        overlayColor = 0x88000000;
        inputState = -1;
        int count = 0;
        Unit leader = getFighterById(touchedUnitId);
        if (leader != null && bossBattle) {
            // A boss fight has extraEnemies + 3 enemies with ids -1, -2, and so on. Negative ids
            // keep them apart from the fighters added by addFighter.
            int last = -1 * (extraEnemies + 3);
            enemies = new Unit[-1 * last];
            for (int slot = -1; slot >= last; slot--) {
                if (slot == -1) {           //敌人方第一个位置为boss，其余为 enemyTypes[0]
                    enemies[count] = new Unit(leader.classId, slot);
                    count++;
                } else {
                    enemies[count] = new Unit(enemyTypes[0], slot);
                    count++;
                }
            }
        } else {
            // A random group has 3 enemies two times in three and 2 otherwise, since a roll of 1
            // becomes 3.
            int last = -1 * (Math.abs(random.nextInt() % 3) + 1);
            if (last == -1) {
                last = -3;
            }
            enemies = new Unit[-1 * last];
            for (int slot = -1; slot >= last; slot--) {
                int type = Math.abs(random.nextInt() % enemyTypes.length);
                enemies[count] = new Unit(enemyTypes[type], slot);
                count++;
            }
        }
        int size = activeFighters.size();
        readyParty = new int[size];
        battleParty = new Unit[size];
        readyEnemies = new int[enemies.length];
        // These arrays always have 3 entries, whatever the party size, and charge starts at two
        // thirds of chargeLimit. For example, a chargeLimit of 90 gives 60.
        charge = new int[3];
        menuReady = new boolean[3];
        for (int k = 0; k < 3; k++) {
            charge[k] = chargeLimit[k] * 2 / 3;
            menuReady[k] = true;
        }

        // Slot k takes the member whose classId is k, or member k when none has it. Example:
        // classes 0 and 2 give slot 0 class 0 and slot 1 the member at position 1.
        for (int k = 0; k < size; k++) {
            int index = k;

            for (int member = 0; member < size; member++) {
                if (k == ((Unit) activeFighters.elementAt(member)).classId) {
                    index = member;
                    break;
                }
            }

            battleParty[k] = (Unit) activeFighters.elementAt(index);
            readyParty[k] = -1;
            battleParty[k].acted = false;
        }

        enemyCharge = new int[enemies.length];
        for (int k = 0; k < enemies.length; k++) {
            readyEnemies[k] = -1;
            enemyCharge[k] = 0;
            enemies[k].acted = false;
        }

        // 第一个元素为人数，其后为各自的序号
        livingParty = new int[size + 1];

        for (int k = 0; k < livingParty.length; k++) {
            if (k == 0) {
                livingParty[k] = size;
            } else {
                livingParty[k] = k - 1;
            }
        }

        livingEnemies = new int[enemies.length + 1];

        for (int k = 0; k < livingEnemies.length; k++) {
            if (k == 0) {
                livingEnemies[k] = enemies.length;
            } else {
                livingEnemies[k] = k - 1;
            }
        }

        // setState(-1) only repaints and turns the battle tick on; no phase starts until a queue
        // fills.
        setState(-1);
    }


    /**
     * Builds a new action bar from /fight.i each time a member's turn opens.
     */
    public void initActionMenu() {
        actionMenu = new MenuPanel(splitImageFrames(altResourceLoader.readImage("/fight.i"), 16, 15, -1), 20, screenHeight - 34, 1, 5);
        actionMenu.labels = actionNames;
        actionMenu.itemWidth = 20;
        actionMenu.itemHeight = 20;
        actionMenu.horizontal = true;
        actionMenu.layout();
        actionMenu.bordered = true;
        actionMenu.wrapAround = true;
    }


    public void removeFighter(int spriteID) {
        // touchedUnitId is cleared even if no fighter has the given id.
        touchedUnitId = -1;
        int index = indexOfFighter(spriteID);
        if (index < 0) {
            return;
        }
        allSprites.removeElementAt(index);
    }


    /**
     * Ids outside the item table are ignored.
     */
    public void addItem(int type, boolean showInfo) {
        if (type >= 0 && type < itemCounts.length) {
            itemCounts[type]++;
            if (showInfo) {
                showMessage("得到：" + itemNames[type], 1000);
            }

        }
    }


    /**
     * 装备或武器的属性加成
     */
    public void applyStatBonus(int member, int item, int slot, int amount) {
        // amount +1 adds and -1 removes. Nothing happens when the member's level is below the
        // item's required level in column 4. Slots 0 and 3 give defense, 1 maximum HP, 2 attack
        // and maximum MP, 4 charge rate.
        if (item >= 0 && item < itemCounts.length && levels[member] >= itemField(item, 4)) {
            switch (slot) {
                case 0:
                case 3:
                    defense[member] += amount * itemField(item, 8);
                    break;
                case 1:
                    maxHp[member] += amount * itemField(item, 5);
                    break;
                case 2:
                    attack[member] += amount * itemField(item, 7);
                    maxMp[member] += amount * itemField(item, 6);
                    break;
                case 4:
                    chargeRate[member] += amount * itemField(item, 9);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Shows the loading screen for a new area: state 9 with the area name and one of three marker
     * sheets cut into six frames, and random battles off until a script turns them on.
     */
    public void enterArea(String areaName) {
        screenState = 9;
        isPaused = false;
        if (playerUnit != null) {
            playerUnit.action = 7;
        }

        this.areaName = areaName;
        blinkTick = 0;
        int cloud = Math.abs(random.nextInt() % 3);
        Image image = altResourceLoader.readImage("/r" + cloud + ".i");
        menuIcons[0] = splitImageFrames(image, image.getWidth() / 6, image.getHeight(), -1);
        showingResult = false;
        randomEncounters = false;
        this.needsFullRedraw = true;
    }


    /**
     * Resets every script variable and runs /var.s to its end at once, calling step until the
     * script is done.
     */
    public void runGame() {
        scriptLines = new Vector();

        for (int k = 0; k < commandValues.length; ++k) {
            commandValues[k] = 0;
        }

        this.loadScript(altResourceLoader, "/var.s");
        gameState = 3;
        while (gameState != 5) {
            this.step();
        }

    }


    /**
     * 读取脚本，按行存入 scriptLines
     *
     * @param loader
     * @param spath
     * @return
     */
    private boolean loadScript(ResourceLoader loader, String spath) {
        // Falls back to the common pack when the main pack lacks the path. The text is split at
        // '\r' into trimmed lines with blanks dropped.
        scriptBodyStart = 0;
        if (loader.indexOf(spath) < 0) {
            loader = altResourceLoader;
        }
        gameState = 4;
        if (spath == null) {
            return false;
        } else if (spath.trim().length() <= 0) {
            return false;
        } else {
            loadedScriptPath = spath;

            String text = loader.readText(spath) + '\r';
            int lineStart = 0;            //段落开始位置
            scriptCursor = 0;
            scriptLines.removeAllElements();

            for (int pos = 0; pos < text.length(); ++pos) {
                if (text.charAt(pos) == '\r') {
                    String line = new String(text.substring(lineStart, pos).trim());
                    lineStart = pos;
                    if (line.trim().length() > 0) {
                        // '4' is char 52, a message line, and 'I' is char 73, the save restore;
                        // the first such line marks where the body starts.
                        if ((line.charAt(0) == '4' || line.charAt(0) == 'I') && scriptBodyStart == 0) {
                            scriptBodyStart = scriptLines.size();
                        }
                        scriptLines.addElement(line);
                    }
                }
            }

            if (scriptBodyStart == 0) {
                scriptBodyStart = scriptLines.size();
            }

            gameState = 3;
            return true;
        }
    }


    /**
     * name must be a known variable.
     */
    private void setFlag(String name, int value) {
        commandValues[this.indexOfCommand(name)] = value;
    }


    // Runs one script line; its first character selects the command, lines ending in ':' are labels
    public final void executeLine(String str) {
        if (str.charAt(str.length() - 1) == ':') {
            return;
        }
        switch (str.charAt(0)) {
            case 48: {
                // '0': puts the hero on the tile (col, row), fills the trail with that spot and
                // resets the scroll.
                int col = argInt(str, 1);
                int row = argInt(str, 2);
                this.targetCol = col;
                this.targetRow = row;
                trailFacing = playerUnit.direction;
                int px = this.targetCol * this.tileWidth;
                int py = this.targetRow * this.tileHeight;
                // All 16 trail entries get the same pixel position and facing. Example: tile (3,
                // 2) with 16 pixel tiles gives (48, 32).
                for (int l = 0; l < trailCoords.length; l++) {
                    trailCoords[l][0] = px;
                    trailCoords[l][1] = py;
                    trailCoords[l][2] = trailFacing;
                }
                playerUnit.posX = px;
                playerUnit.posY = py;
                repaint();
                this.scrollY = 0;
                this.scrollX = 0;
                playerUnit.reset();
                for (int loopX = playerUnit.posX; loopX < col * tileWidth; loopX += playerUnit.step) {
                    scrollMap(2, playerUnit.step);
                    scrollView();
                }
                for (int loopY = playerUnit.posY; loopY < row * tileHeight; loopY += playerUnit.step / 2) {
                    scrollMap(3, playerUnit.step);
                    scrollView();
                }
                break;
            }

            case 49: {
                // '1': dialogue with speaker and text, wrapped 20 pixels narrower than the screen;
                // the script waits in state 12.
                this.firstDialogueLine = 0;
                this.speakerName = argString(str, 1);
                dialogueLines = wrapText(argString(str, 2), screenWidth - 20);
                screenState = 12;
                gameState = 4;
                break;
            }
            case 50: {
                clearScene(argInt(str, 1));
                break;
            }
            case 51: {
                // '3': loads map file and tile sheet, in that order.
                this.loadMap(argString(str, 1), argString(str, 2));
                break;
            }
            case 52: {
                // '4': text, duration in ms (0 waits for a key) and whether the screen behind is
                // black.
                int duration = argInt(str, 2);
                this.dialogVisible = argBool(str, 3);
                showMessage(argString(str, 1), duration);
                break;
            }
            case 53: {
                clearScene(2);
                break;
            }
            case 54: {
                // '6': loads another script and sets the cursor to -1 so step starts it at its
                // first line; it also makes the pending pack the saved one.
                this.packName = this.pendingPackName;
                gameState = 5;
                this.loadScript(resourceLoader, argString(str, 1));
                scriptCursor = -1;
                break;
            }
            case 56: {
                // '8': assignment such as "8gs=gs+1", where the first operator found among + - * /
                // % decides. An operand that is a variable with value 0 is read as a number, which
                // gives 0 for a name. Example: gs at 4 becomes 5; division or remainder by 0 gives
                // 0.
                String operators[] = {"+", "-", "*", "/", "%"};
                String expr = str.substring(1, str.length());
                int flagIndex = indexOfCommand(splitField(expr, 1, "=").trim());
                int equalPos = expr.indexOf('=');
                int opPos = 0;
                int opIdx = -1;
                for (int j = 0; j < operators.length; ++j) {
                    opPos = expr.indexOf(operators[j]);
                    if (opPos >= 0) {
                        opIdx = j;
                        break;
                    }
                }
                if (opIdx >= 0) {
                    String left = expr.substring(equalPos + 1, opPos).trim();
                    String right = expr.substring(opPos + 1, expr.length()).trim();
                    int leftValue = valueOfCommand(left);
                    if (leftValue == 0) {
                        leftValue = parseInt(left);
                    }
                    int rightValue = valueOfCommand(right);
                    if (rightValue == 0) {
                        rightValue = parseInt(right);
                    }
                    int value = 0;
                    switch (opIdx) {
                        case 0:
                            value = leftValue + rightValue;
                            break;
                        case 1:
                            value = leftValue - rightValue;
                            break;
                        case 2:
                            value = leftValue * rightValue;
                            break;
                        case 3:
                            if (rightValue != 0) {
                                value = leftValue / rightValue;
                            } else {
                                System.out.println("cmd error!");
                            }
                            break;
                        case 4:
                            if (rightValue != 0) {
                                value = leftValue % rightValue;
                            }
                            break;
                    }
                    setFlag(commandNames[flagIndex], value);
                } else {
                    String sub = expr.substring(equalPos + 1, expr.length()).trim();
                    int command2 = indexOfCommand(sub);
                    if (command2 >= 0) {
                        setFlag(commandNames[flagIndex], valueOfCommand(sub));
                    } else {
                        setFlag(commandNames[flagIndex], parseInt(sub));
                    }
                }

                break;
            }
            case 57: {
                // '9': condition and label. True jumps to the label; false with no label skips
                // ahead to the next line that is just "a".
                if (evalLogic(argString(str, 1))) {
                    jumpToLabel(argString(str, 2));
                } else if (argString(str, 2).length() == 0) {
                    // no target label: skip forward to the next "a" line
                    for (int j = scriptCursor; j < scriptLines.size() && ((String) scriptLines.elementAt(j)).compareTo("a") != 0; ++j) {
                        ++scriptCursor;
                    }
                }
                break;
            }
            case 59: {
                // ';': ends the script; step then sees the cursor past the end.
                gameState = 5;
                scriptCursor = scriptLines.size();
                break;
            }
            case 60: {
                // '<': type, direction word, column, row, party member, faces player, script,
                // name.
                addFighter(argInt(str, 1), directionOf(argString(str, 2).toLowerCase()), argInt(str, 3), argInt(str, 4), argBool(str, 5), argBool(str, 6), argString(str, 7), argString(str, 8));
                break;
            }
            case 61: {
                // '=': pan by x and y pixels at a step per tick, blocking keys until done.
                busy = true;
                panX = argInt(str, 1);
                panY = argInt(str, 2);
                panStep = argInt(str, 3);
                screenState = 15;
                gameState = 4;
                break;
            }
            case 62: {
                playerUnit.applyFacing(directionOf(argString(str, 1).toLowerCase()));
                break;
            }
            case 63: {
                int cellByte = argInt(str, 1);
                // mapData holds four header bytes, then two bytes per cell in row order. The first
                // argument picks byte 0 or 1 of the cell. Example: column 5, row 2 with 20 columns
                // is cell 45, so byte 94 plus cellByte.
                int cellIndex = argInt(str, 3) * this.mapCols + argInt(str, 2);
                this.mapData[cellIndex * bytesPerCell + cellByte + 4] = (byte) argInt(str, 4);
                this.renderMapBuffer();
                break;
            }
            case 65: {
                int fighterId = argInt(str, 1);
                // With the third argument false, the id counts from the end of the party: id +
                // party size - 1.
                if (!argBool(str, 3)) {
                    fighterId = activeFighters.size() - 1 + fighterId;
                }
                getFighterById(fighterId).direction = (byte) directionOf(argString(str, 2).toLowerCase());
                break;
            }
            case 68: {
                visible = false;
                this.startBattle();
                break;
            }
            case 70: {
                // Auto battle is off during the scripted move, and its earlier value is kept in
                // savedRandomEncounters.
                this.savedRandomEncounters = this.randomEncounters;
                if (this.savedRandomEncounters) {
                    this.randomEncounters = false;
                }
                this.activeFighterId = 0;
                this.startMove(directionOf(argString(str, 1).toLowerCase()), argInt(str, 2));
                break;
            }
            case 72: {
                // 'H': loading screen for the named area.
                enterArea(argString(str, 1));
                break;
            }
            case 73: {
                // Puts back the position, stats and facing kept in the saved fields. This
                // happens only while restorePending is set, and clearing the flag makes the
                // restore happen once.
                if (restorePending) {
                    restorePending = false;
                    this.scrollX = this.savedScrollX;
                    this.scrollY = this.savedScrollY;
                    playerUnit.posX = savedX;
                    playerUnit.posY = savedY;
                    playerUnit.attack = savedAttack;
                    playerUnit.defense = savedDefense;
                    playerUnit.direction = savedDirection;
                    this.viewX = this.savedViewX;
                    this.viewY = this.savedViewY;
                }
                if (valueOfCommand("R1") == 1) {
                    this.setFlag("R1", 2);
                }
                if (valueOfCommand("R2") == 1) {
                    this.setFlag("R2", 2);
                }
                this.renderMapBuffer();
                screenState = 11;
                break;
            }
            case 77: {
                String newName = argString(str, 1);
                this.pendingPackName = newName;
                // loadedPackName holds the name of the loaded resource set, so asking for the same
                // one again does nothing. State 3 is only entered when a loader already exists.
                if (this.loadedPackName.compareTo(newName) == 0) {
                    return;
                }
                if (resourceLoader != null) {
                    this.tileImages = null;
                    clearImageCache();
                    resourceLoader = null;
                    System.gc();
                    this.loadedPackName = newName;
                    resourceLoader = new ResourceLoader(newName);
                    gameState = 3;
                }
                break;
            }
            case 78: {
                int targetType = argInt(str, 1);
                byte skill = (byte) argInt(str, 2);
                // lastLearnedSkill holds the index of the last filled slot, so the new skill goes
                // one past it. It is dropped when the row is full, and the message still shows in
                // that case.
                int slot = this.lastLearnedSkill[targetType];
                slot++;
                if (slot < learnedSkills[targetType].length) {
                    this.learnedSkills[targetType][slot] = skill;
                    this.lastLearnedSkill[targetType]++;
                }
                if (argBool(str, 3)) {
                    showMessage("掌握：" + skillNames[skill], 1000);
                }
                break;
            }
            case 79: {
                // 'O': item id and whether to announce it.
                addItem((byte) argInt(str, 1), argBool(str, 2));
                break;
            }
            case 86: {
                // 'V': refills HP, not MP, for every party member.
                for (int j = 0; j < activeFighters.size(); ++j) {
                    byte classId = ((Unit) activeFighters.elementAt(j)).classId;
                    hp[classId] = maxHp[classId];
                }
                break;
            }
            case 88: {
                this.removeFighter(this.findUnitByName(argString(str, 1)));
                break;
            }
            case 89: {
                // 'Y': moves the named unit; run treats any id other than 0 as a non-hero unit.
                this.activeFighterId = this.findUnitByName(argString(str, 1));
                this.startMove(directionOf(argString(str, 2).toLowerCase()), argInt(str, 3));
                break;
            }
            case 94: {
                int classId = argInt(str, 1);
                // Arguments: class, image path, frame width, frame height, frame counted from 1,
                // icon type and source list (0 party, other all sprites).
                String imagePath = argString(str, 2);
                int frameWidth = argInt(str, 3);
                int frameHeight = argInt(str, 4);
                int frame = argInt(str, 5);
                int iconType = argInt(str, 6);
                int source = argInt(str, 7);
                // Lines naming "/face.i" set no portrait.
                if (imagePath.compareTo("/face.i") == 0) {
                    break;
                }
                setUnitPortrait(classId, imagePath, frameWidth, frameHeight, frame, iconType, source);
                break;
            }
            case 100: {
                // 'd': class id and join flag. Joining puts the unit before the last member when
                // that member's classId is higher, keeping a two-member party in class order;
                // leaving takes it out and revives it.
                int id = argInt(str, 1);
                if (argBool(str, 2)) {
                    int spriteIndex = this.findUnitIndex(id, 1);
                    if (spriteIndex < 0) {
                        return;
                    }
                    Unit joiner = (Unit) this.allSprites.elementAt(spriteIndex);
                    joiner.inParty = true;
                    int size = activeFighters.size();
                    if (size > 1) {
                        if (((Unit) activeFighters.elementAt(size - 1)).classId > joiner.classId) {
                            Unit last = (Unit) activeFighters.elementAt(size - 1);
                            activeFighters.removeElementAt(size - 1);
                            activeFighters.addElement(joiner);
                            activeFighters.addElement(last);
                        } else {
                            activeFighters.addElement(this.allSprites.elementAt(spriteIndex));
                        }
                    } else {
                        activeFighters.addElement(this.allSprites.elementAt(spriteIndex));
                    }
                    if (id == 1) {
                        this.setFlag("R1", 2);
                    } else if (id == 2) {
                        this.setFlag("R2", 2);
                    }
                } else {
                    int memberIndex = this.findUnitIndex(id, 0);
                    if (memberIndex >= 0) {
                        activeFighters.removeElementAt(memberIndex);
                        int spriteIndex = this.findUnitIndex(id, 1);
                        ((Unit) this.allSprites.elementAt(spriteIndex)).inParty = false;
                        ((Unit) this.allSprites.elementAt(spriteIndex)).dead = false;
                        if (id == 1) {
                            this.setFlag("R1", 0);
                        } else if (id == 2) {
                            this.setFlag("R2", 0);
                        }
                    } else {
                        return;
                    }
                }
                break;
            }
            case 101: {
                // 'e': count, then that many enemy type ids.
                int count = argInt(str, 1);
                this.enemyTypes = new int[count];
                for (int l = 0; l < count; ++l) {
                    this.enemyTypes[l] = argInt(str, l + 2);
                }
                break;
            }
            case 102: {
                // 'f': on/off, minimum steps and encounter flag.
                this.minEncounterSteps = argInt(str, 2);
                this.encounterFlag = argInt(str, 3);
                if (argBool(str, 1)) {
                    this.randomEncounters = true;
                } else {
                    this.randomEncounters = false;
                }
                break;
            }
            case 106: {
                this.addParticles(argInt(str, 1), argInt(str, 1), argInt(str, 1), argInt(str, 1), false);
                break;
            }
            case 114: {
                // 'r': quest stage, an index into questHints.
                this.questIndex = argInt(str, 1);
                break;
            }
            case 122: {
                extraEnemies = argInt(str, 1);
                break;
            }
            case 123: {
                // '{': white flash for the given number of repaints.
                this.flashFrames = argInt(str, 1);
                this.flashCount = 0;
                this.flashing = true;
                break;
            }
            case 124: {
                this.showInnMenu();
                break;
            }
            case 125: {
                this.addFrame(argString(str, 1), argInt(str, 2), argInt(str, 3));
                break;
            }
            default: {
                break;
            }
        }
    }


    private void addFrame(String imagePath, int x, int y) {
        // Callers must add no more than maxFrames frames, the length of these arrays.
        frameImages[frameCount] = resourceLoader.readImage(imagePath);
        frameOffsetX[frameCount] = x;
        frameOffsetY[frameCount] = y;
        frameCount++;
    }


    /**
     * "u_l" gives 5, "u_r" 6, "d_l" 7 and "d_r" 8, the same codes dispatchKey produces; any other
     * word gives 7.
     */
    public int directionOf(String direction) {
        int res = 7;

        if (direction.compareTo("u_l") == 0) {
            res = 5;
        } else {
            if (direction.compareTo("u_r") == 0) {
                res = 6;
            } else {
                if (direction.compareTo("d_l") == 0) {
                    res = 7;
                } else {
                    if (direction.compareTo("d_r") == 0) {
                        res = 8;
                    }
                }
            }
        }
        return res;
    }


    /**
     * Compares a variable with a variable or number. The first operator found in the order < = > !
     * ] [ wins, where '!' means not equal, ']' at least and '[' at most. Example: "gs]3" with gs 4
     * is true; a string without an operator is false.
     */
    public final boolean evalCondition(String conditionStr) {
        String rightText = "";
        boolean result = false;
        String operator[] = {"<", "=", ">", "!", "]", "["};
        int opIdx = 0;
        int opPos = 0;

        for (int i = 0; i < operator.length; i++) {
            opPos = conditionStr.indexOf(operator[i]);
            if (opPos >= 0) {
                opIdx = i;
                break;
            }
        }

        if (opPos < 0) {
            return false;
        }

        int value1 = valueOfCommand(conditionStr.substring(0, opPos));
        rightText = conditionStr.substring(opPos + 1, conditionStr.length());
        int value2 = valueOfCommand(rightText);
        if (valueOfCommand(rightText) == 0) {
            value2 = parseInt(conditionStr.substring(opPos + 1, conditionStr.length()));
        }

        switch (opIdx) {
            case 0:
                result = value1 < value2;
                break;
            case 1:
                result = value1 == value2;
                break;
            case 2:
                result = value1 > value2;
                break;
            case 3:
                result = value1 != value2;
                break;
            case 4:
                result = value1 >= value2;
                break;
            case 5:
                result = value1 <= value2;
                break;
            default:
                result = true;
                break;
        }
        return result;
    }


    /**
     * Handles one && or one ||. The left part stops one character before the operator, so the
     * operator must have a space before it, as in "gs=1 && sx1=2".
     */
    public final boolean evalLogic(String arg) {
        int i2 = arg.indexOf("&&");
        int i3 = arg.indexOf("||");
        String left = "";
        String right = "";
        if (i2 > 0 || i3 > 0) {
            int splitAt = i2 > 0 ? i2 : i3;
            left = arg.substring(0, splitAt - 1).trim();
            right = arg.substring(splitAt + 2, arg.length()).trim();
        }

        if (i2 > 0) {
            return evalCondition(left) && evalCondition(right);
        }
        if (i3 > 0) {
            return evalCondition(left) || evalCondition(right);
        } else {
            return evalCondition(arg);
        }
    }


    /**
     * Matches "label:" without regard to case and puts the cursor on it; step then moves past the
     * label. No match leaves the cursor where it was.
     */
    public final void jumpToLabel(String label) {
        for (int i = 0; i < scriptLines.size(); i++) {
            String line = ((String) scriptLines.elementAt(i)).toLowerCase();
            label = label.toLowerCase();
            if (line.compareTo(label + ":") == 0) {
                this.scriptCursor = i;
                break;
            }
        }
    }


    /**
     * Index of a variable, case-insensitive, or -1 when unknown.
     */
    public final int indexOfCommand(String cmdName) {
        for (int i = 0; i < this.commandCount; i++) {
            if (this.commandNames[i].toLowerCase().compareTo(cmdName.toLowerCase()) == 0) {
                return i;
            }
        }
        return -1;
    }


    /**
     * An unknown name reads as 0, the same as a variable holding 0.
     */
    public final int valueOfCommand(String cmdName) {
        for (int i = 0; i < this.commandCount; i++) {
            if (this.commandNames[i].toLowerCase().compareTo(cmdName.toLowerCase()) == 0) {
                return this.commandValues[i];
            }
        }
        return 0;
    }


    // Returns the i-th comma separated argument after the command character
    public final String argString(String command, int i) {
        // Arguments count from 1 after the command character. A comma is appended so the last
        // field ends like the others. Example: "1a,b" gives "b" for argument 2; a missing field
        // throws inside and gives null.
        try {
            String body = new String(command.substring(1, command.length()).trim());
            if (body.length() <= 0) {
                return null;
            }
            return splitField(new StringBuffer().append(body).append(",").toString(), i, ",");
        } catch (Exception ioe) {
            return null;
        }
    }


    /**
     * Only "true", in any case, is true; a missing argument is false.
     */
    public final boolean argBool(String command, int i) {
        boolean flag = false;
        try {
            String arg = this.argString(command, i).trim();
            if (arg.toLowerCase().compareTo("true") == 0) {
                flag = true;
            } else {
                flag = false;
            }
        } catch (Exception ioe) {
            return false;
        }
        return flag;
    }


    /**
     * A known variable name gives its value, anything else is parsed as a number; missing or bad
     * text gives 0.
     */
    public final int argInt(String command, int i) {
        int value = 0;
        try {
            String s = this.argString(command, i).trim();
            if (this.indexOfCommand(s) >= 0) {
                value = this.valueOfCommand(s);
            } else {
                value = parseInt(s);
            }
        } catch (Exception ioe) {
            return 0;
        }

        return value;
    }


    /**
     * Runs the line at scriptCursor and moves on one; past the end it marks the script done
     * (gameState 5) and drops the lines.
     */
    public final void step() {
        if (gameState == 3) {
            if (scriptCursor < scriptLines.size()) {
                this.executeLine((String) scriptLines.elementAt(scriptCursor));
                scriptCursor++;
            } else {
                gameState = 5;
                scriptLines.removeAllElements();
                this.scriptBodyStart = 0;
                System.gc();
            }
        }
    }


    /**
     * Returns field i, counted from 1, between delimiters.
     */
    public static String splitField(String source, int i, String delimiter) {
        int start = fieldStart(source, i, delimiter);
        int end = fieldEnd(source, i, delimiter);
        return new String(source.substring(start, end));
    }


    /**
     * Start of field i: 0 for field 1, otherwise just past the (i-1)th delimiter, or -1 when there
     * are fewer delimiters.
     */
    public static int fieldStart(String source, int i, String delimiter) {
        int result = 0;
        if (i == 1) {
            return 0;
        }
        int temp = 0;
        int count = 1;
        int index = 0;

        while (true) {
            temp = source.indexOf(delimiter, result);
            count++;
            if (temp == -1) {
                return -1;
            }
            result = temp + delimiter.length();
            if (count == i) {
                index = result;
                break;
            }
        }
        return index;
    }


    /**
     * End of field i: the position of the ith delimiter, or the string length when it is missing.
     */
    public static int fieldEnd(String source, int i, String delimiter) {
        int count = 0;
        int pos = 0;
        while (true) {
            pos = source.indexOf(delimiter, pos);
            count++;
            if (pos == -1) {
                return source.length();
            } else if (count == i) {
                return pos;
            }
            pos += delimiter.length();
        }
    }


    /**
     * Any text that is not a plain integer gives 0.
     */
    public static int parseInt(String text) {
        int result = 0;
        try {
            result = Integer.valueOf(text).intValue();
        } catch (Exception ex) {
            result = 0;
        }
        return result;
    }


    /**
     * Draws a nine-part frame from buttonImages: corners 0, 2, 6 and 8, top 1, bottom 7, left 3
     * and right 5.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, final boolean filled) {
        // A filled panel is at least 8 by 16 and its background is packedColor inset 3 pixels from
        // the frame.
        if (filled) {
            if (w < 8) {
                w = 8;
            }
            if (h < 16) {
                h = 16;
            }
            fillColorRect(g, packedColor, x + 3, y + 3, w - 6, h - 6);

        }
        int i = 0;
        // Top and bottom pieces repeat across the width inside a clip, then the sides down the
        // height; the corners go on last with the clip reset to the screen.
        g.setClip(x - 3, y, w - 4, h);
        for (i = 0; i < w / buttonImages[1].getWidth() + 1; i++) {
            g.drawImage(buttonImages[1], x + buttonImages[1].getWidth() * i + 4, y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(buttonImages[7], x + buttonImages[1].getWidth() * i + 4, y + h - buttonImages[7].getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        if (w > 8 && h > 8) {
            g.setClip(x, y + 3, w, h - 6);
            for (i = 0; i < h / buttonImages[3].getHeight() + 1; i++) {
                g.drawImage(buttonImages[3], x, y + buttonImages[3].getHeight() * i, Graphics.TOP | Graphics.LEFT);
                g.drawImage(buttonImages[5], x + w - buttonImages[5].getWidth(), y + buttonImages[5].getHeight() * i, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (w > 8 && h > 8) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(buttonImages[0], x, y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(buttonImages[2], x + w - buttonImages[2].getWidth(), y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(buttonImages[6], x, y + h - buttonImages[6].getHeight(), Graphics.TOP | Graphics.LEFT);
            g.drawImage(buttonImages[8], x + w - buttonImages[8].getWidth(), y + h - buttonImages[8].getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }


    // Splits a '|' separated text resource into alternating name and content entries
    private void loadText(String fname, int length, String[] outName, String[] outContent) {
        // Entries alternate name and content, each ended by '|'. Example: "a|b|c|d|" gives names a
        // and c and contents b and d; text after the last '|' is dropped.
        String str = null;
        if (resourceLoader != null) {
            str = resourceLoader.readText(fname);
        }
        if (str == null) {
            str = altResourceLoader.readText(fname);
        }
        int entry = 0;
        int entryStart = 0;
        for (int k = 0; k < str.length(); k++) {
            if (str.charAt(k) == '|') {
                if (entry % 2 == 0) {
                    outName[entry / 2] = new String(str.substring(entryStart, k));
                } else {
                    outContent[entry / 2] = new String(str.substring(entryStart, k));
                }
                entry++;
                entryStart = k + 1;
            }
        }
    }


    // Each table entry is a big-endian 16-bit value
    public static int itemField(int row, int column) {
        // Example: itemField(2, 4) reads bytes 2 * 10 * 2 + 4 * 2 + 2 = 50 and 51.
        int j = row * itemFields * bytesPerValue + column * bytesPerValue + bytesPerValue;
        return itemTable[j] << 8 | itemTable[j + 1] & 0xff;
    }


    /**
     * Example: skillField(1, 2) reads bytes 1 * 6 * 2 + 2 * 2 + 2 = 18 and 19.
     */
    public static int skillField(int row, int column) {
        int j = row * skillFields * bytesPerValue + column * bytesPerValue + bytesPerValue;
        return skillTable[j] << 8 | skillTable[j + 1] & 0xff;
    }


    /**
     * The first 2-byte entry is skipped. Example: spriteField(1, 3) reads from byte 1*36 + 3*2 + 2
     * = 44. The high byte is signed, so entries from 0x8000 up come back negative.
     */
    public static int spriteField(int row, int column) {
        int j = row * spriteFields * bytesPerValue + column * bytesPerValue + bytesPerValue;
        return spriteTable[j] << 8 | spriteTable[j + 1] & 0xff;
    }


    public void releaseSelection(boolean partyTargets) {
        if (partyTargets) {
            // When the skill chosen in skillMenu is skill 1, every party member's selection is
            // cleared; otherwise only the current one is.
            if (this.learnedSkills[this.battleParty[this.readyParty[0]].classId][this.skillMenu.getSelectedIndex()] == 1) {
                for (int i = 0; i < this.battleParty.length; i++) {
                    this.battleParty[i].selected = false;
                }
            } else {

                this.battleParty[this.targetIndex].selected = false;
            }
        } else if (this.isAllTargets) {
            for (int i = 0; i < this.enemies.length; i++) {
                this.enemies[i].selected = false;
            }
        } else {

            this.enemies[this.targetIndex].selected = false;
        }
        this.targetIndex = -1;
    }


    /**
     * Selects the first living enemy from slot 0 and hides the action bar. At least one enemy must
     * be alive; with a target already chosen nothing changes.
     */
    public void selectFirstEnemy() {
        GameCanvas.busy = true;
        if (this.targetIndex == -1) {
            boolean flag = true;
            int i = 0;
            while (flag) {
                if (!this.enemies[i].dead) {
                    this.enemies[i].selected = true;
                    this.targetIndex = i;
                    flag = false;
                } else {
                    i++;
                    if (i > this.enemies.length - 1) {
                        i = 0;
                    }
                }
            }
            this.actionMenu.visible = false;
            this.actionMenu.active = false;
            GameCanvas.busy = false;
        }
    }


    /**
     * -2 moves to the next living unit and -1 to the previous, wrapping at the ends; at least one
     * unit must be alive. Other keys, or no current target, change nothing.
     */
    public void moveSelection(Unit units[], int keyCode) {
        if (this.targetIndex < 0) {
            return;
        }

        boolean flag = true;
        switch (keyCode) {
            case -2:
                units[this.targetIndex].selected = false;
                while (flag) {
                    this.targetIndex++;
                    if (this.targetIndex > units.length - 1) {
                        this.targetIndex = 0;
                    }
                    if (!units[this.targetIndex].dead) {
                        units[this.targetIndex].selected = true;
                        flag = false;
                    }
                }
                break;
            case -1:
                units[this.targetIndex].selected = false;
                while (flag) {
                    this.targetIndex--;
                    if (this.targetIndex < 0) {
                        this.targetIndex = units.length - 1;
                    }
                    if (!units[this.targetIndex].dead) {
                        units[this.targetIndex].selected = true;
                        flag = false;
                    }
                }
                break;

        }
    }


    /**
     * A burst uses the 4 by 4 frames of /h1.i with gravity 2 and speeds up or down; otherwise one
     * random 7 by 7 frame of /b1.i with gravity 4 and upward speeds. Each particle lives 0 to
     * maxLife - 1 ticks.
     */
    public void addParticles(int x, int y, int count, int maxLife, boolean burst) {

        Effect effect;

        if (burst) {
            Image[] frames = splitImageFrames(altResourceLoader.readImage("/h1.i"), 4, 4, -1);
            effect = new Effect(frames, count);
            effect.frameStep = 2;
            effect.gravity = 2;
        } else {
            int frame = Math.abs(random.nextInt() % 3);
            Image image = splitImageFrames(altResourceLoader.readImage("/b1.i"), 7, 7, frame)[frame];
            effect = new Effect(image, count);
            effect.gravity = 4;
        }
        int spread = 20;
        for (int k = 0; k < count; k++) {
            int dy;
            if (!burst) {
                dy = -1 * Math.abs(random.nextInt() % spread);
            } else {
                dy = random.nextInt() % spread;
            }
            effect.setParticle(k, x, y, random.nextInt() % spread, dy, Math.abs(random.nextInt() % maxLife));
        }
        eventQueue.addElement(effect);
    }


    /**
     * Expects a non-empty queue whose last used index is readyPartyLast. The unit is freed before
     * the shift, while readyParty[0] still names it.
     */
    public void dequeueReadyMember() {
        battleParty[readyParty[0]].selected = false;
        menuReady[battleParty[readyParty[0]].classId] = true;
        charge[battleParty[readyParty[0]].classId] = 0;
        // The read at j + 1 reaches index readyPartyLast, the last used slot.
        for (int j = 0; j < readyPartyLast; j++) readyParty[j] = readyParty[(j + 1)];
        readyParty[readyPartyLast] = -1;
        readyPartyLast -= 1;
    }


    /**
     * Returns null when the class has no skill. Otherwise the names of its learned skills plus a
     * last shop entry; example: two learned skills give three entries.
     */
    public String[] getSkillMenuItems(int index, int source) {
        byte classId;
        // Source 0 takes the unit from the party; any other value takes it from battleParty.
        if (source == 0) {
            classId = ((Unit) activeFighters.elementAt(index)).classId;
        } else {
            classId = battleParty[index].classId;
        }
        byte lastSkill = lastLearnedSkill[classId];
        String[] items = null;
        if (lastSkill >= 0) {
            items = new String[lastSkill + 2];
            for (int k = 0; k < lastSkill + 1; k++) items[k] = skillTitles[learnedSkills[classId][k]];
            items[(items.length - 1)] = "\u5b66\u4e60\u6280\u80fd";
        }

        return items;
    }


    public void openSkillMenu(int index, int source) {
        String[] items = getSkillMenuItems(index, source);
        skillMenu = new MenuPanel(null, items, 20, screenHeight - 90, 4, 1, 74);
        skillMenu.bordered = true;
        skillMenu.cancelable = true;
        // Default state for a battleParty unit. Source 0 switches to state 37 and taller items.
        screenState = 32;
        if (source == 0) {
            skillMenu.itemHeight = 24;
            skillMenu.layout();

            partyIndex = index;
            screenState = 37;
        }
    }


    /**
     * Builds the coin purchase dialog shown in state -50, with its first option chosen.
     */
    public void openHelpMenu() {
        activeDialog = new MenuPanel(null, purchaseOptions, 0, 0, 2, 1, 115);
        activeDialog.layout();
        activeDialog.selectFirst();
        activeDialog.reset();
    }


    /**
     * Opens the bag on state 23 with the current screen in lastState, so -7 returns to the battle
     * or the status menu.
     */
    public void openItemInfo() {
        digitImage = altResourceLoader.readImage("/num.i");
        bagMenu = createItemMenu();
        bagMenu.topIndex = 0;
        bagMenu.labels = wrapText(" ", screenWidth - 40);
        bagMenu.textMode = true;
        bagMenu.selectFirst();
        lastState = screenState;
        screenState = 23;
    }


    /**
     * Draws the bag full screen, with the chosen item's name and its description wrapped to 100
     * pixels.
     */
    public void paintItemInfo(Graphics g) {
        drawPanel(g, 0, 0, screenWidth, screenHeight, true);
        bagMenu.paint(g);
        if (usableItems[bagMenu.getSelectedIndex()] >= 0) {
            g.drawString(itemNames[usableItems[bagMenu.getSelectedIndex()]], 5, 5, Graphics.TOP | Graphics.LEFT);
            String[] lines = wrapText(itemDescriptions[usableItems[bagMenu.getSelectedIndex()]], 100);
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], 10, 80 + i * 20, Graphics.TOP | Graphics.LEFT);
            }
        }
    }


    /**
     * Records the current screen in lastState, so closing the shop can return there.
     */
    public void openShop() {
        lastState = screenState;
        shopMenu = new MenuPanel("\u9053\u5177\u5546\u5e97", shopItems, 0, 0, 5, 1, 120);
        shopMenu.reset();
        shopMenu.layout();
        shopMenu.selectFirst();
    }


    public void openPauseMenu() {
        String[] items = new String[pauseMenuItems.length];
        for (int i = 0; i < pauseMenuItems.length; i++) items[i] = pauseMenuItems[i];
        pauseMenu = new MenuPanel(null, items, 0, 0, 6, 1, 70);
        pauseMenu.layout();

        screenState = 18;
    }


    public void clearDialog() {
        titleImage = null;
        titleFrames = null;
        leftLines = null;
        rightLines = null;
        archiveState = 0;

        finished = true;
        effectShown = false;
        loading = false;
        System.gc();
    }


    /**
     * A borderless list at (20, 20), 110 pixels wide, one row per line; used for battle results.
     */
    public MenuPanel createListPanel(String[] items) {
        MenuPanel menu = new MenuPanel(null, items, 20, 20, items.length, 1, 110);
        menu.layout();
        menu.selectFirst();
        menu.bordered = false;
        return menu;
    }


    public Image[] getUsableItemIcons() {
        int count = 0;
        for (int j = 0; j < itemCounts.length; j++) {
            usableItems[j] = -1;
            // Writes usable ids to the front of usableItems in id order, clearing each position as
            // it goes.
            if (itemField(j, slotColumn) >= 5 && itemCounts[j] > 0) {
                usableItems[count] = (byte) j;
                count++;
            }
        }
        Image[] icons = null;
        // Returns null when no item passes the slot-column and count check.
        if (count > 0) {
            icons = new Image[count];
            if (menuIcons[1] == null)
                menuIcons[1] = splitImageFrames(altResourceLoader.readImage("/arm.i"), 16, 16, -1);
            int k = 0;
            for (int m = usableItems[0]; m < itemCounts.length; m++) {
                if (itemCounts[m] > 0) {
                    icons[k] = menuIcons[1][m];
                    k++;
                }
            }
        }
        return icons;
    }


    /**
     * Shifts the 16 entries back by one and puts the hero's position and direction at index 0.
     */
    public void recordTrail() {
        for (int j = trailCoords.length - 1; j > 0; j--) {
            trailCoords[j][0] = trailCoords[(j - 1)][0];
            trailCoords[j][1] = trailCoords[(j - 1)][1];
            trailCoords[j][2] = trailCoords[(j - 1)][2];
        }
        trailCoords[0][0] = playerUnit.posX;
        trailCoords[0][1] = playerUnit.posY;
        trailCoords[0][2] = playerUnit.direction;
    }


    // Followers take the hero's earlier positions, four steps apart
    public void updateFollowers() {
        // Example: member 1 stands on entry 4 and member 2 on entry 8, so each follower trails
        // four moves behind the one before.
        for (int j = 1; j < activeFighters.size(); j++) {
            Unit member = getMember(j);
            int k = j * 4;
            member.posX = (member.lastX = trailCoords[k][0]);
            member.posY = (member.lastY = trailCoords[k][1]);
            member.direction = ((byte) trailCoords[k][2]);
        }
    }


    /**
     * True when any item with column 1 of 5 or more has a count above 0, the same test
     * getUsableItemIcons uses.
     */
    public boolean hasUsableItem() {
        boolean found = false;
        for (int j = 0; j < itemCounts.length; j++) {
            if (itemField(j, slotColumn) >= 5 && itemCounts[j] > 0) {
                found = true;
            }
        }

        return found;
    }


    /**
     * Loads the named script from the current pack; a null name only collects memory.
     */
    public void runScript(String name) {
        if (name != null) {
            loadScript(resourceLoader, name);
        }
        System.gc();
    }


    public void setUnitPortrait(int classId, String path, int frameWidth, int frameHeight, int frame, int iconType, int source)
    {
        Image image = altResourceLoader.readImage(path);
        // Looks in altResourceLoader first and falls back to resourceLoader when it returns null.
        if (image == null) image = resourceLoader.readImage(path);
        // frame is counted from 1 here, but splitImageFrames takes a zero-based frame.
        portraitFrame = splitImageFrames(image, frameWidth, frameHeight, frame - 1)[frame - 1];
        ((Unit) allSprites.elementAt(findUnitIndex(classId, source))).iconType = (byte) iconType;
    }


    public static void logException(Exception exception) {
        exception.printStackTrace();
    }


    /**
     * Opens the revive dialog on state 124 after a lost battle; keyPressed handles its two
     * choices.
     */
    public void openReviveMenu() {
        String[] arrayOfString = new String[reviveOptions.length];
        for (int j = 0; j < reviveOptions.length; j++) {
            arrayOfString[j] = reviveOptions[j];
        }
        exitDialog = new MenuPanel(null, arrayOfString, 0, 40, 2, 1, 88);
        screenState = 124;
    }


    /**
     * Opens the level purchase dialog on state 125; keyPressed handles its two choices.
     */
    public void openBuyLevelMenu() {
        String[] arrayOfString = new String[buyLevelOptions.length];
        for (int j = 0; j < buyLevelOptions.length; j++) {
            arrayOfString[j] = buyLevelOptions[j];
        }
        storeBg = new MenuPanel(null, arrayOfString, 0, 40, 2, 1, 88);
        screenState = 125;
    }
}
