import java.util.Vector;

// Section holding a list of value rows
final class ListSection extends BoundedText {
	Vector rows;


	ListSection() {
		super(102);
		rows = new Vector(2, 2);
	}

	// Register as the engine's current list and return the text
	public final String getText() {
		context.content = this;
		return nextTarget;
	}

	// Row format: 'start, length[, label]'
	final boolean setAttribute(String name, String value) {
		if (super.setAttribute(name, value) || name.toUpperCase().equals("TITLE")) {
			return true;
		} 
		// Parse start,length,label from the value
		ValueItem lb = new ValueItem();
		lb.text = name;
		Vector v = StringUtil.split(value, ',');
		lb.start = Integer.parseInt((String)v.elementAt(0));
		lb.length = Integer.parseInt((String)v.elementAt(1));
		if (v.size() > 2) {
			lb.label = (String)v.elementAt(2);
		}
		if (v.size() > 3) {
			v.elementAt(3);
		}
		rows.addElement(lb);

		return true;
	}
}
