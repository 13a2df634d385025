import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A table drawn on a Canvas. Rows are StringLists in an ItemList; the first topOffset rows are
 * header rows and stay at the top. Cell text wraps into lineCount lines. Footer columns are not
 * drawn in the rows: the cursor row's footer cells are shown in a panel at the bottom (in
 * cell-select mode the panel shows the cursor cell). UP and DOWN move the cursor row; LEFT and
 * RIGHT move the cursor cell, scroll sideways or page. Subclasses add the commands and FIRE.
 */
public abstract class Screen2 extends Canvas {

    /**
     * A column on the screen: its width, flags and alignment.
     */
    static final class ColumnView {
        boolean fixed;      // keeps its width when the table is narrower than the screen
        boolean footer;     // shown in the footer panel, not in the rows
        boolean icon;       // cells are icon names
        private int align = Graphics.LEFT;
        private int preferred;
        private int width;

        /**
         * Sets the wanted width and the alignment: "R..." right, "C..." centred, else left.
         */
        final void layout(int width, String align) {
            preferred = width;
            // A null or empty align keeps the previous alignment.
            if (align != null && align.length() > 0) {
                char c = Character.toUpperCase(align.charAt(0));
                this.align = c == 'R' ? Graphics.RIGHT : c == 'C' ? Graphics.HCENTER : Graphics.LEFT;
            }
        }

        /**
         * Returns the laid-out width in pixels; 0 for a hidden or footer column.
         */
        final int getWidth() {
            return width;
        }
    }

    /**
     * Pixels kept free at the right for the scroll bar; layout and sideways scrolling leave them
     * out.
     */
    private static final int SCROLLBAR = 3;

    String title;
    Font font, headerFont;
    int screenColor = 0xFFFFFF, textColor = 0x000000;
    int selectedColor = 0x3366CC, selectedTextColor = 0xFFFFFF;
    /**
     * Also used for the title band, header rows, grid lines and the scroll bar track.
     */
    int footerColor = 0xDDDDDD, footerTextColor = 0x000000;
    int lineCount = 1;          // lines a cell wraps into
    int fixedColumns;           // leading columns that stay when the table scrolls sideways
    int scale = 1;              // lines of a footer cell
    int topOffset;              // number of header rows
    boolean rowSelect = true;   // the cursor selects whole rows, else single cells
    boolean hGrid, vGrid;
    boolean scrollable;         // LEFT and RIGHT scroll a wide table sideways
    RowListener listener;       // paints the data cells, if set
    int cursorRow, cursorCol;   // row index in the ItemList, column index

    private final ColumnView[] columns;
    private final ItemList rows = new ItemList();
    private final LineBreaker breaker = new LineBreaker();
    private final int iconSize;
    /**
     * One height per row from the last layout. Paint and navigation use this count until the next
     * refresh, even if the rows change in between.
     */
    private int[] heights = new int[0];
    private int topRow, leftCol;        // first data row and first scrolling column shown
    private Graphics gfx;               // set while painting
    private int cellX, cellHeight;      // the cell being painted

    Screen2(String title, int columnCount) {
        this.title = title;
        columns = new ColumnView[columnCount];
        for (int i = 0; i < columnCount; i++) {
            columns[i] = new ColumnView();
        }
        Image icon = WAY4Mobile.getInstance().foldIcon;
        // The icon height sets the icon column width and the minimum height of a data row.
        iconSize = icon != null ? icon.getHeight() : 16;
        setFont(Font.getDefaultFont());
    }

    final ColumnView columnAt(int col) {
        return columns[col];
    }

    final ItemList getItems() {
        return rows;
    }

    /**
     * Appends an empty row and returns it.
     */
    final StringList newList() {
        StringList row = new StringList(columns.length);
        rows.entries.addElement(row);
        return row;
    }

