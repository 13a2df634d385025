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
					MenuItem item = (MenuItem)items.elementAt(i);
					// Fresh copies are built on each call, so the stored items keep their
					// unexpanded expressions.
					MenuItem copy = new MenuItem(item.vars);
					copy.label = this.context.expand(item.getLabel());
					// Only string values are expanded; other value objects are shared with the
					// stored item.
					if (item.value instanceof String) {
						copy.value = this.context.expand((String)item.value);
					} else {
						copy.value = item.value;
					}
					result.addElement(copy);
				}
				return result;
			}
			return items;
		} 
		// Generate items from the source list
		Object src = itemsSource;
		// A string source names a variable holding the list; a NestedItem wrapper is unwrapped
		// before the type check.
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
		// Anything other than an ItemList2 yields null, not an empty list.
		if (lst == null) {
			return null;
		} 
		int cnt = lst.size();
		result = new Vector(cnt);
		for (int i = 0; i < cnt; i++) {
			// Each generated item gets a scope over the entry's own properties, chained to this
			// menu's variables, and keeps the entry itself as its value.
			NestedItem nested = (NestedItem)lst.get(i);
			MenuItem item = new MenuItem(new VariableScope(nested.properties.table, this.context, getVars()));
			item.value = nested;
			item.label = this.context.expand(nested.toString());
			result.addElement(item);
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
	public Screen selectItem(MenuItem item) {
		if (item == null) {
			return gotoExit();
		}
		// Remember the label of the chosen item
		this.forcedValue = item.getLabel();
		// The item's value names the page to open; its label is kept so attach can show it later.
		return context.findPage(item.value.toString());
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
		String key = StringUtil.normalize(name);
		if (key.equals("TITLE")) {
			title = value;
		} else if (key.equals("POS")) {
			position = value;
		} else if (key.equals("ITEMS")) {
			itemsSource = value;
		} else if (key.charAt(0) == '#') {
			// Assume to be '#index.name'
			key = StringUtil.removeWhitespace(name);
			int pos = StringUtil.parseInt(key, 1, -1);
			try {
				if (pos > 0) {
					// The index is 1-based; an index past the end throws, and the attribute is
					// rejected.
					MenuItem item = (MenuItem)items.elementAt(pos - 1);
					if (item != null) {
						pos = key.indexOf('.');
						if (pos >= 0) {
							// The name keeps its leading dot, matching the dotted keys that
							// VariableScope.set stores.
							item.vars.set(key.substring(pos), value);
						}
					}
				}
			} catch (Exception ignore) {
				return false;
			}
		} else {
			// Create a new empty menu item
			MenuItem item = new MenuItem(context, getVars());
			// Look for expressions to delay dereference of values
			if (name.indexOf('{') >= 0 || value.indexOf('{') >= 0) {
				// One brace in any label or value makes every item be re-expanded on each getItems
				// call.
				dynamic = true;
			}
			item.label = name;
			item.value = StringUtil.normalize(value);
			items.addElement(item);
		}

		return true;
	}

	// Override
	final boolean attach(MenuItem item, boolean select) {
		// Display our title or text
		item.label = getText();
		// After a selection, the chosen label replaces the attached item's value.
		if (forcedValue != null) {
			item.value = forcedValue;
		}
		return super.attach(item, select);
	}
}
