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
        Screen p;

        try {

            while (true) {
                int sStop = 0;
                while (sStop < interval) {
                    if (stopped) {
                        return;
                    }

                    sleep(1000);
                    sStop++;
                    if (restartRequested) {
                        sStop = 0;
                        restartRequested = false;
                    }
                }

                if ((p = WAY4Mobile.getInstance()
                        .getSettings().enterWakeup()) == null) {
                    if (WAY4Mobile.getInstance().display.getCurrent() instanceof PageScreen) {
                        ((PageScreen)WAY4Mobile.getInstance().display.getCurrent()).inputField.setString("");
                    }
                    continue;
                }

                if (WAY4Mobile.getInstance()
                        .currentPage != p) {
                    WAY4Mobile.getInstance().clearLockTimer();
                    WAY4Mobile.getInstance().showPage(p, false);
                    break;
                } else if (WAY4Mobile.getInstance().display.getCurrent() instanceof PageScreen) {
                    ((PageScreen)WAY4Mobile.getInstance().display.getCurrent()).inputField.setString("");
                }
            }
        } catch (Exception ex) {
            
        }
    }
}
