/*
 * Presents rows gathered from one or more list variables as a table and turns a selection into
 * variable updates. setAttribute reads the column layout and options, and COLS must come before
 * any column attribute. Each display calls loadRows, which fills column values, per-row option
 * scopes and the default row, or leads to the empty or exit target when no rows exist.
 * buildColumns returns copies with expanded value text. selectRow either copies TARGET fields of
 * the chosen row into variables or, in MROWS mode, passes the row to buildResult, which stores
 * main-column values under the result name; both set dirty and call gotoNext.
 */
import java.util.Enumeration;
import java.util.Vector;

/**
 * Table items selection handler.
 */
class TableForm extends BaseTableForm {

    private String title;

    private boolean headerVisible = true;
    private boolean hGrid = true;
    private boolean vGrid = true;
    private boolean rowSelect = true;
    private boolean multiRows = false;

    private String rowIndexField;
    private String rowIndexSubfield;
    private String resultName;

    /**
     * Set back to 0 on each loadRows and moved to the first row matching ROWINDEX.
     */
    private int defaultRow;

    /**
     * SETINDEX "$" replaces this with the selected row number as text, which getDefaultRow then
     * passes through expand and parses.
     */
    private String rowPosField; // Optional default row variable

    private String emptyTarget;

    private String setIndexField;
    /**
     * The first TARGET field's value from the last single selection, or "" after buildResult;
     * attach shows it as the menu value when appending.
     */
    private String firstValue;

    /**
     * Column templates from the attributes; their value text stays unexpanded, and loadRows fills
     * their values arrays.
     */
    private TableColumn[] columns;
    /**
     * Per-display copies returned by buildColumns, holding expanded value text.
     */
    private TableColumn[] renderedColumns;
    private String targetField;
    private String renameField;

    /**
     * Upper-cased names of the list variables that supply rows, searched in this order.
     */
    Vector sourceFields;

    /**
     * Resolved lazily from the first TARGET name and matched against column names in buildResult.
     */
    private String mainColumn;

    public final boolean isHeaderVisible() {
        return headerVisible;
    }

    public final boolean isHGrid() {
        return hGrid;
    }

    public final boolean isVGrid() {
        return vGrid;
    }

    public final boolean isRowSelect() {
        return rowSelect;
    }

    // Get user-friendly table items title
    public final String getTitle() {
        return context.expand(title);
    }

    /**
     * Get default row number.
     */
    public final int getDefaultRow() {
        String text;

        // A row position variable that expands to non-numeric text makes parseInt throw
        // NumberFormatException.
        if ((rowPosField == null) ||
                ((text = context.expand(rowPosField)) == null)) {
            return defaultRow;
        }
        return Integer.parseInt(text);
    }


    /**
     * Default action for row selection.
     */
    public Screen selectRow(int row) {

        // Read-only tables only navigate and store nothing.
        if (readOnly) {
            return gotoNext();
        }

        // In multi-row mode a single selection is treated as a one-element selection list.
        if (multiRows) {
            Vector rows = new Vector(1);
            rows.addElement(new Integer(row));

            return buildResult(rows);

        } else {

            // Marks a real selection so getNextTarget leaves the page instead of staying.
            dirty = true;

            if (setIndexField != null) {
                if (setIndexField.equals("$")) {
                    rowPosField = "" + row;
                } else {
                    context.setValue(setIndexField, "" + row);
                }
            }
            // For each TARGET name, the source lists are searched in order, and the first whose
            // selected row has a non-null value wins; that value is stored under the same name or
            // under the RENAME name at the same position, e.g. TARGET "ACC,NAME" with RENAME
            // "SRC,SRCNAME" stores the ACC value as SRC.
            if (targetField != null) {
                int size = sourceFields.size();
                Vector fields = StringUtil.split(targetField, ',');
                Vector renFields = null;
                if (renameField != null) {
                    renFields = StringUtil.split(renameField, ',');
                }
                int targetNum = fields.size();
                for (int targetIndex = 0; targetIndex < targetNum; targetIndex++) {
                    String target = (String)fields.elementAt(targetIndex);
                    for (int i = 0; i < size; i++) {
                        Object obj = context.getValue(
                                (String)sourceFields.elementAt(i));
                        if (!(obj instanceof ItemList2)) {
                            continue;
                        }
                        TlvMap map = (TlvMap)((ItemList2)obj).get(
                                row);
                        if (map == null) {
                            continue;
                        }
                        obj = map.getObject(target);
                        if (obj != null) {
                            if (targetIndex == 0) {
                                firstValue = obj.toString();
                            }

                            if (renFields == null) {
                                context.setValue(target, obj);
                            } else {
                                context.setValue(
                                        (String)renFields.elementAt(targetIndex),
                                        obj);
                            }

                            // Later sources are not consulted once a value has been stored.
                            break;
                        }
                    }
                }
            }

            return gotoNext();
        }
    }

