import java.util.Vector;

/**
 * Table items selection handler.
 */
public abstract class BaseTableForm extends ImapAccount {

    boolean dirty = false;
    boolean readOnly = false;

    VariableScope[] optionRows;

    BaseTableForm() {
        super(7);
    }

    public abstract boolean isHeaderVisible();
    public abstract boolean isHGrid();
    public abstract boolean isVGrid(); 
    public abstract boolean isRowSelect(); 
    public abstract String getTitle();
    public abstract int getDefaultRow();

    public abstract Screen selectRow(int i);
    public abstract TableColumn[] buildColumns();

    /**
     * Return processed table items data.
     */
    String getDisplayText() {
        // Every display clears the selection mark, so leaving the page again needs a new row
        // choice.
        dirty = false;
        return super.getDisplayText();
    }

    /**
     * Advances only after a row was chosen or when the table is read-only.
     */
    String getNextTarget() {
        // Without a selection and in edit mode stay on the current target.
        if (dirty || readOnly) {
            return super.getNextTarget();
        } else {
            return MidletEngine.getCurrentPageName();
        }
    }

    /**
     * Handle the selected rows; by default moves to the next page.
     */
    public Screen buildResult(Vector selected) {
        return gotoNext();
    }
}
