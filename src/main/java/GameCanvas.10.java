import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    int tick = 0;
    public static int status = 0;
    static final String[] REVIVE_MENU_ITEMS = {"\u5373\u65f6\u590d\u6d3b", "\u9000\u51fa\u6e38\u620f"};
    static final String[] BUY_LEVEL_MENU_ITEMS = {"\u8d2d\u4e70\u5173\u5361", "\u9000\u51fa\u6e38\u620f"};
    static byte state;
    public static int menuWidth = 128;
    public static int menuHeight = 128;
    static int valueLimit = 16384;
    static Image numberImage;
    static Image cachedImage;
    Image[][] imageSets = new Image[3][1];
    static ResourceLoader dataPack;
    static ResourceLoader imagePack;
    static int alpha = 255;
    byte lastState;

    static Unit hero;
    static Vector mapUnits = new Vector();
    static Vector partyUnits = new Vector();
    static Unit[] roster;

    String mapName;
    int counter;

    public static Random random = new Random();
    public static String[] itemNames;
    public static String[] itemDescriptions;

    public int currentUnitIndex = 0;

    // Recent hero positions: x, y, direction
    int[][] trail = new int[16][3];
    static byte[] usableItems;

    static int[] itemCounts;

    byte itemGrade = 1;

    static int[] counters = new int[3];
    static int[] maxCounters = new int[3];

    MenuPanel extraMenu;
    MenuPanel optionsMenu;
    MenuPanel popupMenu;
    MenuPanel itemInfoPanel;
    MenuPanel skillMenu;
    MenuPanel reviveMenu;
    MenuPanel buyLevelMenu;
    public static String message;
    public int[] selectionQueue;
    public int queueEnd;
    public static int[] unitTimers;
    public int selectionTotal;
    public Vector effects;
    public byte[][] skillIds;
    public byte[] skillLevels;

    public static Image portraitImage;
    int offsetValue;
    boolean enabled;
    public int scrollX;
    public int scrollY;
    public Image dialogImage;
    public Image[] dialogFrames;

    public int dialogIndex;
    public boolean dialogDone;
    public boolean dialogActive;
    public String[] dialogLines;
    public String[] dialogNames;
    public boolean dialogWaiting;
    public boolean[] unitAvailable;

    MenuPanel helpMenu;
    String[] helpItems;
    public MenuPanel shopMenu;

    public void addParticles(int x, int y, int count, int maxLife, boolean burst) {

        String str = "";
        Effect effect;

        if (burst) {
            Image[] frames = splitImage(imagePack.loadImage("/h1.i"), 4, 4, -1);
            effect = new Effect(frames, count);
            effect.frameStep = 2;
            effect.gravity = 2;
        } else {
            String path = "/b1.i";
            // The modulo runs before Math.abs, so even Integer.MIN_VALUE gives a frame from 0 to
            // 2.
            int frame = Math.abs(random.nextInt() % 3);
            Image image = splitImage(imagePack.loadImage(path), 7, 7, frame)[0];
            effect = new Effect(image, count);
            effect.gravity = 4;
        }
        int spread = 20;
        // Offsets fall between -19 and 19. maxLife must be non-zero, since the modulo by it would
        // throw ArithmeticException.
        for (int k = 0; k < count; k++) {
            int dy;
            // Non-burst particles only get a vertical offset of zero or below; burst ones can go
            // either way.
            if (!burst) {
                dy = -1 * Math.abs(random.nextInt() % spread);
            } else {
                dy = random.nextInt() % spread;
            }
            effect.setParticle(k, x, y, random.nextInt() % spread, dy, Math.abs(random.nextInt() % maxLife));
        }
        effects.addElement(effect);
    }

    /**
     * Expects a non-empty queue whose last used index is queueEnd. The unit is freed before the
     * shift, while selectionQueue[0] still names it.
     */
    public void removeFirstSelected() {
        roster[selectionQueue[0]].selected = false;
        unitAvailable[roster[selectionQueue[0]].typeId] = true;
        unitTimers[roster[selectionQueue[0]].typeId] = 0;
        // The read at j + 1 reaches index queueEnd, the last used slot.
        for (int j = 0; j < queueEnd; j++) selectionQueue[j] = selectionQueue[(j + 1)];
        // Clears the slot left empty after the shift.
        selectionQueue[queueEnd] = -1;
        queueEnd -= 1;
    }

    public String[] getSkillMenuItems(int index, int source) {
        int unused = 0;
        byte typeId;
        // Source 0 takes the unit from the party; any other value takes it from the roster.
        if (source == 0) {
            typeId = ((Unit) partyUnits.elementAt(index)).typeId;
        } else {
            typeId = roster[index].typeId;
        }
        // Index of the last learned skill, so a negative value means no skills and a null result.
        byte lastSkill = skillLevels[typeId];
        String[] arrayOfString = null;
        if (lastSkill >= 0) {
            // One slot per learned skill plus a final entry. For example, lastSkill 2 gives four
            // entries: three skill names and the trailing one.
            arrayOfString = new String[lastSkill + 2];
            for (int k = 0; k < lastSkill + 1; k++) arrayOfString[k] = SKILL_NAMES[skillIds[typeId][k]];
            arrayOfString[(arrayOfString.length - 1)] = "\u5b66\u4e60\u6280\u80fd";
        }

        return arrayOfString;
    }

    public void openSkillMenu(int index, int source) {
        String[] arrayOfString = getSkillMenuItems(index, source);
        skillMenu = new MenuPanel(null, arrayOfString, 20, menuHeight - 90, 4, 1, 74);
        skillMenu.bordered = true;
        skillMenu.cancelable = true;
        // Default state for a roster unit. Source 0 switches to state 37 and taller items.
        state = 32;
        if (source == 0) {
            skillMenu.itemHeight = 24;
            skillMenu.layout();

            currentUnitIndex = index;
            state = 37;
        }
    }

    public void openHelpMenu() {
        helpMenu = new MenuPanel(null, helpItems, 0, 0, 2, 1, 115);
        helpMenu.layout();
        helpMenu.resetSelection();
        helpMenu.open();
    }

    public void openItemInfo() {
        numberImage = imagePack.loadImage("/num.i");
        itemInfoPanel = createMenuPanel();
        itemInfoPanel.scrollOffset = 0;
        itemInfoPanel.lines = wrapText(" ", menuWidth - 40);
        itemInfoPanel.textMode = true;
        itemInfoPanel.resetSelection();
        // Saves the current state so it can be restored when the panel closes.
        lastState = state;
        state = 23;
    }

    public void paintItemInfo(Graphics g) {
        drawPanel(g, 0, 0, 128, 128, true);
        itemInfoPanel.paint(g);
        // Slots set to -1 stand for no item, so no name or description is drawn.
        if (usableItems[itemInfoPanel.getSelectedIndex()] >= 0) {
            // 0x10 | 4 equals 20, which is Graphics.TOP | Graphics.LEFT, the same anchor used
            // below.
            g.drawString(itemNames[usableItems[itemInfoPanel.getSelectedIndex()]], 5, 5, 0x10 | 4);
            String[] arrayOfString = wrapText(itemDescriptions[usableItems[itemInfoPanel.getSelectedIndex()]], 100);
            for (int i = 0; i < arrayOfString.length; i++) {
                g.drawString(arrayOfString[i], 10, 80 + i * 20, 20);
            }
        }
    }

    public void openShop() {
        // Only saves the state; the state itself is left unchanged here.
        lastState = state;
        shopMenu = new MenuPanel("\u9053\u5177\u5546\u5e97", SHOP_ITEMS, 0, 0, 5, 1, 120);
        shopMenu.open();
        shopMenu.layout();
        shopMenu.resetSelection();
    }

    public void openOptionsMenu() {
        String[] arrayOfString = new String[OPTION_ITEMS.length];
        for (int i = 0; i < OPTION_ITEMS.length; i++) arrayOfString[i] = OPTION_ITEMS[i];
        String str = arrayOfString[2];
        optionsMenu = new MenuPanel(null, arrayOfString, 0, 0, 6, 1, 70);
        optionsMenu.items[2] = str;
        optionsMenu.layout();

        state = 18;
    }

    public void clearDialog() {
        // Drops the dialog image references before System.gc() so they can be collected.
        dialogImage = null;
        dialogFrames = null;
        dialogLines = null;
        dialogNames = null;
        dialogIndex = 0;

        dialogDone = true;
        dialogActive = false;
        dialogWaiting = false;
        System.gc();
    }

    public MenuPanel createListPanel(String[] items) {
        MenuPanel localMenuPanel = new MenuPanel(null, items, 20, 20, items.length, 1, 110);
        localMenuPanel.layout();
        localMenuPanel.resetSelection();
        localMenuPanel.bordered = false;
        return localMenuPanel;
    }

    public Image[] getUsableItemIcons() {
        int count = 0;
        for (int j = 0; j < itemCounts.length; j++) {
            // Each slot is reset before the compacted write, which only ever lands at count, which
            // is j or lower. This needs usableItems to be at least as long as itemCounts.
            usableItems[j] = -1;
            if (getItemLevel(j, itemGrade) >= 5 && itemCounts[j] > 0) {
                usableItems[count] = (byte) j;
                count++;
            }
        }
        Image[] arrayOfImage = null;
        // Returns null when no item passes the level-5 and count check.
        if (count > 0) {
            arrayOfImage = new Image[count];
            if (imageSets[1] == null)
                imageSets[1] = splitImage(imagePack.loadImage("/arm.i"), 16, 16, -1);
            int k = 0;
            for (int m = usableItems[0]; m < itemCounts.length; m++) {
                if (itemCounts[m] > 0) {
                    arrayOfImage[k] = imageSets[1][m];
                    k++;
                }
            }
        }
        return arrayOfImage;
    }

    public void recordTrail() {
        // Copies from the back so each entry is moved before it is overwritten; the oldest entry
        // drops off the end.
        for (int j = trail.length - 1; j > 0; j--) {
            trail[j][0] = trail[(j - 1)][0];
            trail[j][1] = trail[(j - 1)][1];
            trail[j][2] = trail[(j - 1)][2];
        }
        trail[0][0] = hero.posX;
        trail[0][1] = hero.posY;
        trail[0][2] = hero.direction;
    }

    // Followers take the hero's earlier positions, four steps apart
    public void updateFollowers() {
        for (int j = 1; j < partyUnits.size(); j++) {
            Unit localUnit = getPartyUnit(j);
            int k = j * 4;
            localUnit.posX = (localUnit.lastX = trail[k][0]);
            localUnit.posY = (localUnit.lastY = trail[k][1]);
            localUnit.direction = ((byte) trail[k][2]);
        }
    }

    public boolean hasUsableItem() {
        boolean bool = false;
        for (int j = 0; j < itemCounts.length; j++) {
            // Uses the same rule as getUsableItemIcons, so both agree on whether the list is
            // empty.
            if (getItemLevel(j, itemGrade) >= 5 && itemCounts[j] > 0) {
                bool = true;
            }
        }

        return bool;
    }

    public void runScript(String name) {
        if (name != null) {
            loadScript(dataPack, name);
        }
        Object localObject = null;
        System.gc();
    }

    public void setUnitPortrait(int unitId, String path, int columns, int rows, int frame, int iconType, int mapId)
    {
        Image localImage = imagePack.loadImage(path);
        // Looks in imagePack first and falls back to dataPack when it returns null.
        if (localImage == null) localImage = dataPack.loadImage(path);
        // frame is counted from 1 here, but splitImage takes a zero-based frame.
        portraitImage = splitImage(localImage, columns, rows, frame - 1)[0];
        ((Unit) mapUnits.elementAt(findUnitIndex(unitId, mapId))).iconType = (byte) iconType;
    }

    public static void logException(Exception exception) {
        exception.printStackTrace();
    }

    public void openReviveMenu() {
        String[] arrayOfString = new String[REVIVE_MENU_ITEMS.length];
        for (int j = 0; j < REVIVE_MENU_ITEMS.length; j++) {
            arrayOfString[j] = REVIVE_MENU_ITEMS[j];
        }
        reviveMenu = new MenuPanel(null, arrayOfString, 0, 40, 2, 1, 88);
        state = 124;
    }

    public void openBuyLevelMenu() {
        String[] arrayOfString = new String[BUY_LEVEL_MENU_ITEMS.length];
        for (int j = 0; j < BUY_LEVEL_MENU_ITEMS.length; j++) {
            arrayOfString[j] = BUY_LEVEL_MENU_ITEMS[j];
        }
        buyLevelMenu = new MenuPanel(null, arrayOfString, 0, 40, 2, 1, 88);
        state = 125;
    }
}
