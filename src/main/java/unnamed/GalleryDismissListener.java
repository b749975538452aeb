/*
 * Dialog button handler that only dismisses the dialog, leaving the gallery and its selection
 * unchanged; the held activity is not touched.
 */
package unnamed;

import android.content.DialogInterface;

import com.lorsalix.retinet.smile.AbstractGalleryViewActivity;

public class GalleryDismissListener implements DialogInterface.OnClickListener {
    final AbstractGalleryViewActivity activity;

    public GalleryDismissListener(AbstractGalleryViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
