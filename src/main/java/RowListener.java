/**
 * Callback that takes over painting of the table's data cells, one call per cell.
 */
public interface RowListener {
    
    /**
     * Called to paint one cell of a data row; y is the top of the row. The listener draws the
     * cell with the table's drawImage or paintCell.
     */
    public void drawCell(
        Screen2 table, 
        int col, 
        int row, 
        boolean selected, 
        int y);
}
