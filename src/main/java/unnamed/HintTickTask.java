/*
 * Timer task that on each tick lowers the view's counter by its decrement, then starts a new
 * thread that refreshes the hint.
 */
package unnamed;

import com.lorsalix.retinet.ui.widget.HintingTextView;

import java.util.TimerTask;

public class HintTickTask extends TimerTask {
    final HintingTextView hintView;

    public HintTickTask(HintingTextView hintingTextView) {
        this.hintView = hintingTextView;
    }

    @Override
    public void run() {
        hintView.mCounter-=hintView.mCounterDecrement;
        new Thread(new HintRefreshTask(this)).start();
    }
}
