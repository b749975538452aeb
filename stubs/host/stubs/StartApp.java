/*
 * The start command, host part only (not a stand-in, and not a test: surefire skips it unless
 * asked for). It runs the app the way Android does: the device stand-ins of stubs/ are put in
 * place (permissions granted, cameras and display, MediaStore, microphone, the recognition and
 * Drive replacement servers on 127.0.0.1), the launcher activity SplashScreenActivity is started,
 * and this class plays the system's part: it starts the activities the app starts, hands results
 * back to the caller, and lets the app settle. The device is held upright. The user's part is a tap on each screen's way on
 * (close the welcome, "No" to the upload opt-in, OK to the EULA, the capture button, Skip on the
 * voice note). Each screen the app shows (with its dialog) is written to target/screens/NN-name.png.
 *   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.lorsalix.retinet.smile.R;
import com.lorsalix.retinet.smile.SplashScreenActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceCamera.class, DisplaySurfaceView.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final Deque<ActivityController<? extends Activity>> tasks = new ArrayDeque<>();
    private final Deque<Integer> requestCodes = new ArrayDeque<>();
    private final File screens = new File("target/screens");
    private byte[] lastShot = new byte[0];
    private int shots = 0;
    private Dialog answered = null;

    @Test
    public void run() throws Exception {
        if (System.getenv("STARTAPP_LOG") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);
        DeviceCamera.install(app);
        MediaStoreProvider.install();
        ToneMicrophone.install();
        RecognitionServer recognition = new RecognitionServer().start();
        DriveServer drive = DriveServer.start(Files.createTempDirectory("drive").toFile());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("recognition_server_url", recognition.getUrl())
                .putString("drive_root_url", drive.rootUrl()).commit();
        screens.mkdirs();
        for (File old : screens.listFiles()) {
            old.delete();
        }
        try {
            launch(Robolectric.buildActivity(SplashScreenActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)), -1);
            settle(500);                                                  // splash
            settle(3000);                                                 // welcome
            tap(top().findViewById(R.id.imagebutton_close_welcome));
            answer(DialogInterface.BUTTON_NEGATIVE);                      // upload opt-in: No
            answer(DialogInterface.BUTTON_POSITIVE);                      // EULA: OK
            DeviceCamera.holdUpright(app);
            settle(500);
            tap(top().findViewById(R.id.imagebutton_capture));
            settle(1000);
            ArrayList<View> skip = new ArrayList<>();
            top().getWindow().getDecorView().findViewsWithText(skip,
                    top().getString(R.string.button_skip_annotation), View.FIND_VIEWS_WITH_TEXT);
            tap(skip.isEmpty() ? null : skip.get(0));                     // voice note: Skip
            settle(2000);
        } finally {
            recognition.stop();
            drive.stop();
        }
        System.out.println("StartApp: " + shots + " screens in " + screens.getAbsolutePath());
    }

    private Activity top() {
        if (tasks.isEmpty()) {
            throw new IllegalStateException("The app shows no screen any more");
        }
        return tasks.peek().get();
    }

    private void launch(ActivityController<? extends Activity> controller, int requestCode) {
        if (!tasks.isEmpty()) {
            tasks.peek().pause().stop();
        }
        tasks.push(controller);
        requestCodes.push(requestCode);
        controller.setup();
    }

    private void tap(View view) {
        if (view != null && view.isShown()) {
            view.performClick();
        }
        settle(500);
    }

    /** Presses a button of the dialog on top, if one is showing and not answered yet. */
    private void answer(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing() && dialog != answered) {
            answered = dialog;
            ((AlertDialog) dialog).getButton(which).performClick();
        }
        settle(500);
    }

    /** Runs the main looper for the given time, the system's work in between, and a shot. */
    private void settle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            system();
        }
        shot();
    }

    /** Starts what the app started; ends what finished and hands its result to its caller. */
    private void system() {
        while (!tasks.isEmpty()) {
            ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
            if (started != null) {
                Intent intent = started.intent;
                if (intent.getComponent() == null) {
                    intent.setComponent(intent.resolveActivity(top().getPackageManager()));
                }
                shot();
                if (top().isFinishing()) {
                    tasks.pop().pause().stop().destroy();
                    requestCodes.pop();
                }
                try {
                    launch(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Activity.class), intent), started.requestCode);
                } catch (ClassNotFoundException | NullPointerException e) {
                    System.out.println("StartApp: no activity for " + intent);
                }
                continue;
            }
            if (!top().isFinishing()) {
                break;
            }
            shot();
            ActivityController<? extends Activity> done = tasks.pop();
            int requestCode = requestCodes.pop();
            ShadowActivity finished = shadowOf(done.get());
            done.pause().stop().destroy();
            if (!tasks.isEmpty()) {
                tasks.peek().restart().start();
                if (requestCode >= 0) {
                    shadowOf(top()).callOnActivityResult(requestCode, finished.getResultCode(),
                            finished.getResultIntent());
                }
                tasks.peek().resume();
            }
        }
    }

    private static Object owner(Dialog dialog) {
        android.content.Context context = dialog.getContext();
        while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    /** Writes the screen on top (the activity with its dialog) when it has changed. */
    private void shot() {
        if (tasks.isEmpty()) {
            return;
        }
        View decor = top().getWindow().getDecorView();
        if (decor.getWidth() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && owner(dialog) == top()) {
            View view = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((decor.getWidth() - view.getWidth()) / 2f, (decor.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
        }
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        if (!Arrays.equals(png.toByteArray(), lastShot)) {
            lastShot = png.toByteArray();
            String name = String.format("%02d-%s%s.png", ++shots, top().getClass().getSimpleName(),
                    dialog != null && dialog.isShowing() && owner(dialog) == top() ? "-dialog" : "");
            try (FileOutputStream out = new FileOutputStream(new File(screens, name))) {
                out.write(lastShot);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
