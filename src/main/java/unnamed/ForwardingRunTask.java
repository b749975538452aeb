/*
 * Runs the owning DebouncingTimer's stored action without setting its executed flag, as
 * MarkingRunTask does.
 */
package unnamed;

import java.util.TimerTask;

class ForwardingRunTask extends TimerTask {
    final DebouncingTimer timer;

    ForwardingRunTask(DebouncingTimer debouncingTimer) {
        this.timer = debouncingTimer;
    }

    @Override
    public void run() {
        timer.action.run();
    }
}