    /** 
     * Build column properties list.
     */
    public final TableColumn[] buildColumns() {
        renderedColumns = new TableColumn[columns.length];
        for (int i = 0; i < columns.length; i++) {
            TableColumn col = columns[i];
            // A negative viewType means not yet resolved; the result is cached in the template so
            // this runs once per column.
            if (col.viewType < 0) {
                col.viewType = 0;
                // A numeric .view is used as it stands, ICON, BOOL and MIXED map to 1, 2 and 3,
                // other text gives 0; without .view, a column named ICON gets 1.
                String view = col.props.resolve(".view");
                String name = StringUtil.normalize(col.name);
                if (view != null) {
                    if (StringUtil.isDigits(view)) {
                        col.viewType = Integer.parseInt(view);
                    } else {
                        view = view.toUpperCase();
                        if (view.equals("ICON")) {
                            col.viewType = 1;
                        } else if (view.equals("BOOL")) {
                            col.viewType = 2;
                        } else if (view.equals("MIXED")) {
                            col.viewType = 3;
                        }
                    }
                } else if ((name != null) && name.equals("ICON")) {
                    col.viewType = 1;
                }
            }
            // A copy keeps the template's value text unexpanded for the next call; the values
            // array is shared, not duplicated.
            TableColumn copy = new TableColumn(col.props, (byte) 0);
            copy.value = col.value;
            copy.width = col.width;
            copy.name = col.name;
            copy.values = col.values;
            copy.viewType = col.viewType;
            renderedColumns[i] = copy;
            renderedColumns[i].value = context.expand(columns[i].value);
        }
        return renderedColumns;
    }

