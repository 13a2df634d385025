import java.util.Enumeration;

// Section that switches to a flow loaded from a variable
final class SourceSection extends BoundedText {
	/**
	 * The variable name we expect to contain data
	 */
	private String sourceName;
	/**
	 * True if the current list section should be restored afterwards
	 */
	private boolean restore;
	/**
	 * Saved page location state
	 */
	private StepFlow savedState = null;

	/**
	 * Saved section to restore when complete
	 */
	private ListSection savedList = null;


	public SourceSection() {
		super(110);
	}

	// String-valued attributes
	final boolean setAttribute(String name, String value) {
		if (super.setAttribute(name, value)) {
			return true;
		} 
		String upper = name.toUpperCase();
		if (upper.equals("SOURCE")) {
			sourceName = value.trim().toUpperCase();
		} else if (upper.equals("RESTORE")) {
			restore = StringUtil.parseBoolean(value);
		}
		return true;
	}

	// Restore state if it has been replaced
	private void restoreState() {
		// Each saved item is restored once and then cleared, so both the exit and next getters can
		// call this.
		if (savedState != null) {
			context.setScreenStore(savedState);
			savedState = null;
		}
		if (savedList != null) {
			context.content = savedList;
			savedList = null;
		}
	}

	final String getExitTarget() {
		restoreState();
		return exitTarget;
	}

	final String getNextTarget() {
		restoreState();
		return nextTarget;
	}

	public final String getText() {
		// Same history limit as other sections, since each successful load pushes this section.
		if (context.history.size() > 64) {
			// Do not let this run forever
			return exitTarget;
		}

		Object val = context.getValue(sourceName);
		String url = null;

		// Look for the $ entry in the source map
		if (val instanceof TlvMap) {
			// The source must be a TlvMap with an entry under "$"; otherwise the exit target is
			// taken.
			url = ((TlvMap)val).getString("$");
		}
		// Found a valid source property to load? Add ourselves to the history
		if (url != null) {
			try {
				// Import provided variables into the current context
				Object vars = ((TlvMap)val).getObject("$V");
				// Variables under "$V" are copied into the engine before the flow is built.
				if (vars != null && vars instanceof TlvMap) {
					TlvMap varMap = (TlvMap)vars;
					Enumeration e = varMap.table.keys();
					while (e.hasMoreElements()) {
						String key = (String)e.nextElement();
						// Copy the value to the engine
						context.setValue(key, varMap.getObject(key));
					}
				}
				// Create the new flow from the source map
				StepFlow flow = new StepFlow(context, (TlvMap)val);
				// Backup the old state, then switch to the new one
				savedState = context.getScreenStore();
				// Saved state is written only after the flow is built, so a failing constructor
				// changes nothing except the copied variables.
				if (restore) {
					savedList = context.content;
				}
				// Push ourselves in the history
				context.history.addElement(this);
				// Switch to the new flow
				context.setScreenStore(flow);

				// The loaded flow stays active until a next or exit target restores the saved
				// state.
				return url;
			} catch (Exception e) {
			}
		}
		return exitTarget;
	}
}
