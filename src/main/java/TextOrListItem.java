/**
 * Removes engine values: each string of a list passed to acceptsObject is removed as a key, and
 * otherwise the normalized text argument is removed. The list takes priority, and evaluate always
 * returns true.
 */
final class TextOrListItem extends Condition {
	private ItemList2 list;
	private String text;

	final boolean acceptsObject(final Object value) {
		if (value instanceof ItemList2) {
			this.list = (ItemList2) value;
			return true;
		}
		return false;
	}

	final boolean acceptsArgument(final String key) {
		this.text = StringUtil.normalize(key);
		return true;
	}

	final boolean evaluate(final MidletEngine engine) {
		if (this.list != null) {
			for (int count = this.list.size(), i = 0; i < count; ++i) {
				engine.removeValue(this.list.getString(i));
			}
			return true;
		}
		if (this.text != null) {
			engine.removeValue(this.text);
		}
		return true;
	}
}