    /**
     * Load table rows from the source variables.
     */
    TableColumn[] loadRows() {
        // maxRows becomes the length of the longest source list; sources that are not ItemList2
        // are skipped.
        defaultRow = 0;

        int maxRows = 0;
        if (sourceFields == null) {
            return null;
        }
        int fields = sourceFields.size();
        ItemList2[] data = new ItemList2[fields];

        for (int i = 0; i < fields; i++) {
            Object obj = context.getValue(
                    (String)sourceFields.elementAt(i));
            if ((obj != null) && (obj instanceof ItemList2)) {
                data[i] = (ItemList2)obj;
                if (data[i].size() > maxRows) {
                    maxRows = data[i].size();
                }
            } else {
               new StringBuffer().append("Bad table: ").append((String)sourceFields.elementAt(i)).append(" = ").append(obj).append(" Class: ").append(obj != null ? obj.getClass().toString() : "null")
;            }
        }
        // No rows in any source returns null, which getDisplayText turns into the empty or exit
        // target.
        if (maxRows <= 0) {
            return null;
        }

        // Each row gets an option scope only if some source row has a key longer than one
        // character starting with '.', e.g. ".color"; other rows stay null.
        optionRows = new VariableScope[maxRows];
        for (int i = 0; i < fields; i++) {
            ItemList2 table = data[i];
            if (table == null) {
                continue;
            }

            for (int row = 0; row < maxRows; row++) {
                TlvMap map = (TlvMap)table.get(row);
                if (map == null) {
                    continue;
                }
                Enumeration keys = map.table.keys();
                while (keys.hasMoreElements()) {
                    String key = (String)keys.nextElement();
                    if ((key != null) &&
                            (key.length() > 1) &&
                            (key.charAt(0) == '.')) {

                        if (optionRows[row] == null) {
                            optionRows[row] = new VariableScope(context);
                        }

                        optionRows[row].set(
                                key,
                                map.getObject(key));
                    }
                }
            }
        }

        // Each cell takes its value from the first source whose row has that column name; e.g.
        // with sources of 3 and 5 rows, rows 3 and 4 can come only from the longer list, and
        // missing cells stay null.
        for (int col = 0; col < columns.length; col++) {
            Object[] values = new Object[maxRows];
            String name = columns[col].name;

            for (int row = 0; row < maxRows; row++) {
                for (int i = 0; i < fields; i++) {
                    if (data[i] == null) {
                        continue;
                    }
                    Object obj = data[i].get(row);
                    if (obj != null) {
                        obj = ((TlvMap)obj).getObject(name);
                        if (obj != null) {
                            values[row] = obj;
                            break;
                        }
                    }
                }
            }
            // Values are replaced on every load, so the shown data follows the variables at
            // display time.
            columns[col].values = values;
        }

        // The match value is expanded once, and the first row across sources, in source order,
        // whose field equals it becomes the default; setting i to fields ends the outer loop too.
        if (rowIndexField != null) {
            String value = context.expand(
                    rowIndexSubfield);
            for (int i = 0; i < fields; i++) {
                if (data[i] == null) {
                    continue;
                }
                int rows = data[i].size();
                for (int row = 0; row < rows; row++) {
                    TlvMap map = (TlvMap)data[i].get(row);
                    String text = map == null ? null : map.getString(
                            rowIndexField);
                    if ((text != null) && text.equals(value)) {
                        defaultRow = row;
                        i = fields;
                        break;
                    }
                }
            }
        }

	// A non-null result signals that rows were found.
	return columns;
    }

    /** 
     * Parse column index from properties block.
     */
    private int parseColumnIndex(String text, String prefix) {
        // E.g. "COL3" parses 3 and gives index 2; indexes outside the declared COLS count, or any
        // index before COLS is set, give -1, and a missing column template is created on first
        // use.
        if (text.startsWith(prefix)) {
            int col = StringUtil.parseInt(text, prefix.length(), 0) - 1;
            if ((columns == null) ||
                    (col < 0) || (col >= columns.length)) {
                col = -1;

            } else if (columns[col] == null) {
                columns[col] = new TableColumn(context);
            }
            return col;
        }
        return -1;
    }

