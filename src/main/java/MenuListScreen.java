import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * The select-list page (type 6): a ListForm filled from a SelectFeature, with the feature's
 * position selected. Long labels wrap into two lines.
 */
final class MenuListScreen extends ListForm {

    MenuListScreen(int columnCount) {
        super(columnCount);
        lineCount = 2;
    }

    /**
     * Fills the rows from the list's items and shows this screen.
     */
    final void loadList(SelectFeature list) {
        currentMenu = list;
        // Commands from the previous list are removed first, so refills do not pile them up.
        if (selectCommand != null) {
            removeCommand(selectCommand);
        }
        if (backCommand != null) {
            removeCommand(backCommand);
        }
        getItems().entries.removeAllElements();
        title = list.getText();
        Vector items = list.getItems();
        for (int i = 0; items != null && i < items.size(); i++) {
            MenuItem item = (MenuItem) items.elementAt(i);
            StringList row = newList();
            row.setItem(0, item.getIcon());
            // Column 1 keeps the item's index as text.
            row.setItem(1, String.valueOf(i));
            row.setItem(2, item.getLabel());
        }
        // The list's position is taken as it is; resetScroll clamps it into the rows.
        cursorRow = list.getPosition();
        selectCommand = new Command(WAY4Mobile.getButtonLabel(list, false), WAY4Mobile.getButtonType(list, false), 1);
        addCommand(selectCommand);
        // A back command exists only when the list has a target.
        backCommand = null;
        if (list.hasTarget()) {
            backCommand = new Command(WAY4Mobile.getButtonLabel(list, true), WAY4Mobile.getButtonType(list, true), 1);
            addCommand(backCommand);
        }
        // Also lays out the new rows before the screen is shown.
        resetScroll();
        WAY4Mobile.getInstance().display.setCurrent(this);
    }
}
