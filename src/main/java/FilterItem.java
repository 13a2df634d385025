/*
 * Filters a list held in an engine variable. acceptsArgument splits a comma list into the source
 * name, the result key and any conditions. evaluate keeps each TlvMap row that every condition
 * matches, exposing the row through a VariableContext, and stores the new list under the key.
 */
import java.util.Enumeration;
import java.util.Vector;

final class FilterItem extends Condition {
	private String name;
	private String key;
	private Vector conditions;

	final boolean acceptsArgument(final String argument) {
		final Vector split;
		final int length = (split = StringUtil.split(argument, ',')).size();
		// Name and key are required; any later entries are conditions.
		if (length < 2) {
			return false;
		}
		final Enumeration elements = split.elements();
		this.name = (String) elements.nextElement();
		this.key = (String) elements.nextElement();
		this.conditions = new Vector(length - 2);
		if (length > 2) {
			for (int i = 2; i < length; ++i) {
				final String param;
				Object condition;
				// "!=" is checked before "==", and an empty entry always matches. Example:
				// "items,out,status==1,flag" gives a CompareCheck split at index 6 and a
				// TruthyCondition.
				if ((param = (String) elements.nextElement()) != null && param.length() > 0) {
					int operatorIndex;
					if ((operatorIndex = param.indexOf("!=")) >= 0) {
						condition = new CompareCheck(param, operatorIndex, true);
					} else if ((operatorIndex = param.indexOf("==")) >= 0) {
						condition = new CompareCheck(param, operatorIndex, false);
					} else {
						condition = new TruthyCondition(param);
					}
				} else {
					condition = new AlwaysCondition();
				}
				this.conditions.addElement(condition);
			}
		}
		return true;
	}

	final boolean evaluate(final MidletEngine engine) {
		// Stays null until acceptsArgument succeeds.
		if (this.name == null) {
			return false;
		}
		final Object value;
		// A missing source counts as success and leaves the key unset.
		if ((value = engine.getValue(this.name)) == null) {
			return true;
		}
		if (!(value instanceof ItemList2)) {
			return false;
		}
		final ItemList2 list = (ItemList2) value;
		final ItemList2 filtered = new ItemList2();
		final Enumeration elements = list.items.elements();
		try {
			final VariableContext variableContext = new VariableContext(engine);
			while (elements.hasMoreElements()) {
				Object nextElement;
				// Rows that are not TlvMap are dropped from the result.
				if ((nextElement = elements.nextElement()) instanceof TlvMap) {
					variableContext.rowVariables = (TlvMap) nextElement;
					boolean matched = true;
					final Enumeration matchers = this.conditions.elements();
					while (matchers.hasMoreElements()) {
						if (!((Matcher) matchers.nextElement()).matches(variableContext)) {
							matched = false;
							break;
						}
					}
					if (matched) {
						filtered.add(nextElement);
					}
				}
			}
		} catch (Exception ex) {
			// A failing condition aborts the filter without storing a result.
			return false;
		}
		engine.setValue(this.key, filtered);
		return true;
	}
}
