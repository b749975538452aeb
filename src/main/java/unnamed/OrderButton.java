/*
 * Holds one sort button's state for OrderButtons: its column label, the order values it cycles
 * through, the index of the current value, and the arrow view that shows that direction.
 */
package unnamed;

import android.widget.Button;
import android.widget.ImageView;

import com.lorsalix.retinet.smile.R;

/**
 * Ordering buttons on top of the gallery.
 */
public class OrderButton {

	/**
	 * The instance of sort order buttons.
	 */
	final OrderButtons manager;
	/**
	 * The button.
	 */
	Button button;
    /**
     * Position in values of the current order; cycleButton advances it and wraps it back to zero.
     */
    int index;
    String label;
    String[] values;
    ImageView arrow;
        
    public OrderButton(OrderButtons manager) {
    	this.manager = manager;
        this.button = null;
        this.index = 0;
        this.label = null;
        this.values = null;
        this.arrow = null;
    }
    
    public void updateArrow() {
        int arrowImage;
        
        if (button == null || (index < 0 && index >= values.length)) {
            return;
        }
        
        // Only the value ASC shows the up arrow.
        if ("ASC".equals(values[index])) {
            arrowImage = R.drawable.arrow_up;
        } else {
            arrowImage = R.drawable.arrow_down;
        }
        
        arrow.setBackgroundResource(arrowImage);
    }
}
