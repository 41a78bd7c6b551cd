import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    int menuIndex = 100;
    int cameraX;
    int cameraY;
    int frameCount = 0;
    static Image[] frameImages = new Image[imageCount];
    static int[] frameOffsetX = new int[imageCount];
    static int[] frameOffsetY = new int[imageCount];
    int cursorX;
    int offsetY;
    // ARGB value packed from the four colour components
    public static int packedColor = colorA * 16777216 + colorR * 65536 + colorG * 256 + colorB;
    static byte[] tileBytesA;
    static byte[] tileBytesB;
    static byte[] tileBytesC;
    static byte tableWidthA = 18;
    static byte bytesPerCell = 2;
    static byte tableWidthB = 10;
    static byte tableWidthC = 6;
    static byte bit7State;
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    static int fixedOne = 16384;
    static Image[] buttonImages;
    static Image button2i;
    Image loadingImage;
    static ResourceLoader resourceLoader;
    static ResourceLoader altResourceLoader;
    static int greenColor = 65280;
    Image[] imageCache;
    static Unit player;
    static Vector allSprites = new Vector();
    static Vector party = new Vector();
    static Unit[] enemySprites;
    static Unit[] enemies;
    public static int scrollX;
    public static int scrollY;
    String mapName;
    byte[] mapData;
    int mapCols;
    int tileWidth;
    int tileHeight;
    int focusRow;
    static boolean busy;
    boolean playBattleMusic;
    String pendingName = null;
    String playerTitle;
    String blankText = new String(" ");
    boolean collisionEnabled;
    int savedScrollX;
    int savedScrollY;
    int maxHp2;
    int maxMp;
    int maxAtk;
    int maxDef;
    byte level;
    int[][] layerCoords = new int[16][3];
    static int[] critStats = new int[3];
    static int[] maxHp = new int[3];
    static int[] curMp = new int[3];
    MenuPanel mainMenu;
    MenuPanel battleMenu;
    MenuPanel actionMenu;
    MenuPanel choiceBox;
    MenuPanel confirmMenu;
    static String[] skillsOnPage;
    String lastMessage;
    int firstVisibleItem;
    boolean messageWait;
    int delayCounter;
    int activeFighterId;
    int gameVarA;
    int gameVarB;
    int gameVarC;
    /**
     * Index of the script line that step runs next.
     */
    private static int currentSection;
    private static Vector scriptLines;
    public static int commandCount = 26;
    /**
     * commandNames and commandValues are parallel, and commandCount must equal their length.
     */
    public static String[] commandNames = {"s", "gs", "del", "say", "good", "blue", "ss", "bao", "ctr", "sound", "smax", "emg1", "sok", "sp", "ping", "blow", "send", "give", "R1", "R2", "sx1", "sx2", "gq1", "gq2", "gq3", "long"};
    public static int[] commandValues = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int gameState;
    public static String statusText;
    public int[] activeUnits;
    public int[] enemyQueue;
    public int[] enemyTypes;
    public int activeUnitIndex;
    public int selectCharIndex;
    public int mapCols2;
    public int mapRows;
    public int layerCount;
    public byte[][] sideKeys;
    public byte[] animCounts;
    public boolean autoBattle;
    int line;
    boolean hasPending;
    public int pageCount;
    public int flashCount;
    boolean flashing;
    public int dividerIndex;
    public int nextSpawnTurn;
    public int counter;
    public int chapterIndex;
    public boolean canAct;
    public boolean isAllTargets;
    public boolean savedFlag;
    public Stage stage;
    MenuPanel chatBox;

    // Runs one script line; its first character selects the command, lines ending in ':' are labels
    public final void executeLine(String str) {
        // A line must hold at least one character. Lines ending in ':' are jump targets for
        // jumpToLabel and do nothing when reached.
        if (str.charAt(str.length() - 1) == ':') {
            return;
        }
        // Case labels are character codes of the first character, for example 48 is '0' and 100 is
        // 'd'. Any other character is ignored.
        switch (str.charAt(0)) {
            case 48: {
                int num1 = argInt(str, 1);
                int num2 = argInt(str, 2);
                this.mapCols2 = num1;
                this.mapRows = num2;
                layerCount = player.direction;
                int loopOffsetX = 0;
                int loopOffsetY = 0;
                int px = this.mapCols2 * this.tileWidth;
                int py = this.mapRows * this.tileHeight;
                // All 16 layer entries get the same pixel position and facing. Example: tile (3,
                // 2) with 16 pixel tiles gives (48, 32).
                for (int l = 0; l < 16; l++) {
                    layerCoords[l][0] = px;
                    layerCoords[l][1] = py;
                    layerCoords[l][2] = layerCount;
                }
                player.pixelX = px;
                player.pixelY = py;
                repaint();
                this.scrollY = loopOffsetX = 0;
                this.scrollX = loopOffsetY = 0;
                player.reset();
                for (int loopX = player.pixelX; loopX < num1 * tileWidth; loopX += player.step) {
                    scrollMap(2);
                    updateFrame();
                }
                for (int loopY = player.pixelY; loopY < num2 * tileHeight; loopY += player.step / 2) {
                    scrollMap(3);
                    updateFrame();
                }
                break;
            }

            case 49: {
                this.firstVisibleItem = 0;
                this.lastMessage = argString(str, 1);
                // Text wraps to 20 pixels less than the screen width, which is 108 pixels on the
                // default 128-pixel-wide screen.
                skillsOnPage = wrapText(argString(str, 2), screenWidth - 20);
                bit7State = 12;
                gameState = 4;
                break;
            }
            case 50: {
                triggerEvent(argInt(str, 1));
                break;
            }
            case 51: {
                this.loadScene(argString(str, 1), argString(str, 2));
                break;
            }
            case 52: {
                int i13 = argInt(str, 2);
                this.messageWait = argBool(str, 3);
                showMessage(argString(str, 1), i13);
                break;
            }
            case 53: {
                endScene();
                break;
            }
            case 54: {
                this.playerTitle = this.pendingName;
                gameState = 5;
                this.loadScript(resourceLoader, argString(str, 1));
                // Set to -1 because step increments after this line returns, so the new script
                // starts at its first line.
                currentSection = -1;
                break;
            }
            case 56: {
                String operators[] = {"+", "-", "*", "/", "%"};
                // The form is "name = a op b" or "name = value". The target name must be one of
                // commandNames, otherwise commandNames[-1] throws. Only one operator is used: the
                // first in the list that appears anywhere in the expression.
                String expr = str.substring(1, str.length());
                int command1 = indexOfCommand(splitField(expr, 1, "=").trim());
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
                // An empty left side counts as 0, so "gs = -3" becomes 0 - 3 = -3.
                if (opIdx >= 0) {
                    String left = expr.substring(equalPos + 1, opPos).trim();
                    String right = expr.substring(opPos + 1, expr.length()).trim();
                    int v2 = valueOfCommand(left);
                    // A name that is unknown or holds 0 falls back to parseInt. A name holding 0
                    // still yields 0 that way, because parseInt of a name gives 0.
                    if (v2 == 0) {
                        v2 = parseInt(left);
                    }
                    int v3 = valueOfCommand(right);
                    if (v3 == 0) {
                        v3 = parseInt(right);
                    }
                    int value = 0;
                    switch (opIdx) {
                        case 0:
                            value = v2 + v3;
                            break;
                        case 1:
                            value = v2 - v3;
                            break;
                        case 2:
                            value = v2 * v3;
                            break;
                        case 3:
                            if (v3 != 0) {
                                value = v2 / v3;
                            } else {
                                // Division by zero leaves value at 0, and that 0 is still stored.
                                System.out.println("cmd error!");
                            }
                            break;
                        case 4:
                            value = v2 % v3;
                            break;
                    }
                    setFlag(commandNames[command1], value);
                } else {
                    String sub = expr.substring(equalPos + 1, expr.length()).trim();
                    int command2 = indexOfCommand(sub);
                    if (command2 >= 0) {
                        setFlag(commandNames[command1], valueOfCommand(sub));
                    } else {
                        setFlag(commandNames[command1], parseInt(sub));
                    }
                }

                break;
            }
            case 57: {
                if (evalLogic(argString(str, 1))) {
                    jumpToLabel(argString(str, 2));
                } else if (argString(str, 2).length() == 0) {
                    // no target label: skip forward to the next "a" line
                    for (int j = currentSection; j < scriptLines.size() && ((String) scriptLines.elementAt(j)).compareTo("a") != 0; ++j) {
                        ++currentSection;
                    }
                }
                break;
            }
            case 59: {
                gameState = 5;
                // Setting the position to the end makes the next step finish the script.
                currentSection = scriptLines.size();
                break;
            }
            case 60: {
                addFighter(argInt(str, 1), directionOf(argString(str, 2).toLowerCase()), argInt(str, 3), argInt(str, 4), argBool(str, 5), argBool(str, 6), argString(str, 7), argString(str, 8));
                break;
            }
            case 61: {
                busy = true;
                gameVarA = argInt(str, 1);
                gameVarB = argInt(str, 2);
                gameVarC = argInt(str, 3);
                bit7State = 15;
                gameState = 4;
                break;
            }
            case 62: {
                player.moveTo(directionOf(argString(str, 1).toLowerCase()));
                break;
            }
            case 63: {
                int index = argInt(str, 1);
                // mapData holds four header bytes, then two bytes per cell in row order. The first
                // argument picks byte 0 or 1 of the cell. Example: column 5, row 2 with 20 columns
                // is cell 45, so byte 94 plus the index.
                int pixelIndex = argInt(str, 3) * this.mapCols + argInt(str, 2);
                this.mapData[pixelIndex * 2 + index + 4] = (byte) argInt(str, 4);
                this.refreshMap();
                break;
            }
            case 65: {
                int fighterId = argInt(str, 1);
                if (!argBool(str, 3)) {
                    // Without the third argument, the id counts from the end of the party. With
                    // three members, id 1 becomes 3.
                    fighterId = party.size() - 1 + fighterId;
                }
                getFighterById(fighterId).direction = (byte) directionOf(argString(str, 2).toLowerCase());
                break;
            }
            case 68: {
                hasPending = false;
                this.initBattle();
                break;
            }
            case 70: {
                // Auto battle is off during the scripted move, and its earlier value is kept in
                // savedFlag.
                this.savedFlag = this.autoBattle;
                if (this.savedFlag) {
                    this.autoBattle = false;
                }
                this.activeFighterId = 0;
                this.startMove(directionOf(argString(str, 1).toLowerCase()), argInt(str, 2));
                break;
            }
            case 72: {
                enterArea(argString(str, 1));
                break;
            }
            case 73: {
                // Puts back the position, stats and facing kept in the saved and max fields. This
                // happens only while collisionEnabled is set, and clearing the flag makes the
                // restore happen once.
                if (collisionEnabled) {
                    collisionEnabled = false;
                    this.scrollX = this.savedScrollX;
                    this.scrollY = this.savedScrollY;
                    player.pixelX = maxHp2;
                    player.pixelY = maxMp;
                    player.maxHpValue = maxAtk;
                    player.defense = maxDef;
                    player.direction = level;
                    this.cursorX = this.cameraX;
                    this.offsetY = this.cameraY;
                }
                // A companion flag at 1 is raised to 2 when the scene resets.
                if (valueOfCommand("R1") == 1) {
                    this.setFlag("R1", 2);
                }
                if (valueOfCommand("R2") == 1) {
                    this.setFlag("R2", 2);
                }
                this.resetScene();
                bit7State = 11;
                break;
            }
            case 77: {
                String newName = argString(str, 1);
                this.pendingName = newName;
                // blankText holds the name of the loaded resource set, so asking for the same one
                // again does nothing. State 3 is only entered when a loader already exists.
                if (this.blankText.compareTo(newName) == 0) {
                    return;
                }
                if (resourceLoader != null) {
                    // The old images and loader are released and collected before the new loader
                    // is created, so the old set can be freed first.
                    this.imageCache = null;
                    clearImageCache();
                    resourceLoader = null;
                    System.gc();
                    this.blankText = newName;
                    resourceLoader = new ResourceLoader(newName);
                    gameState = 3;
                }
                break;
            }
            case 78: {
                int targetType = argInt(str, 1);
                byte skill = (byte) argInt(str, 2);
                // animCounts holds the index of the last filled slot, so the new skill goes one
                // past it. It is dropped when the row is full, and the message still shows in that
                // case.
                int slot = this.animCounts[targetType];
                slot++;
                if (slot < sideKeys[targetType].length) {
                    this.sideKeys[targetType][slot] = skill;
                    this.animCounts[targetType]++;
                }
                if (argBool(str, 3)) {
                    showMessage("掌握：" + skillNames[skill], 1000);
                }
                break;
            }
            case 79: {
                addItem((byte) argInt(str, 1), argBool(str, 2));
                break;
            }
            case 86: {
                int classHp = 0;
                for (int j = 0; j < party.size(); ++j) {
                    byte classId = ((Unit) party.elementAt(j)).classId;
                    // classId must be 0, 1 or 2, the size of these arrays.
                    critStats[classId] = maxHp[classId];
                }
                break;
            }
            case 88: {
                this.removeFighter(this.findUnitByName(argString(str, 1)));
                break;
            }
            case 89: {
                this.activeFighterId = this.findUnitByName(argString(str, 1));
                this.startMove(directionOf(argString(str, 2).toLowerCase()), argInt(str, 3));
                break;
            }
            case 94: {
                int pY = argInt(str, 1);
                String pImageName = argString(str, 2);
                int p1 = argInt(str, 3);
                int p2 = argInt(str, 4);
                int p3 = argInt(str, 5);
                int p4 = argInt(str, 6);
                int p5 = argInt(str, 7);
                // Lines naming "/face.i" spawn nothing.
                if (pImageName.compareTo("/face.i") == 0) {
                    break;
                }
                spawnUnit(pY, pImageName, p1, p2, p3, p4, p5);
                break;
            }
            case 100: {
                int id = argInt(str, 1);
                if (argBool(str, 2)) {
                    int l2 = this.findUnitIndex(id, 1);
                    if (l2 < 0) {
                        return;
                    }
                    Unit player = (Unit) this.allSprites.elementAt(l2);
                    player.inParty = true;
                    // Keeps the party ordered by classId against the last member only. With
                    // classes 0 and 2 present, a class 1 joiner goes before the 2, giving 0, 1, 2.
                    int i2 = party.size();
                    if (i2 > 1) {
                        if (((Unit) party.elementAt(i2 - 1)).classId > player.classId) {
                            Unit p = (Unit) party.elementAt(i2 - 1);
                            party.removeElementAt(i2 - 1);
                            party.addElement(player);
                            party.addElement(p);
                        } else {
                            party.addElement((Unit) this.allSprites.elementAt(l2));
                        }
                    } else {
                        party.addElement((Unit) this.allSprites.elementAt(l2));
                    }
                    // Units 1 and 2 are tied to flags R1 and R2: the flag is 2 while the unit is
                    // in the party and 0 after it leaves.
                    if (id == 1) {
                        this.setFlag("R1", 2);
                    } else if (id == 2) {
                        this.setFlag("R2", 2);
                    }
                } else {
                    int l1 = this.findUnitIndex(id, 0);
                    if (l1 >= 0) {
                        party.removeElementAt(l1);
                        int l2 = this.findUnitIndex(id, 1);
                        ((Unit) this.allSprites.elementAt(l1)).inParty = false;
                        ((Unit) this.allSprites.elementAt(l1)).hidden = false;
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
                int count = argInt(str, 1);
                // The form is a count followed by that many type ids. Missing ids read as 0.
                this.enemyTypes = new int[count];
                for (int l = 0; l < count; ++l) {
                    this.enemyTypes[l] = argInt(str, l + 2);
                }
                break;
            }
            case 102: {
                this.nextSpawnTurn = argInt(str, 2);
                this.counter = argInt(str, 3);
                if (argBool(str, 1)) {
                    this.autoBattle = true;
                } else {
                    this.autoBattle = false;
                }
                break;
            }
            case 106: {
                // The first argument is passed for all four values.
                this.startScreenEffect(argInt(str, 1), argInt(str, 1), argInt(str, 1), argInt(str, 1), false);
                break;
            }
            case 114: {
                this.menuIndex = argInt(str, 1);
                break;
            }
            case 122: {
                chapterIndex = argInt(str, 1);
                break;
            }
            case 123: {
                this.pageCount = argInt(str, 1);
                this.flashCount = 0;
                this.flashing = true;
                break;
            }
            case 124: {
                this.showDialogOne();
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
        // Callers must add no more than imageCount frames, the length of these arrays.
        frameImages[frameCount] = resourceLoader.getImage(imagePath);
        frameOffsetX[frameCount] = x;
        frameOffsetY[frameCount] = y;
        frameCount++;
    }

    /**
     * Only the four diagonal names are recognised. Anything else returns 7, the same as "d_l".
     * Callers pass lower-cased text.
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

    public final boolean evalCondition(String conditionStr) {
        String var2 = "";
        boolean result = false;
        String operator[] = {"<", "=", ">", "!", "]", "["};
        int operatorPos = 0;
        int opPos = 0;

        // Operators are tried in list order, not by position, and each condition holds one. '!'
        // means not equal, ']' means at least and '[' means at most. Example: "gs]3" is true when
        // gs is 3 or more.
        for (int i = 0; i < operator.length; i++) {
            opPos = conditionStr.indexOf(operator[i]);
            if (opPos >= 0) {
                operatorPos = i;
                break;
            }
        }

        if (opPos < 0) {
            return false;
        }

        int value1 = valueOfCommand(conditionStr.substring(0, opPos));
        var2 = conditionStr.substring(opPos + 1, conditionStr.length());
        int value2 = valueOfCommand(var2);
        // The right side is a flag name or a literal. A flag holding 0 is parsed as a literal and
        // also yields 0.
        if (valueOfCommand(var2) == 0) {
            value2 = parseInt(conditionStr.substring(opPos + 1, conditionStr.length()));
        }

        switch (operatorPos) {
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

    public final boolean evalLogic(String arg) {
        int i2 = arg.indexOf("&&");
        int i3 = arg.indexOf("||");
        String s2 = "";
        String s3 = "";
        if (i2 > 0 || i3 > 0) {
            int splitAt = i2 > 0 ? i2 : i3;
            // The character just before the operator is dropped, so conditions are written with a
            // space before "&&" or "||". Only one operator is handled, and with both present the
            // split happens at "&&". An operator at position 0 is not seen.
            s2 = arg.substring(0, splitAt - 1).trim();
            s3 = arg.substring(splitAt + 2, arg.length()).trim();
        }

        if (i2 > 0) {
            return evalCondition(s2) && evalCondition(s3);
        }
        if (i3 > 0) {
            return evalCondition(s2) || evalCondition(s3);
        } else {
            return evalCondition(arg);
        }
    }

    /**
     * A label match ignores case and needs the exact "name:" line. The first match wins, and an
     * unknown label leaves the position unchanged.
     */
    public final void jumpToLabel(String pL) {
        for (int i = 0; i < scriptLines.size(); i++) {
            String sl = ((String) scriptLines.elementAt(i)).toLowerCase();
            pL = pL.toLowerCase();
            if (sl.compareTo(pL + ":") == 0) {
                this.currentSection = i;
                break;
            }
        }
    }

    /**
     * Lookup ignores case and returns -1 when the name is not a flag.
     */
    public final int indexOfCommand(String cmdName) {
        for (int i = 0; i < this.commandCount; i++) {
            if (this.commandNames[i].toLowerCase().toString().compareTo(cmdName.toLowerCase()) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unknown names read as 0, the same as a flag holding 0.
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
        try {
            String ax = new String(command.substring(1, command.length()).trim());
            if (ax.length() <= 0) {
                return null;
            }
            // The added trailing comma ends the last field. "4Hi,500,true" gives "Hi", "500" and
            // "true" for fields 1 to 3. A missing field throws inside splitField and comes back as
            // null.
            return splitField(new StringBuffer().append(ax).append(",").toString(), i, ",");
        } catch (Exception ioe) {
            return null;
        }
    }

    /**
     * Only "true" in any case gives true. A missing argument gives false.
     */
    public final boolean argBool(String ax, int i) {
        boolean flag = false;
        try {
            String b = this.argString(ax, i);
            if (b.toLowerCase().compareTo("true") == 0) {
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
     * A flag name gives its value, and anything else is parsed. A missing or non-numeric argument
     * gives 0.
     */
    public final int argInt(String args, int i) {
        int c = 0;
        try {
            String s = this.argString(args, i).trim();
            if (this.indexOfCommand(s) >= 0) {
                c = this.valueOfCommand(s);
            } else {
                c = parseInt(this.argString(args, i));
            }
        } catch (Exception ioe) {
            return 0;
        }

        return c;
    }

    public final void step() {
        if (gameState == 3) {
            if (currentSection < scriptLines.size()) {
                this.executeLine((String) scriptLines.elementAt(currentSection));
                currentSection++;
            } else {
                // When the script runs out, the state changes to 5 and the lines are dropped, so
                // later steps do nothing until a new script is loaded.
                gameState = 5;
                scriptLines.removeAllElements();
                this.dividerIndex = 0;
                System.gc();
            }
        }
    }

    /**
     * Fields are numbered from 1. Example: splitField("a,b,c,", 2, ",") gives start 2 and end 3,
     * so "b". A field past the last delimiter gives start -1, and substring throws.
     */
    public static String splitField(String source, int i, String delimiter) {
        String result = "";
        int b = fieldStart(source, i, delimiter);
        int e = fieldEnd(source, i, delimiter);
        result = new String(source.substring(b, e));
        return result;
    }

    /**
     * Returns the index just after the (i-1)th delimiter, or -1 when there are fewer.
     */
    public static int fieldStart(String source, int i, String delimiter) {
        int result = 0;
        String s1 = source;
        if (i == 1) {
            return 0;
        }
        int temp = 0;
        int count = 1;
        int index = 0;

        while (true) {
            temp = s1.indexOf(delimiter, result);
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
     * Returns the index of the i-th delimiter, or the source length when there is none, so the
     * last field runs to the end.
     */
    public static int fieldEnd(String source, int i, String delimiter) {
        String s1 = source;
        int count = 0;
        int i2 = 0;
        while (true) {
            i2 = s1.indexOf(delimiter, i2);
            count++;
            if (i2 == -1) {
                return s1.length();
            } else if (count == i) {
                return i2;
            }
            i2 += delimiter.length();
        }
    }

    /**
     * Any text Integer.valueOf rejects, including null and the empty string, gives 0.
     */
    public static int parseInt(String i) {
        int result = 0;
        try {
            result = Integer.valueOf(i).intValue();
        } catch (Exception ex) {
            result = 0;
        }
        return result;
    }

    /**
     * Draws a nine-part frame from buttonImages: corners 0, 2, 6 and 8, top 1, bottom 7, left 3
     * and right 5. Anchor 20 is TOP | LEFT.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, final boolean hasClip) {
        if (hasClip) {
            // A filled panel is at least 8 by 16 pixels, and the fill is inset 3 pixels on each
            // side.
            if (w < 8) {
                w = 8;
            }
            if (h < 16) {
                h = 16;
            }
            fillColorRect(g, packedColor, x + 3, y + 3, w - 6, h - 6);

        }
        int i = 0;
        g.setClip(x - 3, y, w - 4, h);
        // Edge pieces are tiled one more time than fits, and the clip cuts off the overflow.
        for (i = 0; i < w / buttonImages[1].getWidth() + 1; i++) {
            g.drawImage(buttonImages[1], x + buttonImages[1].getWidth() * i + 4, y, 20);
            g.drawImage(buttonImages[7], x + buttonImages[1].getWidth() * i + 4, y + h - buttonImages[7].getHeight(), 20);
        }
        if (w > 8 && h > 8) {
            g.setClip(x, y + 3, w, h - 6);
            for (i = 0; i < h / buttonImages[3].getHeight() + 1; i++) {
                g.drawImage(buttonImages[3], x, y + buttonImages[3].getHeight() * i, 20);
                g.drawImage(buttonImages[5], x + w - buttonImages[5].getWidth(), y + buttonImages[5].getHeight() * i, 20);
            }
        }
        if (w > 8 && h > 8) {
            // The clip is reset to the whole screen so the corners are drawn uncut.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(buttonImages[0], x, y, 20);
            g.drawImage(buttonImages[2], x + w - buttonImages[2].getWidth(), y, 20);
            g.drawImage(buttonImages[6], x, y + h - buttonImages[6].getHeight(), 20);
            g.drawImage(buttonImages[8], x + w - buttonImages[8].getWidth(), y + h - buttonImages[8].getHeight(), 20);
        }
    }

    // Splits a '|' separated text resource into alternating name and content entries
    private void loadText(String fname, int length, String[] outName, String[] outContent) {
        // Falls back to altResourceLoader when there is no main loader or it lacks the file.
        String str = null;
        if (resourceLoader != null) {
            str = resourceLoader.getText(fname);
        }
        if (str == null) {
            str = altResourceLoader.getText(fname);
        }
        int t = 0;
        int t2 = 0;
        for (int k = 0; k < str.length(); k++) {
            // Even entries are names and odd entries are content, each ended by '|'. Text after
            // the last '|' is dropped. Example: "a|x|b|y|" fills names a, b and contents x, y.
            if (str.charAt(k) == '|') {
                if (t % 2 == 0) {
                    outName[t / 2] = new String(str.substring(t2, k));
                } else {
                    outContent[t / 2] = new String(str.substring(t2, k));
                }
                t++;
                t2 = k + 1;
            }
        }
    }

    // Each table entry is a big-endian 16-bit value
    public static int tileLayerB(int i, int i2) {
        int j = i * tableWidthB * bytesPerCell + i2 * bytesPerCell + 1 * bytesPerCell;
        return tileBytesB[j] << 8 | tileBytesB[j + 1] & 0xff;
    }

    public static int tileLayerC(int i, int i2) {
        int j = i * tableWidthC * bytesPerCell + i2 * bytesPerCell + bytesPerCell;
        return tileBytesC[j] << 8 | tileBytesC[j + 1] & 0xff;
    }

    /**
     * The first 2-byte entry is skipped. Example: tileLayerA(1, 3) reads from byte 1*36 + 3*2 + 2
     * = 44. The high byte is signed, so entries from 0x8000 up come back negative.
     */
    public static int tileLayerA(int i, int i2) {
        int j = i * tableWidthA * bytesPerCell + i2 * bytesPerCell + bytesPerCell;
        return tileBytesA[j] << 8 | tileBytesA[j + 1] & 0xff;
    }

    public void releaseSelection(boolean enemyLeft) {
        if (enemyLeft) {
            // When the sideKeys entry chosen in confirmMenu is 1, all enemy sprites are cleared;
            // otherwise only the current one is.
            if (this.sideKeys[this.enemySprites[this.activeUnits[0]].classId][this.confirmMenu.update()] == 1) {
                for (int i = 0; i < this.enemySprites.length; i++) {
                    this.enemySprites[i].selected = false;
                }
            } else {

                this.enemySprites[this.activeUnitIndex].selected = false;
            }
        } else if (this.isAllTargets) {
            for (int i = 0; i < this.enemies.length; i++) {
                this.enemies[i].selected = false;
            }
        } else {

            this.enemies[this.activeUnitIndex].selected = false;
        }
        // -1 means no unit is selected, and moveSelection does nothing until one is chosen again.
        this.activeUnitIndex = -1;
    }

    public void cycleSelection() {
        GameCanvas.busy = true;
        if (this.activeUnitIndex == -1) {
            boolean flag = true;
            int i = 0;
            // Loops until it finds an enemy that is not defeated, so at least one must remain.
            while (flag) {
                if (!this.enemies[i].defeated) {
                    this.enemies[i].selected = true;
                    this.activeUnitIndex = i;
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

    public void moveSelection(Unit units[], int n) {
        if (this.activeUnitIndex < 0) {
            return;
        }

        boolean flag = true;
        // -2 moves forward and -1 moves back, wrapping at either end and skipping defeated units.
        // At least one unit must be alive, and other values do nothing.
        switch (n) {
            case -2:
                units[this.activeUnitIndex].selected = false;
                while (flag) {
                    this.activeUnitIndex++;
                    if (this.activeUnitIndex > units.length - 1) {
                        this.activeUnitIndex = 0;
                    }
                    if (!units[this.activeUnitIndex].defeated) {
                        units[this.activeUnitIndex].selected = true;
                        flag = false;
                    }
                }
                break;
            case -1:
                units[this.activeUnitIndex].selected = false;
                while (flag) {
                    this.activeUnitIndex--;
                    if (this.activeUnitIndex < 0) {
                        this.activeUnitIndex = units.length - 1;
                    }
                    if (!units[this.activeUnitIndex].defeated) {
                        units[this.activeUnitIndex].selected = true;
                        flag = false;
                    }
                }
                break;

        }
    }

}
