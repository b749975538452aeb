/*
 * Static helpers and an upload job built around the shared GoogleDriveAccess instance. Play
 * Services are checked first, and on failure an error dialog is shown, which needs the context to
 * be an Activity. Picking an account starts an activity for result, and authenticateAccount then
 * selects that account and makes sure the root media folder exists. Instance uploads check that
 * the files exist and then hand them to uploadWithRetries.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.io.IOException;

/**
 * Media upload task is a service wrapper around {@link GoogleDriveAccess}.
 */
public class MediaUploadJob {

    private GoogleDriveAccess driveAccess;
    private Context context;
    private ProgressListener progressListener;

    public MediaUploadJob(Context context, ProgressListener progressListener) {
        super();

        this.context = context;
        this.progressListener = progressListener;
        // getInstance creates the shared instance on its first call and otherwise swaps that
        // instance's context to this one.
        driveAccess = GoogleDriveAccess.getInstance(this.context);
    }

    public static boolean isPlayServicesAvailable(Context context) {
        return checkPlayServices(context);
    }

    /**
     * The result of useAccount is ignored, so the return value comes from createRootFolder, which
     * returns true or throws IOException.
     */
    public static boolean authenticateAccount(Context context, String selectedAccount) throws IOException {
        GoogleDriveAccess driveAccess = GoogleDriveAccess.getInstance(context);
        Log.i("MediaUploadJob", String.format("Authenticating account (%s) for Drive access...", selectedAccount));
        driveAccess.useAccount(selectedAccount);
        return createRootFolder(context);
    }

    /**
     * Check that Google Play services are available.
     *
     * @return true if Google Play Services is available on this
     * device; false otherwise
     */
    protected static boolean checkPlayServices(Context context) {
        boolean result = true;
        int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        Log.i("MediaUploadJob", String.format("Check Google Play Availability result: %s",
                available));
        // 0 is the success status returned by isGooglePlayServicesAvailable; any other value is an
        // error code passed on to the dialog.
        if (available == 0) {
            Log.i("MediaUploadJob", "isGooglePlayServicesAvailable SUCCESS");
        } else {
            // The cast requires an Activity context, and the dialog's outcome returns to that
            // Activity under this ordinal request code.
            GooglePlayServicesUtil.showErrorDialogFragment(available, (Activity) context,
                    RequestCode.GOOGLEPLAY_AVAILABILITY_CHECK.ordinal());
            result = false;

        }

        return result;
    }

    public static void startAccountPicker(Context context) {
        Intent accountPickerIntent = MediaUploadJob.getAccountIntent(context);
        // NO_HISTORY keeps the picker out of the activity back stack once the user leaves it.
        accountPickerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        ((Activity) context).startActivityForResult(accountPickerIntent,
                RequestCode.GOOGLEDRIVE_REQUEST_ACCOUNT_PICKER.ordinal());
    }

    public static Intent getAccountIntent(Context context) {
        return GoogleDriveAccess.getInstance(context).getAccountIntent();
    }

    public static boolean createRootFolder(Context context) throws IOException {
        return GoogleDriveAccess.getInstance(context).createRootFolder();
    }

    /**
     * Uploads only when the entry asks for it and names a non-blank media file; a null entry or no
     * upload request yields false.
     */
    public boolean uploadMedia(AnnotationEntry entry) throws IOException {
        boolean success = false;
        if (entry != null) {
            if (entry.isMediaUploadRequested()
                    && !StringUtils.isBlank(entry.getMediaFilename())) {
                success = uploadFiles(new File(entry.getMediaFilename()));
            }
        }
        return success;
    }

    public boolean uploadFiles(File... files) throws IOException {
        boolean succeeded = false;
        // Any non-null file that does not exist aborts the whole batch with false before anything
        // is uploaded; null elements pass this check.
        for (File f : files) {
            if (f != null && !f.exists()) {
                return succeeded;
            }
        }
        // Makes at most two upload attempts and resets the Drive service between them.
        succeeded = driveAccess.uploadWithRetries(files);
        return succeeded;
    }
}
