import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    boolean isBoss = false;
    public static boolean hasBonus = false;
    public int exitStep;
    boolean animating;
    static byte imageCount = 20;
    int auxCounter;
    int tickCounter = 0;
    /**
     * Both tables hold imageCount entries and are sized when the class loads.
     */
    static Image[] frameImages = new Image[imageCount];
    static int[] frameIds = new int[imageCount];
    int stepCounter;
    int frameCounter;
    public static int sharedCounter = 0;
    public int menuChoice = 0;
    static final String[] categoryNames = {"\u5c5e\u6027", "\u7269\u54c1", "\u6280\u80fd", "\u4efb\u52a1", "\u7cfb\u7edf"};
    static byte screenState;
    /**
     * Defaults of 128 pixels; the tile counts and buffer sizes in startSession are derived from
     * these.
     */
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    static Image backgroundImage;
    static Image portraitImage;
    static Image frameBuffer;
    static Image backgroundImage2;
    Image iconImage;
    int menuIndex;
    Image[] decorImages = new Image[4];
    Image[][] backgroundFrames = new Image[3][1];
    static ResourceLoader resourceLoader;
    static ResourceLoader altResourceLoader;
    static String[] cacheKeys = new String[maxCache];
    static int maxAlpha = 255;
    byte lastState;
    int effectIndex;
    Image[] imageCache;
    static Unit player;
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
    // Diagonal movement: each key sets two of the four directions.
    static boolean moveUp;
    static boolean moveDown;
    static boolean moveLeft;
    static boolean moveRight;
    static boolean busy;
    static boolean sceneFlag;
    boolean drawPending;
    int cursorIndex;
    boolean blockedFlag;
    int readOffset;
    String configName;
    int fighterSerial;
    boolean hasSave;
    int savedScrollY;
    int dialogLine;
    int dialogPage;
    public static String[] itemNames;
    public static String[] itemDescriptions;
    public static String[] skillNames;
    boolean isRunning;
    public int partyIndex = 0;
    static byte[][] equipSlots = new byte[3][5];
    static int[] equipCount_temp;
    int[] memberLevels = new int[3];
    static int[] curHp = new int[3];
    static int[] maxHp = new int[3];
    static int[] curMp = new int[3];
    static int[] maxMp = new int[3];
    static int[] bonusStats = new int[3];
    MenuPanel itemDialog;
    MenuPanel menuPanel;
    MenuPanel loadDialog;
    MenuPanel mainMenu;
    MenuPanel battleMenu;
    MenuPanel optionMenuA;
    MenuPanel confirmDialog;
    MenuPanel listPanel;
    MenuPanel battleMenu2;
    MenuPanel choiceBox;
    MenuPanel actionMenu;
    MenuPanel itemMenu;
    MenuPanel confirmMenu;
    MenuPanel animTimer;
    MenuPanel archivePanel;
    MenuPanel titleMenu;
    MenuPanel exitDialog;
    MenuPanel endDialog;
    static String[] skillsOnPage;
    String captionText;
    int elapsed;
    int firstVisibleItem;
    boolean redrawFlag;
    /**
     * Twenty-six command slots, all starting at 0. Slot 25 gates the '#' dialog.
     */
    public static int[] commandValues = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int gameState;
    public static String statusText;
    public int[] activeUnits;
    public int[] unitOrder;
    public int activeUnitIndex;
    public int selectedValue;
    public Vector effects;
    public boolean isAutoMode;
    public int autoTimer;
    public byte[][] sideKeys;
    public boolean overlayShown;
    public static Image titleImage;
    public int[] frameList;
    public int[] tileYs;
    public int[] itemOwners;
    public int[] order;
    public int[] counts;
    public boolean[] isActive;
    public int frameIndex;
    public int activeCount;
    public int shown;
    public boolean animatingFrames;
    boolean hasPending;
    boolean stateFlag;
    public Image bgImage;
    public int currentValue;
    public int currentCount;
    public boolean finished;
    public boolean isDirty;
    public int chapterIndex;
    public boolean canAct;
    public boolean isAllTargets;
    public Stage bgData;
    public int pendingCount;
    public boolean isWaiting;
    MenuPanel activeDialog;
    boolean exitRequested;
    public int lastSkill;
    public MenuPanel bookPanel;
    String[] choiceTexts;
    MenuPanel chatBox;
    int winCount;

    public boolean startSession(String bytePath, String n) {
        // State 4 covers the reload. It becomes 3 only after the map, tiles and buffers are in
        // place.
        gameState = 4;
        scrollY = 0;
        scrollX = 0;
        frameCounter = 0;
        tickCounter = 0;
        stepCounter = 0;
        // Old buffers and images are dropped and System.gc is called before the new ones are
        // allocated, so old and new never need to fit in memory at the same time.
        frameBuffer = null;
        backgroundImage2 = null;
        System.gc();
        isDirty = true;
        hasPending = true;
        effects.removeAllElements();
        moveRight = false;
        moveLeft = false;
        moveDown = false;
        moveUp = false;
        sceneFlag = false;
        stateFlag = false;
        isRunning = false;
        overlayShown = false;
        scrollY = 0;
        scrollX = 0;
        chapterIndex = 0;
        titleImage = null;
        bgImage = null;
        System.gc();
        mapName = statusText;
        mapNames = null;
        clearImageCache();
        frameImages = new Image[imageCount];
        System.gc();
        fighterSerial = 0;

        // The player is always the first unit in both lists after a reset.
        resetSprites();
        allSprites.addElement(player);
        activeFighters.addElement(player);
        player.reset();

        // readOffset must be back at 0 before the new map bytes are read, since every readNextByte
        // call advances it.
        readOffset = 0;

        mapData = resourceLoader.loadBytes(bytePath);

        mapCols = readNextByte();
        mapRows2 = readNextByte();
        tileWidth = readNextByte();
        tileHeight = readNextByte();
        // Skips the cell grid, two bytes per cell; a 20 x 15 map skips 600 bytes. It relies on
        // readOffset having advanced past the four header bytes.
        readOffset += mapCols * mapRows2 * bytesPerCell2;

        // One count byte gives the number of string entries. Each entry is a two-byte id, a
        // one-byte length and then that many bytes of text, read with the platform's default
        // charset.
        byte count = readNextByte();
        mapNames = new String[count];
        stringIds = new int[count];

        int idx = 0;
        for (int n1 = 0; n1 < count; n1++) {
            // Reads a two-byte id, high byte first. Shift binds tighter than the mask and the mask
            // tighter than the OR, so the low byte is masked to 0..255 before it is joined.
            int id = readNextByte() << 8 | readNextByte() & 0xff;
            byte len = readNextByte();
            stringIds[idx] = id;
            String name = new String(mapData, readOffset, len);
            readOffset += len;
            mapNames[idx] = name;
            idx++;
        }
        configName = n;
        // The tile sheet is reloaded unless lastSaveName matches n.
        if (lastSaveName == null) {
            loadTiles(n);
        } else if (lastSaveName.compareTo(n) != 0) {
            loadTiles(n);
        }
        // Tiles that fit across and down the screen; both divisions need tileWidth and tileHeight
        // to be non-zero. With 128 pixels and 16-pixel tiles this is 8, so the buffer is (8 + 1) *
        // 16 = 144 pixels and has room for a partly scrolled extra tile.
        focusRow = screenWidth / tileWidth;
        mapRows3 = screenHeight / tileHeight;
        frameBuffer = Image.createImage((focusRow + 1) * tileWidth, (mapRows3 + 1) * tileHeight);
        // One-tile-high strip, as wide as frameBuffer.
        backgroundImage2 = Image.createImage((focusRow + 1) * tileWidth, tileHeight);
        dialogPage = 0;
        dialogLine = 0;
        gameState = 3;
        // A command value of 2 adds that follower on the player's current tile.
        if (valueOfCommand("R1") == 2) {
            addFighter(1, 7, player.posX / tileWidth, player.posY / tileHeight, true, true, null, null);
        }
        if (valueOfCommand("R2") == 2) {
            addFighter(2, 7, player.posX / tileWidth, player.posY / tileHeight, true, true, null, null);
        }
        return true;
    }

    public void loadTiles(String p) {
        // The old tile frames are released before the new sheet is decoded, so both sets are never
        // held at once.
        imageCache = null;
        System.gc();
        Image m = resourceLoader.loadImage(p);
        // Falls back to the second loader when the first finds no image.
        if (m == null) {
            m = altResourceLoader.loadImage(p);
        }
        Image[] images = splitImageFrames(m, tileWidth, tileHeight, -1);
        m = null;
        imageCache = images;
        System.gc();
    }

    /**
     * Returns the first index whose id matches and whose name is not null. Returns -1 when there
     * is none.
     */
    public int findStringIndex(int stringId) {
        for (int idx = 0; idx < stringIds.length; idx++) {
            if (stringId == stringIds[idx] && mapNames[idx] != null) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Accepts the left soft key (-6), the select key (-5) and '5' (53).
     */
    public static boolean isConfirmKey(int keyCode) {
        if (keyCode == -6 || keyCode == 53 || keyCode == -5) {
            return true;
        }
        return false;
    }

    public void keyPressed(int keyCode) {
        // Keys that arrive while busy is set are dropped, whatever the current screen.
        if (busy) {
            return;
        }
        switch (screenState) {
        case -50:
            activeDialog.handleKey(keyCode);
            if (keyCode == -7) {
                exitRequested = false;
                activeDialog = null;
                lastState = 11;
                screenState = 11;
            }
            break;
        case 1:
            // The stage data is built on the first key press on this screen and kept after that.
            if (bgData == null) {
                bgData = new Stage("/bg.o");
            }
            // The right soft key continues with vibration off; the left soft key or select
            // continues with vibration on.
            if (keyCode == -7) {
                setVibrationEnabled(false);
                loadResources2();
            }

            if (keyCode == -6 || keyCode == -5) {
                setVibrationEnabled(true);
                loadResources2();
            }
            repaint();
            break;
        case 11:
            if (isRunning) {
                return;
            }
            switch (keyCode) {
            case -7:
                initActionMenu();
                screenState = 126;
                break;
            case -6:
                portraitImage = altResourceLoader.loadImage("/la.i");
                Image m = altResourceLoader.loadImage("/i.i");
                Image[] images = splitImageFrames(m, 16, 16, -1);
                mainMenu = new MenuPanel(images, 0, 45, 1, 5);
                mainMenu.itemWidth = 24;
                mainMenu.itemHeight = 24;
                mainMenu.labels = categoryNames;
                mainMenu.bordered = false;
                Image m2 = altResourceLoader.loadImage("/ib.i");
                Image[] images3 = splitImageFrames(m2, 32, 32, -1);
                mainMenu.selectedIcons = images3;
                mainMenu.icons = images;
                mainMenu.reset();
                mainMenu.layout();
                screenState = 16;
                break;
            case -5:
            case 53:
                // Talking needs state 5, no blocking flag, no open action menu, and a living unit
                // under cursorIndex. gameState goes back to 3 whether or not a script runs.
                if (gameState == 5 && !blockedFlag && getFighterById(cursorIndex) != null && actionMenu == null
                        && getFighterById(cursorIndex).life > 0) {
                    if (getFighterById(cursorIndex).facesPlayer) {
                        getFighterById(cursorIndex).faceTowards(player.id);
                    }

                    // A script runs only while hasBonus is false. The listed names set isBoss
                    // first, and nothing here clears it again.
                    if (getFighterById(cursorIndex).script != null && !hasBonus) {
                        if (getFighterById(cursorIndex).name.equals("糟老头")) {
                            isBoss = true;
                        }
                        if (getFighterById(cursorIndex).name.equals("狼")) {
                            isBoss = true;
                        }
                        if (getFighterById(cursorIndex).name.equals("狼1")) {
                            isBoss = true;
                        }
                        if (getFighterById(cursorIndex).name.equals("狼2")) {
                            isBoss = true;
                        }
                        if (getFighterById(cursorIndex).name.equals("猫头鹰1")) {
                            isBoss = true;
                        }
                        if (getFighterById(cursorIndex).name.equals("猫头鹰2")) {
                            isBoss = true;
                        }
                        if (getFighterById(cursorIndex).name.equals("猫头鹰3")) {
                            isBoss = true;
                        }
                        if (getFighterById(cursorIndex).name.equals("猫头鹰4")) {
                            isBoss = true;
                        }
                        if (getFighterById(cursorIndex).name.equals("猫头鹰5")) {
                            isBoss = true;
                        }
                        if (getFighterById(cursorIndex).name.equals("守护者")) {
                            isBoss = true;
                        }
                        if (getFighterById(cursorIndex).name.equals("金岳")) {
                            isBoss = true;
                        }
                        loadScript(resourceLoader, getFighterById(cursorIndex).script);
                    }

                    gameState = 3;
                }
                // Each confirm can pick up entries whose count has reached its owner index while
                // the player stands on that owner's tile. Removing one shifts the later entries in
                // order left, adds one to each shifted entry's count, and shrinks activeCount and
                // shown.
                if (animatingFrames && finished) {
                    finished = false;
                    // Tile under the player's feet
                    int s = (player.posX + player.width / 2) / tileWidth;
                    int f = (player.posY + player.height) / tileHeight;
                    // On the last frame only the last shown entries of the active range are
                    // checked; otherwise the first shown entries are checked.
                    if (frameIndex == frameList.length - 1 && shown < activeCount) {
                        for (int i = activeCount - shown; i < activeCount; i++) {
                            if (counts[order[i]] == itemOwners[order[i]] && s == frameList[itemOwners[order[i]]] && f == tileYs[itemOwners[order[i]]]) {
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
                            if (counts[order[i]] == itemOwners[order[i]] && s == frameList[itemOwners[order[i]]] && f == tileYs[itemOwners[order[i]]]) {
                                isActive[order[i]] = false;
                                for (int k = i; k < shown - 1; k++) {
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
                moveDown = true;
                moveRight = true;
                break;
            case -3:
            case 49:
                moveUp = true;
                moveLeft = true;
                break;
            case -2:
            case 55:
                moveDown = true;
                moveLeft = true;
                break;
            case -1:
            case 51:
                moveUp = true;
                moveRight = true;
                break;
            case '#':
                // '#' opens its dialog only when command slot 25 holds 1 and hasBonus is false;
                // '*' opens its dialog only when hasBonus is set.
                if (!hasBonus && commandValues[25] == 1) {
                    showDialogThree();
                }
                break;
            case '*':
                if (hasBonus) {
                    showDialogTwo();
                }
                break;
            default:
                break;
            }
            break;
        case 12:
            if (isConfirmKey(keyCode)) {
                // Each confirm moves two entries on. Going past the end returns to the map in
                // state 3.
                firstVisibleItem += 2;
                if (firstVisibleItem >= skillsOnPage.length) {
                    lastState = 12;
                    gameState = 3;
                    screenState = 11;
                }
            }
            break;
        case 14:
            // Coming from state 126, only a confirm key goes on, to the purchase choice. The
            // wording changes once winCount reaches 1.
            if (lastState == 126) {
                if ((keyCode != 53) && (keyCode != -5) && (keyCode != -6)) {
                    break;
                }

                battleMenu2 = null;

                if (winCount >= 1) {
                    choiceTexts = new String[] { PriceInfo.priceText + "永久获得", "取消" };
                } else {
                    choiceTexts = new String[] { PriceInfo.priceText + "买10个", "取消" };
                }
                chatBox = new MenuPanel(null, choiceTexts, 0, 0, 2, 1, 85);
                chatBox.layout();
                chatBox.selectFirst();
                screenState = 127;
                break;
            }
            if (lastState != 126) {
                if (animTimer != null) {
                    animTimer.reset();
                }
                if (lastState == 16 && mainMenu != null) {
                    mainMenu.reset();
                }
                battleMenu2 = null;
                elapsed = 0;
                gameState = 3;
                System.gc();
                // Returns to the previous screen, or to the map when neither the battle nor the
                // main menu is still alive.
                screenState = lastState;
                if (battleMenu == null && mainMenu == null) {
                    screenState = 11;
                }
            }
            // A pending exit request overrides the state chosen above.
            if (exitRequested) {
                screenState = -50;
                openFullDialog();
            }
            break;
        case 16:
            mainMenu.handleKey(keyCode);
            if (keyCode == -7) {
                portraitImage = null;
                mainMenu = null;
                screenState = 11;
            }
            break;
        case 18:
            battleMenu.handleKey(keyCode);
            if (keyCode == -7) {
                battleMenu = null;
                System.gc();
                if (mainMenu != null) {
                    mainMenu.reset();
                }
                screenState = lastState;
            }
            break;
        case 19:
            if (keyCode == 35 && actionMenu != null) {
                initActionMenu();
                lastState = screenState;
                screenState = 126;
            }
            if (isAutoMode) {
                autoTimer = 0;
                break;
            }

            boolean flag = false;
            // busy stays set while a target moves, so keys that arrive during it are ignored. On
            // the confirm path it is left set after setState(52).
            busy = true;
            moveSelection(enemies, keyCode);
            if (activeUnitIndex != -1 && actionMenu != null) {
                switch (keyCode) {
                case -7:
                    releaseSelection(canAct);
                    actionMenu.visible = true;
                    actionMenu.active = true;
                    drawPending = true;
                    break;
                case -6:
                case -5:
                case 53:
                    busy = true;
                    flag = true;
                    enemies[activeUnitIndex].selected = false;
                    actionMenu = null;
                    System.gc();
                    drawPending = true;
                    setState(52);
                    break;
                default:
                    break;
                }
            }
            // After a confirmed target the action menu is already null and must not receive this
            // key.
            if (flag) {
                break;
            }
            if (actionMenu != null && actionMenu.active) {
                actionMenu.handleKey(keyCode);
            }
            busy = false;
            break;
        case 20:
            itemMenu.handleKey(keyCode);
            // Left and right change the equipment slot; up and down take the slot from the menu
            // selection. Either way the item's level requirement and result are shown.
            if (keyCode == -1 || keyCode == 50 || keyCode == -2 || keyCode == 56 || keyCode == -3 || keyCode == 52 || keyCode == -4 || keyCode == 54) {
                exitStep = 0;
                if (keyCode == -3 || keyCode == 52) {
                    shiftEquipSlot(-1);
                } else if (keyCode == -4 || keyCode == 54) {
                    shiftEquipSlot(1);
                } else {
                    menuChoice = itemMenu.getSelectedIndex();
                }
                byte memberType = findUnit(partyIndex).memberType;
                byte type = equipSlots[memberType][menuChoice];
                // An empty or out-of-range slot only clears the detail dialog.
                if (type < 0 || type >= equipCount_temp.length) {
                    itemDialog = null;
                } else {
                    if (itemDialog != null) {
                        itemDialog = null;
                    }
                    int conter = itemStat(type, 4);
                    String t = itemNames[type] + "：" + itemDescriptions[type] + "\n";
                    t += "等级要求：" + conter + "\n";
                    int color = 1;
                    // Colour -1 marks a member whose level meets the requirement; otherwise the
                    // text colour is 1.
                    if (memberLevels[memberType] >= conter) {
                        color = -1;
                        t += "装备使用成功";
                    } else {
                        t += "装备使用失败";
                    }
                    String[] itemIntroText = wrapText(t, 100);
                    itemDialog = new MenuPanel(null, itemIntroText, 0, 0, itemIntroText.length, 1, 115);
                    itemDialog.active = false;
                    itemDialog.textColor = (byte) color;
                    itemMenu.reset();
                    itemMenu.selectFirst();
                    animating = true;
                }
                updateEquipView(partyIndex);
            }

            if (keyCode == -6) {
                itemDialog = null;
                // The left soft key cycles through party members and wraps back to the first.
                partyIndex++;
                if (partyIndex >= activeFighters.size()) {
                    partyIndex = 0;
                }
                updateEquipView(partyIndex);
                break;
            }

            if (keyCode == -7) {
                // The scroll position is kept before the screen's images are released.
                lastSkill = itemMenu.topIndex;
                for (int i = 0; i < backgroundFrames.length; i++) {
                    backgroundFrames[i] = null;
                }
                for (int i = 0; i < decorImages.length; i++) {
                    decorImages[i] = null;
                }
                backgroundImage = null;
                itemDialog = null;
                partyIndex = 0;
                System.gc();
                screenState = 16;
                mainMenu.reset();
            }
            break;
        case 22:
            loadDialog.handleKey(keyCode);
            if (keyCode == -7) {
                confirmMenu.reset();
                if (loadDialog != null) {
                    loadDialog = null;
                }
                screenState = 23;
            }
            repaint();
            break;
        case 23:
            confirmMenu.handleKey(keyCode);
            if (keyCode == -7) {
                if (confirmMenu != null) {
                    confirmMenu = null;
                }
                backgroundFrames[1] = null;
                backgroundImage = null;
                System.gc();
                screenState = lastState;
                if (screenState == 19) {
                    actionMenu.reset();
                    drawPending = true;
                }
                if (screenState == 16) {
                    mainMenu.reset();
                }
                break;
            }
            if (keyCode == 35) {
                confirmMenu.icons = getIconFrames();
            }
            break;
        case 32:
            animTimer.handleKey(keyCode);
            Unit[] v = enemies;
            if (keyCode == -7) {
                if (activeUnitIndex != -1) {
                    releaseSelection(canAct);
                    animTimer.active = true;
                    animTimer.visible = true;
                    isAllTargets = false;
                    canAct = false;
                    screenState = 32;
                } else {
                    animTimer = null;
                    actionMenu.reset();
                    drawPending = true;
                    screenState = 19;
                }
                System.gc();
            } else if (isConfirmKey(keyCode) && animTimer.itemCount - 1 == animTimer.getSelectedIndex()) {
                initActionMenu();
                screenState = 126;
            } else if (isConfirmKey(keyCode) && sideKeys[enemySprites[activeUnits[0]].memberType][animTimer.getSelectedIndex()] >= 0) {
                effectIndex = sideKeys[enemySprites[activeUnits[0]].memberType][animTimer.getSelectedIndex()];
                // The skill's cost comes from tileLayerC(effectIndex, 2) and is checked against
                // the caster's current MP. The caster is always enemySprites[activeUnits[0]].
                if (curMp[enemySprites[activeUnits[0]].memberType] < tileLayerC(effectIndex, 2)) {
                    showMessage("法力不足，无法使用此武术！", 1000);
                    gameState = 3;
                    animTimer.reset();
                    screenState = 32;
                } else {
                    busy = true;
                    // With no target yet, the first confirm only picks a default target and
                    // returns; a second confirm casts.
                    if (activeUnitIndex == -1) {
                        // Pick the first target that is still alive
                        boolean searching = true;
                        int i = 0;
                        // Walks the list from index 0, wrapping at the end, until it finds a
                        // living unit. At least one unit in v must be alive for the loop to stop.
                        while (searching) {
                            // Effects 0 and 1 aim at enemySprites instead of enemies and set
                            // canAct, so later keys keep using that list.
                            if (effectIndex <= 1) {
                                v = enemySprites;
                                canAct = true;
                                enemySprites[activeUnits[0]].selected = false;
                            }
                            if (!v[i].dead) {
                                // These effects hit the whole list at once, so every unit is
                                // marked and moving the selection is skipped.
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
                                    for (int k = 0; k < v.length; ++k) {
                                        v[k].selected = true;
                                    }
                                } else {
                                    v[i].selected = true;
                                }
                                activeUnitIndex = i;
                                searching = false;
                                continue;
                            }
                            i++;
                            if (i > v.length - 1) {
                                i = 0;
                            }
                        }
                        animTimer.active = false;
                        animTimer.visible = false;
                        repaintNow();
                        busy = false;
                        return;
                    }
                }
            }
            if (canAct) {
                v = enemySprites;
            }
            if (!isAllTargets) {
                moveSelection(v, keyCode);
            }
            // The skill is cast before its cost is taken from the caster's MP, and both menus are
            // dropped afterwards.
            if (activeUnitIndex != -1 && isConfirmKey(keyCode)) {
                busy = true;
                for (int i = 0; i < v.length; i++) {
                    v[i].selected = false;
                }
                drawPending = true;
                screenState = 19;
                setState(58);
                castSkill(effectIndex, canAct);
                curMp[enemySprites[activeUnits[0]].memberType] -= tileLayerC(effectIndex, 2);

                animTimer = null;
                actionMenu = null;
                System.gc();
                busy = false;
            }
            break;
        case 37:
            animTimer.handleKey(keyCode);
            if (keyCode == -6) {
                partyIndex++;
                if (partyIndex >= activeFighters.size()) {
                    partyIndex = 0;
                }
                showSkillPage(partyIndex, 0);
                break;
            }
            if (keyCode == -7) {
                animTimer = null;
                backgroundFrames[0] = null;
                backgroundFrames[1] = null;
                System.gc();
                mainMenu.reset();
                screenState = 16;
                break;
            }
            if (animTimer.active && (keyCode == -5 || keyCode == 53)) {
                // A slot holding -1 opens the action menu; any other slot shows that skill's name.
                if (sideKeys[((Unit) activeFighters.elementAt(partyIndex)).memberType][animTimer.getSelectedIndex()] == -1) {
                    initActionMenu();
                    screenState = 126;
                    break;
                }
                showMessage(skillNames[sideKeys[((Unit) activeFighters.elementAt(partyIndex)).memberType][animTimer.getSelectedIndex()]], 0);
            }
            break;
        case 38:
            choiceBox.handleKey(keyCode);
            break;
        case 75:
            menuPanel.handleKey(keyCode);
            if (keyCode == -7) {
                menuPanel = null;
                System.gc();
                battleMenu.reset();
                screenState = 18;
            }
            break;
        case 101:
            // Left and right are remapped to up and down so the horizontal keys also move this
            // list.
            if (keyCode == -3) {
                keyCode = -1;
            }
            if (keyCode == -4) {
                keyCode = -2;
            }

            titleMenu.handleKey(keyCode);
            menuIndex = titleMenu.getSelectedIndex();
            switch (keyCode) {
            case -7:
                screenState = 101;
                break;
            case -6:
            case -5:
            case 53:
                switch (menuIndex) {
                case 0:
                    resetGame(false);
                    break;
                case 1:
                    // Continue is ignored when there is no save.
                    if (hasSave == false) {
                        break;
                    }
                    resetGame(true);
                    break;
                case 2:
                case 3:
                    // Menu entries 2 and 3 show helpTexts[0] and helpTexts[1], wrapped to the
                    // screen width minus 10.
                    String[] comment = wrapText(helpTexts[menuIndex - 2], screenWidth - 10);
                    archivePanel = new MenuPanel(null, comment, 12, 8, 7, 1, screenWidth);
                    archivePanel.active = false;
                    archivePanel.bordered = false;
                    archivePanel.scrollable = true;
                    screenState = 102;
                    break;
                case 4:
                    // Opens a web page through the MIDlet.
                    GameMidlet.instance.openUrl("http://www.portal.example/go.asp?g=741");
                    break;
                case 5:
                    GameMidlet.quit();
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
            archivePanel.handleKey(keyCode);
            if (keyCode == -7) {
                archivePanel = null;
                System.gc();
                screenState = 101;
            }
            repaint();
            break;
        case 120:
            listPanel.handleKey(keyCode);
            if (keyCode == -7) {
                listPanel = null;
                screenState = 11;
            }
            break;
        case 121:
            confirmDialog.handleKey(keyCode);
            if (keyCode == -7) {
                confirmDialog = null;
                screenState = 11;
            }
            break;
        case 122:
            optionMenuA.handleKey(keyCode);
            if (keyCode == -7) {
                optionMenuA = null;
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
                    // On a successful purchase every party member's HP and MP are refilled and the
                    // game is saved; otherwise the ending script runs. Declining also runs the
                    // ending script.
                    if (PriceInfo.purchase(0)) {
                        int getMoney = 0;
                        for (int i = 0; i < activeFighters.size(); i++) {
                            byte type3 = ((Unit) activeFighters.elementAt(i)).memberType;
                            curHp[type3] = maxHp[type3];
                            curMp[type3] = maxMp[type3];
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
            endDialog.handleKey(keyCode);
            switch (keyCode) {
            case -6:
            case -5:
            case 53:
                switch (endDialog.getSelectedIndex()) {
                case 0:
                    // Same choice as state 124, but with the second ending script and without
                    // refilling HP or MP.
                    if (PriceInfo.purchase(0)) {
                        endDialog = null;
                        screenState = 11;
                        saveGame();
                    } else {
                        endDialog = null;
                        screenState = 11;
                        loadScript(altResourceLoader, "/end1.s");
                    }
                    break;
                case 1:
                    endDialog = null;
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
            bookPanel.handleKey(keyCode);
            if (keyCode == -7) {
                bookPanel = null;
                // While a battle is waiting, closing returns to the battle menus. If both menus
                // exist the skill list wins, because it is checked last.
                if (isWaiting) {
                    if (actionMenu != null) {
                        actionMenu.reset();
                        screenState = 19;
                    }
                    if (animTimer != null) {
                        animTimer.reset();
                        screenState = 32;
                    }
                    break;
                }
                screenState = lastState;
                // Leaving back to the battle menu also resets lastState to the map, so the next
                // exit from there goes to state 11.
                if (lastState == 18) {
                    lastState = 11;
                    battleMenu.reset();
                }
                if (animTimer != null) {
                    animTimer.reset();
                }
            }
            break;
        case 127:
            chatBox.handleKey(keyCode);
            if (keyCode == -7) {
                battleMenu2 = null;
                chatBox = null;
                // Cancelling rebuilds the info panel and goes back to it. lastState points to the
                // battle screen only while a battle is waiting.
                showDialogOne();
                bookPanel.reset();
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
}
