/*
 * Runs the camera screen: a live preview with capture, flash, camera-switch and navigation
 * buttons, and a capture session of one image plus one speech file sharing a UUID. Session flow
 * lives in a SmileStateMachine. This activity carries out steps such as starting the preview,
 * recording audio and finalizing media, and reports outcomes back through onCameraPreviewResult,
 * onAudioRecordingDone and the media and nicknames events. Static helpers that take a MainActivity
 * let the message handler, picture callback and orientation listener read and write its fields.
 * Accelerometer and rotation-vector readings restart autofocus when the device moves. The preview,
 * flash mode, camera id, preferences and executor are static, so they outlive one instance. onStop
 * and onDestroy drop the preview, and onResume rebuilds it through restartPreview.
 */
package com.lorsalix.retinet.smile;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lorsalix.retinet.camera.Preview;
import com.lorsalix.retinet.nicknames.NicknamesViewActivity;
import com.lorsalix.retinet.ui.widget.RotateImageButton;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ActivityMessageListener;
import unnamed.AudioCaptureRecorder;
import unnamed.CancelClickListener;
import unnamed.DismissClickListener;
import unnamed.EulaDialog;
import unnamed.FlashIconMap;
import unnamed.FlashMode;
import unnamed.FlashModeCycler;
import unnamed.GalleryIconUpdateTask;
import unnamed.ImageUtils;
import unnamed.MainActivityMessageHandler;
import unnamed.MainMessageType;
import unnamed.MediaChangeObserver;
import unnamed.MediaEvent;
import unnamed.MediaFinalizeRunnable;
import unnamed.MediaStoreAlbums;
import unnamed.MediaStoreHelper;
import unnamed.NicknamesEvent;
import unnamed.NoOpClickListener;
import unnamed.OrientationListener;
import unnamed.PictureSaveCallback;
import unnamed.ProgressListener;
import unnamed.RequestCode;
import unnamed.RuntimeSettings;
import unnamed.SmileState;
import unnamed.SmileStateMachine;
import unnamed.StringUtils;
import unnamed.TimestampUtils;
import unnamed.ToastRunnable;
import unnamed.UuidGenerator;
import unnamed.UuidUtils;

/** The main activity: serve as the entry point for most app features. */
public class MainActivity extends Activity implements SensorEventListener {

    private static final String TAG = "MainActivity";

    /**
     * Keys in the default SharedPreferences, written by saveSettings and read back by
     * loadSettings, so they last beyond the process.
     */
    private static final String PREF_ACCOUNT_NAME = "main_account_name";
    private static final String PREF_LAST_CAM_FILENAME = "main_last_cam_filename";

    /**
     * Keys in the instance-state Bundle. onSaveInstanceState writes each only when its field is
     * non-null, and restoreState reads them. The account key has the same text as
     * PREF_ACCOUNT_NAME but lives in a different store.
     */
    private static final String STATE_ACCOUNT_NAME = "main_account_name";
    private static final String STATE_MEDIA_UUID = "main_media_uuid";
    private static final String STATE_CAM_FILENAME = "main_cam_file_path";
    private static final String STATE_ANNOT_FILENAME = "main_annot_file_path";
    private static final String STATE_MEDIA_TIMESTAMP = "main_media_timestamp";
    private static final String STATE_ANNOT_REQ_MEDIA_UUID = "main_annot_request_media_uuid";

    // Configurations persisted during configuration changes.
    private static Preview preview;
    /**
     * Shared by all instances: set in onResume, cleared in onPause, and read through
     * isInForeground.
     */
    private static boolean resumed = false;
    /**
     * Kept across recreation and handed to every new preview, through setRestoreCameraFlashMode in
     * recreatePreview and setCameraFlashMode after each restart.
     */
    private static FlashMode flashMode = FlashMode.OFF;
    /**
     * Both are reassigned on every initPreferences call, so the editor is a fresh one for each
     * save.
     */
    private static SharedPreferences preferences;
    private static SharedPreferences.Editor preferencesEditor;
    /**
     * Static, but onCreate sets it back to the rear camera, so a switch to the front camera lasts
     * only for one activity instance.
     */
    private static int cameraId;

    /**
     * Drawable for each flash mode; looked up only while the rear camera is active.
     */
    protected static final Map<FlashMode, Integer> flashModeIcons = new FlashIconMap();

    private OrientationListener orientationListener;
    private FrameLayout previewLayout;

