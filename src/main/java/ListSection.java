import java.util.Vector;

// Section holding a list of value rows
final class ListSection extends BoundedText {
	Vector rows;


	ListSection() {
		super(102);
		rows = new Vector(2, 2);
	}

	// Register as the engine's current list and return the next target
	public final String getText() {
		// Reading the text has a side effect: this section becomes the engine's current content.
		context.content = this;
		return nextTarget;
	}

	// Row format: 'start, length[, label]'
	final boolean setAttribute(String name, String value) {
		// TITLE is accepted but not stored.
		if (super.setAttribute(name, value) || name.toUpperCase().equals("TITLE")) {
			return true;
		} 
		// Parse start,length,label from the value
		ValueItem item = new ValueItem();
		item.text = name;
		Vector parts = StringUtil.split(value, ',');
		// Start and length are required; a value without a comma, or with non-numeric parts,
		// throws instead of returning false.
		item.start = Integer.parseInt((String)parts.elementAt(0));
		item.length = Integer.parseInt((String)parts.elementAt(1));
		if (parts.size() > 2) {
			item.label = (String)parts.elementAt(2);
		}
		rows.addElement(item);

		return true;
	}
}
