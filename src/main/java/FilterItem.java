import java.util.Enumeration;
import java.util.Vector;

final class FilterItem extends Condition {
	private String name;
	private String key;
	private Vector conditions;

	final boolean acceptsArgument(final String key) {
		final Vector split;
		final int length = (split = StringUtil.split(key, ',')).size();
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
				if ((param = (String) elements.nextElement()) != null && param.length() > 0) {
					int equals;
					if ((equals = param.indexOf("!=")) >= 0) {
						condition = new CompareCheck(param, equals, true);
					} else if ((equals = param.indexOf("==")) >= 0) {
						condition = new CompareCheck(param, equals, false);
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
		if (this.name == null) {
			return false;
		}
		final Object value;
		if ((value = engine.getValue(this.name)) == null) {
			return true;
		}
		if (!(value instanceof ItemList2)) {
			return false;
		}
		final ItemList2 list = (ItemList2) value;
		final ItemList2 list2 = new ItemList2();
		final Enumeration elements = list.items.elements();
		try {
			final VariableContext variableContext = new VariableContext(engine);
			while (elements.hasMoreElements()) {
				Object nextElement;
				if ((nextElement = elements.nextElement()) instanceof TlvMap) {
					variableContext.rowVariables = (TlvMap) nextElement;
					boolean b = true;
					final Enumeration elements2 = this.conditions.elements();
					while (elements2.hasMoreElements()) {
						if (!((Matcher) elements2.nextElement()).matches(variableContext)) {
							b = false;
							break;
						}
					}
					if (b) {
						list2.add(nextElement);
					}
				}
			}
		} catch (Exception cce) {
			return false;
		}
		engine.setValue(this.key, list2);
		return true;
	}
}
