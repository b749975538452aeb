/*
 * Camera callback that writes the picture bytes to the activity's current picture file and reports
 * the outcome. A save counted as done calls onPictureSaved, and every path, including null data or
 * no target file, ends in finishPictureTaken with the saved and reset flags.
 */
package unnamed;

import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import com.lorsalix.retinet.smile.MainActivity;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PictureSaveCallback implements Camera.PictureCallback {

    final MainActivity activity;

    public PictureSaveCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    @SuppressWarnings({ "PMD.AvoidCatchingGenericException", "PMD.AvoidDeeplyNestedIfStmts", "PMD.AvoidReassigningParameters" })
    public void onPictureTaken(byte[] data, Camera camera) {
        boolean saved = false;
        boolean reset = false;
        // Null data or no target file skips writing; saved stays false and the missing-file case
        // is logged further down.
        if ((data == null) || (MainActivity.getPictureFile(this.activity) == null)) {
        } else {
            String fileNameForLog = MainActivity.getPictureFile(this.activity).getAbsolutePath();
            FileOutputStream outStream = null;
            try {
                outStream = new FileOutputStream(MainActivity.getPictureFile(this.activity));
                outStream.write(data);
                // If write throws, this close is skipped and the IOException branch closes the
                // stream instead.
                outStream.close();
                saved = true;
                Log.i("MainActivity", String.format("Picture taken to %s", fileNameForLog));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.w("MainActivity", String.format("Picture unable to save to %s. Skipped.", fileNameForLog));
                this.activity.showMessage("Unable to save to SDCard. Disconnect USB to PC or reboot.", true);
                // On API levels above 10 the failure instead resets the controller's retry count,
                // clears the static preview and sets reset for finishPictureTaken.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    Log.w("MainActivity", String.format("OS Version %d. Skipping writing file to %s", Build.VERSION.SDK_INT, fileNameForLog));
                    // older versions carry on as if the picture had been saved
                    saved = true;
                } else {
                    MainActivity.getController(this.activity).resetRetryCount();
                    MainActivity.setPreview(null);
                    reset = true;
                }
            } catch (IOException e) {
                // Other I/O errors close the stream if it was opened and clear the preview, but
                // leave reset false.
                e.printStackTrace();
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException closeError) {
                        closeError.printStackTrace();
                    }
                }
                MainActivity.setPreview(null);
            }

        }

        if (saved) {
            MainActivity.onPictureSaved(this.activity, MainActivity.getPictureFile(this.activity));
        } else {
            // Only a missing target file is logged here; write errors were reported in their catch
            // blocks.
            if (MainActivity.getPictureFile(this.activity) == null) {
                Log.e("MainActivity", "Camera file name not specified when taking picture. Skipped.");
            }
        }

        MainActivity.finishPictureTaken(this.activity, saved, reset);
    }

}
