/**
 * A menu entry with a label or a value and its own variable scope.  If
 * both are defined, the label is used.
 */

public final class MenuItem
{
	String label;    // textual representation of entry
	Object value;    // value of item
	VariableScope vars;    // arguments assigned to the item
	MenuItem parent;			// parent item

	/**
	 * Uses the given scope itself as this item's scope.
	 */
	MenuItem(VariableScope scope)
	{
		vars = scope;
	}

	/**
	 * Gives the item a new scope built over the given one.
	 */
	MenuItem(MidletEngine context, VariableScope scope)
	{
		vars = new VariableScope(context, scope);
	}

	/**
	 * Gives the item a new scope built over the context's data store.
	 */
	MenuItem(MidletEngine context)
	{
		vars = new VariableScope(context, context.dataStore);
	}

	/**
	 * Returns the label of the item for display in an index.
	 */

	public final String getLabel()
	{
		// The label wins over the value; null when neither is set.
		if (label != null)
		{
			return label;
		}
		else if (value != null)
			return value.toString();
		else
			return null;
	}

	/**
	 * Returns the display name of the item.
	 */

	public final String toString()
	{
		return new StringBuffer().append("MenuItem: ").append(getLabel()).
			toString();
	}


	/**
	 * Returns the icon assigned to the item or null if an icon is not
	 * defined.  The value is first looked up in the local scope under
	 * ".icon".  If it is not defined there and the value is a DisplayItem,
	 * the ICON property of that item is used.
	 */

	public final String getIcon()
	{
		String ref = null;

		// A local ".icon" takes precedence over the ICON property of a DisplayItem value.
		if (vars != null)
			ref = vars.resolve(".icon");
		if (ref == null && value instanceof DisplayItem)
			ref = ((DisplayItem)value).properties.getString("ICON");
		return ref;
	}
}
