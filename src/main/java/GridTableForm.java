/**
 * Форма в виде таблицы.
 */
final class GridTableForm extends BaseTableForm {
    private boolean horizontalGrid = false;
    private boolean verticalGrid = false;
    /**
     * One variable scope per column; the table has at most two columns.
     */
    private VariableScope[] cells = new VariableScope[2];
    private String title;
    private ItemList2 items;
    /**
     * Zero-based index of the column that receives dot-prefixed attributes.
     */
    private int column = 0;

    /**
     * заголовок окна
     */
    public final String getTitle() {
        return this.title;
    }

    /**
     * Заполнение таблицы
     */
    public final TableColumn[] buildColumns() {
        TableColumn[] tbl = new TableColumn[2];
        if (this.cells[0] == null) {
            this.cells[0] = new VariableScope(this.context);
            this.cells[1] = new VariableScope(this.context);
        }
        tbl[0] = new TableColumn(this.cells[0], (byte) 0);
        tbl[1] = new TableColumn(this.cells[1], (byte) 0);
        // Items are read in pairs, one row per pair. With 5 items there are 2 rows and the fifth
        // item is dropped. ITEMS must be set before this runs.
        int rows = this.items.size() / 2;
        tbl[0].values = new String[rows];
        tbl[1].values = new String[rows];
        int k = 0;
        for (int i = 0; i < rows; i++) {
            tbl[0].values[i] = this.context.expand(items.getString(k++));
            tbl[1].values[i] = this.context.expand(items.getString(k++));
        }
        return tbl;
    }

    /**
     * строка выборки на старте
     */
    public final int getDefaultRow() {
        return 0;
    }

    /**
     * обычная надпись, если в таблице нет строк
     */
    final String getDisplayText() {
        // Returns null when there are rows, so the table is shown; otherwise exitTarget is shown
        // as plain text.
        return (this.items != null && this.items.size() > 0) ? null : this.exitTarget;
    }

    /**
     * Признак разрисовки таблицы
     */
    public final boolean isHGrid() {
        return this.horizontalGrid;
    }

    public final boolean isHeaderVisible() {
        return false;
    }

    public final boolean isRowSelect() {
        return true;
    }

    
    public final boolean isVGrid() {
        return this.verticalGrid;
    }

    public final boolean attach(MenuItem item, boolean next) {
        return false;
    }

    /**
     * Здесь заполняем список строк таблицы.
     */
    final boolean setObjectAttribute(String key, Object value) {
        // Every key is accepted; anything other than an ItemList2 under ITEMS is ignored.
        if (StringUtil.normalize(key).equals("ITEMS") && value instanceof ItemList2) {
            this.items = (ItemList2) value;
        }
        return true;
    }

    /**
     * Разбор свойств формы
     */
    final boolean setAttribute(String key, String value) {
        // Base-class attributes take priority over the ones handled here.
        if (super.setAttribute(key, value)) {
            return true;
        }

        /**
         * максимально две колонки, и нужно создать их оболочки
         */
        if (this.cells[0] == null) {
            this.cells[0] = new VariableScope(this.context);
            this.cells[1] = new VariableScope(this.context);
            this.getVars().set(".style", "RCPT");
        }
       
        String keyName = StringUtil.normalize(key);
        if (keyName.equals("TITLE")) {
            this.title = value;
        } else if (keyName.equals("GRID")) {
            // GRID sets both kinds of lines; a later HGRID or VGRID can override one of them.
            this.verticalGrid = StringUtil.parseBoolean(value);
            this.horizontalGrid = this.verticalGrid;
        } else if (keyName.equals("HGRID")) {
            this.horizontalGrid = StringUtil.parseBoolean(value);
        } else if (keyName.equals("VGRID")) {
            this.verticalGrid = StringUtil.parseBoolean(value);
        } else if (!keyName.equals("BORDER")) {
            if (keyName.equals("COL")) {
                // COL is 1-based. Values other than 1 or 2 fall back to the first column, and
                // non-numeric text throws NumberFormatException.
                this.column = Integer.parseInt(value) - 1;
                if (this.column < 0 || this.column > 1) {
                    this.column = 0;
                }
            } else if (keyName.charAt(0) == '.') {
                // Goes to the column chosen by the last COL, so COL must come before its dot
                // attributes. The original key is stored, not the normalized one.
                this.cells[this.column].set(key, value);
            } else {
                return false;
            }
        }
        return true;
    }

    final String getNextTarget() {
        // Marks the form dirty before moving on.
        this.dirty = true;
        return super.getNextTarget();
    }

    public final Screen selectRow(int row) {
        // Any row leads to the same next screen; the row index is ignored.
        return gotoNext();
    }
}
