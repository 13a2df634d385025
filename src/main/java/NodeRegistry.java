/*
 * Keeps navigation nodes in insertion order, indexed by page name, and tracks which one is
 * current. register returns the existing node for a known name and points currentIndex at it. For
 * a new name it builds a node from the page's variable scope and appends it. clear empties both
 * lists and the map and resets the index.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class NodeRegistry {

	private MidletEngine engine;

	private Vector keys, nodes;

	private Hashtable byName;
	
	int currentIndex;

	public NodeRegistry(MidletEngine owner) {
		this.engine = owner;
		nodes = new Vector(20);
		keys = new Vector(20);
		byName = new Hashtable(20);
	}

	final void clear() {
		keys.removeAllElements();
		nodes.removeAllElements();
		byName.clear();
		currentIndex = 0;
	}

	final MenuItem register(String imapSign, ImapAccount imapPage) {

		MenuItem result = null;
		if ((result = (MenuItem) byName.get(imapSign)) != null) {
			// скорректировать текущий индекс

			int limit = nodes.size();
			int i = 0;
			for (; i < limit; i++) {
				if (nodes.elementAt(i) == result) {
					break;
				}
			}
			if (i >= limit) {
				new StringBuffer().append("Inconsistent input map: ").append(
						result);
				result = null;
			} else {
				currentIndex = i;
			}

		} else {
			// new node: tag the page's scope with its class name

			VariableScope scope = imapPage.getVars();
			String className = Screen.nameOf(imapPage.type);

			scope.set(".class", className);

			result = new MenuItem(engine, scope);
			MenuItem parent = null;

			// A non-empty argument starts a new parent labelled with it, a null argument reuses
			// the last node's parent, and an empty string leaves the node without one.
			Object argument = imapPage.argument;

			if (argument != null) {
				String s = argument.toString();
				if (s.length() > 0) {
					parent = new MenuItem(engine);
					parent.label = s;
					parent.value = imapSign;
				}
			} else {
				if (nodes.size() > 0) {

					MenuItem last = (MenuItem) nodes.lastElement();
					if (last != null) {
						parent = last.parent;
					}
				}
			}
			if (parent != null) {
				result.parent = parent;
			}

			byName.put(imapSign, result);
			nodes.addElement(result);
			keys.addElement(imapSign);

			currentIndex = nodes.size() - 1;
		}
		return result;
	}
}
