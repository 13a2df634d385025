import java.util.Vector;

public class ImapAccount extends ToolbarItem {

	private MenuItem currentNode;

	private String serverName, serverPath;

	Object argument;

	private Vector steps;

	private boolean finalStep = false;

	boolean skipProcessing = false;

	public ImapAccount(int type) {
		super(type);
		steps = new Vector();
	}

	boolean attach(MenuItem node, boolean next) {

		currentNode = node;

		if (serverName != null) {
			node.label = context.expand(serverName);
		}

		if (serverPath != null) {
			node.value = context.expand(serverPath);
		}
		return true;
	}

	boolean setAttribute(String name, String value) {

		if (super.setAttribute(name, value) == true) {
			return true;
		}

		if (name.toUpperCase().equals("IMAP")) {
			// сделать переключение

			char code = StringUtil.firstChar(value);

			int i = value.indexOf(',');

			String s = null;
			if (i > 0) {
				s = value.substring(i + 1);
			}

			switch (code) {
			case 'Q':
				finalStep = true;
			default:
				steps.addElement(new Step(code, s));
				break;
			case 'T':
				serverName = s;
				break;
			case 'V':
				serverPath = s;
				break;
			case 'G':
				// store the argument as a string, empty if none given
				if (s != null) {
					argument = s;
				} else {
					argument = "";
				}

			}
			return true;
		}

		return false;
	}

	String getDisplayText() {

		if (skipProcessing) {
			return super.getDisplayText();
		}

		NodeRegistry registry = context.getNavigator();
		int stepCount = steps.size();

		for (int i = 0; i < stepCount; i++) {
			Step nav = (Step) steps.elementAt(i);
			switch (nav.code) {
			case 'B':
				registry.clear();
				currentNode = null;
			case 'Y':
				registry.register(MidletEngine.getCurrentPageName(), this);
				break;
			case 'C':
				registry.clear();
				currentNode = null;
				break;
			case 'S':
				MenuItem node;
				Screen page;
				int pagecount = 0;
				String sign = MidletEngine.getCurrentPageName();
				context.addHistory(new ResetAction());
				while ((sign != null)) {
					if ((page = context.lookupScreen(sign)) == null) {
						break;
					}

					if (page instanceof ImapAccount) {
						new StringBuffer()
								.append("Adding to imap: " + sign).toString();
						ImapAccount ia = (ImapAccount) page;

						node = registry.register(sign, ia);

						if (!ia.finalStep) {
							sign = page.nextTarget;
							ia.attach(node, false);
						} else {
							ia.attach(node, false);
							break;
						}

					} else {

						sign = page.getNextTarget();
						pagecount++;
						if (pagecount > 10) {
							new StringBuffer().append(
									"Too many internal steps in imap: "
											+ pagecount).toString();

							break;
						}

					}

				}

				registry.currentIndex = 0;

				break;
			}
		}
		if (currentNode != null) {
			attach(currentNode, false);
		}
		return super.getDisplayText();
	}

	String getNextTarget() {

		if (finalStep) {
			NodeRegistry navigator = context.getNavigator();
			navigator.clear();
			currentNode = null;
		}

		if (currentNode != null) {
			attach(currentNode, true);
			NodeRegistry r = context.getNavigator();
			r.currentIndex++;
		}
		return super.getNextTarget();
	}

}
