import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas whose picture is chosen by the static state. Each repaint runs paint, which
 * stacks several layers for that state.
 */
public class GameCanvas extends Canvas implements Runnable {

    /**
     * When set, a speaker with roleId 0 in the dialogue box is drawn through drawImageAt at x -8
     * instead of directly at x 6.
     */
    public static boolean summonPending = false;

    public int exitStep;

    boolean animating;

    int frameCount = 0;

    static Image[] frameImages = new Image[GameCanvas.frameCapacity];
    static int[] frameOffsetX = new int[GameCanvas.frameCapacity];
    static int[] frameOffsetY = new int[GameCanvas.frameCapacity];

    int cursorX;
    int offsetY;

    public static int packedColor = GameCanvas.colorAlpha * 16777216 + GameCanvas.colorRed * 65536
            + GameCanvas.colorGreen * 256 + GameCanvas.colorBlue;

    static byte state;

    public static int frameDelay;

    public static int screenWidth = 128;

    public static int screenHeight = 128;

    static final Font font = Font.getFont(0, 1, 8);

    static int drawFlags = 8192;

    static Image digitsImage;
    static Image arrowImage;
    static Image portraitImage;
    static Image iconImage;

    Image loadBackground;
    Image selectArrow;
    Image logoImage;

    Image[] roleImages = new Image[4];
    Image[][] spriteImages = new Image[3][1];

    int animFrame;

    static int highlightColor = 0xFF0000;
    static int textColor = 0xFFFFFF;
    static int backgroundColor = 0;
    static int yellowColor = 0xffff00;

    byte lastState;

    /**
     * Every unit on the map, drawn in depth order each frame. Element 0 is read unconditionally,
     * so an empty Vector ends the world layer for that frame.
     */
    static Vector allSprites = new Vector();
    static Vector party = new Vector();

    public static int scrollX;

    public static int scrollY;

    int tileWidth;
    int tileHeight;

    int focusRow;

    boolean drawPending;

    int blinkTick;

    int gold = 500;

    public int partyIndex = 0;

    int[] mpStats = new int[3];
    int[] equipLevels = new int[3];
    static int[] critStats = new int[3];
    static int[] critLimits = new int[3];
    static int[] agilityPoints = new int[3];
    static int[] agilityBonus = new int[3];
    static int[] speedStats = new int[3];

    int[] attackStats = new int[3];
    int[] baseDef = new int[3];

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
    MenuPanel partyPanel;
    MenuPanel infoPanel;
    MenuPanel saveList;
    MenuPanel cameraCache;
    MenuPanel exitDialog;
    MenuPanel endDialog;

    static String[] skillsOnPage;

    String lastMessage;

    int arrowBob;
    int duration;
    int elapsed;
    int firstVisibleItem;

    boolean clearBackground;

    static String[] archiveNames;

    String areaName;

    private static int currentSection;

    private static Vector loadQueue;

    public static String mapName;

    public int[] enemyQueue;

    public Vector effects;

    public boolean isAutoMode;
    public int pageCount;

    public int flashCount;
    boolean flashing;

    public int aliveCount;

    public int dividerIndex;

    public int counter;

    public int messageTick;

    public boolean isWaiting;

    MenuPanel activeDialog;
    public MenuPanel bookPanel;
    MenuPanel chatBox;


