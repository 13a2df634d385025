/**
 * One column of a table page: the variable its cells come from, the header text, the cell
 * values and how they are shown. Column options (".footer", ".align", ".view") live in props.
 */
public final class TableColumn {
    String name;        // variable the cells are taken from
    String value;       // header text
    int width;
    Object[] values;    // one cell per row
    int viewType;       // -1 until computed; 1 = icon names, 2 = booleans, 3 = mixed
    VariableScope props;

    TableColumn(MidletEngine context) {
        this(new VariableScope(context), (byte) -1);
    }

    TableColumn(VariableScope props, byte viewType) {
        this.props = props;
        this.viewType = viewType;
    }
}
