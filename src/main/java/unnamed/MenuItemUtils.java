package unnamed;

import android.view.MenuItem;

public class MenuItemUtils {
	// Enable / disable a menu item with its associated icon
	public static void disableMenuItem(MenuItem item) {
		if (item != null) {
			item.setEnabled(false);
			// Alpha 130 of 255 draws the icon at about half opacity; enableMenuItem restores 255.
			item.getIcon().setAlpha(130);  // Must reference icon in the menu item
		}
	}

	public static void enableMenuItem(MenuItem item) {
		if (item != null) {
			item.setEnabled(true);
			item.getIcon().setAlpha(255);
		}
	}
}
