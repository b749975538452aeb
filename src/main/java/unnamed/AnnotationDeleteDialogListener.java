package unnamed;

import android.content.DialogInterface;

import com.lorsalix.retinet.smile.MediaViewActivity;

/**
 * Dialog listener that marks the annotation entry for deletion and closes the activity.
 * 
 */
public class AnnotationDeleteDialogListener implements DialogInterface.OnClickListener {

    final MediaViewActivity activity;

    public AnnotationDeleteDialogListener(MediaViewActivity mediaViewActivity) {
        this.activity = mediaViewActivity;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface,
     * int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The result is set before finish() so that it travels back with the finished activity.
        activity.setResultAction(AnnotationEditState.ANNOTATION_ENTRY_DELETE);
        dialog.dismiss();
        // The dialog is dismissed first so it does not stay attached to a finishing activity.
        activity.finish();
    }

}
