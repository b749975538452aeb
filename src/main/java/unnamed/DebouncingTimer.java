package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Usage: <code>
 * DebouncingTimer dt = new DebouncingTimer();
 * dt.schedule(task, 350);
 *  ...
 * dt.reschedule(350);
 * </code>
 * Effect:
 * The first schedule will schedule to execute the task after 350ms.
 * If subsequently reschedule is called before the initial one is run, the pending
 * run is cancelled and the task is run after the new 350ms window instead.
 */
public class DebouncingTimer extends Timer {
    Runnable action;
    boolean executed = false;
    private TimerTask currentTask;

    public void reschedule(long pDelay) {
        currentTask.cancel();
        // executed is set only by the first-scheduled MarkingRunTask. A run started by reschedule
        // does not stop later reschedules.
        if (executed) {
            return;
        }
        currentTask = new ForwardingRunTask(this);
        super.schedule(currentTask, pDelay);
    }

    @Override
    public void schedule(TimerTask pTask, long pDelay) {
        action = pTask;
        currentTask = new MarkingRunTask(this);
        super.schedule(currentTask, pDelay);
    }

}
