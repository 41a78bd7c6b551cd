import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
    boolean suspended = false;
    public static boolean summonPending = false;
    public String[] messageLines;
    public int exitStep;
    boolean animating;
    int menuIndex = 100;
    static byte maxFrames = 20;
    int cameraX;
    int cameraY;
    int frameCount = 0;
    /**
     * All three frame arrays are sized from maxFrames when the class loads. Changing maxFrames
     * afterwards does not resize them.
     */
    static Image[] frameImages = new Image[maxFrames];
    static int[] frameOffsetX = new int[maxFrames];
    static int[] frameOffsetY = new int[maxFrames];
    int cursorX;
    int offsetY;
    /**
     * packedColor is computed once, when the class loads, so later changes to these four fields do
     * not reach it. An alpha above 127 makes the packed int negative, but the bits are still the
     * intended ARGB: 133 gives 0x85000000.
     */
    public static int overlayAlpha = 133;
    public static int overlayRed = 0;
    public static int overlayGreen = 0;
    public static int overlayBlue = 0;
    // ARGB value built from the four components above
    public static int packedColor = overlayAlpha * 16777216 + overlayRed * 65536 + overlayGreen * 256 + overlayBlue;
    public int menuChoice = 0;
    static int[] pointsX = { 76, 57, 38, 78, 62 };
    static int[] pointsY = { 2, 22, 49, 36, 68 };
    public static byte cellSize = 36;
    static byte[] tileBytesA;
    static byte[] tileBytesB;
    static byte[] tileBytesC;
    static byte tileSizeA = 18;
    static byte bytesPerCell = 2;
    static byte tileSizeB = 10;
    static byte tileSizeC = 6;
    static final String[] reviveOptions = { "即时复活", "退出游戏" };
    static final String[] buyLevelOptions = { "购买关卡", "退出游戏" };
    static final String[] helpTexts = { "\n- 游戏描述 -\n年轻的女教师凌冰行为泼辣，虽为学校老学究所讨厌，但因是校长独生女，所以拿她很无奈；同学们对她又爱又怕，甚至暗恋她，一次暑假郊游时，故事开始了。\n\n- 游戏使用规则 -\n遵循RPG游戏的一般规则，练功-战斗-升级，\n游戏中遇敌采用的是随机遇敌模式，战斗中如果被敌人打死，游戏会出现结束界面并返回到游戏主界面，游戏中有保存进度的功能，下次游戏可以从进度保存处开始。  \n\n- 操作方法 -\n移动：\n    方向键 或 1,3,7,9\n\n游戏菜单：\n    左功能键\n\n短信购买菜单：\n    右功能键\n战斗中切换敌人:\n导航键上/下\n对话和攻击敌人：\n    数字键 5\n#键打开骑乘\n*键放弃骑乘\n短信购买每次:\n",
            "\n示例游戏工作室\nwww.gamestudio.example" };
    static final String[] mainMenuItems = { "开始游戏", "读取存档", "游戏帮助", "关于游戏", "更多游戏", "退出游戏" };
    static final String[] statusTabs = { "属性", "物品", "技能", "任务", "系统" };
    static final String[] pauseMenuItems = { "道具商店", "继续游戏", "保存游戏", "继续上次", "游戏设置", "返回主菜单" };
    static final String[] questHints = { "先走着吧", "在沙漠中找水", "回去找学生", "往东边去", "去北边帐篷看看", "寻找尼玛经石板", "回去找糟老头", "干掉所有怪物", "去学校找金岳", "去找老校长凌天", "寻找金岳结束一切", "寻找金岳结束一切" };
    static final String[] settingLabels = { "音效：", "振动" };
    static final String[] optionsA = { "好的我掏钱", "还是算了吧" };
    static final String[] optionsB = { "好吧我下来", "打死也不下" };
    static final String[] optionsC = { "召唤小龙吧", "不花冤枉钱" };
    static final String[] actionNames = { "攻击", "技能", "防御", "物品", "逃跑" };
    static final String[] onOffLabels = { "开", "关" };
    static byte screenState;
    private Thread gameThread;
    public static int frameDelay;
    String paddingText = " ";
    static final String[] skillTitles = { "野蛮逆反", "催眠疗伤", "纸团风暴", "棒球天袭", "高频音爆", "板擦强袭", "图钉连射", "思维爆炸", "高音轰鸣", "墨水天降", "梦幻破碎", "噩梦幻想", "飞盘强击" };
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    static final Font font = Font.getFont(0, 1, 8);
    static int animLimit = 180;
    static int flipHorizontal = 8192;
    static int flipVertical = 16384;
    static Image[] buttonImages;
    static Image backgroundImage;
    static Image adImage;
    static Image portraitImage;
    static Image frameBuffer;
    static Image backgroundImage2;
    Image iconImage;
    Image alertImage;
    Image buttonImage;
    public boolean needsFullRedraw = true;
    int scrollOffset;
    Image[] decorImages = new Image[4];
    Image[][] backgroundFrames = new Image[3][1];
    int animFrame;
    static ResourceLoader resourceLoader;
    static ResourceLoader altResourceLoader;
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
    byte lastState;
    static int tickCounter;
    boolean secondSideActive;
    boolean showingDamage;
    static boolean keyLocked;
    static boolean menuOpen;
    boolean effectActive;
    boolean attackDone;
    int selectX;
    int selectY;
    int selectWidth;
    int selectHeight;
    int damage;
    int attackPower;
    int effectIndex;
    Image[] imageCache;
    static Unit playerUnit;
    static Vector allSprites = new Vector();
    static Vector activeFighters = new Vector();
    static Unit[] enemySprites;
    static Unit[] enemies;
    String lastSaveName = null;
    byte bytesPerCell2 = 2;
    public static int scrollX;
    public static int scrollY;
    String mapName;
    String[] mapNames;
    int[] stringIds;
    byte[] mapData;
    int mapCols;
    int mapRows2;
    int tileWidth;
    int tileHeight;
    int focusRow;
    int mapRows3;
    static boolean isPanningLeft;
    static boolean isPanningUp;
    static boolean isPanningRight;
    static boolean isPanningDown;
    static boolean busy;
    static boolean isPaused;
    int animStep;
    boolean drawPending;
    int cursorIndex;
    int targetTile;
    boolean blockedFlag;
    static Image[] arrowImages = new Image[3];
    static Image cachedImage;
    int readOffset;
    int blinkTick;
    String pendingName = null;
    int lastTile;
    String configName;
    String playerTitle;
    String blankText = new String(" ");
    int fighterSerial;
    boolean hasSave;
    boolean collisionEnabled;
    int savedScrollX;
    int savedScrollY;
    int maxHp2;
    int maxMp;
    int maxAtk;
    int maxDef;
    byte level;
    public static Random random = new Random();
    int dialogLine;
    int dialogPage;
    public static String[] itemNames;
    public static String[] itemDescriptions;
    public static String[] spriteKeys;
    public static String[] spriteTexts;
    public static String[] skillKeys;
    public static String[] skillNames;
    boolean inBattle;
    int coins = 500;
    public int partyIndex = 0;
    static int recordCount = 31;
    static byte[][] equipSlots = new byte[3][5];
    int[][] layerCoords = new int[16][3];
    static byte[] spriteSlots;
    static int[] itemCounts;
    byte minStep = 1;
    byte maxStep = 2;
    int[] mpStats = new int[3];
    int[] unitCost = new int[3];
    int[] equipLevels = new int[3];
    static int[] critStats = new int[3];
    static int[] baseHp = new int[3];
    static int[] curMp = new int[3];
    static int[] agilityBonus = new int[3];
    static int[] curAtk = new int[3];
    static int[] curHp = new int[3];
    int[] attackStats = new int[3];
    int[] baseDef = new int[3];
    MenuPanel statusPanel;
    MenuPanel menuPanel;
    MenuPanel loadDialog;
    MenuPanel mainMenu;
    MenuPanel battleMenu;
    MenuPanel shopPanel;
    MenuPanel confirmDialog;
    MenuPanel listPanel;
    MenuPanel battleMenu2;
    MenuPanel choiceBox;
    MenuPanel actionMenu;
    MenuPanel itemMenu;
    MenuPanel confirmMenu;
    MenuPanel animTimer;
    MenuPanel archivePanel;
    MenuPanel skillPanel;
    MenuPanel cameraCache;
    MenuPanel exitDialog;
    MenuPanel storeBg;
    static String[] scriptNames;
    String currentScript;
    int scriptIndex;
    int lineCount;
    int scriptPos;
    final int maxPartyIndex = 2;
    int firstVisibleItem = 0;
    boolean dialogVisible;
    int inputKey;
    int moveStep;
    int direction;
    int activeFighterId;
    static String[] archiveNames;
    int gameVarA;
    int gameVarB;
    int gameVarC;
    String areaName;
    private static int scriptCursor;
    private static Vector scriptLines;
    public static int commandCount = 26;
    public static int commandIndex = 0;
    /**
     * Parallel to commandValues by index. commandCount must equal the length of both arrays (26).
     */
    public static String[] commandNames = { "s", "gs", "del", "say", "good", "blue", "ss", "bao", "ctr", "sound", "smax", "emg1", "sok", "sp", "ping", "blow", "send", "give", "R1", "R2", "sx1", "sx2", "gq1", "gq2", "gq3", "long" };
    public static int[] commandValues = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public static int gameState;
    public static String pendingText;
    public int[] targetIndexes;
    public int[] attackerIndexes;
    public int[] defenderQueue;
    public int[] enemyQueue;
    public int selectedCount;
    public int attackerCount;
    public int[] enemyTypes;
    public int activeUnitIndex;
    public int defenderIndex;
    public static int[] charge;
    public int[] attackCounts;
    public byte battlePhase;
    public final int[] spriteX;
    public final int[] spriteY;
    public int playerBaseX;
    public int playerBaseY;
    public int enemyBaseX;
    public int enemyBaseY;
    public int centerX;
    public int centerY;
    public int shakeX;
    public int shakeY;
    public int effectX;
    public int effectY;
    public int mapCols2;
    public int mapRows;
    public int layerCount;
    public int pauseTicks;
    public int overlayColor;
    public Vector eventQueue;
    int[] waveOffsetX;
    int[] waveOffsetY;
    public boolean isAutoMode;
    public int autoTimer;
    public boolean hasOptions;
    public String[] optionTexts;
    public String[] secondaryOptions;
    public byte[][] sideKeys;
    public byte[] animCounts;
    public boolean autoBattle;
    public String statusText;
    public static Image logoImage;
    public int selectedItem;
    public boolean imageLoaded;
    public int[] fadeSteps;
    public int cursorTicks;
    int cursorPeriod;
    public String pendingScript;
    public int[] frameList;
    public int[] tileYs;
    public int[] itemOwners;
    public int[] upperOffsets;
    public int[] lowerOffsets;
    public int[] order;
    public int[] counts;
    public boolean[] isActive;
    public int frameIndex;
    public int activeCount;
    public int shown;
    public Image[] overlayImages;
    public boolean animatingFrames;
    boolean visible;
    public int pageCount;
    public int flashCount;
    boolean redrawRequested;
    public boolean isPaused2;
    public Image bgImage;
    public int aliveCount;
    public int dividerIndex;
    public static byte[] settingsData = new byte[2];
    public int updateTick;
    public int counter;
    public int turnCount;
    public Image titleImage;
    public Image[] titleFrames;
    public int archiveState;
    public boolean finished;
    public boolean effectShown;
    public String[] leftLines;
    public String[] rightLines;
    public boolean loading;
    public boolean isDirty;
    public int chapterIndex;
    public boolean canAct;
    public boolean[] statReady;
    public int selectedSkill;
    public boolean isAllTargets;
    public boolean savedFlag;
    public Stage bgData;
    public Stage ftData;
    public boolean exiting;
    boolean running = true;
    byte inputState;
    byte inputRepeat;
    public int elapsedTicks;
    public boolean isWaiting;
    MenuPanel activeDialog;
    String[] purchaseOptions;
    boolean exitRequested;
    public int lastSkill;
    public MenuPanel bookPanel;
    public String[] characterNames;
    String[] choiceTexts;
    MenuPanel popupPanel;
    int shopIndex;
    int winCount;
    /**
     * Entry 0 is the sandwich pack. Entries 1 to 13 follow the order of skillTitles, so a shop
     * index minus one is a skill title index.
     */
    static final String[] shopItems = { " 买三明治(10个)",
            " 野蛮逆反(凌冰)", " 催眠疗伤(丁满)", " 纸团风暴(阿斌)", " 棒球天袭(阿斌)",
            " 高频音爆(凌冰)", " 板擦强袭(凌冰)", " 图钉连射(阿斌)", " 思维爆炸(丁满)",
            " 高音轰鸣(凌冰)", " 墨水天降(阿斌)", " 梦幻破碎(丁满)", " 噩梦幻想(丁满)",
            " 飞盘强击(凌冰)" };

    public GameCanvas() {
        // -1 means nothing is selected yet in these battle slots.
        selectedCount = -1;
        attackerCount = -1;
        activeUnitIndex = -1;
        defenderIndex = -1;
        battlePhase = 0;
        // Per-slot offsets for the three party members, indexed the same way as characterNames.
        spriteX = new int[] { 24, 0, -24 };
        spriteY = new int[] { -12, 0, 12 };
        playerBaseX = Unit.playerBaseX;
        playerBaseY = Unit.playerBaseY;
        enemyBaseX = Unit.enemyBaseX;
        enemyBaseY = Unit.enemyBaseY;
        pauseTicks = 2;
        eventQueue = new Vector();
        waveOffsetX = new int[12];
        waveOffsetY = new int[12];
        isAutoMode = false;
        autoTimer = 0;
        hasOptions = true;
        sideKeys = new byte[3][5];
        animCounts = new byte[3];
        autoBattle = false;
        statusText = "";
        selectedItem = -1;
        fadeSteps = new int[] { 1, 125, 255 };
        cursorTicks = 48;
        cursorPeriod = 64;
        pendingScript = null;
        frameList = new int[] { 21, 22, 22, 21, 21, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 14, 13, 14, 14, 13, 12, 12, 11,
                11, 12 };
        tileYs = new int[] { 21, 20, 19, 19, 18, 18, 19, 20, 20, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 15, 15, 16, 16,
                17, 18 };
        itemOwners = new int[] { 19, 11, 6, 3, 22, 25, 15 };
        upperOffsets = new int[] { 21, 19, 17, 15, 14, 12, 12 };
        lowerOffsets = new int[] { 19, 19, 18, 17, 15, 16, 18 };
        order = new int[] { 0, 1, 2, 3, 4, 5, 6 };
        frameIndex = -1;
        activeCount = 7;
        shown = 0;
        visible = true;
        finished = true;
        chapterIndex = 0;
        selectedSkill = -1;
        elapsedTicks = 0;
        isWaiting = false;
        purchaseOptions = new String[] { "2元获得1万金币", "取消" };
        exitRequested = false;
        characterNames = new String[] { "凌冰", "丁满", "阿斌" };
        this.setFullScreenMode(true);
        try {
            // Record 1 of "ST" holds two bytes: [0] sound and [1] vibration, where 1 is on.
            // saveSettings relies on this record already existing.
            RecordStore rs = RecordStore.openRecordStore("ST", true);
            if (rs.getNumRecords() > 0) {
                // Any store error is ignored, so settingsData keeps whatever it held before and
                // nothing is persisted.
                settingsData = rs.getRecord(1);
            } else {
                // The defaults on first run are sound off and vibration on.
                settingsData[0] = 0;
                settingsData[1] = 1;
                rs.addRecord(settingsData, 0, settingsData.length);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
        // pointsX and pointsY are static, so every construction of a canvas adds another 24 to
        // them.
        for (int i = 0; i < pointsX.length; ++i) {
            pointsX[i] += 24;
            pointsY[i] += 24;
        }
        // SmsBilling.init() must run before priceText is read below. The append goes to the shared
        // static help text, so it repeats with each construction.
        SmsBilling.init();
        helpTexts[0] = String.valueOf(helpTexts[0]) + SmsBilling.priceText;
        GameCanvas.frameDelay = 100;
        this.gameThread = new Thread(this);
        this.gameThread.start();
        this.loadResources();
    }

    protected void hideNotify() {
    }

    protected void showNotify() {
    }

    public static void fillColorRect(final Graphics graphics, final int argb, final int x, final int y, final int width, final int height) {
        // The alpha is set through the Nokia DirectGraphics, so the fill blends. Graphics.setColor
        // would drop the alpha byte.
        DirectUtils.getDirectGraphics(graphics).setARGBColor(argb);
        graphics.fillRect(x, y, width, height);
    }

    public static void drawDigits(final Graphics graphics, final Image image, final String text, int x, int y, final int digitWidth, final int spacing) {
        Object drawingImage = null;
        int clipX = 0;
        int clipY = 0;
        int clipWidth = 0;
        int clipHeight = 0;
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
        for (int i = 0; i < text.length(); ++i) {
            // For a one-character string, hashCode() equals the character code. For example, "7"
            // gives 55.
            int glyph = text.substring(i, i + 1).hashCode();
            final int glyphX = i * (digitWidth + spacing) + x;
            final int glyphY = y;
            // '/' is drawn with the glyph that follows the ten digits
            if (glyph == 47) {
                glyph = 58;
            }
            // This turns the code into a cell index in the digit strip: '0' to '9' become 0 to 9,
            // and '/' becomes 10. Any other character yields an index outside the strip.
            glyph -= 48;
            // Clipping to one cell while shifting the strip left by glyph * digitWidth shows only
            // that glyph. With digitWidth 6, a '7' draws the strip at glyphX - 42.
            graphics.setClip(glyphX, glyphY, digitWidth, image.getHeight());
            graphics.drawImage(image, glyphX - glyph * digitWidth, glyphY, 16 | 4);
        }
        // This restores the caller's clip, which the per-glyph clipping overwrote.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // Cuts the image into frames; opaque white pixels become transparent.
    public static Image[] splitImageFrames(final Image image, final int frameWidth, final int frameHeight, final int unused) {
        // A null image returns null instead of an array.
        if (image == null) {
            return null;
        }
        int offset = 0;
        int srcX = 0;
        int srcY = 0;
        // Integer division drops any partial frame at the right or bottom edge.
        final int cols = image.getWidth() / frameWidth;
        final int rows = image.getHeight() / frameHeight;
        final Image[] frames = new Image[cols * rows];
        final int[] pixels = new int[frameWidth * frameHeight];
        // One scratch frame and one pixel buffer are reused for every cell.
        final Image frame = Image.createImage(frameWidth, frameHeight);
        // offset moves by -frameWidth each step. The source is drawn at negative positions, so the
        // wanted cell lands at (0,0). With width 64 and frameWidth 16, i = 5 gives offset -80, so
        // srcX = -16 and srcY = -frameHeight, which is column 1 of row 1. This only lines up when
        // the width is a multiple of frameWidth.
        for (int i = 0; i < cols * rows; offset -= frameWidth, ++i) {
            srcX = offset % image.getWidth();
            srcY = (offset / image.getWidth()) * frameHeight;
            final Graphics graphics = frame.getGraphics();
            // The white fill means transparent source pixels read back as opaque white. The loop
            // below then clears them together with any real white.
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, frame.getWidth(), frame.getHeight());
            graphics.drawImage(image, srcX, srcY, 20);
            frame.getRGB(pixels, 0, frameWidth, 0, 0, frameWidth, frameHeight);
            for (int j = 0; j < pixels.length; ++j) {
                // -1 is 0xFFFFFFFF, opaque white. It becomes 0, which is fully transparent.
                if (pixels[j] == -1) {
                    pixels[j] = 0;
                }
            }
            frames[i] = Image.createRGBImage(pixels, frameWidth, frameHeight, true);
        }
        return frames;
    }

    public static void drawImageDirect(final Graphics graphics, final Image image, final int x, final int y, final int manipulation) {
        // Anchor 20 is TOP|LEFT. The manipulation is a DirectGraphics flag such as flipHorizontal
        // (8192) or flipVertical (16384).
        DirectUtils.getDirectGraphics(graphics).drawImage(image, x, y, 20, manipulation);
    }

    // Returns a horizontally mirrored copy of the named resource, or of the given image when no name is passed.
    public static Image loadImage(final ResourceLoader loader, final String name, final Image image) {
        Object released = null;
        // When a name is given, the image argument is ignored. The source must be non-null either
        // way.
        Image source = (name != null) ? loader.readImage(name) : image;
        // The mirror image starts fully transparent (ARGB 0), so the source's transparent areas
        // stay transparent.
        final Image mirrored = DirectUtils.createImage(source.getWidth(), source.getHeight(), 0);
        drawImageDirect(mirrored.getGraphics(), source, 0, 0, GameCanvas.flipHorizontal);
        // References to the source are dropped before System.gc() so that it can be reclaimed
        // before the copy is returned.
        released = null;
        source = null;
        System.gc();
        return mirrored;
    }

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
            // bgData must already be set. Otherwise toggling sound throws here before the setting
            // is saved.
            bgData.play(false);
        } else {
            GameCanvas.settingsData[0] = 0;
            bgData.stop();
        }
        this.saveSettings();
    }

    private void saveSettings() {
        try {
            final RecordStore store = RecordStore.openRecordStore("ST", true);
            // This overwrites record 1, which the constructor creates. Failures are ignored, and
            // the change then lives only in memory until the next successful save.
            store.setRecord(1, GameCanvas.settingsData, 0, GameCanvas.settingsData.length);
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    private void vibrate() {
        // When vibration is switched off, the call returns before touching the device.
        if (GameCanvas.settingsData[1] == 0) {
            return;
        }
        try {
            // Exceptions are swallowed so that devices without a vibra motor still run.
            DeviceControl.startVibra(100, 100L);
        } catch (Exception ex) {
        }
    }

    public void loadResources() {
        resourceLoader = new ResourceLoader("/ma.pak");
        GameCanvas.tileBytesB = resourceLoader.readBytes("/g.arm");
        // The first two bytes of each table are a big-endian count. For example, 0x01 and 0x2C
        // give 300. The high byte is sign-extended, so it must stay below 0x80 for the count to be
        // positive.
        GameCanvas.recordCount = (GameCanvas.tileBytesB[0] << 8 | (GameCanvas.tileBytesB[1] & 0xFF));
        itemNames = new String[GameCanvas.recordCount];
        itemDescriptions = new String[GameCanvas.recordCount];
        // The arrays must be allocated before loadText fills them. Both are sized by the count
        // just read.
        this.loadText("/g.ars", GameCanvas.recordCount, itemNames, itemDescriptions);
        // The count from "/g.arm" is only used for the text arrays. itemCounts and spriteSlots are
        // always 31 long.
        GameCanvas.recordCount = 31;
        GameCanvas.itemCounts = new int[GameCanvas.recordCount];
        GameCanvas.spriteSlots = new byte[GameCanvas.recordCount];
        GameCanvas.tileBytesA = resourceLoader.readBytes("/g.spr");
        final int spriteCount = GameCanvas.tileBytesA[0] << 8 | (GameCanvas.tileBytesA[1] & 0xFF);
        spriteKeys = new String[spriteCount];
        spriteTexts = new String[spriteCount];
        this.loadText("/g.sps", spriteCount, spriteKeys, spriteTexts);
        GameCanvas.tileBytesC = resourceLoader.readBytes("/g.ski");
        final int skillCount = GameCanvas.tileBytesC[0] << 8 | (GameCanvas.tileBytesC[1] & 0xFF);
        skillKeys = new String[skillCount];
        skillNames = new String[skillCount];
        this.loadText("/g.sks", skillCount, skillKeys, skillNames);
        this.repaint();
        // screenState is set to 100 only after every table above has loaded.
        GameCanvas.screenState = 100;
    }
}
