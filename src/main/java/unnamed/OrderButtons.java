package unnamed;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps sort buttons in priority order. A clicked button moves to the front and advances its
 * value, and every click sends the what message to the handler.
 */
public class OrderButtons {

    /**
     * Logging tag.
     */
    private final String logTag = "OrderButtons";

    /**
     * Handler notified when the order changes.
     */
    private Handler handler;

    /**
     * Message code sent to the handler.
     */
    private int what;

    /**
     * Buttons in order of priority.
     */
    private List<OrderButton> buttons;

    public OrderButtons(Handler handler, int what) {
        this.handler = null;
        this.what = 0;
        buttons = null;
        this.handler = handler;
        this.what = what;
        buttons = new LinkedList<OrderButton>();
    }

    /**
     * Cycles states of order by and updates image icon.
     *
     * @param button The clicked button.
     * @return This instance.
     */
    public OrderButtons cycleButton(Button button) {
        OrderButton item = null;
        int location = 0;
        for (int i = 0; i < buttons.size(); i++) {
            if (buttons.get(i).button == button) {
                location = i;
                break;
            }
        }
        item = buttons.remove(location);
        // Moving the clicked button to the front makes it the first key in getOrder.
        buttons.add(0, item);
        item.index++;
        // Wraps around, e.g. with values {ASC, DESC} the index runs 0, 1, 0.
        if (item.index >= item.values.length) {
            item.index = 0;
        }
        item.updateArrow();

        // The handler learns of the change only through this message; getOrder gives the new
        // order.
        Message.obtain(handler, what).sendToTarget();
        return this;
    }

    /**
     * Adds a button whose clicks cycle through the given values.
     *
     * @param button The button.
     * @param title  Label of the order column.
     * @param values Order values to cycle through.
     * @param arrow  Image view showing the order direction.
     * @return This instance.
     */
    public OrderButtons addButton(Button button, String title, String[] values,
                                  ImageView arrow) {
        // Calls with a null button, title or values are logged, and the button is not registered.
        if (button != null && title != null && values != null) {
            OrderButton item = new OrderButton(this);
            item.button = button;
            item.index = 0;
            item.label = title;
            item.values = values;
            item.arrow = arrow;
            item.button.setOnClickListener(new OrderButtonListener(this));

            // New buttons go last, so registration order is the initial priority.
            buttons.add(item);
        } else {
            Log.e(logTag, "add(): one or more null arugment.");
        }
        return this;
    }

    /**
     * Updates the arrow images of all buttons.
     */
    public void refreshArrows() {
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).updateArrow();
        }
    }

    /**
     * Parses string from buttons and their states.
     *
     * @return Parsed string from buttons and their states.
     */
    public String getOrder() {
        OrderButton item;
        String order = null;

        for (int i = 0; i < buttons.size(); i++) {
            item = buttons.get(i);
            // Two buttons give e.g. "Date DESC, Name ASC". With no buttons the result is null.
            if (i == 0) {
                order = "";
            } else if (i > 0) {
                order += ", ";
            }
            order += item.label + " " + item.values[item.index];
        }

        Log.i(logTag, "getOrder(): order: " + order);
        return order;
    }

}
