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
        entries.removeElementAt(0);
    }

    /**
     * Returns the text in column col of row row, or null if the cell is empty.
     */
    public final String cellAt(int col, int row) {
        return ((StringList) entries.elementAt(row)).items[col];
    }
}
