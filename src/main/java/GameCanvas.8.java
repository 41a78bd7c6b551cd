import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    boolean isBoss = false;
    int auxCounter;
    /**
     * slotCount is read through a null reference of type GameCanvas, so the array is sized when
     * the class loads.
     */
    static int[] scratch = new int[((GameCanvas) null).slotCount];
    int viewOffsetX;
    int viewOffsetY;
    public static int globalIndex = 0;
    static final String payOptions[] = {
        "好的我掏钱", "还是算了吧"
    };
    static final String dismountOptions[] = {
        "好吧我下来", "打死也不下"
    };
    static final String summonOptions[] = {
        "召唤小龙吧", "不花冤枉钱"
    };
    static final String battleCommands[] = {
        "攻击", "技能", "防御", "物品", "逃跑"
    };
    static byte screenState;
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    static Image cachedImage;
    Image overlayImage;
    Image panelImage;
    public boolean redrawAll = true;
    Image cloudFrames[][] = new Image[3][1];
    static ResourceLoader resources;
    byte previousScreenState;
    Image[] frameImages;
    static Fighter hero;
    static Vector fighters = new Vector();
    static Vector partyMembers = new Vector();
    static Fighter[] partyFighters;
    static Fighter[] enemies;
    public static int mapOffsetX;
    public static int mapOffsetY;
    String caption;
    String[] textLines;
    byte[] mapData;
    int mapColumns;
    int mapRows;
    int tileWidth;
    int tileHeight;
    int tick;
    static boolean sceneReady;
    int cursorIndex;
    static Image hpImage;
    int areaTimer;
    String statusText = new String(" ");
    int lastFighterId;
    boolean checkHeroOverlap;
    int lineIndex;
    int heroBaseX;
    int heroBaseY;
    public static Random random = new Random();
    public static String[] itemNames;
    boolean moving;
    int gold = 500;
    static int[] itemCounts;
    int[] levels = new int[3];
    static int[] attackBonus = new int[3];
    static int[] maxMp = new int[3];
    static int[] agilityBonus = new int[3];
    static int[] magicBonus = new int[3];
    static int[] maxHp = new int[3];
    int[] speedBonus = new int[3];
    int[] armorBonus = new int[3];
    MenuPanel mainMenu;
    MenuPanel payMenu;
    MenuPanel dismountMenu;
    MenuPanel summonMenu;
    MenuPanel messagePanel;
    MenuPanel subMenu;
    MenuPanel actionMenu;
    MenuPanel infoPanel;
    int duration;
    boolean waiting;
    int moveDirection;
    int moveStep;
    int moveSteps;
    int moverId;
    static String[] messageLines;
    String areaName;
    private static int scriptIndex;
    private static Vector scriptLines;
    public static int[] commandValues = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int gameState;
    public static String scriptPath;
    public int[] partyActions;
    public int[] enemyActions;
    public int[] partyOrder;
    public int[] enemyOrder;
    public int[] enemyTypes;
    public static int[] battleHp;
    public int[] enemyStatus;
    public int overlayColor;
    public Vector effects;
    public boolean areaCleared;
    public boolean encounterReady;
    public int scriptBodyStart;
    public int roundCount;
    public int choice;
    public int chapterIndex;
    public boolean paused;
    public boolean[] partyAlive;
    public Stage stage;
    public boolean softReset;
    byte selectedAction;
    MenuPanel optionMenu;

    /**
     * Returns null for an unknown id, and also when any exception is thrown during the lookup.
     */
    public Fighter getFighterById(int id) {
        try {
            int index = indexOfFighter(id);
            if (index < 0) {
                return null;
            }
            return (Fighter) fighters.elementAt(index);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This is a linear scan that returns the first fighter with a matching id, or -1 if there is
     * none.
     */
    public int indexOfFighter(int i) {
        for (int j = 0; j < fighters.size(); ++j) {
            if (((Fighter) fighters.elementAt(j)).id == i) {
                return j;
            }
        }

        return -1;
    }

    /**
     * 按方向滚动地图，越界时返回 false
     */
    public boolean scrollMap(int direction, int distance) {
        // Directions 1 and 3 scroll by half the distance using integer division, so a distance of
        // 1 scrolls 0 pixels vertically. Case 1 can still return true in that case.
        int tmpJ = distance;
        switch (direction) {
            case 1:
                // Map offsets stay at or below 0, which keeps the map's top-left corner from
                // moving past the screen's top-left corner.
                if (mapOffsetY + tmpJ / 2 <= 0) {
                    mapOffsetY += tmpJ / 2;
                    viewOffsetY += tmpJ / 2;
                    return true;
                }
                return false;
            case 2:
                // Subtracting distance on both sides means this test reduces to mapOffsetX >
                // screenWidth - mapColumns * tileWidth. For example, 128 - 20 * 16 = -192.
                if (mapOffsetX - distance > screenWidth - mapColumns * tileWidth - distance) {
                    mapOffsetX -= distance;
                    viewOffsetX -= distance;
                    return true;
                }
                return false;
            case 3:
                if (mapOffsetY - tmpJ / 2 > screenHeight - mapRows * tileHeight - tmpJ / 2) {
                    mapOffsetY -= tmpJ / 2;
                    viewOffsetY -= tmpJ / 2;
                    return true;
                }
                return false;
            case 4:
                if (mapOffsetX + distance <= 0) {
                    mapOffsetX += distance;
                    viewOffsetX += distance;
                    return true;
                }
                return false;
            // Any other direction reports success without moving anything.
            default:
                return true;
        }
    }

    private void moveHero(int direction) {
        if (isUnitOnSide(direction)) {
            // When the map cannot scroll any further, the hero moves across the screen instead,
            // clamped to the screen rectangle.
            if (scrollMap(direction, hero.speed) == true) {
                hero.step(direction);
            } else {
                hero.moveInBounds(direction, 0, 0, screenWidth, screenHeight);
            }
        } else {
            hero.moveInBounds(direction, 0, 0, screenWidth, screenHeight);
        }

    }

    public void showMessage(String text, int duration) {
        // The current screenState is saved so it can be restored when the message closes.
        previousScreenState = screenState;
        this.duration = duration;
        messageLines = wrapText(text, screenWidth - 40);
        // The panel is centred vertically at 17 px per line. For example, 3 lines on a 128 px
        // screen start at y = (128 - 51) / 2 = 38.
        messagePanel = new MenuPanel(null, messageLines, 8, (screenHeight - messageLines.length * 17) / 2, messageLines.length, 1, screenWidth - 26);
        messagePanel.showFrame = false;
        screenState = 14;
        gameState = 4;
    }

    public void startMove(int direction, int steps) {
        moveDirection = direction;
        moveStep = 0;
        int speed = getFighterById(moverId).speed;
        // Mover id 0 keeps its current facing.
        if (moverId != 0) {
            getFighterById(moverId).direction = (byte) direction;
        }
        // The step count is measured in frames of speed pixels and counted from 0. For example, 2
        // tiles of 16 px at speed 4 gives 2 * 4 - 1 = 7. The speed must be non-zero.
        moveSteps = steps * (tileWidth / speed) - 1;
        moving = true;           //在移动中的标志
        gameState = 4;
    }

    public void showDialogOne() {
        // The panel gets its own copy of the static option strings.
        String args[] = new String[payOptions.length];
        for (int i = 0; i < payOptions.length; i++) {
            args[i] = payOptions[i];
        }
        payMenu = new MenuPanel(null, args, 0, 40, 2, 1, 75);
        screenState = 122;
    }

    public void showDialogTwo() {
        String args[] = new String[dismountOptions.length];
        for (int i = 0; i < dismountOptions.length; i++) {
            args[i] = dismountOptions[i];
        }
        dismountMenu = new MenuPanel(null, args, 0, 40, 2, 1, 75);
        screenState = 121;
    }

    public void showDialogThree() {
        String args[] = new String[summonOptions.length];
        for (int i = 0; i < summonOptions.length; i++) {
            args[i] = summonOptions[i];
        }
        summonMenu = new MenuPanel(null, args, 0, 40, 2, 1, 75);
        screenState = 120;
    }

    /**
     * Mode 0 clears the scene and returns to the title screen. Mode 1 clears it and only sets
     * softReset. Any other mode resumes play with screenState 11.
     */
    public void clearScene(int mode) {
        if (mode == 0 || mode == 1) {
            statusText = " ";
            frameImages = null;
            textLines = null;
            mainMenu = null;
            areaName = null;
            payMenu = null;
            dismountMenu = null;
            summonMenu = null;

            releaseImages();
            mapData = null;

            scriptLines.removeAllElements();
            // -1 marks that no script line is current.
            scriptIndex = -1;
            System.gc();
            if (mode == 0) {
                if (stage != null) {
                    stage.release();
                }
                softReset = false;
                returnToTitle();
            } else {
                softReset = true;
            }
        } else {
            this.closeProgramm();
            if (getFighterById(cursorIndex).followsHero == true) {
                // 队长与主角朝向一致
                getFighterById(cursorIndex).setup(hero.direction);
            }
            gameState = 5;
            screenState = 11;
        }
    }

    public void addCoins(int value, boolean showMessage) {
        // There is no sign check, so a negative value lowers gold and can take it below zero.
        gold += value;
        if (showMessage) {
            showMessage("得到：" + String.valueOf(value) + "金币", 800);
        }
    }

    public Fighter addFighter(int fighterType, int capacity, int x, int y, boolean flag, boolean followsHero, String sprite, String name) {
        // Ids count up from lastFighterId and are never reused, not even after removeFighter.
        lastFighterId += 1;
        gameState = 4;
        Fighter fighter = new Fighter(fighterType, lastFighterId);
        fighter.setup(capacity);
        fighter.visible = true;
        fighter.inParty = flag;
        fighter.followsHero = followsHero;
        fighter.spriteName = sprite;
        fighter.name = name;
        // x and y are given in tiles and converted to pixels here.
        fighter.posX = x * tileWidth;
        fighter.posY = y * tileHeight;

        if (checkHeroOverlap) {
            // If any corner of the hero's bounds falls inside the new fighter, the fighter is
            // nudged away from the hero.
            if (fighter.contains(heroBaseX + hero.boundsX, heroBaseY + hero.boundsY)
                    || fighter.contains(heroBaseX + hero.boundsX, heroBaseY + hero.boundsY + hero.boundsHeight)
                    || fighter.contains(heroBaseX + hero.boundsX + hero.boundsWidth, heroBaseY + hero.boundsY + hero.boundsHeight)
                    || fighter.contains(heroBaseX + hero.boundsX + hero.boundsWidth, heroBaseY + hero.boundsY)) {
                fighter.posY += tileHeight;
                if (canPlace(fighter) == false) {
                    // If the spot one tile down fails canPlace, the fighter goes one tile above
                    // its original row instead.
                    fighter.posY -= 2 * tileHeight;
                } else if (canPlace(fighter) == false) {
                    fighter.posX += tileWidth;
                } else if (canPlace(fighter) == false) {
                    fighter.posX -= 2 * tileWidth;
                }
            }
        }

        if (flag) {
            if (fighterType == 1) {
                // The R1 and R2 flags are set only the first time a party fighter of type 1 or 2
                // is added.
                if (valueOfCommand("R1") == 0) {
                    setFlag("R1", 1);
                }
            } else if (fighterType == 2 && valueOfCommand("R2") == 0) {
                setFlag("R2", 1);
            }
        }

        fighter.setup(capacity);
        fighters.addElement(fighter);
        if (fighter.inParty) {          //加入队伍
            partyMembers.addElement(fighter);
        }

        gameState = 3;
        return fighter;
    }

    public void startBattle() {
        screenState = 19;
        gameState = 5;
        scriptLines.removeAllElements();
        effects.removeAllElements();
        try {
            hpImage = resources.loadImage("/hp.i");
        } catch (Exception e) {
        }

        // This is ARGB: alpha 0x88 over black.
        overlayColor = 0x88000000;
        selectedAction = -1;
        int count = 0;
        Fighter leader = getFighterById(cursorIndex);
        if (leader != null && isBoss) {
            // A boss fight has chapterIndex + 3 enemies with ids -1, -2, and so on. Negative ids
            // keep them apart from the fighters added by addFighter.
            int last = -1 * (chapterIndex + 3);
            enemies = new Fighter[-1 * last];
            for (int slot = -1; slot >= last; slot--) {
                if (slot == -1) {           //敌人方第一个位置为boss，其余为 enemyTypes[0]
                    enemies[count] = new Fighter(leader.kind, slot);
                    count++;
                } else {
                    enemies[count] = new Fighter(enemyTypes[0], slot);
                    count++;
                }
            }
        } else {
            // The value -1 is remapped to -3, so a random fight has 2 enemies about a third of the
            // time and 3 enemies otherwise.
            int last = -1 * (Math.abs(random.nextInt() % 3) + 1);
            if (last == -1) {
                last = -3;
            }
            enemies = new Fighter[-1 * last];
            for (int slot = -1; slot >= last; slot--) {
                int type = Math.abs(random.nextInt() % enemyTypes.length);
                enemies[count] = new Fighter(enemyTypes[type], slot);
                count++;
            }
        }
        int size = partyMembers.size();
        partyActions = new int[size];
        partyFighters = new Fighter[size];
        enemyActions = new int[enemies.length];
        // These arrays always have 3 entries, whatever the party size, and HP starts at two thirds
        // of maxHp. For example, a maxHp of 90 gives 60.
        battleHp = new int[3];
        partyAlive = new boolean[3];
        for (int k = 0; k < 3; k++) {
            battleHp[k] = maxHp[k] * 2 / 3;
            partyAlive[k] = true;
        }

        // Slot k takes the party member whose kind equals k. If no member has that kind, it falls
        // back to the member at position k.
        for (int k = 0; k < size; k++) {
            int index = k;

            for (int member = 0; member < size; member++) {
                if (k == ((Fighter) partyMembers.elementAt(member)).kind) {
                    index = member;
                    break;
                }
            }

            partyFighters[k] = (Fighter) partyMembers.elementAt(index);
            partyActions[k] = -1;
            partyFighters[k].acted = false;
        }

        enemyStatus = new int[enemies.length];
        for (int k = 0; k < enemies.length; k++) {
            enemyActions[k] = -1;
            enemyStatus[k] = 0;
            enemies[k].acted = false;
        }

        // 第一个元素为人数，其后为各自的序号
        partyOrder = new int[size + 1];

        for (int k = 0; k < partyOrder.length; k++) {
            if (k == 0) {
                partyOrder[k] = size;
            } else {
                partyOrder[k] = k - 1;
            }
        }

        enemyOrder = new int[enemies.length + 1];

        for (int k = 0; k < enemyOrder.length; k++) {
            if (k == 0) {
                enemyOrder[k] = enemies.length;
            } else {
                enemyOrder[k] = k - 1;
            }
        }

        gotoRefStep(-1);
    }

    public void initActionMenu() {
        // fight.i is cut into 16x15 frames, one frame per battle command, laid out in a single
        // row.
        actionMenu = new MenuPanel(splitImageFrames(resources.loadImage("/fight.i"), 16, 15, -1), 20, screenHeight - 34, 1, 5);
        actionMenu.labels = battleCommands;
        actionMenu.itemWidth = 20;
        actionMenu.itemHeight = 20;
        actionMenu.horizontal = true;
        actionMenu.layout();
        actionMenu.showFrame = true;
        actionMenu.looping = true;
    }

    public void removeFighter(int spriteID) {
        // cursorIndex is cleared even if no fighter has the given id.
        cursorIndex = -1;
        int index = indexOfFighter(spriteID);
        if (index < 0) {
            return;
        }
        fighters.removeElementAt(index);
    }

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
        // member must be 0 to 2. The item only counts if the member's level reaches the item's
        // attribute 4. amount scales the bonus, so a negative amount subtracts the same value.
        if (item >= 0 && item < itemCounts.length && levels[member] >= itemAttribute(item, 4)) {
            switch (slot) {
                // Slots 0 and 3 both add armour.
                case 0:
                case 3:
                    armorBonus[member] += amount * itemAttribute(item, 8);
                    break;
                case 1:
                    attackBonus[member] += amount * itemAttribute(item, 5);
                    break;
                case 2:
                    speedBonus[member] += amount * itemAttribute(item, 7);
                    agilityBonus[member] += amount * itemAttribute(item, 6);
                    break;
                case 4:
                    magicBonus[member] += amount * itemAttribute(item, 9);
                    break;
                default:
                    break;
            }
        }
    }

    public void enterArea(String areaName) {
        screenState = 9;
        sceneReady = false;
        if (hero != null) {
            hero.action = 7;
        }

        this.areaName = areaName;
        areaTimer = 0;
        int cloud = Math.abs(random.nextInt() % 3);
        Image image = resources.loadImage("/r" + cloud + ".i");
        // The cloud sheet holds 6 frames side by side.
        cloudFrames[0] = splitImageFrames(image, image.getWidth() / 6, image.getHeight(), -1);
        areaCleared = false;
        encounterReady = false;
        this.redrawAll = true;
    }

    public void runGame() {
        scriptLines = new Vector();

        // All command values are reset before var.s is loaded, so earlier flags do not carry over.
        for (int k = 0; k < commandValues.length; ++k) {
            commandValues[k] = 0;
        }

        this.loadScript(resources, "/var.s");
        gameState = 3;
        // Scripts are stepped synchronously until some step sets gameState to 5.
        while (gameState != 5) {
            this.stepScript();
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
        scriptBodyStart = 0;
        // If the given loader does not have the path, the shared resources are used instead.
        if (loader.indexOf(spath) < 0) {
            loader = resources;
        }
        gameState = 4;
        if (spath == null) {
            return false;
        } else if (spath.trim().length() <= 0) {
            return false;
        } else {
            scriptPath = spath;

            // The extra '\r' makes sure the last line is also cut off and stored.
            String text = loader.readText(spath) + '\r';
            int lineStart = 0;            //段落开始位置
            scriptIndex = 0;
            scriptLines.removeAllElements();

            for (int pos = 0; pos < text.length(); ++pos) {
                if (text.charAt(pos) == '\r') {
                    String line = new String(text.substring(lineStart, pos).trim());
                    // The next line starts on the '\r' itself, and trim() removes it along with
                    // any '\n'. Blank lines are dropped.
                    lineStart = pos;
                    if (line.trim().length() > 0) {
                        // scriptBodyStart becomes the index of the first line starting with '4' or
                        // 'I'. A match at index 0 leaves it at 0, so a later matching line can
                        // still overwrite it.
                        if ((line.charAt(0) == '4' || line.charAt(0) == 'I') && scriptBodyStart == 0) {
                            scriptBodyStart = scriptLines.size();
                        }
                        scriptLines.addElement(line);
                    }
                }
            }

            // If no line matched, the body start is the line count.
            if (scriptBodyStart == 0) {
                scriptBodyStart = scriptLines.size();
            }

            gameState = 3;
            return true;
        }
    }

    private void setFlag(String name, int value) {
        commandValues[this.indexOfCommand(name)] = value;
    }

}