    /**
     * The four switches run in order and each paints over the previous one, so one state can add
     * layers in several of them. For example, 22 gets the world layer and then loadDialog.
     */
    public void paint(Graphics g) {
        g.setFont(font);
        switch (state) {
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
                    // States 22 and 23 show the map underneath only when entered from 16.
                    // Otherwise this case draws no world, menu band or area name.
                    if ((state != 23 && state != 22 || lastState == 16)) {
                        try {
                            // A zero tile size means no map is loaded, so only effects and
                            // overlays are drawn.
                            if (tileWidth != 0 && tileHeight != 0 && state != 9) {
                                scrollView();
                                drawScene(g);

                                for (int k1 = 0; k1 < frameCount; k1++) {
                                    drawImageAt(g, frameImages[k1], frameOffsetX[k1] + cursorX, frameOffsetY[k1] + offsetY);
                                }
                                // While flashing, every odd animFrame is covered in textColor.
                                // flashCount counts painted frames, so the flash ends after
                                // pageCount repaints even though the flag stays set.
                                if (flashing && flashCount < pageCount) {
                                    if (animFrame % 2 == 1) {
                                        g.setColor(textColor);
                                        g.fillRect(0, 0, screenWidth, screenHeight);
                                    }

                                    flashCount++;
                                }

                                int j = 0;
                                int l = 0;
                                int k = 0;
                                int count = allSprites.size();
                                int[] depths = new int[count];
                                int[] order = new int[count];
                                boolean flag = true;
                                // On an empty list elementAt throws. The catch below then skips
                                // the sort, the units and the effects for this frame.
                                Unit first = (Unit) allSprites.elementAt(0);
                                depths[0] = first.y + first.depthOffset;
                                order[0] = 0;
                                int pos = 0;
                                // selection sort by depth, drawing each sprite as soon as its slot is settled
                                while (pos <= count - 1) {

                                    // Lower depth (y plus depthOffset) is drawn first, so units
                                    // further down the screen overlap those above. With one unit
                                    // the slot is already settled and the scan is skipped.
                                    if (pos < count - 1) {
                                        int minDepth = depths[pos];
                                        int minIndex = order[pos];
                                        int minPos = pos;
                                        for (int next = pos + 1; next < count; next++) {
                                            // The first scan also fills depths and order for every
                                            // entry. Later passes only compare, so the flag must
                                            // be cleared after that first scan.
                                            if (flag) {
                                                Unit other = (Unit) allSprites.elementAt(next);
                                                depths[next] = other.y + other.depthOffset;
                                                order[next] = next;
                                            }
                                            // A strict comparison keeps the earliest remaining
                                            // candidate when depths are equal.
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
                                    // Hidden units still take part in the sort so that the indices
                                    // stay aligned. They are just not drawn.
                                    if (!unit.visible) {
                                        pos++;
                                        continue;
                                    }
                                    if (isOnScreen(unit)) {
                                        unit.draw(g, scrollX, scrollY);
                                        // Animation advances only for units actually drawn. RoleId
                                        // 0 animates only while aliveCount is 2.
                                        if ((unit.roleId == 0 && aliveCount == 2) || unit.roleId == 1 || unit.roleId == 2) {
                                            unit.frameTick++;
                                        }

                                    }
                                    pos++;
                                }
                            }
                            for (int i = 0; i < effects.size(); i++) {

                                ((Effect) effects.elementAt(i)).paint(g);

                            }
                        } catch (Exception ignored) {
                        }

                        // The band is 40 pixels tall, starting 5 above the menu. The two lines
                        // mark its top row and bottom row (y-5 and y+34). Anchor 20 is TOP|LEFT.
                        if (mainMenu != null && state == 16) {
                            fillColorRect(g, packedColor, 0, mainMenu.y - 5, screenWidth, 40);
                            g.setColor(highlightColor);
                            g.drawLine(0, mainMenu.y - 5, screenWidth, mainMenu.y - 5);
                            g.drawLine(0, mainMenu.y + 34, screenWidth, mainMenu.y + 34);
                            mainMenu.paint(g);
                            g.drawImage(portraitImage, mainMenu.x - 5, mainMenu.y + 7, 20);
                            drawImageDirect(g, portraitImage, mainMenu.x + mainMenu.getWidth() - 1, mainMenu.y + 7, drawFlags);
                        }

                        if (areaName != null) {
                            g.setColor(yellowColor);
                            g.drawString(areaName, 2, 2, Graphics.TOP | Graphics.LEFT);
                        }

                        if (confirmMenu != null) {
                            drawConfirmMenu(g);
                        }
                    }
                    break;
                }


            case 1:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                g.drawString("是否开启音乐", screenWidth >> 1, screenHeight / 2, Graphics.HCENTER | Graphics.BASELINE);
                // Division comes first. At width 128: 128/20 = 6, times 18 = 108.
                g.drawString("关", screenWidth / 20 * 18, screenHeight / 20 * 18, Graphics.TOP | Graphics.LEFT);
                g.drawString("开", screenWidth / 20, screenHeight / 20 * 18, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }


        switch (state) {
            case 22:
                loadDialog.paint(g);
                break;
            default:
                break;
        }

        switch (state) {
            case -50:
                activeDialog.paint(g);
                break;
            case 9:
                {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // Guards the divisions below. Returning also skips the last switch, which has
                    // no case 9.
                    if (dividerIndex <= 0) {
                        return;
                    }
                    g.setColor(0xFFDC00);
                    int barWidth = 0;
                    // Progress is scaled to a 75-pixel bar. For example, section 3 of 4 gives
                    // 3*75/4 = 56. Results past the end are clamped.
                    barWidth = currentSection * 75 / dividerIndex;
                    if (barWidth > 75) {
                        barWidth = 75;
                    }

                    if (loadQueue != null) {
                        g.fillRect(24, 24 + screenHeight / 2, barWidth, 10);
                    }
                    drawPanel(g, 22, 24 + screenHeight / 2, 80, 11, false);
                    // spriteImages[0] must hold at least three images, because blinkTick%3 picks
                    // the marker frame.
                    int frame = blinkTick % 3;
                    // The marker uses an 80-pixel scale. Section 3 of 4 gives 60, drawn at x 78.
                    int markerX = currentSection * 80 / dividerIndex;
                    if (markerX > 80) {
                        markerX = 80;
                    }

                    if (loadQueue != null) {
                        drawImageDirect(g, spriteImages[0][frame], 18 + markerX, 24 + screenHeight / 2 - 30, drawFlags);
                    }
                    break;
                }

            case 12:
                {
                    // A negative id means no portrait. The name is then drawn starting at x 11 and
                    // its panel loses the portrait width.
                    int speakerId = findUnitByName(lastMessage);
                    int portraitWidth = 0;
                    Unit speaker = null;
                    if (speakerId >= 0) {
                        speaker = getFighterById(speakerId);
                        portraitWidth = speaker.width;
                    }
                    drawPanel(g, 2, screenHeight - 42, screenWidth - 4, 41, true);
                    drawPanel(g, 2, screenHeight - 66, measureText(lastMessage, font) + portraitWidth + 14, 25, true);
                    if (speakerId >= 0) {
                        g.setClip(6, screenHeight - 62, speaker.width, 18);
                        int frame = 0 * speaker.frameStep;
                        if (frame >= speaker.frames.length) {
                            frame = speaker.frames.length - 1;
                        }

                        if (speaker.roleId == 0 && summonPending) {
                            drawImageAt(g, speaker.frames[frame], -8, screenHeight - 62);
                            g.setClip(0, 0, screenWidth, screenHeight);
                        } else {
                            g.drawImage(speaker.frames[frame], 6, screenHeight - 62, 20);
                            g.setClip(0, 0, screenWidth, screenHeight);
                        }
                    }

                    drawOutlinedText(g, lastMessage, 8 + portraitWidth + 3, screenHeight - 61, textColor, 0);

                    int shown = 0;
                    // At most two lines are shown, starting at firstVisibleItem, 16 pixels apart.
                    for (int line = firstVisibleItem; line < skillsOnPage.length; line++) {
                        drawOutlinedText(g, skillsOnPage[line], 9, (screenHeight - 36) + (line - firstVisibleItem) * 16, 0, textColor);
                        if (++shown >= 2) {
                            break;
                        }

                    }
                    g.drawImage(arrowImage, screenWidth / 2, (screenHeight - 12) + arrowBob, 20);
                    break;
                }

            case 14:
            case 37:
                if (partyPanel != null) {
                    partyPanel.paint(g);
                    int panelX = partyPanel.x;
                    int panelY = partyPanel.y;
                    // partyIndex must be a valid index into party.
                    String name = ((Unit) party.elementAt(partyIndex)).name;
                    drawPanel(g, panelX, panelY - 25, font.stringWidth(name) + 4, 24, true);
                    drawOutlinedText(g, name, panelX + 2, panelY - 22, highlightColor, textColor);
                    // The highlight frame is drawn before the icon, so the icon sits on top. Icons
                    // are spaced by their own width plus 2.
                    for (int slot = 0; slot < spriteImages[1].length; slot++) {
                        if (slot == partyIndex) {
                            drawPanel(g, partyPanel.x + slot * (spriteImages[1][slot].getWidth() + 2) + 3, partyPanel.y + 3, spriteImages[1][slot].getWidth() + 4, spriteImages[1][slot].getHeight() + 4, false);
                        }

                        g.drawImage(spriteImages[1][slot], partyPanel.x + slot * (spriteImages[1][slot].getWidth() + 2) + 5, partyPanel.y + 5, 20);
                    }

                }
                if (battleMenu2 != null) {
                    if (clearBackground) {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    // When messageTick is 0 the panel shows only if archiveNames has entries, so
                    // archiveNames must be non-null then.
                    if ((messageTick == 0 && archiveNames.length > 0)
                            || messageTick > 0) {
                        if (messageTick % 6 == 3) {
                            // On every tick where messageTick%6 is 3, the panel rises from y 128
                            // by elapsed/50. For example, elapsed 1000 gives y 108.
                            battleMenu2.y = 128 - elapsed * 2 / 100;
                        }
                        battleMenu2.paint(g);
                        // The continue arrow appears only for untimed messages (duration 0 or
                        // less).
                        if (duration <= 0 && lastState != 126 && state != 37) {
                            g.drawImage(arrowImage, (battleMenu2.x + battleMenu2.getWidth()) - 10, (battleMenu2.y + battleMenu2.getHeight()) - 18 + blinkTick % 3, 20);
                        }
                    }
                }
                break;

            case 18:
                if (battleMenu != null) {
                    battleMenu.paint(g);
                }
                break;

            case 19:
            case 23:
            case 32:
            case 38:
                // Set on every repaint of these states.
                isWaiting = true;
                if (state == 19 || state == 32 || state == 38
                        || (lastState == 19 && (state == 23 || state == 22))) {
                    drawScene(g);

                    g.setColor(highlightColor);
                    paintBuffer(g);
                    if (isAutoMode && cameraCache != null) {
                        cameraCache.paint(g);
                    }
                    if (actionMenu != null) {
                        drawPending = false;
                        actionMenu.paint(g);
                    }
                    if (state == 32) {
                        partyPanel.paint(g);
                    }
                    if (confirmMenu != null) {
                        drawConfirmMenu(g);
                    }
                    if (battleMenu2 != null) {
                        battleMenu2.paint(g);
                        // Timed messages use frameDelay per repaint as their clock. When the total
                        // reaches duration the panel is dropped, and the menu matching lastState
                        // gets input back.
                        elapsed += frameDelay;
                        if (elapsed >= duration) {
                            elapsed = 0;
                            battleMenu2 = null;
                            System.gc();
                            if (lastState == 19 && actionMenu != null) {
                                actionMenu.activate();
                            }
                            if (lastState == 32 && partyPanel != null) {
                                partyPanel.activate();
                            }
                        }
                    }
                    if (choiceBox != null) {
                        choiceBox.paint(g);
                    }
                    // Black text offset by one pixel, then white on top, gives a shadow. setColor
                    // ignores the top byte, so 0xFFFFFFFF paints white.
                    if (actionMenu != null && state != 23) {
                        g.setColor(0);
                        g.drawString("按#键购买道具", 1, 1, 0);
                        g.setColor(0xFFFFFFFF);
                        g.drawString("按#键购买道具", 0, 0, 0);
                    }
                }
                break;

            case 20:
                {
                    drawPanel(g, 0, 0, 128, 128, true);
                    for (int slot = 0; slot < spriteImages[1].length; slot++) {
                        if (slot == partyIndex) {
                            drawPanel(g, 7 + slot * 18 - 2, 5, spriteImages[1][slot].getWidth() + 4, spriteImages[1][slot].getHeight() + 4, false);
                        }

                        g.drawImage(spriteImages[1][slot], 7 + slot * 18, 7, 20);
                    }

                    g.drawImage(roleImages[2], 7, 40, 20);
                    drawOutlinedText(g, ((Unit) party.elementAt(partyIndex)).name, 70, 5, highlightColor, textColor);
                    g.drawImage(roleImages[3], 60, 23, 20);
                    itemMenu.paint(g);
                    g.drawImage(roleImages[1], 7, 28, 20);
                    drawDigits(g, digitsImage, (new StringBuffer()).append(gold).append("").toString(), 26, 28, 6, 0);
                    // Indexes arrays of length 3, so roleId must be 0 to 2.
                    byte role = ((Unit) party.elementAt(partyIndex)).roleId;
                    int[] stats = {
                            equipLevels[role], mpStats[role], attackStats[role], baseDef[role], speedStats[role], critStats[role], agilityPoints[role],
                            critLimits[role], agilityBonus[role]
                    };
                    // the last two entries are the maximums shown after the two "current/max" rows
                    for (int row = 0; row < stats.length - 2; row++) {
                        // Rows 0 to 4 show a single value. Rows 5 and 6 pair with the entries two
                        // places later: critStats/critLimits and agilityPoints/agilityBonus.
                        if (row < 5) {
                            drawDigits(g, digitsImage, (new StringBuffer()).append(stats[row]).append("").toString(), 29, 42 + 12 * row, 6, 0);
                        } else {
                            drawDigits(g, digitsImage, (new StringBuffer()).append(stats[row]).append("/").append(stats[row + 2]).toString(), 29, 42 + 12 * row, 6, 0);
                        }
                    }

                    if (itemDialog != null) {
                        itemDialog.paint(g);
                    }
                    // Step 25 closes the item dialog and stops the animation. This is checked
                    // after the dialog has painted this frame.
                    if (exitStep == 25) {
                        if (itemDialog != null) {
                            itemDialog = null;
                            System.gc();
                        }
                        animating = false;
                    }
                    break;
                }

            case 75:
                menuPanel.paint(g);
                break;

            case 120:
                if (listPanel != null) {
                    listPanel.paint(g);
                }
                break;

            case 121:
                if (confirmDialog != null) {
                    confirmDialog.paint(g);
                }
                break;

            case 122:
                if (optionMenuA != null) {
                    optionMenuA.paint(g);
                }
                break;

            case 124:
                drawOutlinedText(g, (new StringBuffer()).append("短信购买每次").append(PriceInfo.price).toString(), 0, screenHeight - 25, 0, 0xffff00);
                if (exitDialog != null) {
                    exitDialog.paint(g);
                }
                break;

            case 125:
                drawOutlinedText(g, (new StringBuffer()).append("短信购买每次").append(PriceInfo.price).toString(), 0, screenHeight - 25, 0, 0xffff00);
                if (endDialog != null) {
                    endDialog.paint(g);
                }
                break;

            default:
                break;
        }


        switch (state) {
            case 100:
                g.setColor(textColor);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (logoImage != null) {
                    g.drawImage(logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                // The logo screen requests another paint on every paint, so it redraws
                // continuously while this state holds.
                repaint();
                break;

            case 101:
                {
                    g.drawImage(loadBackground, 0, 0, 20);
                    String label = saveList.items[saveList.getSelected()];
                    int labelWidth = measureText(label, font);
                    // The label is centred. The two arrows move in opposite directions by
                    // animFrame%3, closing in and opening out around it.
                    int labelX = (screenWidth - labelWidth) / 2;
                    g.drawImage(selectArrow, (labelX - 12) + animFrame % 3, 108, 20);
                    drawImageDirect(g, selectArrow, (labelX + 5) - animFrame % 3 + labelWidth, 108, drawFlags);
                    // The empty slot shows fixed text in yellow instead of its label.
                    if (saveList.getSelected() == saveList.emptyIndex) {
                        drawOutlinedText(g, "没有存档", labelX, 106, 0, yellowColor);
                    } else {
                        drawOutlinedText(g, label, labelX, 106, 0, textColor);
                    }
                    break;
                }

            case 102:
                g.setColor(backgroundColor);
                g.fillRect(0, 0, screenWidth, screenHeight);
                infoPanel.paint(g);
                break;

            case 126:
                bookPanel.paint(g);
                break;

            case 127:
                drawOutlinedText(g, (new StringBuffer()).append("每条短信收费").append(PriceInfo.price).toString(), 0, screenHeight - 29, 0, 0xffff00);
                drawOutlinedText(g, "不含信息费", 0, screenHeight - 15, 0, 0xffff00);
                chatBox.paint(g);
                break;

            default:
                break;
        }
    }

}
