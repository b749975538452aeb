package unnamed;

import android.view.View;
import android.widget.Button;

/**
 * Listener for buttons.
 */
class OrderButtonListener implements View.OnClickListener {

    /**
     * Pointer to current manager in use.
     */
    final OrderButtons manager;

    /**
     * @param manager Current manager in use.
     */
    OrderButtonListener(OrderButtons manager) {
        this.manager = manager;
    }

    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // The cast relies on addButton attaching this listener only to Button views.
        Button b = (Button) v;
        this.manager.cycleButton(b);
    }

}
