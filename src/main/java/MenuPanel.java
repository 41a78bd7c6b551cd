/*
 * Lays out, navigates and draws a selectable panel of text rows or icon cells on the shared game
 * canvas. Construction stores the content and calls layout, which sizes the panel and fills the
 * line tables that scrolling and painting read. handleKey, selectFirst and paint first call
 * refresh, which repeats layout when the labels, icons or border changed since the last layout, so
 * callers may edit those fields directly. Cursor moves go through moveBy and then scrollToCursor,
 * which keeps topIndex showing the selection.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu, dialog or text box: either a list of text items (with an optional title row) or a grid
 * of icons. It lays itself out, moves its cursor with the arrow keys, scrolls when it has more rows
 * than it shows, and reports a confirm key to the canvas through onMenuSelected(this, 0, index).
 *
 * An x or y of 0 given to a constructor means "centred on the screen" on that axis; layout() keeps
 * such an axis centred. A text item wider than the panel is wrapped over several rows. topIndex is
 * the first visible row: a text line in a list, a row of cells in a grid.
 */
public class MenuPanel {
    // Inner margin of a framed panel, in px.
    private static final int PADDING = 4;
    // Height of a text row when itemHeight is not set.
    private static final int ROW_HEIGHT = 17;
    // Smallest icon cell when itemWidth/itemHeight are not set.
    private static final int MIN_CELL = 20;

    public int x;
    public int y;
    public boolean active = true;
    public boolean visible = true;
    /** Item texts of a list; captions of an icon grid. */
    public String[] labels;
    public Image[] icons;
    /** Larger images shown for the selected cell of an icon grid. */
    public Image[] selectedIcons;
    /** Cell or row size; 0 = automatic. Set before layout(). */
    public int itemWidth;
    public int itemHeight;
    public boolean bordered = true;
    public boolean wrapAround = true;
    /** Lays all icons out in a single row. */
    public boolean horizontal;
    /** Up and down scroll the text, even while the panel is not active. */
    public boolean scrollable;
    public int topIndex;
    public int itemCount;
    /** Item shown as "no save" by the title screen; -1 = none. */
    public int emptyIndex = -1;
    /** Item counts by item id, drawn at the bottom right of the icon cells: cell i shows the
     *  count of its item, GameCanvas.usableItems[i]. */
    public int[] counts;
    public boolean showCounts;
    /** Text colour code: 1 or more the highlight colour, otherwise normal. */
    public int textColor;
    public int style;
    public boolean cancelable;
    public boolean textMode;

    private String title;
    // true for the icon-grid constructor
    private boolean iconMode;
    private int rows;
    private int cols;
    private int requestedWidth;
    private boolean centreX;
    private boolean centreY;
    /**
     * The x and y given to the constructor, restored by setPositions after centring has
     * overwritten x and y.
     */
    private int originX;
    private int originY;
    private int[] cellX;
    private int[] cellY;
    /**
     * Selected item index; clampCursor keeps it within 0..itemCount - 1, and it is 0 when there
     * are no items.
     */
    private int cursor;
    /**
     * Counts update calls; only the scroll-arrow bob reads it.
     */
    private int tick;

    // computed by layout()
    private int panelWidth;
    private int panelHeight;
    private int padding;
    private int cellWidth;
    private int cellHeight;
    private int gridCols;
    private int visibleRows;
    /**
     * Display lines of a text list and, for each line, the item it belongs to. lineText is null
     * for an icon grid, which is how paint and lineCount tell the two layouts apart.
     */
    private String[] lineText;
    private int[] lineItem;
    /**
     * First and last display line of each item, used to scroll to a wrapped item and to box it.
     */
    private int[] itemFirstLine;
    private int[] itemLastLine;
    // what layout() saw, to notice later changes to labels or icons
    private String[] laidLabels;
    private String[] laidLabelCopy;
    private Image[] laidIcons;
    private int laidIconCount;