    /**
     * Sets the cell font; headers use its bold variant.
     */
    final void setFont(Font f) {
        font = f;
        headerFont = Font.getFont(f.getFace(), f.getStyle() | Font.STYLE_BOLD, f.getSize());
    }

    /**
     * Scrolls back to the first row and column, then refreshes.
     */
    final void resetScroll() {
        // Header rows never scroll, so the first data row is topOffset.
        topRow = topOffset;
        leftCol = fixedColumns;
        refresh();
    }

    /**
     * Lays out the columns and rows after a change, keeps the cursor in the table and in view,
     * and repaints. Synchronized with paint: pages are shown from other threads than the one
     * that paints, and both use the line breaker.
     */
    final synchronized void refresh() {
        layoutColumns();
        // Keeps the cursor off the header rows. With no data rows it ends one past the last row,
        // which paintFooter and scrollToCursor allow for.
        cursorRow = Math.max(topOffset, Math.min(cursorRow, heights.length - 1));
        if (cursorCol >= columns.length || !drawn(cursorCol)) {
            // From -1, nextColumn finds the first drawn column; if there is none, -1 comes back
            // and 0 is used.
            cursorCol = Math.max(0, nextColumn(-1, 1));
        }
        scrollToCursor();
        repaint();
    }

    /**
     * Returns the text of a cell as the footer panel shows it.
     */
    protected String cellText(int row, int col) {
        return rows.cellAt(col, row);
    }

    /**
     * Draws the text of a cell, wrapped and centred in the row. Used while painting.
     */
    final void paintCell(int col, int row, boolean selected, int y) {
        boolean header = row < topOffset;
        Font f = header ? headerFont : font;
        String text = rows.cellAt(col, row);
        int width = columns[col].width;
        // Measures first in order to centre vertically: 2 lines of 12 pixels in a 30-pixel row
        // start 3 pixels down.
        int lines = wrap(null, f, text, 0, width, 0, lineCount, Graphics.LEFT);
        gfx.setFont(f);
        gfx.setColor(header ? footerTextColor : selected ? selectedTextColor : textColor);
        wrap(gfx, f, text, cellX, width, y + (cellHeight - lines * f.getHeight()) / 2, lineCount,
                columns[col].align);
    }

