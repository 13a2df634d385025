/**
 * Inactivity delay thread.
 */
final class IdleTimerThread extends Thread {

    private int interval = 0;
    volatile boolean restartRequested = false;
    volatile boolean stopped = false;

    public IdleTimerThread(int interval) {
        this.interval = interval;
    }

    public final void run() {
        Screen wakeupPage;

        // Any exception, including an interrupt during sleep, ends the thread silently.
        try {

            while (true) {
                int elapsedSeconds = 0;
                // Counts whole seconds up to interval; a restart request sets the count back to
                // zero, and stopped is checked once per second, so a stop may take up to a second.
                while (elapsedSeconds < interval) {
                    if (stopped) {
                        return;
                    }

                    sleep(1000);
                    elapsedSeconds++;
                    if (restartRequested) {
                        elapsedSeconds = 0;
                        restartRequested = false;
                    }
                }

                // Without a wakeup page, the current input field is cleared and a new interval
                // begins.
                if ((wakeupPage = WAY4Mobile.getInstance()
                        .getSettings().enterWakeup()) == null) {
                    if (WAY4Mobile.getInstance().display.getCurrent() instanceof PageScreen) {
                        ((PageScreen)WAY4Mobile.getInstance().display.getCurrent()).inputField.setString("");
                    }
                    continue;
                }

                // A different wakeup page is shown after the lock timer is cleared, and the thread
                // ends; if that page is already current, the input is cleared and counting starts
                // again.
                if (WAY4Mobile.getInstance()
                        .currentPage != wakeupPage) {
                    WAY4Mobile.getInstance().clearLockTimer();
                    WAY4Mobile.getInstance().showPage(wakeupPage, false);
                    break;
                } else if (WAY4Mobile.getInstance().display.getCurrent() instanceof PageScreen) {
                    ((PageScreen)WAY4Mobile.getInstance().display.getCurrent()).inputField.setString("");
                }
            }
        } catch (Exception ex) {
            
        }
    }
}
