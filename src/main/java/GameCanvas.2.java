import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
    public static boolean hasBonus = false;
    public int exitStep;
    boolean animating;
    int money = 100;
    int cameraX, cameraY;
    static Image[] layerImages = new Image[layerCount];
    int cursorX, offsetY;
    static final String[] menuLabels = {"开始游戏", "读取存档", "游戏帮助", "关于游戏", "更多游戏", "退出游戏"};
    static byte screenState;
    public static int frameDelay;
    public static int screenWidth = 128, screenHeight = 128;
    /**
     * 0, 1 and 8 are FACE_SYSTEM, STYLE_BOLD and SIZE_SMALL.
     */
    final static Font font = Font.getFont(0, 1, 8);
    static Image[] buttonImages;
    static Image adImage;
    static Image backgroundImage2;
    Image iconImage, alertImage, buttonImage;
    int menuIndex;
    int animFrame;
    static ResourceLoader resourceLoader, altResourceLoader;
    static byte cachedCount;
    /**
     * Capacity of the image cache; cacheKeys and cacheImages are sized from it.
     */
    static byte maxCache = 12;
    static String[] cacheKeys = new String[maxCache];
    static Image[][] cacheImages = new Image[maxCache][1];
    /**
     * 0x00FF00, pure green.
     */
    static int highlightColor = 65280;
    byte lastState;
    static Unit hero;
    static Vector allSprites = new Vector();
    static Vector activeFighters = new Vector();
    byte stepSize = 2;
    public static int scrollX, scrollY;
    String mapName;
    byte[] mapData;
    int mapCols;
    int mapRows2;
    int tileWidth;
    int tileHeight;
    int focusRow;
    int mapRows3;
    static boolean busy;
    int keyState;
    boolean drawPending;
    int readOffset;
    int blinkTick;
    String pendingName = null;
    String playerTitle;
    String blankText = new String(" ");
    boolean hasSave, collisionEnabled;
    int savedScrollX, savedScrollY;
    int maxHp2;
    int maxMp;
    int maxAtk;
    int maxDef;
    byte level;
    boolean inBattle;
    int coins = 500;
    static byte[][] equipSlots = new byte[3][5];
    int[][] slotValues = new int[16][3];
    static byte[] spriteSlots;
    static int[] itemCounts;
    int[] mpStats = new int[3];
    int[] unitCost = new int[3];
    int[] equipLevels = new int[3];
    static int[] critStats = new int[3];
    static int[] maxHp = new int[3];
    static int[] curMp = new int[3];
    static int[] agilityBonus = new int[3];
    static int[] curAtk = new int[3];
    static int[] baseAtk = new int[3];
    int[] attackStats = new int[3];
    int[] baseDef = new int[3];
    MenuPanel mainMenu, battleMenu2, choiceBox, confirmMenu, archivePanel, startMenu, cameraCache;
    String currentText;
    int dividerIndex;
    int duration;
    int elapsed;
    boolean timerActive;
    int inputKey;
    int moveStep;
    int moveLimit;
    int activeFighterId;
    int gameVarA;
    int gameVarB;
    int gameVarC;
    private static int sectionCounter;
    private static Vector scriptLines;
    /**
     * Must equal commandValues.length, since saveGame writes this many values from the array.
     */
    public static int commandCount = 26;
    public static int[] commandValues = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int gameState;
    public static String statusText;
    public int[] tempValues;
    public Vector effects;
    public boolean isAutoMode;
    public int autoTimer;
    public boolean hasOptions;
    public String[] optionTexts;
    public String[] secondaryOptions;
    public byte[][] sideKeys;
    public byte[] flySteps;
    public boolean autoBattle;
    public String pendingScript;
    public int[] frameList;
    public int[] order;
    public int[] counts;
    public int frameIndex;
    public int activeCount;
    public int shown;
    public Image[] overlayImages;
    public boolean animatingFrames;
    boolean paused;
    public int scriptLineIndex;
    public int commandIndex;
    public boolean finished;
    public boolean soundOn;
    public boolean savedFlag;
    public Stage bgData, ftData;
    public boolean exiting;
    boolean running;
    public boolean isWaiting;
    boolean exitRequested;
    public MenuPanel bookPanel;

    /**
     * Loads the front-end resources and enters state 101. Button frames are cut at 8 by 8 pixels.
     */
    public void loadResources2() {
        buttonImage = null;
        System.gc();
        altResourceLoader = new ResourceLoader("/co.pak");
        if (bgData == null) {
            bgData = new Stage("/bg.o");
        }
        resourceLoader = new ResourceLoader("/ma.pak");
        iconImage = this.resourceLoader.loadImage("/ma.i");
        adImage = this.resourceLoader.loadImage("/ad.i");
        alertImage = altResourceLoader.loadImage("/al.i");
        buttonImages = splitImageFrames(altResourceLoader.loadImage("/r.i"), 8, 8, -1);
        this.startMenu = new MenuPanel(null, menuLabels, 0, 0, this.menuLabels.length, 1, 76);
        this.menuIndex = 0;
        this.hasSave = hasSaveData();
        if (!this.hasSave) {
            this.startMenu.selectedIndex = 1;
        }
        screenState = 101;
    }

    /**
     * Opening with create set to true makes an empty "S1" store if none exists. Any exception
     * reads as no save.
     */
    public boolean hasSaveData() {
        boolean e = false;
        try {
            RecordStore s = RecordStore.openRecordStore("S1", true);
            if (s.getNumRecords() > 0) {
                e = true;
            } else {
                e = false;
            }
            s.closeRecordStore();
        } catch (Exception ex) {

        }
        return e;
    }

    /**
     * Drops front-end images and the start menu before loading, so their memory can be reclaimed.
     * tag true loads the saved record; false starts a new game.
     */
    public void startGame(boolean tag) {
        this.screenState = -1;
        iconImage = null;
        adImage = null;
        startMenu = null;
        System.gc();
        loadGame(tag);
    }

    /**
     * Game loop. States -1 to 99 run game logic and effects; states 100 and up handle the
     * front-end screens. Each pass then busy-waits with Thread.yield until frameDelay ms have
     * passed since it began. While running is false the loop spins without work or waiting.
     */
    public void run() {
        while (true) {
            if (running) {
                long t = System.currentTimeMillis();
                if (this.screenState >= -1 && this.screenState < 100) {
                    this.animFrame++;
                    this.step();
                    this.blinkTick++;
                    if (this.animating) {
                        this.exitStep++;
                    }

                    switch (this.screenState) {
                        case 11:
                            this.isWaiting = false;
                            if (inBattle) {
                                // Post-increment: with moveStep starting at 0, the block runs
                                // moveLimit + 1 times before battle movement ends.
                                if (moveStep++ <= moveLimit) {
                                    if (activeFighterId == 0) {
                                        moveCursor(inputKey);
                                    } else {
                                        Unit myu = getFighterById(activeFighterId);
                                        myu.setDirection(inputKey);
                                        for (int em = 0; em < myu.directions.length; em++) {
                                            myu.setDirection(myu.directions[em]);
                                            if (canPlace(myu)) {
                                                myu.moving = true;
                                                moveUnit(myu, myu.direction);
                                                myu.moving = false;
                                            }
                                        }
                                        myu.endMove(inputKey);

                                    }
                                } else {
                                    // Leaving battle movement restores autoBattle from savedFlag
                                    // and clears the active fighter id.
                                    autoBattle = savedFlag;
                                    inBattle = false;
                                    gameState = 3;
                                    activeFighterId = -1;

                                }
                            } else {
                                dispatchKey();
                            }

                            // Advances one frame every 4th tick. Once past the last frame, shown
                            // drops by one per step and entries before activeCount - shown get
                            // count -1. When shown reaches 0, finished is set.
                            if (this.animatingFrames && this.animFrame % 4 == 0) {
                                this.frameIndex++;
                                if (frameIndex >= frameList.length) {
                                    frameIndex = frameList.length - 1;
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
                                // The overlay stops, and pendingScript runs, only when activeCount
                                // is 0 or less.
                                if (activeCount <= 0) {
                                    animatingFrames = false;
                                    overlayImages = null;
                                    runScript(pendingScript);
                                }
                            }
                            break;
                        case 12:
                            // Cycles dividerIndex through 0 to 4: at 4 the test passes and it
                            // wraps to 0.
                            if (this.dividerIndex++ > 3) {
                                this.dividerIndex = 0;
                            }
                            break;
                        case 14:
                            // A duration of 0 or less never expires. On expiry the later checks
                            // override screenState in order, and the isWaiting branch breaks out
                            // before the exit check.
                            this.elapsed += frameDelay;
                            if (this.duration > 0 && this.elapsed >= this.duration) {
                                this.busy = false;
                                this.timerActive = false;
                                this.elapsed = 0;
                                this.battleMenu2 = null;
                                System.gc();
                                this.gameState = 3;
                                this.screenState = 11;
                                if (this.lastState == 16) {
                                    this.screenState = this.lastState;
                                    this.mainMenu.reset();
                                }
                                if (isWaiting) {
                                    lastState = 19;
                                    screenState = 126;
                                    bookPanel.reset();
                                    break;
                                }
                                if (this.lastState == 126) {
                                    lastState = 11;
                                    screenState = 126;
                                    bookPanel.reset();
                                }

                                if (exitRequested) {
                                    screenState = -50;
                                    exitGame();
                                }

                            }
                            break;
                        // Pans by gameVarC pixels per tick on each axis toward a target; for
                        // example, gameVarA 24 with gameVarC 8 takes three ticks. The pan ends
                        // only when both remaining distances are exactly 0, so they must be
                        // multiples of gameVarC, and gameVarC must not be 0.
                        case 15:
                            if (this.gameVarA > 0) {
                                this.gameVarA -= gameVarC;
                                cursorX -= gameVarC;
                                scrollX -= gameVarC;
                            }
                            if (this.gameVarA < 0) {
                                this.gameVarA += gameVarC;
                                cursorX += gameVarC;
                                scrollX += gameVarC;
                            }
                            if (this.gameVarB > 0) {
                                this.gameVarB -= gameVarC;
                                offsetY -= gameVarC;
                                scrollY -= gameVarC;
                            }
                            if (gameVarB < 0) {
                                gameVarB += gameVarC;
                                offsetY += gameVarC;
                                scrollY += gameVarC;
                            }
                            if (gameVarA == 0 && gameVarB == 0) {
                                busy = false;
                                gameState = 3;
                                screenState = 11;
                            }
                            break;
                        default:
                            break;

                    }
                    for (int i = 0; i < effects.size(); i++) {
                        if (((Effect) effects.elementAt(i)).finished) {
                            effects.removeElementAt(i);
                        } else {
                            ((Effect) effects.elementAt(i)).update();
                        }
                    }
                    // update() is skipped in state 9. When nothing is pending, the frame is
                    // painted at once.
                    if (this.drawPending && this.screenState != 9) {
                        update();
                    }
                    if (!drawPending) {
                        repaintNow();
                    }
                    // autoTimer counts down once per tick. Message boxes open at 20 (only when a
                    // second set exists) and at 10, and onPhaseEnd(57) fires at 0. The timer keeps
                    // decreasing after that.
                    if (this.isAutoMode) {

                        clearSceneCache();
                        if (this.hasOptions) {
                            if (this.secondaryOptions != null) {
                                if (this.autoTimer == 20) {
                                    cameraCache = openMessageBox(optionTexts);
                                } else if (this.autoTimer == 10) {
                                    this.cameraCache = openMessageBox(secondaryOptions);
                                }
                            } else if (this.autoTimer == 10) {
                                cameraCache = openMessageBox(optionTexts);
                            }

                        } else {
                            if (this.autoTimer == 10) {
                                String[] message = new String[1];
                                message[0] = "战斗失败";
                                cameraCache = openMessageBox(message);
                            }
                        }
                        if (this.autoTimer == 0) {
                            onPhaseEnd(57);
                        }
                        autoTimer--;
                    }

                } else {
                    switch (this.screenState) {
                        // Leaves once blinkTick has counted up to 0, so a negative starting value
                        // sets the length of the wait.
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
                            archivePanel.update();
                            this.repaint();
                            break;
                        default:
                            this.repaint();
                            break;
                    }
                }
                while (System.currentTimeMillis() - t < frameDelay) {
                    Thread.yield();
                }

            }
        }
    }

    /**
     * Width in pixels, as the sum of the per-character widths.
     */
    public static int measureText(String str, Font font) {
        int sl = 0;
        for (int i = 0; i < str.length(); i++) {
            sl += font.charWidth(str.charAt(i));
        }
        return sl;
    }

    /**
     * Draws the text at four one-pixel offsets in shc to form an outline, then once in textc on
     * top. Anchor 20 equals Graphics.TOP | Graphics.LEFT.
     */
    public static void drawOutlinedText(Graphics e, String str, int x, int y, int shc, int textc) {
        e.setColor(shc);
        e.drawString(str, x - 1, y, 20);
        e.drawString(str, x + 1, y, 20);
        e.drawString(str, x, y - 1, 20);
        e.drawString(str, x, y + 1, 20);
        e.setColor(textc);
        e.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Splits str into lines at '\n', or once the summed character widths of the static font reach
     * total. The character that reaches the limit begins the next line, while a '\n' is dropped.
     * Example with 6-pixel characters and total 20: "abcd" gives "abc" and "d". An empty string
     * gives an empty array.
     */
    public static String[] wrapText(String str, int total) {
        int start = 0, index = 0, sl = 0, line = 0;
        Vector vct = new Vector();
        for (int i = 0; i < str.length(); i++) {
            sl += font.charWidth(str.charAt(i));
            if (sl >= total||str.charAt(i) =='\n') {
               index = i;
               vct.addElement(new String(str.substring(start, index)));
                start = i;
                if(str.charAt(i)=='\n'){
                	start++;
                }
                line++;
                sl = 0;
            }
        }
        // The tail is taken from the last break index, not from start. When no break occurred
        // index is still 0, so the whole string becomes the single line.
        if(index<str.length()){
            if(str.charAt(index)=='\n'){
        		index++;
        	}
            vct.addElement(new String(str.substring(index, str.length())));
        }
        String[] strs = new String[vct.size()];
        for (int i = 0; i < vct.size(); i++) {
            strs[i] = (String) vct.elementAt(i);
        }
        return strs;
    }

    /*
     * 存档格式：
     * 2b  命令数 n, 4b*n  命令值
     * 2b*2  地图滚动 x, y
     * 2b*4 + 1b  主角数据
     * 4b  money
     * 1b + ?  玩家称号
     * 1b + ?  地图名
     * 4b  coins
     * 4b * itemCounts.length  物品数量
     * 每名角色(共3名)：1b*5 装备, 1b*5, 1b, 4b*2, 1b 等级, 4b*8 属性, 2b*16
     * 4b*2  cursorX, offsetY
     * 1b  hasBonus
     */
    public void loadGame(boolean escape) {
        // Every character, equipment and item value is reset to new-game defaults before the
        // record is read, so a missing record or a failed read leaves a fresh state. With escape
        // true the method always returns before start.s is loaded, whether a record was read, none
        // existed, or an exception occurred.
        if (this.ftData == null) {
            this.ftData = new Stage("/ft.o");
        }
        this.collisionEnabled = escape;
        if (!this.exiting) {
            this.bgData.play(false);
        }
        this.exiting = true;
        hasBonus = false;
        hero = new Unit(0, 0);
        hero.isHero = true;
        for (int i = 0; i < 3; i++) {
            this.mpStats[i] = 0;
            this.unitCost[i] = 0;
            this.equipLevels[i] = 1;
            critStats[i] = getBaseStat(i, 2);
            maxHp[i] = critStats[i];
            this.curMp[i] = getBaseStat(i, 3);
            this.agilityBonus[i] = this.curMp[i];
            this.curAtk[i] = getBaseStat(i, 4);
            this.baseAtk[i] = getBaseStat(i, 5);
            this.attackStats[i] = getBaseStat(i, 7);
            baseDef[i] = getBaseStat(i, 8);
        }
        // Character 0 starts one level ahead, with its own progress and cost values.
        this.equipLevels[0] = 2;
        mpStats[0] = 700;
        unitCost[0] = 1333;
        // -1 marks an empty side key or fly step; saveGame writes these as signed bytes.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 5; j++) {
            	this.sideKeys[i][j] = -1;
            }
            flySteps[i] = -1;
        }
        adImage = altResourceLoader.loadImage("/ad.i");
        this.scrollY = 0;
        this.scrollX = 0;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 5; j++) {
            	this.equipSlots[i][j] = -1;
            }
        }
        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = 0;
            spriteSlots[i] = -1;
        }
        resetScene();
        if (escape) {
            try {
                RecordStore rs = RecordStore.openRecordStore("S1", true);
                if (rs.getNumRecords() > 0) {
                    this.gameState = 5;
                    scriptLines.removeAllElements();
                    this.scriptLineIndex = 0;
                    System.gc();
                    this.blankText = " ";
                    repaintNow();
                    byte[] by = rs.getRecord(1);
                    ByteArrayInputStream bi = new ByteArrayInputStream(by);
                    DataInputStream di = new DataInputStream(bi);
                    // The stored count drives the loop, so it must not exceed commandValues.length
                    // (26). saveGame always writes commandCount.
                    short c = di.readShort();
                	for (int i = 0; i < c; i++) {
                        commandValues[i] = di.readInt();
                    }
                    scrollX = di.readShort();
                    scrollY = di.readShort();
                    /***************
                     *hero data init 
                     *************/
                    hero.hp = di.readShort();
                    hero.mp = di.readShort();
                    hero.attack = di.readShort();
                    hero.defense = di.readShort();
                    hero.direction = di.readByte();
                    /***************
                     *hero data init 
                     *************/
                    money = di.readInt();
                    savedScrollX = scrollX;
                    savedScrollY = scrollY;
                    byte[] bt = new byte[di.readByte()];
                    di.read(bt);
                    this.playerTitle = new String(bt);
                    byte[] bt2 = new byte[di.readByte()];
                    di.read(bt2);
                    String str3 = new String(bt2);
                    coins = di.readInt();
                    for (int i = 0; i < this.itemCounts.length; i++) {
                        this.itemCounts[i] = di.readInt();
                    }
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 5; j++) {
                        	this.equipSlots[i][j] = di.readByte();
                        }
                        for (int j = 0; j < 5; j++) {
                        	this.sideKeys[i][j] = di.readByte();
                        }
                        flySteps[i] = di.readByte();
                        mpStats[i] = di.readInt();
                        unitCost[i] = di.readInt();
                        equipLevels[i] = di.readByte();
                        critStats[i] = di.readInt();
                        maxHp[i] = di.readInt();
                        curMp[i] = di.readInt();
                        agilityBonus[i] = di.readInt();
                        curAtk[i] = di.readInt();
                        baseAtk[i] = di.readInt();
                        attackStats[i] = di.readInt();
                        baseDef[i] = di.readInt();
                        for (int j = 0; j < 16; j++) {
                        	slotValues[j][i] = di.readShort();
                        }
                    }
                    cursorX = di.readInt();
                    this.offsetY = di.readInt();
                    this.hasBonus = di.readBoolean();
                    // The maxima come from the hero values just loaded, and level takes the stored
                    // direction byte.
                    maxHp2 = hero.hp;
                    maxMp = hero.mp;
                    maxAtk = hero.attack;
                    maxDef = hero.defense;
                    level = hero.direction;
                    this.cameraX = this.cursorX;
                    this.cameraY = this.offsetY;
                    if(hasBonus){
                    	hero.frames = null;
                    	hero.frames = new Image[6];
                        for (int i = 0; i < 6; i++) {
                        	hero.frames[i] = altResourceLoader.loadImage("/rr" + i + ".png");
                        }
                        hero.frameCount = 6;
                    }
                    int cout = 1;
                    sectionCounter = 0;
                    // Queues two script lines: "M" with the title, then "6" with the stored map
                    // name.
                    scriptLines.addElement("M" + this.playerTitle);
                    scriptLines.addElement("6" + str3);
                    di.close();
                    bi = null;
                    by = null;
                    di = null;
                    rs.closeRecordStore();
                    rs = null;
                    System.gc();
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
        loadScript(altResourceLoader, "/start.s");
    }

    /**
     * Writes fields in exactly the order loadGame reads them back. Adding, dropping or reordering
     * a field here means changing loadGame the same way, or every later field is read from the
     * wrong offset.
     */
    public void saveGame() {
        try {
            // Deleting the store first means the store opened below is new, so the single record
            // added gets id 1, which is the id loadGame reads.
            RecordStore.deleteRecordStore("S1");
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(os);
            output.writeShort(commandCount);//command id
            for (int i = 0; i < commandCount; i++) {
                output.writeInt(commandValues[i]);
            }
            output.writeShort(this.scrollX);
            output.writeShort(this.scrollY);
            /************
             * hero data
             ***********/
            output.writeShort(hero.hp);
            output.writeShort(hero.mp);
            output.writeShort(hero.attack);
            output.writeShort(hero.defense);
            output.writeByte(hero.direction);
            /***********
             *hero data
             ***********/
            output.writeInt(money);
            // A string is stored as a one-byte length followed by its bytes; loadGame allocates a
            // buffer of that length and reads into it.
            output.writeByte(this.playerTitle.length());
            output.write(this.playerTitle.getBytes());

            output.writeByte(this.mapName.length());
            output.write(this.mapName.getBytes());

            output.writeInt(coins);
            for (int i = 0; i < this.itemCounts.length; i++) {
                output.writeInt(this.itemCounts[i]);
            }
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 5; j++) {
                    output.writeByte(this.equipSlots[i][j]);
                }
                for (int j = 0; j < 5; j++) {
                    output.writeByte(this.sideKeys[i][j]);
                }
                output.writeByte(flySteps[i]);
                output.writeInt(mpStats[i]);
                output.writeInt(unitCost[i]);
                output.writeByte(equipLevels[i]);
                output.writeInt(critStats[i]);
                output.writeInt(maxHp[i]);
                output.writeInt(curMp[i]);
                output.writeInt(agilityBonus[i]);
                output.writeInt(curAtk[i]);
                output.writeInt(baseAtk[i]);
                output.writeInt(attackStats[i]);
                output.writeInt(baseDef[i]);
                for (int j = 0; j < 16; j++) {
                    // Indexed as [slot][character], 16 shorts per character; loadGame fills the
                    // same [j][i] order.
                    output.writeShort(slotValues[j][i]);
                }
            }
            output.writeInt(this.cursorX);
            output.writeInt(this.offsetY);
            output.writeBoolean(this.hasBonus);
            RecordStore st = RecordStore.openRecordStore("S1", true);
            byte[] bt = os.toByteArray();
            st.addRecord(bt, 0, bt.length);
            st.closeRecordStore();
            os.close();
            output.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        hasSave = true;
        // The confirmation message appears only when saving from state 18.
        if (this.screenState == 18) {
            this.showMessage("游戏已保存", 800);
        }
    }

    /**
     * Replaces the cache arrays rather than clearing them, and also empties the sprite and fighter
     * lists.
     */
    public static void clearImageCache() {
        GameCanvas.allSprites.removeAllElements();
        GameCanvas.activeFighters.removeAllElements();
        GameCanvas.cacheKeys = null;
        GameCanvas.cacheImages = (Image[][]) null;
        System.gc();
        GameCanvas.cacheKeys = new String[GameCanvas.maxCache];
        GameCanvas.cacheImages = new Image[GameCanvas.maxCache][1];
        GameCanvas.cachedCount = 0;
    }

    /**
     * Returns the frames for key s, cutting the image into n by n2 pieces once and reusing them
     * afterwards. Lookup compares strings one slot at a time. A new key always takes slot
     * cachedCount, so at most maxCache (12) distinct keys fit before clearImageCache is called.
     */
    public static Image[] loadImageSequence(final ResourceLoader ha, final String s, final int n, final int n2) {
        int n3 = -1;
        for (int i = 0; i < GameCanvas.cachedCount; ++i) {
            if (s.compareTo(GameCanvas.cacheKeys[i]) == 0) {
                n3 = i;
                break;
            }
        }
        if (n3 == -1) {
            GameCanvas.cacheKeys[GameCanvas.cachedCount] = s;
            GameCanvas.cacheImages[GameCanvas.cachedCount] = splitImageFrames(ha.loadImage(s), n, n2, -1);
            ++GameCanvas.cachedCount;
            return GameCanvas.cacheImages[GameCanvas.cachedCount - 1];
        }
        // A slot emptied by releaseImage keeps its key, so the image is loaded again into the same
        // slot.
        if (GameCanvas.cacheImages[n3] == null) {
            GameCanvas.cacheImages[n3] = splitImageFrames(ha.loadImage(s), n, n2, -1);
        }
        return GameCanvas.cacheImages[n3];
    }


    /**
     * Frees the frames but keeps the key, so cachedCount and slot positions do not change.
     */
    public void releaseImage(String key) {
        int n3 = -1;
        for (int i = 0; i < cachedCount; ++i) {
            if (key.compareTo(cacheKeys[i]) == 0) {
                n3 = i;
                break;
            }
        }
        if (n3 != -1) {
            if (cacheImages[n3] != null) {
                cacheImages[n3] = null;
                System.gc();
            }
        }
    }

    /**
     * Cost of the next upgrade. Levels 0, 1 and 2 are fixed at 100, 250 and 350. From level 3 the
     * result scales the previous cost held in unitCost, with integer division truncating. Example:
     * level 3 with unitCost 1333 gives 1333 * 200 / 120 = 2221.
     */
    public int getUnitCost(int index) {
        if (this.equipLevels[index] == 0) {
            return 100;
        }
        if (this.equipLevels[index] == 1) {
            return 250;
        }
        if (this.equipLevels[index] == 2) {
            return 350;
        }
        // The factor starts at 200 and falls by 12 per level from level 3, by 14 per level from
        // level 7 (186 at 7), and by 12 per level from level 10 over 130 (188 at 10).
        if (this.equipLevels[index] > 2 && this.equipLevels[index] < 7) {
            return this.unitCost[index] * (200 - (equipLevels[index] - 3) * 12) / 120;
        } else if (equipLevels[index] >= 7 && equipLevels[index] <= 9) {
            return this.unitCost[index] * (200 - (equipLevels[index] - 6) * 14) / 120;
        } else if (equipLevels[index] >= 10 && equipLevels[index] < 14) {

            return unitCost[index] * (200 - (equipLevels[index] - 9) * 12) / 130;
        } else {
            return unitCost[index] + 2750;
        }
    }

    /**
     * Stores the cost for the level being left, then raises the level and scales the four base
     * stats. The bonuses from the first four equipment slots are removed before the scaling and
     * added back after, so only the base values grow.
     */
    public void upgradeUnit(int index) {
        this.unitCost[index] = getUnitCost(index);
        this.equipLevels[index]++;
        int[] val = new int[4];
        switch (index) {
            case 0:
                val[0] = 105;
                val[1] = 102;
                val[2] = 105;
                val[3] = 104;
                break;
            case 1:
                val[0] = 104;
                val[1] = 102;
                val[2] = 104;
                val[3] = 103;
                break;
            case 2:
                val[0] = 103;
                val[1] = 104;
                val[2] = 103;
                val[3] = 102;
                break;
        }
        for (int i = 0; i < 4; i++) {
        	applyStatBonus(index, equipSlots[index][i], i, -1);
        }
        // t is the divisor. Below level 41 and from 60 to 69 the per-character table applies over
        // 100, so maxHp 200 for character 0 becomes 200 * 105 / 100 = 210. Other ranges: 41–50
        // gives *101/100, 51–59 gives *108/105, 70–89 gives *108/106, 90–119 gives *121/120, and
        // 120 up gives *201/200. Level 50 takes the first branch because it is tested first.
        int t = 100;
        if (this.equipLevels[index] > 40 && this.equipLevels[index] <= 50) {
            val[0] = 101;
            val[1] = 101;
            val[2] = 101;
            val[3] = 101;
        } else if (this.equipLevels[index] >= 50 && this.equipLevels[index] < 60) {
            t = 105;
            val[0] = 108;
            val[1] = 108;
            val[2] = 108;
            val[3] = 108;
        } else if (this.equipLevels[index] >= 70 && this.equipLevels[index] < 90) {
            t = 106;
            val[0] = 108;
            val[1] = 108;
            val[2] = 108;
            val[3] = 108;
        } else if (this.equipLevels[index] >= 90 && this.equipLevels[index] < 120) {
            t = 120;
            val[0] = 121;
            val[1] = 121;
            val[2] = 121;
            val[3] = 121;
        } else if (this.equipLevels[index] >= 120) {
            t = 200;
            val[0] = 201;
            val[1] = 201;
            val[2] = 201;
            val[3] = 201;
        }
        this.maxHp[index] = this.maxHp[index] * val[0] / t;
        this.agilityBonus[index] = this.agilityBonus[index] * val[1] / t;
        this.attackStats[index] = this.attackStats[index] * val[2] / t;
        this.baseDef[index] = this.baseDef[index] * val[3] / t;
        for (int i = 0; i < 4; i++) {
            this.applyStatBonus(index, this.equipSlots[index][i], i, 1);
        }
        // The current values are refilled to the new maxima.
        this.critStats[index] = this.maxHp[index];
        this.curMp[index] = this.agilityBonus[index];
    }

    /**
     * Tile column under the view origin; the sign of scrollX is ignored. Example: scrollX -40 with
     * tileWidth 16 gives 2. A tile size of 0 or less yields 0 instead of dividing by zero.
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
     * Counts one column more than focusRow, unless the map's right edge, mapCols * tileWidth +
     * scrollX, sits exactly on screenWidth. Example: 20 tiles of 16 with scrollX -192 gives 128,
     * so focusRow itself is returned.
     */
    public final int getFrameX() {
        if (mapCols * tileWidth + scrollX == screenWidth) {
            return focusRow;
        }
        return focusRow + 1;
    }

    public final int getFrameY() {
        if (mapRows2 * tileHeight + scrollY == screenHeight) {
            return mapRows3;
        }
        return mapRows3 + 1;
    }

    /**
     * Map cells take two bytes each after a 4-byte header, and n3 picks the byte. Example: mapCols
     * 10, n 3, n2 2, n3 1 reads index 23 * 2 + 1 + 4 = 51. A stored -128 comes back as -128, since
     * its absolute value 128 wraps when cast to byte.
     */
    public final byte getPixelByte(final int n, final int n2, final int n3) {
        return (byte) Math.abs(mapData[(mapCols * n2 + n) * 2 + n3 + 4]);
    }

    /**
     * Sequential cursor over mapData; each call advances readOffset by one.
     */
    public byte readNextByte() {
        byte b = mapData[readOffset];
        ++readOffset;
        return b;
    }
}
