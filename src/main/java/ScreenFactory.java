/*
 * Turns a table definition into a scrollable grid screen and routes its keys and commands back to
 * that definition. buildTable is the entry point: it gets the columns, sizes and configures each
 * grid column, fills one list per row plus a header list when shown, then sets scroll and cursor
 * state. The private constructor adds the select and optional back commands and reads colours,
 * line count, fixed columns and font from style parameters. Selecting a row, by command or fire
 * key, passes a header-adjusted index to selectRow; drawCell draws icons, true/false marks or
 * text.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class ScreenFactory extends Screen2 implements RowListener, CommandListener {
    
    private Image defaultIcon;
	private Command selectCommand;
	private Command backCommand;
	private BaseTableForm tableDef;
	
	/**
	 * Each cursor move restarts WAY4Mobile's lock timer, as key presses do.
	 */
	protected final boolean onTraverse(int angle) {
		boolean moved = super.onTraverse(angle);
		WAY4Mobile.getInstance().startLockTimer();
		return moved;		
	}
    
    public static Screen2 buildTable(BaseTableForm tableDef) {
        TableColumn[] columns = tableDef.buildColumns();
        int numColumns = columns.length;
        Screen2 screen = new ScreenFactory(tableDef);
        StringList header = null;
        if (tableDef.isHeaderVisible()) {
            // When shown, the header takes one row ahead of the data, which is why topOffset is 1
            // and selected rows are shifted back by one.
            header = screen.newList();
        }
        // In this loop we determine the required width of the columns
        int maxWidth = 0;
        int newScale = 1;
        // Width is the widest of header text plus 4 and values. A footer column wider than screen
        // width minus 5 gives footer cells two lines, and any width caps at width minus 15, then
        // gains 5: on a 176-wide screen a 200 footer gives scale 2 and layout 166.
        for (int i = 0; i < numColumns; i++) {
            TableColumn column = columns[i];
            maxWidth = 0;
            if (column.value != null) {
                maxWidth = screen.headerFont.stringWidth(column.value) + 4; 
            }
        	for (int j = 0; j < column.values.length; j++) {
        		if (column.values[j] != null) {
        			int width = screen.font.stringWidth(column.values[j].toString());
        			if (width > maxWidth) {
        			    maxWidth = width;
        			}
        		}
        	}
        	// With .footer Y a column is a footer; missing or N makes it fixed; any other value
        	// makes it neither.
        	screen.columnAt(i).footer = "Y".equals(column.props.resolve(".footer"));
        	if (column.props.resolve(".footer") == null) {
        		screen.columnAt(i).fixed = true;
        	} else {
        	    screen.columnAt(i).fixed = "N".equals(column.props.resolve(".footer"));
        	}
        	// View type 1 marks an icon column, which drawCell draws as an image.
        	if (column.viewType == 1) {
        		screen.columnAt(i).icon = true;
        	}
        	if (screen.columnAt(i).footer) {
        	    if (maxWidth > screen.getWidth() - 5) {
        	        newScale = 2;
        	    }
        	}
        	if (maxWidth > screen.getWidth() - 15) maxWidth = screen.getWidth() - 15;
        	screen.columnAt(i).layout(maxWidth + 5, column.props.resolve(".align"));
        	if (tableDef.isHeaderVisible() && header != null) {
        		header.setItem(i, column.value);
        	}
        }
        // The row count comes from the first column, so a table with no columns throws here; null
        // cells stay unset.
        int rows = columns[0].values.length;
        for (int i = 0; i < rows; i++) {
            StringList row = screen.newList();
        	for (int j = 0; j < numColumns; j++) {
        		TableColumn column = columns[j];
        		if (column.values[i] != null) {
                    row.setItem(j, column.values[i].toString());
        		}
        	}
        }
        screen.topOffset = tableDef.isHeaderVisible() ? 1 : 0;
        // The scale is the number of lines a footer cell gets.
        screen.scale = newScale;
        screen.resetScroll();
        // The default row is shifted past the header when one is shown.
        screen.cursorRow = tableDef.getDefaultRow() + screen.topOffset;
        screen.refresh();
        return screen;
    }

	private ScreenFactory(BaseTableForm t) {
	    super(t.getTitle(), t.buildColumns().length);
        tableDef = t;
        setCommandListener(this);
		selectCommand = new Command(WAY4Mobile.getButtonLabel(t, false), WAY4Mobile.getButtonType(t, false), 1);
		if (t.hasTarget()) {
		    backCommand = new Command(WAY4Mobile.getButtonLabel(t, true), WAY4Mobile.getButtonType(t, true), 1);
		    addCommand(backCommand);
		}
		addCommand(selectCommand);
		// Style parameters are parsed in order inside one try; the first missing or bad one skips
		// the rest and keeps the values already set, so defaultIcon stays foldIcon unless every
		// parameter succeeds.
		try {
		    defaultIcon = WAY4Mobile.getInstance().foldIcon;
			selectedColor = Integer.parseInt(WAY4Mobile.getInstance().getStyleParam("t_sel"));
			lineCount = Integer.parseInt(WAY4Mobile.getInstance().getStyleParam("t_lines"));
			fixedColumns = Integer.parseInt(WAY4Mobile.getInstance().getStyleParam("t_fixed"));
			screenColor = Integer.parseInt(WAY4Mobile.getInstance().getStyleParam("t_screen"));
			footerColor = Integer.parseInt(WAY4Mobile.getInstance().getStyleParam("t_footer"));
			textColor = Integer.parseInt(WAY4Mobile.getInstance().getStyleParam("t_text"));
			selectedTextColor = Integer.parseInt(WAY4Mobile.getInstance().getStyleParam("t_seltext"));
			footerTextColor = Integer.parseInt(WAY4Mobile.getInstance().getStyleParam("t_footertext"));
			int fontSize = Integer.parseInt(WAY4Mobile.getInstance().getStyleParam("t_fontsize"));
			setFont(Font.getFont(Font.FACE_SYSTEM, Integer.parseInt(WAY4Mobile.getInstance().getStyleParam("t_fontstyle")), fontSize));
			defaultIcon = Image.createImage("/res/" + WAY4Mobile.getInstance().getStyleParam("t_defico"));
		} catch (Exception ignore) {        	
		}
		rowSelect = t.isRowSelect();
		vGrid = t.isVGrid();
		hGrid = t.isHGrid();
        scrollable = true;
		listener = this;
	}

	public final void keyPressed(int keyCode) {
	    super.keyPressed(keyCode);
	    WAY4Mobile.getInstance().startLockTimer();
	    try {
            // Fire acts like the select command; any exception it throws is dropped.
            if (getGameAction(keyCode) == FIRE) {
                commandAction(selectCommand, this);
            }
	    } catch (Exception ignore) {    
	    }
	}

	protected final String cellText(int rowIndex, int columnIndex) {
		// With row selection off, every cell returns the text of the cursor cell, or an empty
		// string when that is null.
		if (rowSelect) {
			return super.cellText(rowIndex, columnIndex);
		} else {
			String selectedText = super.cellText(cursorRow, cursorCol);
			return selectedText != null ? selectedText : "";
		}
	}

    public final void commandAction(Command command, Displayable d) {
		
		if (command == backCommand) {
		    WAY4Mobile.getInstance().showPage(tableDef.gotoExit(), true);
		}
		if (command == selectCommand) {
		    // cursorRow counts the header row, so one is subtracted to get the definition's row
		    // index.
		    int row = cursorRow;
        	if (tableDef.isHeaderVisible()) {
        		row--;
        	}
        	Screen next = tableDef.selectRow(row);
            WAY4Mobile.getInstance().showPage(next, false);
		}
	}

    public final void drawCell(Screen2 screen, int colIndex, int rowIndex, boolean selected, int y) {
		// Icon columns load the cell text as an icon name, using defaultIcon for empty cells; in
		// other columns "true" and "false" draw okIcon and noIcon at x 1, and anything else is
		// painted as text.
		if (columnAt(colIndex).icon) {
			if (getItems().cellAt(colIndex, rowIndex) != null
					&& !"".equals(getItems().cellAt(colIndex, rowIndex))) {
				drawImage(WAY4Mobile.loadIcon(getItems().cellAt(colIndex, rowIndex)), columnAt(colIndex).getWidth(), y);
			} else {
				drawImage(defaultIcon, columnAt(colIndex).getWidth(), y);
			}
		} else {
			String text = getItems().cellAt(colIndex, rowIndex);
			if ("true".equals(text)) {
				drawImage(WAY4Mobile.getInstance().okIcon, 1, y);
			} else if ("false".equals(text)) {
				drawImage(WAY4Mobile.getInstance().noIcon, 1, y);
			} else {
	            screen.paintCell(colIndex, rowIndex, selected, y);
			}
		}
	}	
}
