/*
 * Timer task that dismisses the published splash canvas instance when its delay ends.
 */
import java.util.TimerTask;

final class SplashTimerTask extends TimerTask {

    public final void run() {
        SplashCanvas.getInstance().dismiss();
    }
}