    /** 
     * Construct a page block property from name and value pair.
     */
    final boolean setAttribute(
        String name, 
        String value) {
 
        // Superclass attributes take precedence over same-named table attributes.
        if (super.setAttribute(name, value)) {
            
            return true;
        }

        String param = name.toUpperCase();

        if (param.equals("TITLE")) {
            title = value;

        } else if (param.equals("SOURCE")) {
            sourceFields = StringUtil.split(value.toUpperCase(), ',');

        } else if (param.equals("TARGET")) {
            targetField = value.toUpperCase();

        } else if (param.equals("RENAME")) {
            renameField = value.toUpperCase();

        } else if (param.equals("HEADER")) {
            headerVisible = StringUtil.parseBoolean(value);

        } else if (param.equals("HGRID")) {
            hGrid = StringUtil.parseBoolean(value);

        } else if (param.equals("VGRID")) {
            vGrid = StringUtil.parseBoolean(value);

        } else if (param.equals("BORDER")) {
            // Accepted but not used.

        } else if (param.equals("READONLY")) {
            readOnly = StringUtil.parseBoolean(value);
            
        } else if (param.equals("ROWSELECT")) {
            rowSelect = StringUtil.parseBoolean(value);

        } else if (param.equals("SETINDEX")) {
            setIndexField = value.toUpperCase();

        } else if (param.equals("EMPTY")) {
            emptyTarget = value.trim().toUpperCase();

        } else if (param.equals("ROWPOS")) {
            rowPosField = value;

        } else if (param.equals("MROWS")) {
            // MROWS turns on row selection and names the variable for the selected values.
            multiRows = true;
            rowSelect = true;
            resultName = value;

        } else {
            int pos;

            // ROWINDEX without a comma falls through to the column checks and is rejected there.
            if (param.equals("ROWINDEX") &&
                    ((pos = value.indexOf(',')) >= 0)) {
                rowIndexField = value.substring(0, pos);
                rowIndexSubfield = value.substring(pos + 1);

            } else if (param.equals("COLS")) {
                columns = new TableColumn[Integer.parseInt(value)];

            } else {
                int col;
                if (((col = parseColumnIndex(param, "COL")) >= 0) ||
                        ((col = parseColumnIndex(param, "#")) >= 0)) {

                    // A dotted suffix sets a column property, e.g. COL2.VIEW becomes ".view", the
                    // key buildColumns reads.
                    if ((pos = param.indexOf('.')) >= 0) {
                        columns[col].props.set(
                                param.substring(pos).toLowerCase(),
                                value);

                    } else {
                        // Expects "name,value,width[,footer]", e.g. "AMT,{AMT},40,Total"; fewer
                        // than three parts or a non-numeric width throws.
                        Vector parts = StringUtil.split(value, ',');

                        columns[col].name = (String)parts.elementAt(0);
                        columns[col].value = (String)parts.elementAt(1);
                        columns[col].width = Integer.parseInt(
                                (String)parts.elementAt(2));
                        if (parts.size() > 3) {
                            columns[col].props.set(
                                    ".footer",
                                    (String)parts.elementAt(3));
                        }
                    }

                } else {

                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Return processed table items data.
     */
    final String getDisplayText() {
        // Rows are reloaded on every display, so an empty source sends the user to EMPTY or,
        // without it, the exit target.
        if (loadRows() == null) {
            if (emptyTarget != null) {
                return emptyTarget;
            }
            return exitTarget;
        }

        return super.getDisplayText();
    }

    /**
     * Construct updated menu item for selection menu.
     */
    final boolean attach(MenuItem it, boolean append) {
        it.label = getTitle();

        // Only when appending does the menu item show the last selected value.
        if (append) {
            it.value = firstValue;
        } else {
            it.value = null;
        }

        return super.attach(it, append);
    }

    /**
     * Store the main column values of the selected rows.
     */
    public final Screen buildResult(Vector selected) {
        if (selected == null) {
            return null;
        }
        // Requires a TARGET attribute; its first name picks the column whose values are returned.
        if (mainColumn == null) {
            mainColumn = (String)StringUtil.split(
                    targetField,
                    ',').elementAt(0);
        }
        int size = selected.size();
        firstValue = "";

        // Columns are built here if the table was never rendered, so their values arrays come from
        // the last loadRows.
        if (renderedColumns == null) {
            renderedColumns = buildColumns();
        }

        Object[] target = null;
        for (int i = 0; i < renderedColumns.length; i++) {
            if (renderedColumns[i].name.equals(mainColumn)) {
                target = renderedColumns[i].values;
                break;
            }
        }
        // No column with the main name leads to the error page.
        if (target == null) {
            return gotoError(null);
        }

        ItemList2 selectedValues = new ItemList2(size);
        for (int i = 0; i < size; i++) {
            int pos = ((Integer)selected.elementAt(i)).intValue();
            // Selected indexes outside the column's rows are skipped rather than failing.
            if ((pos < 0) || (pos >= target.length)) {
                continue;
            }

            selectedValues.add(target[pos]);
        }

        new StringBuffer().append("Selected: ").append(selectedValues);
        // dirty is set so getNextTarget leaves the page after the result is stored.
        dirty = true;
        context.setValue(
            resultName,
            selectedValues);

        return gotoNext();
    }
}