    /**
     * Draws an image in the cell being painted, centred in its first width pixels (at least one
     * pixel from the left edge) and in the row. Used while painting; null draws nothing.
     */
    final void drawImage(Image image, int width, int y) {
        if (image != null) {
            gfx.drawImage(image, cellX + Math.max(1, (width - image.getWidth()) / 2),
                    y + (cellHeight - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Moves the cursor for a game action and returns true if anything moved.
     */
    protected boolean onTraverse(int angle) {
        int oldRow = cursorRow;
        int oldCol = cursorCol;
        int oldLeft = leftCol;
        int oldTop = topRow;
        switch (angle) {
        case UP:
            cursorRow--;
            break;
        case DOWN:
            cursorRow++;
            break;
        case LEFT:
        case RIGHT:
            int dir = angle == LEFT ? -1 : 1;
            // In cell mode the cursor moves a cell. In row mode the table scrolls sideways while
            // there is more to show, and otherwise pages.
            if (!rowSelect) {
                cursorCol = nextColumn(cursorCol, dir);
            } else if (scrollable && (dir < 0 ? leftCol > fixedColumns
                    : rightEdge(columns.length - 1) > getWidth() - SCROLLBAR)) {
                leftCol += dir;
            } else {
                // At least one row, so a row taller than the view still moves.
                cursorRow += dir * Math.max(1, visibleRows());
            }
            break;
        default:
            return false;
        }
        // Clamped again, so paging past either end stops at the first or last data row.
        cursorRow = Math.max(topOffset, Math.min(cursorRow, heights.length - 1));
        scrollToCursor();
        // Scrolling alone also counts as a move, so the screen is repainted.
        return cursorRow != oldRow || cursorCol != oldCol || leftCol != oldLeft || topRow != oldTop;
    }

    protected void keyPressed(int keyCode) {
        if (onTraverse(getGameAction(keyCode))) {
            repaint();
        }
    }

    protected void keyRepeated(int keyCode) {
        // Holding FIRE does not repeat the select.
        if (getGameAction(keyCode) != FIRE) {
            keyPressed(keyCode);
        }
    }

    protected synchronized void paint(Graphics g) {
        gfx = g;
        int w = getWidth();
        int h = getHeight();
        g.setColor(screenColor);
        g.fillRect(0, 0, w, h);
        int y = titleHeight();
        if (y > 0) {
            g.setColor(footerColor);
            g.fillRect(0, 0, w, y);
            g.setColor(footerTextColor);
            g.setFont(headerFont);
            g.drawString(title, Math.max(2, (w - headerFont.stringWidth(title)) / 2), 2,
                    Graphics.TOP | Graphics.LEFT);
        }
        // The footer is measured first, so the rows stop above it.
        int bottom = h - paintFooter(null, 0);
        for (int row = 0; row < topOffset && row < heights.length; row++) {
            y = paintRow(row, y, bottom);
        }
        int top = y;
        int row = topRow;
        // Stops at the first row starting at or below the footer; the last row drawn may be cut
        // off.
        for (; row < heights.length && y < bottom; row++) {
            y = paintRow(row, y, bottom);
        }
        // paintRow leaves a row clip set, which must be cleared before the footer.
        g.setClip(0, 0, w, h);
        paintFooter(g, bottom);
        int count = heights.length - topOffset;
        // The bar shows only when rows are hidden above or below, or the last row drawn is cut
        // off.
        if (topRow > topOffset || row < heights.length || y > bottom) {
            // Thumb length is in proportion to the rows drawn, at least 6 pixels: 5 of 20 rows
            // over 100 pixels give 25.
            int thumb = Math.max(6, (bottom - top) * (row - topRow) / count);
            g.setColor(footerColor);
            g.fillRect(w - SCROLLBAR, top, SCROLLBAR, bottom - top);
            g.setColor(selectedColor);
            // Placed by the cursor row, not by topRow, so the last row puts the thumb at the
            // bottom.
            g.fillRect(w - SCROLLBAR, top + (bottom - top - thumb) * (cursorRow - topOffset)
                    / Math.max(1, count - 1), SCROLLBAR, thumb);
        }
        // The drawing helpers work only while gfx is set.
        gfx = null;
    }

    /**
     * Paints one row from y, clipped above bottom, and returns the y below it.
     */
    private int paintRow(int row, int y, int bottom) {
        Graphics g = gfx;
        int w = getWidth();
        // A row that crosses into the footer is clipped at bottom.
        int clipHeight = Math.min(heights[row], bottom - y);
        boolean header = row < topOffset;
        boolean current = row == cursorRow;
        cellHeight = heights[row];
        g.setClip(0, y, w, clipHeight);
        // Header rows, and in row mode the cursor row, fill the whole width before the cells.
        if (header || current && rowSelect) {
            g.setColor(header ? footerColor : selectedColor);
            g.fillRect(0, y, w, cellHeight);
        }
        int x = 0;
        for (int col = 0; col < columns.length; col++) {
            // Skips footer and zero-width columns, and scrolling columns left of leftCol. Fixed
            // columns always stay.
            if (!drawn(col) || col >= fixedColumns && col < leftCol) {
                continue;
            }
            int width = columns[col].width;
            boolean selected = current && (rowSelect || col == cursorCol);
            // clipRect only intersects, so the row clip must be restored before narrowing to this
            // cell.
            g.setClip(0, y, w, clipHeight);
            g.clipRect(x, y, width, cellHeight);
            if (selected && !rowSelect) {
                g.setColor(selectedColor);
                g.fillRect(x, y, width, cellHeight);
            }
            cellX = x;
            // The listener paints only data rows.
            if (header || listener == null) {
                paintCell(col, row, selected, y);
            } else {
                listener.drawCell(this, col, row, selected, y);
            }
            x += width;
            if (vGrid) {
                g.setColor(footerColor);
                g.drawLine(x - 1, y, x - 1, y + cellHeight - 1);
            }
        }
        g.setClip(0, y, w, clipHeight);
        if (hGrid) {
            g.setColor(footerColor);
            g.drawLine(0, y + cellHeight - 1, w, y + cellHeight - 1);
        }
        return y + cellHeight;
    }

    /**
     * Paints the footer panel from y and returns its height; with no Graphics it only measures.
     * It holds a band for each footer column of the cursor row, or in cell-select mode one band
     * for the cursor cell.
     */
    private int paintFooter(Graphics g, int y) {
        int top = y;
        // No footer while the cursor is on no data row, as in an empty table.
        if (cursorRow < topOffset || cursorRow >= heights.length) {
            return 0;
        }
        int w = getWidth();
        for (int col = 0; col < columns.length; col++) {
            if (rowSelect ? columns[col].footer : col == cursorCol) {
                String text = cellText(cursorRow, col);
                // Even an empty cell takes one line. A row-mode band allows scale lines, a
                // cell-mode band twice lineCount.
                int lines = Math.max(1, wrap(null, font, text, 0, w, 0,
                        rowSelect ? scale : 2 * lineCount, Graphics.LEFT));
                // 1 pixel above and below the text, so 3 lines of 12 pixels give 38.
                int height = lines * font.getHeight() + 2;
                if (g != null) {
                    g.setColor(footerColor);
                    g.fillRect(0, y, w, height);
                    g.setColor(footerTextColor);
                    g.setFont(font);
                    wrap(g, font, text, 0, w, y + 1, lines, Graphics.LEFT);
                }
                y += height;
            }
        }
        return y - top;
    }

    /**
     * Wraps text into at most maxLines lines that fit in width minus a 2-pixel margin each side,
     * and returns the number of lines. With a Graphics it also draws them from y, anchored by
     * align in x..x+width.
     */
    private int wrap(Graphics g, Font f, String text, int x, int width, int y, int maxLines,
            int align) {
        // A null cell takes no lines.
        if (text == null) {
            return 0;
        }
        // x becomes the anchor for align: the right edge less 2, the centre, or the left edge plus
        // 2.
        if (align == Graphics.RIGHT) {
            x += width - 2;
        } else if (align == Graphics.HCENTER) {
            x += width / 2;
        } else {
            x += 2;
        }
        // 4 pixels less, for the 2-pixel margins.
        breaker.reset(f, text, width - 4);
        int lines = 0;
        int start = 0;
        int end;
        // Text past maxLines is not drawn.
        while (lines < maxLines && (end = breaker.nextLine()) >= 0) {
            if (g != null) {
                // Each line is trimmed, so spaces at a break do not shift it.
                g.drawString(text.substring(start, end).trim(), x, y + lines * f.getHeight(),
                        Graphics.TOP | align);
            }
            start = end;
            lines++;
        }
        return lines;
    }

    /**
     * Sets the column widths and the row heights. Columns that are neither fixed, icon nor
     * footer share the width left over; without such columns the last column takes it.
     */
    private void layoutColumns() {
        // May go negative when the widths exceed the screen, and then nothing stretches.
        int spare = getWidth() - SCROLLBAR;
        int flexible = 0;
        int last = -1;
        for (int col = 0; col < columns.length; col++) {
            ColumnView c = columns[col];
            // Footer columns take no width, icon columns the icon plus 4 pixels.
            c.width = c.footer ? 0 : c.icon ? iconSize + 4 : c.preferred;
            spare -= c.width;
            if (stretches(c)) {
                flexible++;
            }
            if (c.width > 0) {
                last = col;
            }
        }
        for (int col = 0; col < columns.length && spare > 0; col++) {
            if (flexible == 0 ? col == last : stretches(columns[col])) {
                // Shares the rest evenly, and the last stretching column takes the remainder: 100
                // pixels over 3 give 33, 33 and 34. Without stretching columns, last takes it all.
                int extra = spare / Math.max(1, flexible--);
                columns[col].width += extra;
                spare -= extra;
            }
        }
        heights = new int[rows.entries.size()];
        for (int row = 0; row < heights.length; row++) {
            Font f = row < topOffset ? headerFont : font;
            int lines = 1;
            for (int col = 0; col < columns.length; col++) {
                // Icon columns add no lines.
                if (drawn(col) && !columns[col].icon) {
                    lines = Math.max(lines, wrap(null, f, rows.cellAt(col, row), 0,
                            columns[col].width, 0, lineCount, Graphics.LEFT));
                }
            }
            // Data rows are at least icon high, header rows only as high as their text, plus 2:
            // one 12-pixel line with a 16-pixel icon gives 18.
            heights[row] = Math.max(lines * f.getHeight(), row < topOffset ? 0 : iconSize) + 2;
        }
    }

    private static boolean stretches(ColumnView c) {
        return !c.fixed && !c.icon && !c.footer;
    }

    /**
     * Returns true if the column is drawn in the rows.
     */
    private boolean drawn(int col) {
        return !columns[col].footer && columns[col].width > 0;
    }

    /**
     * Returns the next column from col in direction dir that is drawn in the rows, or col.
     */
    private int nextColumn(int col, int dir) {
        for (int i = col + dir; i >= 0 && i < columns.length; i += dir) {
            if (drawn(i)) {
                return i;
            }
        }
        return col;
    }

    /**
     * Returns the x just right of column col as the table is scrolled now.
     */
    private int rightEdge(int col) {
        int x = 0;
        for (int i = 0; i <= col; i++) {
            if (drawn(i) && (i < fixedColumns || i >= leftCol)) {
                x += columns[i].width;
            }
        }
        return x;
    }

    private int titleHeight() {
        return title != null && title.length() > 0 ? headerFont.getHeight() + 4 : 0;
    }

    /**
     * Returns the height left for the data rows.
     */
    private int dataHeight() {
        int height = getHeight() - titleHeight() - paintFooter(null, 0);
        for (int row = 0; row < topOffset && row < heights.length; row++) {
            height -= heights[row];
        }
        return height;
    }

    /**
     * Returns the number of data rows shown whole from the top one.
     */
    private int visibleRows() {
        int count = 0;
        int height = dataHeight();
        // Counts only rows that fit whole, so a top row taller than the view gives 0.
        for (int row = topRow; row < heights.length && (height -= heights[row]) >= 0; row++) {
            count++;
        }
        return count;
    }

    /**
     * Scrolls so that the cursor row, and in cell-select mode the cursor cell, is in view.
     */
    private void scrollToCursor() {
        // Scrolls up at once to a cursor above the top, but never onto the header rows.
        topRow = Math.max(topOffset, Math.min(topRow, cursorRow));
        // The cursor sits one past the rows when there are no data rows.
        if (cursorRow < heights.length) {
            int height = dataHeight();
            for (int row = topRow; row <= cursorRow; row++) {
                height -= heights[row];
            }
            // Drops rows from the top until the cursor row fits, but never past it, so a row
            // taller than the view shows from its top.
            while (topRow < cursorRow && height < 0) {
                height += heights[topRow++];
            }
        }
        // Fixed columns are always in view.
        if (!rowSelect && cursorCol >= fixedColumns) {
            leftCol = Math.min(leftCol, cursorCol);
            // Stops once the cursor column ends before the scroll bar, or is itself the first
            // scrolling column shown.
            while (leftCol < cursorCol && rightEdge(cursorCol) > getWidth() - SCROLLBAR) {
                leftCol++;
            }
        }
    }
}
