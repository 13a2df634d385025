import java.util.Vector;

// Menu to choose one entry from a list
public class ListMenu extends ImapAccount {

// States
	// Title expression
	private String title = null;
	// True if labels or values contain expressions to expand
	private boolean dynamic = false;
	// List of MenuItem objects
	Vector items;
	// Source of dynamic values
	Object itemsSource;
	// Auto-position
	String position = null;
	// Label of the last selected item
	String forcedValue = null;


	ListMenu() {
		super(3);
		items = new Vector();
	}

	// Return the menu items, expanding dynamic ones
	public Vector getItems() {
		Vector result;
		if (itemsSource == null) {
			if (dynamic) {
				int n = items.size();
				result = new Vector(n);
				for (int i = 0; i < n; i++) {
					MenuItem lb = (MenuItem)items.elementAt(i);
					MenuItem lb2 = new MenuItem(lb.vars);
					lb2.label = this.context.expand(lb.getLabel());
					if (lb.value instanceof String) {
						lb2.value = this.context.expand((String)lb.value);
					} else {
						lb2.value = lb.value;
					}
					result.addElement(lb2);
				}
				return result;
			}
			return items;
		} 
		// Generate items from the source list
		Object src = itemsSource;
		if (src instanceof String) {
			src = context.getValue((String)src);
		}
		// Unwrap nested items
		if (src instanceof NestedItem) {
			src = ((NestedItem)src).value;
		}
		ItemList2 lst = null;
		if (src instanceof ItemList2) {
			lst = (ItemList2)src;
		} 
		if (lst == null) {
			return null;
		} 
		int cnt = lst.size();
		result = new Vector(cnt);
		for (int i = 0; i < cnt; i++) {
			NestedItem lw = (NestedItem)lst.get(i);
			MenuItem lb2 = new MenuItem(new VariableScope(lw.properties.table, this.context, getVars()));
			lb2.value = lw;
			lb2.label = this.context.expand(lw.toString());
			result.addElement(lb2);
		}
		return result;
	}

	// Parse and dereference the position property
	public int getPosition() {
		if (position != null) {
			String posVal = context.expand(position);
			if (posVal != null) {
				return StringUtil.parseInt(posVal, 0, 0);
			}
		}
		return 0;
	}

	// Derive the child screen by evaluating the current value property
	public Screen selectItem(MenuItem li) {
		if (li == null) {
			return gotoExit();
		}
		// Remember the label of the chosen item
		this.forcedValue = li.getLabel();
		Screen child = context.findPage(li.value.toString());
		return child;
	}

	// Expand and return the title
	public final String getText() {
		return context.expand(title);
	}

	// Object-valued attributes
	final boolean setObjectAttribute(String name, Object val) {
		if (super.setObjectAttribute(name, val)) {
			return true;
		} 
		if (StringUtil.normalize(name).equals("ITEMS")) {
			itemsSource = val;
			return true;
		}
		return false;
	}

	// String-valued attributes
	boolean setAttribute(String name, String value) {
		if (super.setAttribute(name, value)) {
			return true;
		} 
		String name2 = StringUtil.normalize(name);
		if (name2.equals("TITLE")) {
			title = value;
		} else if (name2.equals("POS")) {
			position = value;
		} else if (name2.equals("ITEMS")) {
			itemsSource = value;
		} else if (name2.charAt(0) == '#') {
			// Assume to be '#index.name'
			name2 = StringUtil.removeWhitespace(name);
			int pos = StringUtil.parseInt(name2, 1, -1);
			try {
				if (pos > 0) {
					MenuItem lb = (MenuItem)items.elementAt(pos - 1);
					if (lb != null) {
						pos = name2.indexOf('.');
						if (pos >= 0) {
							lb.vars.set(name2.substring(pos), value);
						}
					}
				}
			} catch (Exception ignore) {
				return false;
			}
		} else {
			// Create a new empty menu item
			MenuItem lb = new MenuItem(context, getVars());
			// Look for expressions to delay dereference of values
			if (name.indexOf('{') >= 0 || value.indexOf('{') >= 0) {
				dynamic = true;
			}
			lb.label = name;
			lb.value = StringUtil.normalize(value);
			items.addElement(lb);
		}

		return true;
	}

	// Override
	final boolean attach(MenuItem li, boolean select) {
		// Display our title or text
		li.label = getText();
		if (forcedValue != null) {
			li.value = forcedValue;
		}
		return super.attach(li, select);
	}
}
