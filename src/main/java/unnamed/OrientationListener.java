/*
 * Tracks device tilt from the orientation sensor and keeps the main activity's rounded orientation
 * and picture compensation in step. Each reading is rounded by the activity; the compensation is
 * the rounded angle plus the display rotation, and when the rounded angle itself changes the
 * activity is updated with the audio-recording state and an orientation change is posted.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.OrientationEventListener;

import com.lorsalix.retinet.smile.MainActivity;

public class OrientationListener extends OrientationEventListener {

    final MainActivity activity;

    public OrientationListener(MainActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // orientation is the angle in degrees
        if (orientation != ORIENTATION_UNKNOWN) {
            int originalOrientation = MainActivity.getOrientation(this.activity);
            MainActivity.setOrientation(this.activity, MainActivity.roundOrientation(orientation));
            // The sum is not reduced modulo 360: a rounded 90 with a display rotation of 270 gives
            // 360.
            int pictureOrientation = MainActivity.getOrientation(this.activity) + ImageUtils.getDisplayRotationDegrees(this.activity);
            if (MainActivity.getOrientationCompensation(this.activity) != pictureOrientation) {
                Log.d("MainActivity", String.format("Detected orientation changed by %d (compensation %d; previous compensation %d)",
                        MainActivity.getOrientation(this.activity), pictureOrientation, MainActivity.getOrientationCompensation(this.activity)));
                MainActivity.setOrientationCompensation(this.activity, pictureOrientation);
            }
            {
                // Compared with the value read before rounding replaced it, so updates happen only
                // when the rounded angle moves, not on every sensor reading.
                if (MainActivity.getOrientation(this.activity) != originalOrientation) {
                    MainActivity.updateOrientation(this.activity, MainActivity.getOrientation(this.activity), MainActivity.isAudioRecording(this.activity));
                    // this is a change in orientation, post a message
                    MainActivity.postOrientationChanged(this.activity, MainActivity.getOrientation(this.activity));
                }
            }
        }
    }

}
