/**
 * Base class of all pages.  Holds the page type, the engine context, the
 * names of the next and exit pages and an optional variable scope.
 */

public class Screen
{
   private static String [] actionNames = { "INTERNAL", "SUBMIT", 
      "QUIT", "MENU", "ALERT", "INPUT", "LIST", "TABLE", "OTP", "AMOUNT",
	   "CALL", "SMS" };
   int type;
   public MidletEngine context;
   String nextTarget, exitTarget;
   private VariableScope vars;

	/**
	 * Returns the symbolic name of the specified page type, or INTERNAL
	 * for an unknown type.
	 */

	protected static String nameOf(int code)
	{
		// Only codes 1 to 11 have their own names. For example, nameOf(11) is "SMS", while 0, 12
		// and negative codes give "INTERNAL".
		return ((code > 0 && code < 12) ? actionNames[code] : actionNames[0]);
	}

	/**
    * Allocates a page.  
    *
    * @param type the page type, an index into the action names
    */

	Screen(int type)
	{
		this.type = type;
	}

	/**
	 * Creates a new instance of the same class.
	 *
	 * @return the newly created instance or null if the instance cannot
	 *         be created
	 */

	protected final Screen copyInstance()
	{
		try
		{
			// Works only for classes with an accessible no-argument constructor; any failure gives
			// null.
			return (Screen)getClass().newInstance();
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	/** 
	 * Returns the page type.
	 */

	public final int getType()
	{
		return type;
	}

	/**
	 * Returns the page for the exit target.
	 */

	public final Screen gotoExit()
	{
		return context.findPage(getExitTarget());
	}

	/**
	 * Returns the name of the exit page.
	 */

	String getExitTarget()
	{
		return exitTarget;
	}

	/**
	 * Returns the page for the next target.
	 */

	public final Screen gotoNext()
	{
		return context.findPage(getNextTarget());
	}

	/**
	 * Returns true if a next target is defined.
	 */

	public boolean hasNext()
	{
		return nextTarget != null;
	}
	
	/**
	 * Returns true if no next target is defined or an exit target is.
	 */

	 public final boolean hasTarget()
	 {
		// True whenever there is no next target, whatever the exit target is.
		if (nextTarget == null)
			return true;
		return exitTarget == null ? false : true;
	 }

	/**
	 * Returns the name of the next page.
	 */

	String getNextTarget()
	{
		return nextTarget;
	}

	/**
	 * Returns the page for the specified error.
	 */

	public final Screen gotoError(SessionError error)
	{
		return context.findPage(resolveError(error));
	}

	/**
	 * Returns the target for an error.  This is the exit target if there
	 * is no error, the error code is 0 or no page is named after the error.
	 * Otherwise it is the error name, and ERR_STEP, ERR_EXIT and ERR_NEXT
	 * are set in the context.
	 */

	String resolveError(SessionError error)
	{
		String target;

		target = null;
		// A missing error and code 0 both lead to the exit target.
		if (error == null)
			target = exitTarget;
		else if (error.getErrorCode() == 0)
			target = exitTarget;
		else
		{
			target = error.getErrorName();
			// ERR_STEP, ERR_EXIT and ERR_NEXT are set only when a page is named after the error.
			// The targets are expanded now, so they reflect the current context.
			if (context.hasScreen(target))
			{
				// remember the step that raised the error

				context.setValue("ERR_STEP", MidletEngine.getCurrentPageName());

				// expanded exit and next targets of this page

				context.setValue("ERR_EXIT", 
					context.expand(exitTarget));
				context.setValue("ERR_NEXT", 
					context.expand(nextTarget));
			}
			else
				target = exitTarget;
		}
		return target;
	}

	/**
	 * Gets the variable scope associated with the screen.  The scope is
	 * initialized on the first reference.
	 */

	public final VariableScope getVars()
	{
		// The scope is built with the context held at the first call, so context must be set
		// before then.
		if (vars == null)
			vars = new VariableScope(context);
		return vars;
	}

	/**
	 * Sets an object attribute and returns true if it was accepted.  The
	 * base class accepts none.
	 */

	boolean setObjectAttribute(String key, Object value)
	{
		return false;
	}

	/**
	 * Sets a page attribute and returns true if the name was understood:
	 * next, exit, or a name starting with '.' that is stored in the
	 * page's variables.  An empty name is ignored.
	 */

	boolean setAttribute(String key, String value)
	{
		String normalizedKey;

		// A null or empty name counts as handled, so callers do not report it as unknown.
		if (key == null || key.length() <= 0)
			return true;
		else if ((normalizedKey = StringUtil.toLower(key)).equals("next"))
			nextTarget = StringUtil.toUpper(value);
		else if (normalizedKey.equals("exit"))
			exitTarget = StringUtil.toUpper(value);
		else if (normalizedKey.charAt(0) == '.')
		{
			// Dotted names are stored lower-cased in the page scope, which is created here if
			// needed.
			if (vars == null)
				vars = new VariableScope(context);
			vars.set(normalizedKey, value);
		}
		else
			return false;
		return true;
	}

	/**
	 * Returns text that can be used to uniquely identify a page instance.
	 * Classes that do not have a suitable name should return null.
	 */

	String getDisplayText()
	{
		return null;
	}
}
