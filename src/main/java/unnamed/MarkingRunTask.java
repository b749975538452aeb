/*
 * Runs the timer's stored action, then sets executed so a later reschedule cancels without
 * scheduling again.
 */
package unnamed;

import java.util.TimerTask;

class MarkingRunTask extends TimerTask {
    final DebouncingTimer timer;

    MarkingRunTask(DebouncingTimer debouncingTimer) {
        this.timer = debouncingTimer;
    }

    @Override
    public void run() {
        timer.action.run();
        timer.executed = true;
    }
}
