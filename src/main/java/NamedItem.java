/**
 * Clears the engine's navigator and records itself in the history. When the name starts with 'S',
 * it follows next targets from the current page, registering and attaching each ImapAccount screen
 * it reaches. It stops at the first missing target, missing screen or non-account, then selects
 * index 0.
 */
final class NamedItem extends Condition implements Formatter {
	private String name;

	final boolean acceptsArgument(final String name) {
		this.name = name;
		return true;
	}

	final boolean evaluate(final MidletEngine engine) {
		NodeRegistry navigator;
		if ((navigator = engine.getNavigator()) == null) {
			return false;
		}
		navigator.clear();
		engine.addHistory(this);
		if (StringUtil.firstChar(this.name) == 'S') {
			Screen screen = engine.lookupScreen(MidletEngine.getCurrentPageName());
			String nextTarget;
			// register the chain of accounts that follows the main screen
			while ((nextTarget = screen.getNextTarget()) != null
					&& (screen = engine.lookupScreen(nextTarget)) != null && screen instanceof ImapAccount) {
				final ImapAccount account;
				(account = (ImapAccount) screen).attach(navigator.register(nextTarget, account), false);
			}
			navigator.currentIndex = 0;
		}
		return true;
	}

	public final String format(final MidletEngine midletEngine) {
		midletEngine.getNavigator().clear();
		return null;
	}
}
