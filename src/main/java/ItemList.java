import java.util.Vector;

/**
 * The row model of a Screen2 table: one StringList per row, header rows first.
 */
public final class ItemList {
    Vector entries = new Vector();

    /**
     * Removes the first row.
     */
    public final void removeFirst() {
        // Throws on an empty list.
        entries.removeElementAt(0);
    }

    /**
     * Returns the text in column col of row row, or null if the cell is empty or the row was
     * removed since the table was laid out (menus are refilled while the host paints).
     */
    public final String cellAt(int col, int row) {
        // Locks the Vector, the same lock its own methods take, so the size check and the fetch
        // cannot be split by a refill.
        synchronized (entries) {
            // col must lie within the row's items.
            return row < entries.size() ? ((StringList) entries.elementAt(row)).items[col] : null;
        }
    }
}
