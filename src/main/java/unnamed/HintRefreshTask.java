/*
 * Asks the HintingTextView held by the given HintTickTask to refresh its hint when run.
 */
package unnamed;

import com.lorsalix.retinet.ui.widget.HintingTextView;

class HintRefreshTask implements Runnable {
    final HintTickTask tickTask;

    HintRefreshTask(HintTickTask hintTickTask) {
        this.tickTask = hintTickTask;
    }

    @Override
    public void run() {
        tickTask.hintView.refreshHint();
    }
}
