import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * The menu page (type 3): one row per item of currentMenu, with the columns icon, index and
 * label. The index column is not shown. WAY4Mobile.showPage fills the rows and the commands.
 */
class ListForm extends Screen2 implements RowListener, CommandListener {
    ListMenu currentMenu;
    Command selectCommand, backCommand;

    ListForm(int columnCount) {
        super(null, columnCount);
        // Column 0 holds icon names and column 1 the item index, whose width stays fixed.
        columnAt(0).icon = true;
        columnAt(1).fixed = true;
        // This form paints its own data cells and handles its own commands.
        listener = this;
        setCommandListener(this);
    }

    /**
     * FIRE acts like the select command.
     */
    protected void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        // Every key press restarts the lock timer, even one that moves nothing.
        WAY4Mobile.getInstance().startLockTimer();
        // Runs after the base class has handled the key, so FIRE selects the row the cursor is on
        // now.
        if (getGameAction(keyCode) == FIRE && selectCommand != null) {
            commandAction(selectCommand, this);
        }
    }

    /**
     * Select opens the page of the cursor row's item, back the menu's exit target.
     */
    public void commandAction(Command command, Displayable d) {
        if (command == backCommand) {
            WAY4Mobile.getInstance().showPage(currentMenu.gotoExit(), true);
        } else if (command == selectCommand && cursorRow < getItems().entries.size()) {
            Screen next = currentMenu.selectItem(
                    (MenuItem) currentMenu.getItems().elementAt(cursorRow));
            WAY4Mobile.getInstance().showPage(next, false);
        }
    }

    /**
     * The icon column draws the named icon, or the folder icon when there is none.
     */
    public void drawCell(Screen2 table, int col, int row, boolean selected, int y) {
        if (col == 0) {
            String name = getItems().cellAt(0, row);
            // A name with no loadable icon also falls back to the folder icon.
            Image icon = name != null ? WAY4Mobile.loadIcon(name) : null;
            drawImage(icon != null ? icon : WAY4Mobile.getInstance().foldIcon, columnAt(0).getWidth(), y);
        } else {
            paintCell(col, row, selected, y);
        }
    }
}