    /**
     * The front camera, or a null mode, always shows the flash-off icon, because the flash button
     * is disabled for the front camera.
     */
    private int getFlashModeIcon() {
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK && flashMode != null) {
            return flashModeIcons.get(flashMode);
        }
        return R.drawable.ic_action_flash_off_shadow;
    }

    // Views
    private RelativeLayout bottomControlsLayout;

    private RotateImageButton helpButton;
    private RotateImageButton flashModeButton;
    private View flashModePadding;
    private RotateImageButton cameraSwitchButton;
    private View cameraSwitchPadding;
    private RotateImageButton captureButton;
    private RotateImageButton nicknamesButton;
    private RotateImageButton groupPhotosButton;
    private RotateImageButton settingsButton;
    private RotateImageButton searchButton;
    private RotateImageButton galleryViewModeButton;

    private LinearLayout cameraButtonsLayout;
    /**
     * Pixel size from the gallery_icon_size dimension, read in onCreate and exposed through
     * getGalleryIconSize.
     */
    private int galleryIconSize;
    /**
     * Volatile so a thumbnail written through setGalleryIcon from another thread is seen by the UI
     * thread in updatePreviewIcon.
     */
    private volatile Bitmap lastBitmap = null;
    /**
     * While true, each updatePreviewIcon call starts a GalleryIconUpdateTask. It starts true and
     * is changed only through setGalleryUpdatePending.
     */
    private volatile boolean loadThumbnails = true;
    private ContentObserver mediaObserver = null;
    /**
     * Makes doneCameraPreview report a preview result to the controller only once per
     * startCameraPreview, which resets it to false.
     */
    private boolean cameraPreviewDone = false;
    /**
     * Set when a picture is requested and cleared by startCameraPreview or by a failed
     * takePicture. While true, sensor events are ignored and onPause keeps the camera running.
     */
    private boolean capturing = false;
    /**
     * True from startAudioRecording until the recorder activity returns in onActivityResult, or
     * until the next onResume.
     */
    private boolean audioRecording = false;
    /**
     * The first stall detected shows a dialog. Every later stall in the same instance shows only a
     * toast.
     */
    private boolean cameraErrorShown = false;
    /**
     * Identity and files of the current capture session, set by createMediaFiles and carried
     * across recreation through the instance-state Bundle.
     */
    private String mediaTimestamp = null;
    private UUID mediaUuid = null;
    private File captureFile = null;
    private File lastCaptureFile = null;
    private File annotationFile = null;
    /**
     * Only saved and restored here; nothing in this class assigns it otherwise.
     */
    private UUID annotationRequestUuid = null;
    /**
     * Last device angle in degrees, pushed in through setOrientation. It stays at
     * ORIENTATION_UNKNOWN (-1) until the first reading arrives.
     */
    private int rotation = OrientationEventListener.ORIENTATION_UNKNOWN;
    private int orientationCompensation = 0;
    private SensorManager sensorManager = null;
    private Sensor accelerometerSensor = null;
    private Sensor rotationVectorSensor = null;
    /**
     * Previous accelerometer reading, compared with the next one. These start at zero, so the
     * first reading, which carries gravity on some axis, normally exceeds the threshold and
     * triggers a refocus.
     */
    private float lastAccelX = 0;
    private float lastAccelY = 0;
    private float lastAccelZ = 0;
    /**
     * A 16-element buffer takes the 4x4 form that getRotationMatrixFromVector fills and
     * getOrientation reads. It keeps its last content when a conversion fails.
     */
    private float[] rotationMatrix = new float[16];
    private float[] orientationAngles = new float[3];
    /**
     * Azimuth, pitch and roll in radians from the previous rotation-vector event.
     */
    private float[] lastOrientationAngles = new float[3];

    /**
     * Built during construction, before onCreate, from whatever the static preview and cameraId
     * held then. onCreate, recreatePreview and onClickCameraSwitch update it afterwards.
     */
    protected FlashModeCycler flashModeCycler = new FlashModeCycler(MainActivity.preview, MainActivity.cameraId);
    /**
     * Built with the Looper of the constructing thread, which for an activity is the main thread,
     * so messages such as SHOW_TOAST run on the UI thread.
     */
    private final Handler uiHandler = new Handler(new MainActivityMessageHandler(this));
    protected Camera.PictureCallback pictureCallback = new PictureSaveCallback(this);
    protected ProgressListener eventListener = new ActivityMessageListener(this);

    private SmileStateMachine controller;
    /**
     * Lazily created as a single-thread executor in finalizeMedia, so finalize tasks run one at a
     * time in submission order. It is shut down and cleared in onDestroy.
     */
    private static ExecutorService executor = null;

    /**
     * restartPreview may build a brand-new preview. The flash mode and autofocus are applied
     * afterwards so they reach whichever preview is current.
     */
    private void restartPreviewOnResume() {
        Log.d(TAG, String.format("Restarting camera preview on App resuming... (%s)", getSessionState()));
        restartPreview();
        preview.setCameraFlashMode(flashMode);
        preview.startAutoFocus();
    }

    /**
     * Only stops the preview and keeps the Preview object. Callers that want a full rebuild also
     * set preview to null.
     */
    private void releaseCamera() {
        if (preview != null) {
            preview.stopPreview();
        }
    }

    /**
     * lastCaptureFile may come from the path saved in preferences. An existing file is inserted
     * into the media store, and the reference is cleared so the next saveSettings stores an empty
     * path.
     */
    private void insertLeftoverCapture() {
        if (lastCaptureFile != null && lastCaptureFile.exists()) {
            MediaStoreHelper.insertImageFile(getContentResolver(), lastCaptureFile);
            lastCaptureFile = null;
        }
    }

    /**
     * sensorManager is null only after onDestroy. registerListener returns false when registration
     * fails, for example when getDefaultSensor found no such sensor and passed null.
     */
    private void registerSensors() {
        if (sensorManager != null) {
            if (!sensorManager.registerListener(this, accelerometerSensor,
                    SensorManager.SENSOR_DELAY_UI)) {
                Log.w(TAG, "Unable to register accelerometer sensor when resumed...");
            }
            if (!sensorManager.registerListener(this, rotationVectorSensor,
                    SensorManager.SENSOR_DELAY_UI)) {
                Log.w(TAG, "Unable to register rotation vector sensor when resumed...");
            }
            Log.d(TAG, "All sensors registered.");
        } else {
            Log.d(TAG, "All sensors should have already registered.");
        }
    }

    private void unregisterSensors() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this, rotationVectorSensor);
            sensorManager.unregisterListener(this, accelerometerSensor);
            // The catch-all call drops any registration the two sensor-specific calls missed.
            sensorManager.unregisterListener(this);
            Log.d(TAG, "All sensors unregistered.");
        } else {
            Log.d(TAG, "All sensors should have already unregistered.");
        }
    }

    public static int getOrientation(MainActivity that) {
        return that.rotation;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void applyOrientation(int degrees, boolean lockOrientation) {
        boolean pre11 = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
        boolean isLandscape = degrees == 90 || degrees == 270;

        // Pre-Honeycomb devices keep their current orientation when locked in landscape.
        if (pre11 && lockOrientation && isLandscape) {
            return;
        }

        // The system auto-rotate setting reads 0 when rotation is locked or the setting is absent.
        if (Settings.System.getInt(getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) != 0 && ! pre11) {
            if (lockOrientation && isLandscape) {
                setRequestedOrientation(degrees == 90 ?
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE :
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                if (preview != null) {
                    preview.setPreviewOrientation(degrees == 90 ? 180 : 0);
                }
            } else if (degrees != 90 && degrees != 180) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                if (preview != null) {
                    preview.setPreviewOrientation(90);
                }
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                if (preview != null) {
                    preview.setPreviewOrientation(270);
                }
            }
        } else {
            setRequestedOrientation(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ?
                    ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT :
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            if (preview != null && ImageUtils.getRequestedOrientation(this) == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                preview.setPreviewOrientation(270);
            }
        }
    }

    /**
     * Passing a navigation request code makes doneCameraPreview hand it to
     * controller.onCameraPreviewDone instead of reporting a capture result.
     */
    private void navigateTo(final RequestCode requestCode) {
        doneCameraPreview(false, false, requestCode);
    }

    /**
     * Refocuses when any axis changes by more than 0.5 between events. Example: last (0.1, 9.7,
     * 0.3), now (0.1, 9.0, 0.3) gives deltaY 0.7, so focus restarts. The last values are always
     * updated, so slow drift of under 0.5 per event never refocuses.
     */
    private void handleAccelerometer(SensorEvent event) {
        if (capturing) {
            return;
        }

        final float thresholdAbsMovement = 0.5f;

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float deltaX = Math.abs(lastAccelX - x);
        float deltaY = Math.abs(lastAccelY - y);
        float deltaZ = Math.abs(lastAccelZ - z);

        if (deltaX > thresholdAbsMovement || deltaY > thresholdAbsMovement ||
                deltaZ > thresholdAbsMovement) {
            // Marking autofocus incomplete also mutes further refocuses, because onSensorChanged
            // forwards events only once the preview reports autofocus completed.
            preview.setIsFocused(false);
            preview.setIsAutoFocusCompleted(false);
            preview.startAutoFocus();
        }

        lastAccelX = x;
        lastAccelY = y;
        lastAccelZ = z;
    }

    public static void setPreview(final Preview preview) {
        MainActivity.preview = preview;
    }

    /**
     * These static setters and forwarders let collaborators that hold a MainActivity write its
     * private state or call its private methods. Each touches exactly one field or method.
     */
    public static void setOrientation(final MainActivity that, final int rotation) {
        that.rotation = rotation;
    }

    public static void updateOrientation(final MainActivity that, final int degrees,
                                        final boolean lockOrientation) {
        that.applyOrientation(degrees, lockOrientation);
    }

    public static void setGalleryIcon(final MainActivity that, final Bitmap lastBitmap) {
        that.lastBitmap = lastBitmap;
    }

    /**
     * Stored so saveSettings persists the path and a later onCreate can insert the file through
     * insertLeftoverCapture.
     */
    public static void onPictureSaved(final MainActivity that, final File lastCaptureFile) {
        that.lastCaptureFile = lastCaptureFile;
    }

    public static void showPopup(final MainActivity that, final String title,
                                        final String message) {
        that.showResultDialog(title, message);
    }

    public static void setGalleryUpdatePending(final MainActivity that, final boolean loadThumbnails) {
        that.loadThumbnails = loadThumbnails;
    }

    /**
     * Routes to the two-argument doneCameraPreview, so no navigation request code is involved.
     */
    public static void finishPictureTaken(final MainActivity that,
                                         final boolean succeeded,
                                         final boolean interrupted) {
        that.doneCameraPreview(succeeded, interrupted);
    }

    /**
     * A non-cancelable dialog: OK goes to CancelClickListener and Cancel goes to
     * NoOpClickListener.
     */
    private void showResultDialog(final String title, final String message) {
        Log.d(TAG, String.format("Showing annotation result popup (%s)...", message));

        AlertDialog errDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new CancelClickListener(this))
                .setNegativeButton("Cancel", new NoOpClickListener(this))
                .create();
        errDialog.setTitle(title);
        errDialog.show();

        Log.d(TAG, "Shown annotation result popup.");
    }

    /**
     * The window orientation is always requested as locked, so a landscape angle pins landscape
     * during capture. The lockOrientation argument reaches only adaptToOrientation. preview must
     * be non-null; the capture handler checks it first.
     */
    private void applyDisplayRotation(final boolean lockOrientation) {
        applyOrientation(rotation, true);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        preview.adaptToOrientation(rotation, metrics, lockOrientation);
    }

    private void doneCameraPreview(final boolean succeeded,
                                   final boolean interrupted) {
        doneCameraPreview(succeeded, interrupted, RequestCode.NONE);
    }

    /**
     * On API 17+ the camera preview is stopped first. Navigation codes go straight to the
     * controller and skip the once-only guard. Otherwise only the first call after
     * startCameraPreview reports a result. A result that is neither success nor interruption shows
     * a toast and drops the preview, so the next restartPreview builds a new one.
     */
    private void doneCameraPreview(final boolean succeeded,
                                   final boolean interrupted,
                                   final RequestCode requestCode) {
        Log.d(TAG, String.format("isStartedOnDoneCameraPreview in doneCameraPreview is %s",
                cameraPreviewDone));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            releaseCamera();
        }

        if (EnumSet.of(RequestCode.VIEW_MEDIA_LIST, RequestCode.VIEW_NICKNAMES_LIST)
                .contains(requestCode)) {
            controller.onCameraPreviewDone(requestCode);
        } else if (! cameraPreviewDone) {
            cameraPreviewDone = true;

            if (! (succeeded || interrupted)) {
                showToast("Camera problem.");
                preview = null;
            }

            controller.onCameraPreviewResult(succeeded, interrupted);
        }
    }

    /**
     * Rounds to the nearest quarter turn, with 360 folded to 0. Examples: 44 gives 89/90*90 = 0;
     * 46 gives 90; 330 gives 375/90*90 = 360, which becomes 0; -1 gives 44/90 = 0.
     */
    public static int roundOrientation(int rotation) {
        int ret = (rotation + 45) / 90 * 90;
        return ret % 360;
    }

    public static File getPictureFile(MainActivity that) {
        return that.captureFile;
    }

    /**
     * Refocuses when azimuth, pitch or roll changes by more than 2 radians between events. The
     * loop runs at most twice. If the conversion throws and the vector has more than four values,
     * it is cut to its first four and retried. If it still fails, the previous rotationMatrix (all
     * zeros at first) is used for the angles below.
     */
    private void handleRotationVector(SensorEvent event) {
        if (capturing) {
            return;
        }

        final float threshold = 2f;
        float[] rotationVector = event.values;
        int n = 3;

        while (-- n > 0) {
            try {
                SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);
                break;
            } catch (IllegalArgumentException e) {
                if (rotationVector.length > 4) {
                    rotationVector = new float[] {
                            rotationVector[0], rotationVector[1], rotationVector[2],
                            rotationVector[3]
                    };
                } else {
                    Log.w(TAG, "Unable to process rotation sensor data. Ignored.");
                    e.printStackTrace();
                    break;
                }
            }
        }

        SensorManager.getOrientation(rotationMatrix, orientationAngles);

        float azimuth = orientationAngles[0];
        float pitch = orientationAngles[1];
        float roll = orientationAngles[2];
        float deltaAzimuth = Math.abs(azimuth - lastOrientationAngles[0]);
        float deltaPitch = Math.abs(pitch - lastOrientationAngles[1]);
        float deltaRoll = Math.abs(roll - lastOrientationAngles[2]);

        // All angles are in radians, so the 2 threshold is a change of about 115 degrees.
        if (deltaAzimuth > threshold || deltaPitch > threshold || deltaRoll > threshold) {
            preview.setIsFocused(false);
            preview.setIsAutoFocusCompleted(false);
            preview.startAutoFocus();
        }

        lastOrientationAngles[0] = azimuth;
        lastOrientationAngles[1] = pitch;
        lastOrientationAngles[2] = roll;
    }

    public static void setOrientationCompensation(final MainActivity that, final int orientationCompensation) {
        that.orientationCompensation = orientationCompensation;
    }

    public static void generateNotification(final MainActivity that, final String title,
                                        final String message) {
        that.showNotification(title, message);
    }

    /**
     * Always posts with notification id 1, so each new notification replaces the previous one.
     * Tapping it opens MainActivity over its declared parent stack. FLAG_UPDATE_CURRENT reuses
     * pending intent 0 with updated contents.
     */
    private void showNotification(final String title, final String message) {
        NotificationCompat.Builder nb = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(message);

        Intent intent = new Intent(this, MainActivity.class);
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
        taskStackBuilder.addParentStack(MainActivity.class);
        taskStackBuilder.addNextIntent(intent);

        nb.setContentIntent(taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

        Notification notif = nb.build();
        NotificationManager notifManager = (NotificationManager) this
                .getSystemService(NOTIFICATION_SERVICE);
        notifManager.notify(1, notif);
    }

    public static SmileStateMachine getController(MainActivity that) {
        return that.controller;
    }

    private void applyDefaultOrientation(int degrees) {
        applyOrientation(degrees, false);
    }

    public static void postOrientationChanged(final MainActivity that, final int degrees) {
        that.rotateButtons(degrees);
    }

    public static int getOrientationCompensation(final MainActivity that) {
        return that.orientationCompensation;
    }

    /**
     * Works out the icon angle. Unknown gives 0. On API 11+ with auto-rotate on, (360 - d % 180) %
     * 360 maps 90 and 270 to 270, and 0 and 180 to 0. With auto-rotate off and reverse portrait
     * requested, it adds 180, so 90 becomes 270. Before API 11 the raw angle is used.
     */
    private void rotateButtons(final int degrees) {
        int rotationRedressed = degrees == OrientationEventListener.ORIENTATION_UNKNOWN ?
                                0 :
                                degrees;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            boolean isRotationLocked = Settings.System.getInt(getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
            if (! isRotationLocked) {
                rotationRedressed = (360 - rotationRedressed % 180) % 360;
            } else if (ImageUtils.getRequestedOrientation(this) ==
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                rotationRedressed = (rotationRedressed + 180) % 360;
            }
        }

        groupPhotosButton.setImageResource(R.drawable.ic_action_add_to_queue_shadow,
                rotationRedressed);
        helpButton.setImageResource(R.drawable.ic_action_help_shadow, rotationRedressed);
        flashModeButton.setImageResource(getFlashModeIcon(), rotationRedressed);
        cameraSwitchButton.setImageResource(R.drawable.ic_action_switch_camera_shadow,
                rotationRedressed);
        // The gallery thumbnail is turned together with the buttons. The capture button is not
        // re-iconed here.
        updatePreviewIcon(rotationRedressed);
        nicknamesButton.setImageResource(R.drawable.ic_action_group_shadow, rotationRedressed);
        settingsButton.setImageResource(R.drawable.ic_action_settings_shadow, rotationRedressed);
        searchButton.setImageResource(R.drawable.ic_action_search_shadow, rotationRedressed);
    }

    public static boolean isAudioRecording(MainActivity that) {
        return that.audioRecording;
    }

    public static boolean isGalleryUpdatePending(MainActivity that) {
        return that.loadThumbnails;
    }

    public static Handler getHandler(MainActivity that) {
        return that.uiHandler;
    }

    public static int getGalleryIconSize(MainActivity that) {
        return that.galleryIconSize;
    }

    public static Bitmap getGalleryIcon(MainActivity that) {
        return that.lastBitmap;
    }

    /**
     * Reflects the static resumed flag, so it answers for whichever instance last resumed or
     * paused.
     */
    public static boolean isInForeground() {
        return resumed;
    }

    /**
     * Drops the old preview view, builds a new one for the current cameraId and flashMode, and
     * rebinds flashModeCycler to it.
     */
    private void recreatePreview() {
        Log.d(TAG, "Recreating camera preview...");
        previewLayout.removeAllViews();
        preview = null;
        preview = new Preview(this);
        preview.setPreferredAspectRatio(1.3333333730697632);
        preview.setCameraId(cameraId);
        preview.setRestoreCameraFlashMode(flashMode);
        previewLayout.addView(preview);
        preview.setAutoFocus();

        flashModeCycler.setParametersSource(preview);
    }

    /**
     * Camera might stop operating without end user notice. We show a message
     * telling the user to restart the device.
     */
    private boolean checkCameraStalled() {
        // Returns true whenever the camera is unavailable, whether a dialog or a toast was shown,
        // and false otherwise. preview must be non-null when this is called.
        if (! preview.isCameraAvailable()) {
            Log.d(TAG, "Camera appears stalled. Restart device and retry if persist.");

            if (cameraErrorShown) {
                final String msg = getResources().getString(R.string.camera_error_message);
                showToast(msg);
                return true;
            } else {
                AlertDialog.Builder errDialogBuilder = new AlertDialog.Builder(this);
                errDialogBuilder.setTitle(getString(R.string.camera_error_dialog_title));
                errDialogBuilder.setMessage(R.string.camera_error_message);
                errDialogBuilder.setCancelable(false);
                errDialogBuilder.setPositiveButton(
                        getString(R.string.got_it),
                        new DismissClickListener(this));
                errDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                cameraErrorShown = true;

                AlertDialog errDialog = errDialogBuilder.create();
                errDialog.show();

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Without a flash unit, the button and its padding are GONE. Otherwise the button is shown for
     * the rear camera and INVISIBLE for the front one, so it keeps its slot. The switch button
     * appears only when the device has more than one camera.
     */
    private void updateFlashButtons() {
        final boolean flashAvailable = getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        final int flashButtonVis = flashAvailable ? View.VISIBLE : View.GONE;
        flashModeButton.setVisibility(flashButtonVis);
        flashModePadding.setVisibility(flashButtonVis);

        final boolean isRear = cameraId == Camera.CameraInfo.CAMERA_FACING_BACK;
        flashModeButton.setEnabled(isRear);

        if (flashModeButton.getVisibility() != View.GONE) {
            flashModeButton.setVisibility(isRear ? View.VISIBLE : View.INVISIBLE);
        }

        final boolean hasMultiCameras = Camera.getNumberOfCameras() > 1;
        final int cameraButtonVis = hasMultiCameras ? View.VISIBLE : View.GONE;
        cameraSwitchButton.setVisibility(cameraButtonVis);
        cameraSwitchPadding.setVisibility(hasMultiCameras ? View.VISIBLE : View.GONE);
    }

    private void initPreferences() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor = preferences.edit();
    }

    /**
     * Called from onStop. The capture path is stored as an empty string when none is pending,
     * which loadSettings turns back into null. apply writes asynchronously.
     */
    private void saveSettings() {
        SettingsActivity.saveAllPreferences(this);

        initPreferences();
        preferencesEditor.putString(PREF_ACCOUNT_NAME, RuntimeSettings.accountName);

        final String lastCamFileName = lastCaptureFile != null ?
                lastCaptureFile.getAbsolutePath() :
                "";

        preferencesEditor.putString(PREF_LAST_CAM_FILENAME, lastCamFileName);

        preferencesEditor.apply();
        Log.d(TAG, String.format("Settings saved persistently (Account: %s)", RuntimeSettings.accountName));
    }

    /**
     * When the key is absent, the current field values act as defaults, so nothing is lost. A
     * stored empty path clears lastCaptureFile.
     */
    private void loadSettings() {
        SettingsActivity.loadPreferences(this);

        initPreferences();
        RuntimeSettings.accountName = preferences.getString(PREF_ACCOUNT_NAME, RuntimeSettings.accountName);

        final String defaultFileName = lastCaptureFile != null ?
                lastCaptureFile.getAbsolutePath() :
                "";
        final String lastCamFileName =
                preferences.getString(PREF_LAST_CAM_FILENAME, defaultFileName);
        lastCaptureFile = StringUtils.isNotEmpty(lastCamFileName) ? new File(lastCamFileName) : null;

        Log.d(TAG, String.format("Settings loaded from persistent source (Account: %s)",
                RuntimeSettings.accountName));
    }

    /**
     * updatePreviewIcon runs right after the gallery button is bound, because it needs only that
     * button. Configuration.ORIENTATION_UNDEFINED is 0, which falls to the default branch and
     * draws the icon unturned.
     */
    private void bindViews() {
        previewLayout = (FrameLayout) findViewById(R.id.layout_preview);
        galleryViewModeButton = (RotateImageButton) findViewById(
                R.id.imagebutton_gallery_view_mode);
        updatePreviewIcon(Configuration.ORIENTATION_UNDEFINED);

        nicknamesButton = (RotateImageButton) findViewById(R.id.imagebutton_nicknames);
        captureButton = (RotateImageButton) findViewById(R.id.imagebutton_capture);
        groupPhotosButton = (RotateImageButton) findViewById(R.id.imagebutton_group_photos);
        helpButton = (RotateImageButton) findViewById(R.id.imagebutton_help);

        flashModeButton = (RotateImageButton) findViewById(R.id.imagebutton_camera_flash_mode);
        flashModePadding = findViewById(R.id.view_camera_flash_mode_padding);
        cameraSwitchButton = (RotateImageButton) findViewById(R.id.imagebutton_camera_switch);
        cameraSwitchPadding = findViewById(R.id.view_camera_switch_padding);
        settingsButton = (RotateImageButton) findViewById(R.id.imagebutton_settings);
        searchButton = (RotateImageButton) findViewById(R.id.imagebutton_search);

        cameraButtonsLayout = (LinearLayout) findViewById(R.id.layout_main_camera_buttons);
        bottomControlsLayout = (RelativeLayout) findViewById(R.id.layout_main_bottom_controls);
    }

    /**
     * Returns a width-by-width center crop, or null for a null, missing or unreadable path, a
     * failed decode or an IOException. Example: 400x300 decoded with width 100 scales to 133x100
     * (400*100/300), then crops from x = (133-100)/2 = 16, y = 0. The shorter side becomes width
     * and the longer side is at least width, so the crop always fits.
     */
    public Bitmap loadScaledBitmap(final String filePath, final int width) {
        Bitmap ret = null;

        if (filePath == null) {
            return ret;
        }

        final File file = new File(filePath);

        if (file == null || ! file.exists() || ! file.canRead()) {
            return ret;
        }

        try {
            ret = ImageUtils.decodeBitmap(file, width);

            if (ret == null) {
                Log.w(TAG, String.format("Unable to get bitmap from file %s", file.getAbsolutePath()));
                return ret;
            }

            final int w0 = ret.getWidth();
            final int h0 = ret.getHeight();
            int w1;
            int h1;

            if (w0 > h0) {
                w1 = (w0 * width) / h0;
                h1 = width;
            } else {
                h1 = (h0 * width) / w0;
                w1 = width;
            }

            Bitmap tmp = Bitmap.createScaledBitmap(ret, w1, h1, false);
            // createScaledBitmap and createBitmap may return the same object when no change is
            // needed. The old bitmap is recycled only when a new one was made.
            if (tmp != ret) {
                ret.recycle();
                ret = tmp;
            }

            final int cx = ret.getWidth() > width ? (ret.getWidth() - width) / 2 : 0;
            final int cy = ret.getHeight() > width ? (ret.getHeight() - width) / 2 : 0;
            tmp = Bitmap.createBitmap(ret, cx, cy, width, width);
            if (tmp != ret) {
                ret.recycle();
                ret = tmp;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Builds a fresh preview and starts a new OrientationListener bound to this activity.
     */
    public void initialize() {
        recreatePreview();

        orientationListener = new OrientationListener(this, this);
        orientationListener.enable();

        Log.d(TAG, String.format("App initialized. (state: %s; account: %s)",
                getSessionState(), RuntimeSettings.accountName));
    }

    /**
     * Draws the gallery button from lastBitmap as it stands now, or the default icon if there is
     * none. The bitmap is turned opposite to the device angle: 90 gives -90, 270 or -90 gives 90,
     * and other values such as 0 or 180 pass through. Each call makes a new rotated copy.
     */
    public void updatePreviewIcon(final int rotation) {
        if (loadThumbnails) {
            new GalleryIconUpdateTask(this, null).execute("");
        }

        if (lastBitmap == null) {
            // Show default gallery icon
            galleryViewModeButton.setImageResource(R.drawable.ic_action_picture_shadow, rotation);
        } else {
            // Rotate the bitmap
            final int angle;
            switch (rotation) {
                case 90:
                    angle = -90;
                    break;
                case -90:
                case 270:
                    angle = 90;
                    break;
                case OrientationEventListener.ORIENTATION_UNKNOWN:
                    // No angle known yet (the handler passes the raw one): drawn unturned, as
                    // rotateButtons does.
                    angle = 0;
                    break;
                default:
                    angle = rotation;
            }
            final Matrix mat = new Matrix();
            mat.setRotate(angle);
            final Bitmap clip = Bitmap.createBitmap(lastBitmap, 0, 0,
                    lastBitmap.getWidth(), lastBitmap.getHeight(), mat, false);
            final BitmapDrawable drawable = new BitmapDrawable(getResources(), clip);

            galleryViewModeButton.setImageDrawable(drawable);
        }
    }

    /** Restore activity to previous state. */
    protected void restoreState(final Bundle savedInstance) {
        Log.d(TAG, String.format("App instance state is being restored... (%s)", getSessionState()));

        if (savedInstance != null) {
            // A bundle without this key sets the account name to null.
            RuntimeSettings.accountName = savedInstance.getString(STATE_ACCOUNT_NAME);

            final String mediaUuidString = savedInstance.getString(STATE_MEDIA_UUID);
            if (mediaUuidString != null && ! mediaUuidString.isEmpty()) {
                mediaUuid = UuidUtils.parse(mediaUuidString);
            }

            final String capturePath = savedInstance.getString(STATE_CAM_FILENAME);
            if (capturePath != null && ! capturePath.isEmpty()) {
                captureFile = new File(capturePath);
            }

            final String audioPath = savedInstance.getString(STATE_ANNOT_FILENAME);
            if (audioPath != null && ! audioPath.isEmpty()) {
                annotationFile = new File(audioPath);
            }

            mediaTimestamp = savedInstance.getString(STATE_MEDIA_TIMESTAMP);

            final String requestMediaUuidString = savedInstance
                    .getString(STATE_ANNOT_REQ_MEDIA_UUID);
            if (requestMediaUuidString != null && ! requestMediaUuidString.isEmpty()) {
                annotationRequestUuid = UuidUtils.parse(requestMediaUuidString);
            }
        }

        controller = SmileStateMachine.getInstance(this);
        controller.restoreInstanceState(savedInstance);
        controller.start();

        Log.d(TAG, String.format("App state after restore attempt is %s", getSessionState()));
    }

    /**
     * Goes through runOnUiThread, so it may be called from any thread.
     */
    public void showToast(final String msg) {
        runOnUiThread(new ToastRunnable(this, msg));
    }

    /**
     * With sendUiQueue, the toast is queued as a SHOW_TOAST message, with the enum ordinal as the
     * message code, and shown when the UI handler processes it. Otherwise it is shown at once.
     */
    public void showMessage(final String msg, final boolean sendUiQueue) {
        if (sendUiQueue) {
            final int type = MainMessageType.SHOW_TOAST.ordinal();
            Message.obtain(getUiHandler(), type, msg).sendToTarget();
        } else {
            showToast(msg);
        }
    }

    /**
     * Clearing lastCaptureFile first stops a finished capture from being persisted or reinserted
     * as leftover in the new session.
     */
    public void startNewSession() {
        Log.i(TAG, "Preparing new session...");
        lastCaptureFile = null;
        createMediaFiles();
        showControls();
    }

    /**
     * captureFile must already be set, by createMediaFiles or by restore. A non-empty file means
     * the picture was already taken, for example before a recreation, so success is reported at
     * once. Otherwise the order runs: flash buttons, window orientation, stall check, icons,
     * preview restart, control relayout on API 17+, then flash and autofocus.
     */
    public void startCameraPreview() {
        cameraPreviewDone = false;
        capturing = false;

        if (captureFile.exists() && captureFile.length() > 0) {
            Log.i(TAG, "File already successfully captured. Skip camera preview.");
            doneCameraPreview(true, false);
        } else {
            Log.i(TAG, "Starting camera preview...");

            updateFlashButtons();
            applyDefaultOrientation(rotation);

            checkCameraStalled();

            // Rotate buttons according to device rotation.
            rotateButtons(rotation);

            // Start a capture preview.
            restartPreview();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                removeControls();
                showControls();
            }
            preview.setCameraFlashMode(flashMode);
            preview.startAutoFocus();
        }
    }

    /**
     * Needs mediaUuid and captureFile set. The recorder's result comes back to onActivityResult
     * under the AUDIO_ANNOTATION_RECORD ordinal. Before API 11 it also receives the screen
     * orientation to lock, derived from the current angle.
     */
    public void startAudioRecording() {
        Log.i(TAG, "Starting audio recording...");

        hideControls();
        audioRecording = true;

        final Context context = getApplicationContext();
        final Intent intent = new Intent(context, AudioRecordActivity.class);
        intent.putExtra("annotation_media_uuid", mediaUuid.toString());
        intent.putExtra("annotation_media_file", captureFile.getAbsolutePath());
        intent.putExtra("annotation_is_requested", true);
        intent.putExtra("annotation_is_audio_output_in_background", true);
        intent.putExtra("annotation_is_update_to_media_store", true);
        intent.putExtra("is_handle_delete_media_request", true);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            final int screenOrientation = ImageUtils.degreesToScreenOrientation(rotation);
            intent.putExtra("lock_device_orientation",
                    screenOrientation);
        }

        startActivityForResult(intent, RequestCode.AUDIO_ANNOTATION_RECORD.ordinal());
    }

    /**
     * Only submission errors reach the catch block. An exception thrown inside the task is kept in
     * the Future, which is discarded here.
     */
    public void finalizeMedia() {
        Log.i(TAG, "Finalizing media...");

        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        final MediaFinalizeRunnable task = new MediaFinalizeRunnable(this, captureFile, mediaUuid);

        try {
            executor.submit(task);
        } catch (Exception e) {
            Log.w(TAG, String.format("Problem finalizing media without audio (%s): %s: [%s, %s]: %s",
                    captureFile.getName(), e.getClass().getName(), e.getCause(), e.getMessage(),
                    e.getStackTrace()));
        }
    }

    public void deleteMedia() {
        Log.i(TAG, "Deleting media...");
        ImageUtils.clearFileCaches(this, captureFile);
    }

    public void viewMediaList() {
        Log.i(TAG, String.format("Viewing media list... (state: %s)", getSessionState()));

        final Context context = getApplicationContext();
        final Intent intent = new Intent(context, GalleryViewActivity.class);
        startActivityForResult(intent, RequestCode.VIEW_MEDIA_LIST.ordinal());
    }

    public void viewNicknamesList() {
        Log.i(TAG, String.format("Viewing nicknames list... (state: %s)", getSessionState()));

        final Context context = getApplicationContext();
        final Intent intent = new Intent(context, NicknamesViewActivity.class);
        startActivityForResult(intent, RequestCode.VIEW_NICKNAMES_LIST.ordinal());
    }

    public void terminateApp() {
        Log.i(TAG, "Terminating Retinet...");
        finish();
        Log.d(TAG, "Terminate done.");
    }

    protected void hideControls() {
        cameraButtonsLayout.setVisibility(View.INVISIBLE);
        bottomControlsLayout.setVisibility(View.INVISIBLE);
    }

    protected void removeControls() {
        cameraButtonsLayout.setVisibility(View.GONE);
        bottomControlsLayout.setVisibility(View.GONE);
    }

    protected void showControls() {
        cameraButtonsLayout.setVisibility(View.VISIBLE);
        bottomControlsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Both files are named with the same new UUID, so the image and its speech file pair up.
     * annotationRequestUuid is left as it was.
     */
    protected void createMediaFiles() {
        mediaUuid = UuidGenerator.getInstance().generate();
        mediaTimestamp = TimestampUtils.formatNow();

        captureFile = ImageUtils.createOutputFile("image-", "jpg", mediaUuid.toString());
        annotationFile = ImageUtils.createOutputFile("speech-", "wav",
                mediaUuid.toString());
    }

    /**
     * An existing preview is just restarted and the controls are shown. A missing one is rebuilt,
     * and that path leaves control visibility unchanged.
     */
    public void restartPreview() {
        if (preview != null) {
            Log.d(TAG, String.format("restartPreview skipped as preview is still valid. Just start preview normally."));
            preview.startPreview();

            showControls();
        } else {
            Log.i(TAG, String.format("restartPreview recreating camera preview..."));
            recreatePreview();
        }
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
        switch (sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                Log.d(TAG, String.format("Acceleromter Sensor accuracy changed (%s: %d)...",
                        sensor, accuracy));
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                Log.d(TAG, String.format("Rotation Vector Sensor accuracy changed (%s: %d)...",
                        sensor, accuracy));
                break;
            default:
                Log.w(TAG, String.format("Unknown Sensor accuracy changed (%s: %d)...", sensor,
                        accuracy));
        }
    }

    /**
     * The request code must be an ordinal of RequestCode, as every request sent from this activity
     * is. The list screens always report CANCEL whatever their result code.
     */
    @Override
    protected void onActivityResult(final int requestCodeIndex, final int resultCode,
                                    final Intent data) {
        final RequestCode requestCode = RequestCode.values()[requestCodeIndex];
        Log.d(TAG, String.format("Activity result gets code %s with result %d",
                requestCode.name(), resultCode));

        switch (requestCode) {
            case VIEW_MEDIA_LIST:
                controller.onMediaEvent(MediaEvent.CANCEL);
                break;

            case VIEW_NICKNAMES_LIST:
                controller.onNicknamesEvent(NicknamesEvent.CANCEL);
                break;

            case AUDIO_ANNOTATION_RECORD:
                final boolean deleteMedia;
                // The delete flag is read only from a cancelled result that carries extras. Any
                // result other than RESULT_OK is passed to the controller as cancelled.
                if (resultCode == Activity.RESULT_CANCELED && data != null && data.getExtras() != null) {
                    deleteMedia = data.getBooleanExtra("is_delete_media", false);
                } else {
                    deleteMedia = false;
                }

                audioRecording = false;
                controller.onAudioRecordingDone(resultCode != Activity.RESULT_OK,
                        deleteMedia);
                break;

            case EDIT_PREFERENCES:
                // Prepare new media files and clear cached album info.
                createMediaFiles();
                MediaStoreAlbums.clearAlbums();
                break;

            default:
                break;
        }

        // Called after the switch for every code, including the ones handled above.
        super.onActivityResult(requestCodeIndex, resultCode, data);
    }

    /**
     * Back handling is left entirely to the controller; super is not called, so the activity
     * closes only if the controller makes it.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "Back key press detected...");
        controller.onBackPressed();
    }

    /**
     * The capturing flag ignores taps while a picture is pending. A takePicture that fails to
     * start resets it so the user can tap again. Otherwise it stays set until the next
     * startCameraPreview. With no usable camera, a failed result is reported, which shows a toast
     * and drops the preview.
     */
    public void onClickCameraCapture(View v) {
        if (! capturing) {
            if (preview != null && preview.getCameraInstance() != null) {
                preview.setIsTakingPicture(true);
                preview.cancelAutoFocus();

                capturing = true;
                preview.setCameraRotation(rotation);
                // Auto-rotate off means the orientation is locked during capture.
                final boolean lockOrientation = Settings.System.getInt(getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 0) == 0;

                applyDisplayRotation(lockOrientation);

                // Now really take picture.
                final boolean initiatedOk = preview.takePicture(null, null,
                        pictureCallback);
                if (! initiatedOk) {
                    capturing = false;
                }
            } else {
                Log.e(TAG, "Camera preview object becomes invalid. No capture performed.");
                doneCameraPreview(false, false);
            }
        }
    }


    /**
     * Moves to the next flash mode through flashModeCycler, falling back to OFF on null. When
     * leaving TORCH on a device whose manufacturer string is "Unknown", the camera is stopped and
     * a new preview is built with the new mode. Otherwise AUTO is applied first and then the new
     * mode.
     */
    public void onClickCameraFlashMode(View v) {
        Log.i(TAG, String.format("User pressed camera flash mode button (starting camera ID %d)...", cameraId));

        final FlashMode orig = flashMode;
        flashMode = flashModeCycler.resolveMode(flashMode);

        if (flashMode == null) {
            Log.w(TAG, "Camera flash mode is unexpectedly invalid. Reset it to off.");
            flashMode = FlashMode.OFF;
        }

        flashModeButton.setImageResource(getFlashModeIcon());
        if (orig == FlashMode.TORCH) {
            if (Build.MANUFACTURER.equalsIgnoreCase("Unknown")) {
                releaseCamera();
                preview = null;
                restartPreviewOnResume();
                return;
            } else {
                preview.setCameraFlashMode(FlashMode.AUTO);
            }
        }

        preview.setCameraFlashMode(flashMode);
        Log.i(TAG, String.format("User pressed camera flash mode button changed to %s", flashMode.name()));
    }

    /**
     * Switch to another camera.
     */
    public void onClickCameraSwitch(View v) {
        Log.i(TAG, String.format("User pressed camera switch button (starting camera ID %d)...", cameraId));

        // recreatePreview must follow so the new preview opens the new camera id. The flash button
        // state below repeats updateFlashButtons for the chosen camera.
        cameraId = ImageUtils.otherCameraId(cameraId);

        recreatePreview();
        // flashModeCycler was given the id at construction and is told of the change here.
        flashModeCycler.setCameraId(cameraId);
        flashModeButton.setImageResource(getFlashModeIcon());

        final boolean isRear = cameraId == Camera.CameraInfo.CAMERA_FACING_BACK;
        flashModeButton.setEnabled(isRear);

        if (flashModeButton.getVisibility() != View.GONE) {
            flashModeButton.setVisibility(isRear ? View.VISIBLE : View.INVISIBLE);
        }

        preview.setCameraFlashMode(flashMode);
    }

    public void onClickHelp(View v) {
        final Intent helpActivity = new Intent(getApplicationContext(), HelpActivity.class);
        // The menu item's id doubles as the help key passed to HelpActivity.
        helpActivity.putExtra("help_res_id", R.id.action_help_main);
        startActivity(helpActivity);
    }

    public void onClickSearch(View v) {
        onSearchRequested();
    }

    /**
     * The result arrives in onActivityResult as EDIT_PREFERENCES, which starts new media files and
     * clears the album cache.
     */
    public void onClickSettings(View v) {
        startActivityForResult(new Intent(this, SettingsActivity.class),
            RequestCode.EDIT_PREFERENCES.ordinal());
    }

    /**
     * Both tabs go through navigateTo, so the camera preview is stopped and the controller
     * receives the request code.
     */
    public void onClickViewExtraNicknamesList(View v) {
        Log.i(TAG, "User pressed view extra nicknames list tab button...");
        navigateTo(RequestCode.VIEW_NICKNAMES_LIST);
    }

    public void onClickViewMediaList(View v) {
        Log.i(TAG, "User pressed view media list tab button...");
        navigateTo(RequestCode.VIEW_MEDIA_LIST);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, String.format("On configuration changed (%s)...", getSessionState()));
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The order matters: the layout comes before bindViews, settings load before restoreState so a
     * saved bundle can override the account name, and the rear camera is set before the controller
     * starts. No preview is built here; onResume creates it. Any leftover capture from a previous
     * run is inserted into the media store before the service starts.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.d(TAG, String.format("App is being created... (%s)", getSessionState()));
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate setting layout...");
        setContentView(R.layout.activity_main);
        Log.d(TAG, "onCreate set layout...");
        new EulaDialog(this).showEulaIfNeeded();
        galleryIconSize = getResources().getDimensionPixelSize(R.dimen.gallery_icon_size);

        loadSettings();
        bindViews();

        if (Camera.getNumberOfCameras() == 1 && getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
        }
        // Every new instance starts on the rear camera, and the cycler is told so it matches the
        // buttons.
        cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        flashModeCycler.setCameraId(cameraId);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        controller = SmileStateMachine.getInstance(this);
        restoreState(savedInstanceState);

        insertLeftoverCapture();

        Log.d(TAG, "onCreate starting MediaHunterService");
        startMediaHunter();

        Log.d(TAG, "onCreate completed.");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Tears down the listeners, sensors, executor, camera, recorder and controller. The static
     * preview and executor are cleared so the next instance rebuilds them. After this,
     * getSessionState returns null.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, String.format("App is being destroyed... (%s)", getSessionState()));

        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }

        unregisterSensors();
        sensorManager = null;

        if (executor != null) {
            executor.shutdown();
            executor = null;
        }

        releaseCamera();

        preview = null;
        Preview.releaseCameraHolder();
        AudioCaptureRecorder.releaseRecorder();
        AudioCaptureRecorder.shutdownExecutor();
        controller.destroy();
        controller = null;

        super.onDestroy();
        Log.d(TAG, "App has been destroyed.");
    }

    /**
     * Returns true for every item, handled or not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                onClickSettings(null);
                break;
            case R.id.action_help_main:
                onClickHelp(null);
                break;
            case R.id.action_search:
                onSearchRequested();
                break;
        }

        return true;
    }

    /**
     * The camera stays open during a capture so the pending picture callback can finish. The
     * requested orientation is handed back to the user's preference while paused.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected void onPause() {
        Log.d(TAG, String.format("App is being paused... (%s)", getSessionState()));

        unregisterSensors();

        if (! capturing) {
            releaseCamera();
        }

        if (mediaObserver != null) {
            getContentResolver().unregisterContentObserver(mediaObserver);
            mediaObserver = null;
        }

        if (orientationListener != null) {
            orientationListener.disable();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        }

        resumed = false;
        super.onPause();
    }

    @Override
    protected void onRestart() {
        Log.d(TAG, String.format("App is being restarted... (%s)", getSessionState()));
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstance) {
        Log.d(TAG, String.format("App is being restored for instance state... (%s)", getSessionState()));
        super.onRestoreInstanceState(savedInstance);
    }

    /**
     * resumed is set before super.onResume. audioRecording is cleared because a return from the
     * recorder comes through here. A camera restart failure is only logged, so the rest of resume
     * still runs. The media-store observer is registered once per resume and follows descendant
     * URIs of external images, delivering changes on the main thread.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, String.format("App is being resumed... (%s)", getSessionState()));
        resumed = true;

        audioRecording = false;
        super.onResume();

        if (orientationListener != null) {
            orientationListener.enable();
        }
        registerSensors();

        try {
            restartPreviewOnResume();
        } catch (Exception e) {
            Log.w(TAG, String.format("Camera restart problem on activity resume. (Cause: %s)",
                    e.getCause()));
            e.printStackTrace();
        }

        if (preview != null) {
            preview.refreshPreviewSize();
        }

        applyDefaultOrientation(rotation);

        if (mediaObserver == null) {
            mediaObserver = new MediaChangeObserver(this, new Handler());
            final ContentResolver resolver = getContentResolver();
            final Uri mediaStoreUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            resolver.registerContentObserver(mediaStoreUri, true, mediaObserver);
        }
    }

    /**
     * The controller saves first. Null session fields are left out, so restoreState keeps its
     * defaults for them.
     */
    @Override
    protected void onSaveInstanceState(final Bundle savedInstance) {
        Log.d(TAG, String.format("App is being saved for instance state... (%s)", getSessionState()));

        controller.saveInstanceState(savedInstance);

        savedInstance.putString(STATE_ACCOUNT_NAME, RuntimeSettings.accountName);
        if (mediaUuid != null) {
            savedInstance.putString(STATE_MEDIA_UUID, mediaUuid.toString());
        }
        if (captureFile != null) {
            savedInstance.putString(STATE_CAM_FILENAME, captureFile.getAbsolutePath());
        }
        if (annotationFile != null) {
            savedInstance.putString(STATE_ANNOT_FILENAME, annotationFile.getAbsolutePath());
        }
        if (mediaTimestamp != null) {
            savedInstance.putString(STATE_MEDIA_TIMESTAMP, mediaTimestamp);
        }
        if (annotationRequestUuid != null) {
            savedInstance.putString(STATE_ANNOT_REQ_MEDIA_UUID, annotationRequestUuid.toString());
        }

        super.onSaveInstanceState(savedInstance);
    }

    /**
     * Sensor events are dropped until a preview exists and has finished autofocus, so a refocus in
     * progress is never restarted.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (preview != null && preview.isAutoFocusCompleted()) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    handleAccelerometer(event);
                    break;
                case Sensor.TYPE_ROTATION_VECTOR:
                    handleRotationVector(event);
                    break;
                default:
                    Log.w(TAG, String.format("Unknown Sensor changed (values: %s)...", event.values));
            }
        }
    }

    @Override
    protected void onStart() {
        Log.d(TAG, String.format("App is being started... (%s)", getSessionState()));
        super.onStart();
    }

    /**
     * Saves settings, then stops and drops the preview. The next onResume builds a new one through
     * restartPreview.
     */
    @Override
    protected void onStop() {
        Log.d(TAG, String.format("App is being stopped... (%s)", getSessionState()));

        saveSettings();

        releaseCamera();

        preview = null;

        super.onStop();
    }

    public final Handler getUiHandler() {
        return uiHandler;
    }

    /**
     * Null before onCreate assigns the controller and after onDestroy, so early and late log lines
     * show a null state.
     */
    public final SmileState getSessionState() {
        return controller != null ? controller.getState() : null;
    }

    /**
     * Called on every onCreate. A service that is already running gets the start request again
     * instead of a second copy.
     */
    public void startMediaHunter() {
        final Intent intent = new Intent(getBaseContext(), MediaHunterService.class);
        startService(intent);
    }
}
