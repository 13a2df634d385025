public interface RowListener {
    
    /**
     * Called when a table cell changes.
     */
    public void onCellChanged(
        Screen2 table, 
        int row, 
        int col, 
        boolean success, 
        int newSelected);
}