    /**
     * A text list. rows is the number of rows shown (it scrolls past that), cols is 1, width is
     * the panel width in px (0 = fit the widest item).
     */
    public MenuPanel(String title, String[] items, int x, int y, int rows, int cols, int width) {
        this.title = title;
        this.labels = items;
        this.rows = rows;
        // A cols below 1 is treated as 1; a rows of 0 or less shows every line (see layoutText).
        this.cols = cols < 1 ? 1 : cols;
        this.requestedWidth = width;
        setOrigin(x, y);
        layout();
    }

    /**
     * An icon grid of rows x cols cells (it scrolls by rows when there are more icons). Icons may
     * be null.
     */
    public MenuPanel(Image[] icons, int x, int y, int rows, int cols) {
        this.icons = icons;
        this.iconMode = true;
        this.rows = rows;
        this.cols = cols < 1 ? 1 : cols;
        setOrigin(x, y);
        layout();
    }

    private void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
        this.x = x;
        this.y = y;
        centreX = x == 0;
        centreY = y == 0;
    }

    /**
     * Icons take precedence over labels, so the captions of an icon grid never change its item
     * count.
     */
    private int countItems() {
        if (icons != null) {
            return icons.length;
        }
        if (labels != null) {
            return labels.length;
        }
        return 0;
    }

    /**
     * Recomputes sizes, rows and (for centred axes) the position. Call it after changing the item
     * size, the labels, the icons or horizontal.
     */
    public void layout() {
        // Order matters: the size must be known before centring, and the cursor and scroll are
        // clamped last because they depend on itemCount, gridCols, visibleRows and the line tables
        // made here.
        itemCount = countItems();
        Font font = GameCanvas.font;
        // padding is derived from bordered here, and refresh compares the two to notice a later
        // change to bordered.
        padding = bordered ? PADDING : 0;
        if (!iconMode) {
            layoutText(font);
        } else {
            layoutIcons();
        }
        if (centreX) {
            // Centred axes are recomputed from the new size; for example, a 70 px panel on a 176
            // px screen gets x = 53.
            x = (GameCanvas.screenWidth - panelWidth) / 2;
        }
        if (centreY) {
            y = (GameCanvas.screenHeight - panelHeight) / 2;
        }
        rememberContents();
        clampCursor();
        scrollToCursor();
    }

    private void layoutText(Font font) {
        cellHeight = itemHeight > 0 ? itemHeight : ROW_HEIGHT;
        int textWidth;
        // A fixed width keeps the text inside the padding. Otherwise the widest label or title
        // plus 2 px is used: a widest label of 60 and a title of 50 give 62, and 70 px for the
        // panel with a border.
        if (requestedWidth > 0) {
            textWidth = requestedWidth - 2 * padding;
        } else {
            textWidth = 0;
            for (int i = 0; i < itemCount; i++) {
                if (labels[i] != null && font.stringWidth(labels[i]) > textWidth) {
                    textWidth = font.stringWidth(labels[i]);
                }
            }
            if (title != null && font.stringWidth(title) > textWidth) {
                textWidth = font.stringWidth(title);
            }
            textWidth += 2;
        }
        if (textWidth < 1) {
            textWidth = 1;
        }
        cellWidth = textWidth;

        // one or more display lines per item: long items are wrapped to the text width
        String[][] parts = new String[itemCount][];
        int lines = 0;
        for (int i = 0; i < itemCount; i++) {
            String text = labels[i] == null ? "" : labels[i];
            // Only text with a line break, or too wide for the row, is wrapped; all other text
            // stays on one line.
            if (text.indexOf('\n') >= 0 || font.stringWidth(text) > textWidth) {
                parts[i] = GameCanvas.wrapText(text, textWidth);
            } else {
                parts[i] = new String[] { text };
            }
            // Every item keeps at least one line, so itemFirstLine and itemLastLine stay valid for
            // scrollToCursor and the cursor box.
            if (parts[i].length == 0) {
                parts[i] = new String[] { "" };
            }
            lines += parts[i].length;
        }
        lineText = new String[lines];
        lineItem = new int[lines];
        itemFirstLine = new int[itemCount];
        itemLastLine = new int[itemCount];
        int k = 0;
        // Items with 1, 3 and 1 lines give lineItem { 0, 1, 1, 1, 2 }, itemFirstLine { 0, 1, 4 }
        // and itemLastLine { 0, 3, 4 }.
        for (int i = 0; i < itemCount; i++) {
            itemFirstLine[i] = k;
            for (int j = 0; j < parts[i].length; j++) {
                lineText[k] = parts[i][j];
                lineItem[k] = i;
                k++;
            }
            itemLastLine[i] = k - 1;
        }
        gridCols = 1;
        visibleRows = rows > 0 ? rows : lines;
        if (visibleRows > lines) {
            visibleRows = lines;
        }
        // At least one row, even with no lines, so the panel never collapses to its padding.
        if (visibleRows < 1) {
            visibleRows = 1;
        }
        panelWidth = textWidth + 2 * padding;
        // The title takes one extra row above the list: 4 rows of 17 px with a title and a border
        // give 8 + 68 + 17 = 93 px.
        panelHeight = 2 * padding + visibleRows * cellHeight + (title != null ? cellHeight : 0);
    }

    private void layoutIcons() {
        int maxW = 0;
        int maxH = 0;
        if (icons != null) {
            for (int i = 0; i < icons.length; i++) {
                if (icons[i] != null) {
                    if (icons[i].getWidth() > maxW) {
                        maxW = icons[i].getWidth();
                    }
                    if (icons[i].getHeight() > maxH) {
                        maxH = icons[i].getHeight();
                    }
                }
            }
        }
        // Cells are 4 px larger than the biggest icon but at least MIN_CELL: 16 px icons give 20,
        // and 24 px icons give 28.
        cellWidth = itemWidth > 0 ? itemWidth : Math.max(maxW + 4, MIN_CELL);
        cellHeight = itemHeight > 0 ? itemHeight : Math.max(maxH + 4, MIN_CELL);
        lineText = null;
        if (horizontal) {
            // A horizontal panel puts every icon in one visible row, however many there are.
            gridCols = itemCount > 0 ? itemCount : 1;
            visibleRows = 1;
        } else {
            gridCols = cols;
            visibleRows = rows > 0 ? rows : 1;
        }
        if (cellX != null) {
            // positioned cells: all shown, the panel spans them
            panelWidth = 0;
            panelHeight = 0;
            for (int i = 0; i < cellX.length && i < cellY.length; i++) {
                panelWidth = Math.max(panelWidth, cellX[i] + cellWidth);
                panelHeight = Math.max(panelHeight, cellY[i] + cellHeight);
            }
            // visibleRows is raised to the total row count so clampTop pins topIndex to 0 and
            // nothing scrolls; 5 items in 3 columns make 2 rows.
            int totalRows = (itemCount + gridCols - 1) / gridCols;
            if (visibleRows < totalRows) {
                visibleRows = totalRows;
            }
        } else {
            panelWidth = 2 * padding + gridCols * cellWidth;
            panelHeight = 2 * padding + visibleRows * cellHeight;
        }
    }

    private void rememberContents() {
        // Both the array reference and a copy of its elements are kept: the reference catches a
        // replaced array, and the copy catches labels[i] changed in place.
        laidLabels = labels;
        laidLabelCopy = null;
        if (labels != null) {
            laidLabelCopy = new String[labels.length];
            for (int i = 0; i < labels.length; i++) {
                laidLabelCopy[i] = labels[i];
            }
        }
        laidIcons = icons;
        // -1 stands for no icons, so null and an empty array count as different.
        laidIconCount = icons == null ? -1 : icons.length;
    }

    // Lays the panel out again when a caller replaced the labels or icons, or set bordered, since
    // the last layout.
    private void refresh() {
        boolean changed = labels != laidLabels || icons != laidIcons
                || (icons == null ? -1 : icons.length) != laidIconCount || padding != (bordered ? PADDING : 0);
        if (!changed && labels != null && !iconMode) {
            for (int i = 0; i < labels.length; i++) {
                if (labels[i] != laidLabelCopy[i]) {
                    changed = true;
                    break;
                }
            }
        }
        if (changed) {
            layout();
        }
    }

    private void clampCursor() {
        // With no items the first test gives -1 and the second raises it to 0, so cursor is 0 for
        // an empty panel.
        if (cursor >= itemCount) {
            cursor = itemCount - 1;
        }
        if (cursor < 0) {
            cursor = 0;
        }
    }

    private int lineCount() {
        if (lineText != null) {
            return lineText.length;
        }
        // Grid rows, rounded up: 7 icons in 3 columns make 3 rows.
        return (itemCount + gridCols - 1) / gridCols;
    }

    // Moves topIndex so that the whole selected item (or its row of cells) is shown.
    private void scrollToCursor() {
        int first;
        int last;
        if (lineText != null) {
            if (itemCount == 0) {
                topIndex = 0;
                return;
            }
            first = itemFirstLine[cursor];
            last = itemLastLine[cursor];
        } else {
            first = cursor / gridCols;
            last = first;
        }
        if (last >= topIndex + visibleRows) {
            topIndex = last - visibleRows + 1;
        }
        if (first < topIndex) {
            topIndex = first;
        }
        clampTop();
    }

    private void clampTop() {
        // With fewer lines than visible rows maxTop is negative, and the next test brings topIndex
        // back to 0.
        int maxTop = lineCount() - visibleRows;
        if (topIndex > maxTop) {
            topIndex = maxTop;
        }
        if (topIndex < 0) {
            topIndex = 0;
        }
    }

    /**
     * Per-item positions relative to the panel (x, y), for icon panels such as the equipment
     * doll. The panel then keeps the x and y it was created with instead of centring, and has
     * no frame.
     */
    public void setPositions(int[] xs, int[] ys) {
        cellX = xs;
        cellY = ys;
        // Dropping the border makes layout set padding to 0, so the given positions are exact
        // offsets from x and y.
        bordered = false;
        centreX = false;
        centreY = false;
        x = originX;
        y = originY;
        layout();
    }

    /**
     * Arrow keys move the cursor (a one-column list only with up and down; rows and grids also
     * with left and right), a confirm key (fire, 5, left soft key) reports the selection to the
     * canvas. An inactive panel ignores keys, except that up and down scroll a scrollable text.
     */
    public void handleKey(int key) {
        // Laying out first keeps itemCount and the line tables current before the cursor moves.
        refresh();
        // 50, 56, 52 and 54 are the MIDP key codes of the number keys 2, 8, 4 and 6, which act as
        // arrows alongside the negative arrow codes.
        boolean up = key == -1 || key == 50;
        boolean down = key == -2 || key == 56;
        boolean left = key == -3 || key == 52;
        boolean right = key == -4 || key == 54;
        if (scrollable && (up || down)) {
            // Scrolling moves the view by one line and leaves the cursor alone; clampTop stops it
            // at either end.
            topIndex += up ? -1 : 1;
            clampTop();
            return;
        }
        if (!active || itemCount <= 0) {
            return;
        }
        if (GameCanvas.isConfirmKey(key)) {
            MainMidlet.screen.onMenuSelected(this, 0, getSelectedIndex());
            return;
        }
        boolean oneColumn = gridCols == 1;
        // A grid whose items fit in one row ignores up and down, and a one-column list ignores
        // left and right.
        boolean oneRow = !oneColumn && (horizontal || itemCount <= gridCols);
        if (up || down) {
            if (oneRow) {
                return;
            }
            // In a list, up and down step one item and wrap end to end; in a grid they jump a
            // whole row and wrap within the column.
            moveBy(oneColumn ? (up ? -1 : 1) : (up ? -gridCols : gridCols), !oneColumn);
        } else if (left || right) {
            if (oneColumn) {
                return;
            }
            moveBy(left ? -1 : 1, false);
        } else {
            return;
        }
        scrollToCursor();
    }

    // Moves the cursor by delta items. byRow: a move between grid rows, wrapping within the column.
    private void moveBy(int delta, boolean byRow) {
        int next = cursor + delta;
        if (next >= 0 && next < itemCount) {
            cursor = next;
            return;
        }
        if (!wrapAround) {
            return;
        }
        if (!byRow) {
            cursor = next < 0 ? itemCount - 1 : 0;
            return;
        }
        // Vertical wrap in a grid of 7 items and 3 columns: up from 1 targets 7, which is past the
        // end, so it lands on 4; down from 5 lands on the top of its column, 2.
        int column = cursor % gridCols;
        if (next < 0) {
            // to the same column in the last row that has it
            int lastRow = (itemCount - 1) / gridCols;
            next = lastRow * gridCols + column;
            if (next >= itemCount) {
                next -= gridCols;
            }
            cursor = next < 0 ? itemCount - 1 : next;
        } else {
            cursor = column;
        }
    }

    /**
     * The selected item, from 0.
     */
    public int getSelectedIndex() {
        return cursor;
    }

    /**
     * Per-tick hook: advances the panel's own animation (the scroll arrows). Returns the selected
     * index.
     */
    public int update() {
        // tick only drives the scroll-arrow bob in paintText; the return value lets callers poll
        // the selection each tick.
        tick++;
        return getSelectedIndex();
    }

    /**
     * Gives the panel back its focus after a sub-dialog or message closes: active and visible
     * again, with the selection kept.
     */
    public void reset() {
        active = true;
        visible = true;
    }

    /**
     * Brings the selection into range and into view. It does not move a valid selection, so it
     * can be called after every key.
     */
    public void selectFirst() {
        refresh();
        clampCursor();
        scrollToCursor();
    }

    public int getWidth() {
        return panelWidth;
    }

    public int getHeight() {
        return panelHeight;
    }

    /**
     * Draws the panel at its current x and y; nothing while it is not visible. The cursor shows
     * only while the panel is active.
     */
    public void paint(Graphics g) {
        if (!visible) {
            return;
        }
        refresh();
        // The clip is saved and restored because drawFrame widens it to the whole screen.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        Font font = GameCanvas.font;
        g.setFont(font);
        if (bordered) {
            drawFrame(g);
        }
        if (lineText != null) {
            paintText(g, font);
        } else {
            paintIcons(g, font);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private void drawFrame(Graphics g) {
        if (GameCanvas.buttonImages != null) {
            // With button images the canvas draws the framed panel. Otherwise the panel is a black
            // box with a one-pixel outline in the text colour, drawn 1 px smaller so it stays
            // inside the panel.
            GameCanvas.drawPanel(g, x, y, panelWidth, panelHeight, true);
        } else {
            g.setColor(0);
            g.fillRect(x, y, panelWidth, panelHeight);
            g.setColor(GameCanvas.textColor);
            g.drawRect(x, y, panelWidth - 1, panelHeight - 1);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    private void paintText(Graphics g, Font font) {
        int fontHeight = font.getHeight();
        int textX = x + padding;
        int top = y + padding;
        // A textColor of 1 or more draws the unselected lines in the highlight colour too, so the
        // selection then stands out only by its box.
        int normal = textColor > 0 ? GameCanvas.highlightColor : GameCanvas.textColor;
        if (title != null) {
            int titleX = x + (panelWidth - font.stringWidth(title)) / 2;
            // The title is centred across the whole panel on its own row. Rows are centred
            // vertically, for example 2 px down for a 13 px font in 17 px rows.
            GameCanvas.drawOutlinedText(g, title, titleX, top + (cellHeight - fontHeight) / 2, GameCanvas.highlightColor,
                    GameCanvas.textColor);
            top += cellHeight;
        }
        // A scrollable text has no selection, so it shows neither a highlighted line nor a box.
        boolean showCursor = active && !scrollable && itemCount > 0;
        for (int row = 0; row < visibleRows; row++) {
            int k = topIndex + row;
            if (k >= lineText.length) {
                break;
            }
            boolean selectedLine = showCursor && lineItem[k] == cursor;
            int color = selectedLine ? GameCanvas.highlightColor : normal;
            GameCanvas.drawOutlinedText(g, lineText[k], textX, top + row * cellHeight + (cellHeight - fontHeight) / 2, 0,
                    color);
        }
        if (showCursor) {
            // a box around the visible lines of the selected item
            int first = Math.max(itemFirstLine[cursor], topIndex) - topIndex;
            int last = Math.min(itemLastLine[cursor], topIndex + visibleRows - 1) - topIndex;
            if (last >= first) {
                g.setColor(GameCanvas.highlightColor);
                g.drawRect(textX - 2, top + first * cellHeight, cellWidth + 3, (last - first + 1) * cellHeight - 1);
            }
        }
        // arrows at the right edge when there is more text above or below
        int arrowX = x + panelWidth - padding - 4;
        // bob alternates between 0 and 1 every two ticks, so the arrows move by 1 px.
        int bob = (tick / 2) % 2;
        g.setColor(GameCanvas.textColor);
        if (topIndex > 0) {
            g.fillTriangle(arrowX - 3, top + 5 - bob, arrowX + 3, top + 5 - bob, arrowX, top + 1 - bob);
        }
        if (topIndex + visibleRows < lineText.length) {
            int bottom = top + visibleRows * cellHeight;
            g.fillTriangle(arrowX - 3, bottom - 5 + bob, arrowX + 3, bottom - 5 + bob, arrowX, bottom - 1 + bob);
        }
    }

    private void paintIcons(Graphics g, Font font) {
        int fontHeight = font.getHeight();
        int first = 0;
        int end = itemCount;
        // Grid cells are limited to the visible rows, while positioned cells are all drawn:
        // topIndex 1, 2 visible rows, 3 columns and 7 items draw items 3 to 6.
        if (cellX == null) {
            first = topIndex * gridCols;
            end = Math.min(itemCount, (topIndex + visibleRows) * gridCols);
        }
        for (int i = first; i < end; i++) {
            int cx;
            int cy;
            if (cellX != null && i < cellX.length && i < cellY.length) {
                cx = x + cellX[i];
                cy = y + cellY[i];
            } else {
                cx = x + padding + (i % gridCols) * cellWidth;
                // Subtracting topIndex puts the first visible row at the top of the panel.
                cy = y + padding + (i / gridCols - topIndex) * cellHeight;
            }
            boolean isCursor = active && i == cursor;
            Image image = icons != null && i < icons.length ? icons[i] : null;
            // The larger image replaces the normal one only for the cursor cell, and only while
            // the panel is active.
            if (isCursor && selectedIcons != null && i < selectedIcons.length && selectedIcons[i] != null) {
                image = selectedIcons[i];
            }
            if (image != null) {
                g.drawImage(image, cx + cellWidth / 2, cy + cellHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                // counts is indexed by the item id from GameCanvas.usableItems, not by cell. A
                // count of 0 is not drawn, and the number is aligned to the bottom-right corner of
                // the cell.
                int item = GameCanvas.usableItems[i];
                if (counts != null && item >= 0 && counts[item] > 0) {
                    String number = String.valueOf(counts[item]);
                    GameCanvas.drawOutlinedText(g, number, cx + cellWidth - font.stringWidth(number), cy + cellHeight - fontHeight,
                            0, GameCanvas.textColor);
                }
            }
            if (isCursor) {
                g.setColor(GameCanvas.highlightColor);
                g.drawRect(cx, cy, cellWidth - 1, cellHeight - 1);
            }
        }
        // caption of the selected cell, under the panel (or above it at the bottom of the screen)
        if (labels != null && cursor < labels.length && labels[cursor] != null && itemCount > 0) {
            String caption = labels[cursor];
            int captionX = x + (panelWidth - font.stringWidth(caption)) / 2;
            int captionY = y + panelHeight + 1;
            // A caption that would pass the bottom of the screen goes above the panel instead.
            if (captionY + fontHeight > GameCanvas.screenHeight) {
                captionY = y - fontHeight - 1;
            }
            GameCanvas.drawOutlinedText(g, caption, captionX, captionY, 0, GameCanvas.textColor);
        }
    }
}
