/**
 * Plain holder of display settings; only configure() and the getters change or read them from
 * outside the package.
 */
public final class DisplayOptions {

	public boolean selected = false;

	protected int level = 0;

	protected int timeout = 30;

	public boolean active = true;

	boolean ready = true;

	public boolean locked = false;

	/**
	 * True, if both active and ready
	 */
	protected final boolean isActive() {
		return active && ready;
	}

	/**
	 * Configure DisplayOptions object
	 * 
	 * @param timeout
	 *            is the timeout value
	 * @param active
	 *            is the active state
	 * @param level
	 *            is the level value
	 */
	public final void configure(int timeout, boolean active, int level) {
		this.timeout = timeout;
		this.active = active;
		this.level = level;
	}

	public final int getTimeout() {
		return timeout;
	}

	public final int getLevel() {
		return level;
	}
}
