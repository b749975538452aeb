/*
 * Robolectric tests drive MainActivity's camera screen with stub shadows in place for the camera,
 * display, MediaStore and microphone. They check capture, the hand-off to the voice-note screen,
 * flash and camera switching, touch focus and zoom, the gallery thumbnail and navigation. setUp
 * installs the stubs and marks the EULA accepted before building the activity, so the first start
 * already sees them. The capture and answerVoiceNote helpers act out the round trip to
 * AudioRecordActivity: they pause the camera screen, run the voice screen to its finish and feed
 * its result back before resuming. Two nested shadows replace SensorManager and SearchManager only
 * in the tests that name them.
 */
package com.lorsalix.retinet.smile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.lorsalix.retinet.camera.Preview;
import com.lorsalix.retinet.nicknames.NicknamesViewActivity;
import com.lorsalix.retinet.ui.widget.RotateImageButton;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import stubs.DeviceCamera;
import stubs.DisplaySurfaceView;
import stubs.MediaStoreProvider;
import stubs.ToneMicrophone;
import unnamed.MediaStoreHelper;
import unnamed.RequestCode;
import unnamed.SmileState;
import unnamed.XmpImageFile;

/** The camera screen (J3-J10): MainActivity with a camera, a display and MediaStore in place. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceCamera.class, DisplaySurfaceView.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainCameraTest {

    // Tests that rebuild the activity reassign this, so tearDown always acts on the latest
    // controller.
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Installed before buildActivity, so the activity's first create and resume already find
        // the stubs.
        DeviceCamera.install(RuntimeEnvironment.getApplication());
        MediaStoreProvider.install();
        ToneMicrophone.install();
        // The EULA of this version was accepted on an earlier start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("eula_1", true).commit();
        // setup() runs create, start, post-create, resume and makes the window visible in one
        // call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Ten 50 ms looper steps let work the activity posted during startup run before any test
        // starts.
        idle(500);
    }

    @After
    public void tearDown() {
        // A test may already have destroyed the activity, as aDeviceWithoutFlash does with its
        // first instance before rebuilding; the guard skips the lifecycle calls then.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    // Advances the main looper's simulated clock in 50 ms steps, rounding up: 300 gives six steps,
    // 120 gives three (150 ms), and 0 gives none.
    private static void idle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            SystemClock.sleep(0);
        }
    }

    /** Runs the main looper until the condition holds; worker threads run in real time. */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, because the worker threads being waited for run in real
        // time, not on the simulated clock.
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked first, so if it already holds the looper is not run at all.
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Real sleep lets worker threads make progress, then 50 ms of simulated looper time
            // delivers anything they posted to the main thread.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private void click(int id) {
        // performClick returns true only when a click listener handled the event, so a button
        // without a handler fails here.
        assertTrue(activity.findViewById(id).performClick());
        idle(300);
    }

    private static int iconOf(RotateImageButton button) {
        // Reads the resource id the drawable was inflated from; a runtime-built thumbnail bitmap
        // has a different value, which is how the gallery test notices the swap.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** Presses the capture button and returns the voice-note intent the app sends. */
    private Intent capture() {
        click(R.id.imagebutton_capture);
        // This call takes the entry off the shadow's queue of started activities, so each capture
        // sees only the intent its own click produced.
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("the voice-note screen opens", next);
        assertEquals(AudioRecordActivity.class.getName(), next.intent.getComponent().getClassName());
        // The request code is the ordinal of the RequestCode enum constant, not a fixed number.
        assertEquals(RequestCode.AUDIO_ANNOTATION_RECORD.ordinal(), next.requestCode);
        return next.intent;
    }

    /** Runs the voice-note screen for the intent, presses a button and returns its result to the camera. */
    private AudioRecordActivity answerVoiceNote(Intent intent, String button) throws Exception {
        // The camera screen is paused and stopped, as it would be when the voice screen covers it.
        controller.pause().stop();
        ActivityController<AudioRecordActivity> voice = Robolectric.buildActivity(AudioRecordActivity.class, intent).setup();
        ArrayList<View> found = new ArrayList<>();
        // Matching on text or content description lets the button be found whether its label is
        // visible text or an icon description.
        voice.get().getWindow().getDecorView().findViewsWithText(found, button, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
        assertFalse(button, found.isEmpty());
        found.get(0).performClick();
        idle(300);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Some buttons, such as Delete, raise a confirmation dialog; its positive button is
        // pressed only when one is actually showing.
        if (confirm != null && confirm.isShowing()) {
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Finishing can follow work on another thread, so this polls instead of idling for a fixed
        // time.
        waitFor("the voice-note screen to finish", () -> voice.get().isFinishing());
        voice.pause().stop().destroy();
        // onActivityResult is delivered after restart and start but before resume, in the order
        // the platform uses when returning from a result.
        controller.restart().start();
        shadowOf(activity).callOnActivityResult(RequestCode.AUDIO_ANNOTATION_RECORD.ordinal(),
                shadowOf(voice.get()).getResultCode(), shadowOf(voice.get()).getResultIntent());
        controller.resume();
        idle(300);
        // The finished voice activity is returned so callers can check its result code and result
        // intent.
        return voice.get();
    }

    private static boolean inMediaStore(File file) {
        // try-with-resources accepts a null resource and simply skips close(), so a null cursor
        // reaches the null check below.
        try (Cursor cursor = MediaStoreHelper.queryByFile(RuntimeEnvironment.getApplication().getContentResolver(), file)) {
            return cursor != null && cursor.getCount() > 0;
        }
    }

    @Test
    public void captureWritesARealJpegInTheAlbumAndOpensTheVoiceNote() throws Exception {
        // The screen starts in preview, before any capture.
        assertEquals(SmileState.CAMERA_PREVIEW, activity.getSessionState());
        Intent voice = capture();
        // The voice intent carries the picture path and its UUID as string extras.
        File file = new File(voice.getStringExtra("annotation_media_file"));
        UUID uuid = UUID.fromString(voice.getStringExtra("annotation_media_uuid"));
        assertEquals("image-" + uuid + ".jpg", file.getName());
        assertEquals("Smile", file.getParentFile().getName());
        assertEquals("Pictures", file.getParentFile().getParentFile().getName());
        byte[] jpeg = Files.readAllBytes(file.toPath());
        // A JPEG always begins with the start-of-image marker FF D8.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // inJustDecodeBounds fills in outWidth and outHeight without decoding any pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        assertEquals("the highest supported size", 1600, bounds.outWidth);
        assertEquals(1200, bounds.outHeight);
        // The session stays in the recording state while the voice-note screen is pending.
        assertEquals(SmileState.RECORDING_AUDIO, activity.getSessionState());
    }

    @Test
    public void skipKeepsThePictureWithItsUuidAndPreparesTheNextShot() throws Exception {
        Intent voice = capture();
        File file = new File(voice.getStringExtra("annotation_media_file"));
        AudioRecordActivity skipped = answerVoiceNote(voice, activity.getString(R.string.button_skip_annotation));
        // Skipping reports RESULT_CANCELED but still returns a result intent, without the UUID
        // extra.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(skipped).getResultCode());
        assertNull(shadowOf(skipped).getResultIntent().getStringExtra("annotation_media_uuid"));
        assertTrue(ShadowToast.showedToast("Audio annotation skipped..."));
        // The picture reaches MediaStore asynchronously, so the test polls for it.
        waitFor("the picture in MediaStore", () -> inMediaStore(file));
        // The UUID written into the file's XMP metadata must match the one sent to the voice
        // screen, and skipping stores no speech stream.
        assertEquals(voice.getStringExtra("annotation_media_uuid"), new XmpImageFile(file).getUuid().toString());
        assertNull(new XmpImageFile(file).getSpeechStream());
        assertEquals(SmileState.CAMERA_PREVIEW, activity.getSessionState());
        Intent next = capture();
        // The next shot must get a fresh file path rather than reuse the skipped one.
        assertNotEquals(file.getPath(), next.getStringExtra("annotation_media_file"));
    }

    @Test
    public void deleteRemovesThePicture() throws Exception {
        Intent voice = capture();
        File file = new File(voice.getStringExtra("annotation_media_file"));
        assertTrue(file.exists());
        // Delete also reports RESULT_CANCELED; what sets it apart from skip is that the file and
        // its MediaStore entry are gone.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(answerVoiceNote(voice, "Delete")).getResultCode());
        // Lets the deletion, which finishes after the result is handled, complete before the
        // checks.
        idle(500);
        assertFalse(file.exists());
        assertFalse(inMediaStore(file));
        assertEquals(SmileState.CAMERA_PREVIEW, activity.getSessionState());
    }

    @Test
    public void flashCyclesThroughTheBackCameraModesAndItsIconFollows() {
        RotateImageButton flash = (RotateImageButton) activity.findViewById(R.id.imagebutton_camera_flash_mode);
        assertEquals(View.VISIBLE, flash.getVisibility());
        // The cycle begins at "on", so the back camera starts in "off"; five clicks bring it back
        // to "off". modes[i] and icons[i] belong together.
        String[] modes = {"on", "auto", "red-eye", "torch", "off"};
        int[] icons = {R.drawable.ic_action_flash_on_shadow, R.drawable.ic_action_flash_automatic_shadow,
                R.drawable.ic_action_flash_red_eye_shadow, R.drawable.ic_action_flash_torch_shadow,
                R.drawable.ic_action_flash_off_shadow};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.imagebutton_camera_flash_mode);
            assertEquals(modes[i], Preview.getCamera().getParameters().getFlashMode());
            assertEquals(icons[i], iconOf(flash));
        }
    }

    @Test
    public void aDeviceWithoutFlashHasNoFlashButton() {
        controller.pause().stop().destroy();
        // The feature flag is changed between destroying the old activity and building the new
        // one, so the new onCreate reads it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(500);
        assertEquals(View.GONE, activity.findViewById(R.id.imagebutton_camera_flash_mode).getVisibility());
        // The spacer next to the flash button is hidden as well, so no gap is left.
        assertEquals(View.GONE, activity.findViewById(R.id.view_camera_flash_mode_padding).getVisibility());
    }

    @Test
    public void aNewScreenAfterTheFrontCameraCyclesTheBackCameraModes() {
        // Leaves the front camera selected, then discards this screen; the new screen must still
        // offer the full back-camera cycle starting at "on".
        click(R.id.imagebutton_camera_switch);
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(500);
        for (String mode : new String[] {"on", "auto", "red-eye", "torch", "off"}) {
            click(R.id.imagebutton_camera_flash_mode);
            assertEquals(mode, Preview.getCamera().getParameters().getFlashMode());
        }
    }

    /** A platform whose rotation-vector conversion takes no more than four values, as some do. */
    @Implements(SensorManager.class)
    public static class FourValueRotation extends ShadowSensorManager {
        @ForType(SensorManager.class)
        interface Real {
            @Static @Direct
            void getRotationMatrixFromVector(float[] matrix, float[] vector);
        }

        @Implementation
        protected static void getRotationMatrixFromVector(float[] matrix, float[] vector) {
            // Vectors of up to four values pass through; five or more throw, as on platforms that
            // accept only four.
            if (vector.length > 4) {
                throw new IllegalArgumentException("R or rotationVector have incorrect sizes");
            }
            reflector(Real.class).getRotationMatrixFromVector(matrix, vector);
        }
    }

    @Test
    @Config(shadows = FourValueRotation.class)
    public void aFiveValueRotationVectorIsTrimmedAndAHalfTurnRefocuses() {
        Preview preview = (Preview) ((android.view.ViewGroup) activity.findViewById(R.id.layout_preview)).getChildAt(0);
        // As after a finished focus pass; the sensors are read only then.
        preview.setIsAutoFocusCompleted(true);
        // Half a turn about the vertical axis, with the heading accuracy as fifth value.
        activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
                .setValues(new float[] {0, 0, 1, 0, 0}).build());
        // Getting here means onSensorChanged did not throw, so the activity passed no more than
        // four values on; the cleared flag shows the half turn started a new focus pass.
        assertFalse("a new focus pass started", preview.isAutoFocusCompleted());
    }

    @Test
    public void switchReopensTheOtherCameraAndHidesTheFlash() {
        // The back camera object is kept to prove the switch opens a different Camera.
        Camera back = Preview.getCamera();
        click(R.id.imagebutton_camera_switch);
        assertNotEquals(back, Preview.getCamera());
        // The check assumes camera ids equal the facing constants, back 0 and front 1, as in the
        // stub.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        // INVISIBLE keeps the button's space in the layout, unlike the GONE used on a device with
        // no flash at all.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imagebutton_camera_flash_mode).getVisibility());
        click(R.id.imagebutton_camera_switch);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imagebutton_camera_flash_mode).getVisibility());
        // A third click returns to the front camera for the orientation check.
        click(R.id.imagebutton_camera_switch);
        DeviceCamera.holdUpright(activity);
        Bitmap front = BitmapFactory.decodeFile(capture().getStringExtra("annotation_media_file"));
        // Compares the blue of a pixel two in from the top-left corner with one three rows above
        // the bottom.
        assertTrue("the front camera's picture is upright, sky at the top",
                Color.blue(front.getPixel(2, 2)) < Color.blue(front.getPixel(2, front.getHeight() - 3)));
    }

    @Test
    public void tapSetsTheFocusAreaAndPinchZooms() {
        Preview preview = (Preview) ((android.view.ViewGroup) activity.findViewById(R.id.layout_preview)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // Both pointers start at the same spot, with a touch size of 20; single-pointer events use
        // only the first.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = 40;
            at[i].y = 60;
            at[i].touchMajor = 20;
            at[i].touchMinor = 20;
        }
        // obtain takes down time, event time, action, pointer count, properties, coordinates, then
        // meta state, button state, x and y precision, device, edge flags, source and flags.
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        Camera.Area area = Preview.getCamera().getParameters().getFocusAreas().get(0);
        // The focus rectangle's left edge is the view x of 30 (ten pixels left of the tap at 40)
        // mapped onto the camera's -1000..1000 range: at width 480, 60000 / 480 = 125, giving
        // -875.
        assertEquals(30 * 2000 / preview.getWidth() - 1000, area.rect.left);
        // A single tap sets focus only and leaves the zoom at 0.
        assertEquals(0, Preview.getCamera().getParameters().getZoom());

        // Two fingers moving apart.
        at[0].x = 100; at[0].y = 200; at[1].x = 140; at[1].y = 200;
        t = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // The pointer index goes in the action's upper bits: index 1 shifted by
        // ACTION_POINTER_INDEX_SHIFT (8) gives 256, OR POINTER_DOWN (5) gives 261.
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // Each step moves both fingers 8 px outward; after ten steps they are at 20 and 220, so
        // the span grows from 40 to 200.
        for (int step = 1; step <= 10; step++) {
            at[0].x = 100 - 8 * step;
            at[1].x = 140 + 8 * step;
            preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 + 20 * step, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The second finger lifts first, then the first one ends the gesture.
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 310, MotionEvent.ACTION_UP, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        assertTrue("zoomed in", Preview.getCamera().getParameters().getZoom() > 0);
    }

    @Test
    public void galleryButtonShowsTheNewestPictureAsASquare() throws Exception {
        // The same Pictures/Smile album the capture test checks.
        File album = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "Smile");
        // Red older and green newer pictures, stamped one and two seconds ahead of now so the
        // newer one is clearly the most recent.
        File older = picture(album, "older.jpg", 0xFF0000, 1000);
        File newer = picture(album, "newer.jpg", 0x00FF00, 2000);
        MediaStoreProvider.scan(activity.getContentResolver(), older);
        MediaStoreProvider.scan(activity.getContentResolver(), newer);
        RotateImageButton gallery = (RotateImageButton) activity.findViewById(R.id.imagebutton_gallery_view_mode);
        // Waits until the icon is no longer the default picture drawable, meaning the thumbnail
        // has loaded.
        waitFor("the thumbnail", () -> iconOf(gallery) != R.drawable.ic_action_picture_shadow);
        Bitmap icon = ((BitmapDrawable) gallery.getDrawable()).getBitmap();
        int size = activity.getResources().getDimensionPixelSize(R.dimen.gallery_icon_size);
        assertEquals(size, icon.getWidth());
        assertEquals(size, icon.getHeight());
        int centre = icon.getPixel(size / 2, size / 2);
        // Loose bounds allow for JPEG loss while still telling green apart from red.
        assertTrue("green, the newest", Color.green(centre) > 200 && Color.red(centre) < 60);
    }

    // Writes a solid 160 × 120 JPEG with desktop ImageIO and sets its modified time to now plus
    // the given offset in milliseconds.
    private static File picture(File folder, String name, int rgb, long modified) throws Exception {
        folder.mkdirs();
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 160; x++) {
            for (int y = 0; y < 120; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        File file = new File(folder, name);
        ImageIO.write(image, "jpg", file);
        file.setLastModified(System.currentTimeMillis() + modified);
        return file;
    }

    /** Records what the system search UI is asked for. */
    @Implements(SearchManager.class)
    public static class SearchUi extends ShadowSearchManager {
        /**
         * Holds the launch activity from the latest startSearch call so the test can read it after
         * the click.
         */
        static ComponentName launchedFrom;

        @Implementation
        protected void startSearch(String query, boolean select, ComponentName launchActivity, Bundle data, boolean global) {
            launchedFrom = launchActivity;
        }
    }

    @Test
    @Config(shadows = SearchUi.class)
    public void buttonsAndMenuOpenTheirScreensAndBackLeaves() throws Exception {
        // Each row pairs a button id with the activity class its click must start.
        Object[][] buttons = {
                {R.id.imagebutton_gallery_view_mode, GalleryViewActivity.class},
                {R.id.imagebutton_nicknames, NicknamesViewActivity.class},
                {R.id.imagebutton_settings, SettingsActivity.class},
                {R.id.imagebutton_help, HelpActivity.class},
        };
        for (Object[] button : buttons) {
            click((Integer) button[0]);
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(((Class<?>) button[1]).getName(), next.intent.getComponent().getClassName());
            if (button[1] == HelpActivity.class) {
                assertEquals(R.id.action_help_main, next.intent.getIntExtra("help_res_id", 0));
            }
            // A negative request code marks a plain start, which gets no result; only screens
            // started for a result are answered.
            if (next.requestCode >= 0) {
                // A cancelled result with no data stands for the user backing out, after which the
                // screen must be back in preview.
                shadowOf(activity).callOnActivityResult(next.requestCode, Activity.RESULT_CANCELED, null);
                idle(300);
            }
            assertEquals(SmileState.CAMERA_PREVIEW, activity.getSessionState());
        }
        click(R.id.imagebutton_search);
        assertEquals(activity.getComponentName(), SearchUi.launchedFrom);
        // The manifest's default-searchable metadata names the activity that serves searches from
        // this screen.
        assertEquals(".SearchViewActivity", activity.getPackageManager().getActivityInfo(activity.getComponentName(),
                PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable"));
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_help_main));
        assertEquals(R.id.action_help_main, shadowOf(activity).getNextStartedActivity().getIntExtra("help_res_id", 0));

        // Back from the preview finishes the activity rather than moving to another screen.
        activity.onBackPressed();
        idle(300);
        assertTrue(activity.isFinishing());
    }
}
