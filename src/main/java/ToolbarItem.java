/**
 * A page that can switch the context's toolbar on or off when its text is built. A TOOLBAR
 * attribute stores its first letter, where 'A' activates the toolbar and 'D' deactivates it.
 */
public class ToolbarItem extends Screen {

	private char toolbarMode = 0;

	ToolbarItem(int type) {
		super(type);
	}

	@Override
	String getDisplayText() {
		switch (toolbarMode) {
		case 'A':
			context.setToolbarActive(true);
			break;
		case 'D':
			context.setToolbarActive(false);
			break;
		}
		return super.getDisplayText();
	}

	@Override
	boolean setAttribute(String name, String value) {

		String uname = StringUtil.toUpper(name);
		if (uname.equals("TOOLBAR") && value != null && value.length() > 0) {
			toolbarMode = Character.toUpperCase(value.charAt(0));
			return true;
		}
		return super.setAttribute(name, value);
	}

}
