/*
 * Confirm button handler that calls deleteSelected on the gallery activity and then dismisses the
 * dialog, so the deletion runs before the dialog closes.
 */
package unnamed;

import android.content.DialogInterface;

import com.lorsalix.retinet.smile.AbstractGalleryViewActivity;

public class GalleryConfirmListener implements DialogInterface.OnClickListener {
    final AbstractGalleryViewActivity activity;

    public GalleryConfirmListener(AbstractGalleryViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.deleteSelected();
        dialog.dismiss();
    }
}
