/*
 * A toolbar page that links itself into a chain of navigation nodes kept by the context's
 * registry. IMAP attributes fill a list of step codes plus label, value and argument templates.
 * getDisplayText replays those codes to clear, register or rebuild the chain, and attach copies
 * the expanded label and value onto the current node.
 */
import java.util.Vector;

public class ImapAccount extends ToolbarItem {

	private MenuItem currentNode;

	private String nodeLabel, nodeValue;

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

		if (nodeLabel != null) {
			node.label = context.expand(nodeLabel);
		}

		if (nodeValue != null) {
			node.value = context.expand(nodeValue);
		}
		return true;
	}

	boolean setAttribute(String name, String value) {

		if (super.setAttribute(name, value) == true) {
			return true;
		}

		// The value's first character is the code and the text after the first comma is its
		// argument, so "T,Name" gives code 'T' and "Name". With no comma, or a comma at the start,
		// the argument is null.
		if (name.toUpperCase().equals("IMAP")) {
			// сделать переключение

			char code = StringUtil.firstChar(value);

			int i = value.indexOf(',');

			String s = null;
			if (i > 0) {
				s = value.substring(i + 1);
			}

			switch (code) {
			// 'Q' marks this page as the end of the chain and then falls into default, so it is
			// also stored as a step.
			case 'Q':
				finalStep = true;
			default:
				steps.addElement(new Step(code, s));
				break;
			case 'T':
				nodeLabel = s;
				break;
			case 'V':
				nodeValue = s;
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
			// 'B' clears the registry and falls into 'Y', so it starts a fresh chain with this
			// page.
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
				String pageName = MidletEngine.getCurrentPageName();
				context.addHistory(new ResetAction());
				while ((pageName != null)) {
					if ((page = context.lookupScreen(pageName)) == null) {
						break;
					}

					if (page instanceof ImapAccount) {
						ImapAccount ia = (ImapAccount) page;

						node = registry.register(pageName, ia);

						if (!ia.finalStep) {
							pageName = page.nextTarget;
							ia.attach(node, false);
						} else {
							ia.attach(node, false);
							break;
						}

					} else {

						pageName = page.getNextTarget();
						pagecount++;
						if (pagecount > 10) {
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

	/**
	 * A final page clears the chain before returning. Otherwise the current node is refreshed and
	 * the registry index moves one step on.
	 */
	String getNextTarget() {

		if (finalStep) {
			context.getNavigator().clear();
			currentNode = null;
		}

		if (currentNode != null) {
			attach(currentNode, true);
			context.getNavigator().currentIndex++;
		}
		return super.getNextTarget();
	}

}
