/*
 * Base activity for media viewers that handles three things: the control layouts, audio annotation
 * recording, and a background refresh loop. Touches and clicks toggle the top and bottom layouts
 * with animations. Each one also re-arms a 5-second auto-hide on the main-thread handler, except
 * in selection mode, where the controls stay put. Audio recording first checks that the media
 * file's embedded UUID agrees with the annotation record, then asks for confirmation or starts the
 * recorder activity, whose result sets the record's audio flags. On pre-Jelly Bean devices
 * onCreate starts a static invalidate thread shared by all instances, and invalidateLoop waits on
 * a static lock and calls onInvalidate while invalidateSignal is set.
 */
package com.lorsalix.retinet.smile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ListPopupWindow;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsalix.retinet.annotation.contentprovider.AnnotationContentProvider;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.AnnotationEntry;
import unnamed.MediaViewRefreshTask;
import unnamed.SuggestionPopup;
import unnamed.DeviceUtils;
import unnamed.MediaContentObserver;
import unnamed.MediaInvalidateTask;
import unnamed.MediaOptionsListener;
import unnamed.MediaResetListener;
import unnamed.MediaToastTask;
import unnamed.RequestCode;
import unnamed.StringUtils;
import unnamed.SuggestionAdapter;
import unnamed.XmpImageFile;

/**
 * Base class for media view (e.g. image view or video view) activities.
 */
public abstract class AbstractMediaViewActivity extends ActionBarActivity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Static, so one invalidate thread is shared by every instance; onCreate starts it only while
     * it is null, and onDestroy interrupts it and clears it.
     */
    protected static Thread invalidateThread = null;

    // Used to make background thread wait.
    private static Object waitLock = new Object();

    // Annotation database corresponding to this photo.
    public AnnotationEntry annotationRecord = null;

    // Main menu items.
    protected MenuItem editMenuItem;
    protected MenuItem saveMenuItem;
    protected MenuItem shareMenuItem;
    protected MenuItem cancelMenuItem;

    protected LinearLayout topLayout;
    protected LinearLayout extraLayout;
    protected LinearLayout bottomLayout;

    protected TextView statusView;

    protected ImageButton infoButton;
    protected ImageButton captionToggleButton;
    protected ImageButton shareButton;
    protected ImageButton audioButton;
    protected ProgressBar progressBar;

    // This is for handling selection of multiple photos.
    public boolean selectionMode = false;
    protected ImageButton helpButton;
    protected ImageButton cancelButton;
    protected ImageButton saveButton;

    // Suggestion list.
    public SuggestionPopup suggestionPopup;
    /**
     * Anchor that refreshSuggestions hands to the suggestion popup.
     */
    protected TextView anchorView;
    /**
     * The number of nicknames, passed to AnnotationEntry.collectNames when building suggestions; it
     * starts at -1.
     */
    protected int nicknameCount = -1;

    // Main annotation text view.
    public EditText annotationText;
    /**
     * Compared by refreshSuggestions with the collected names: a single suggestion equal to it
     * dismisses the popup.
     */
    public String currentText = "";
    /**
     * Text that applyAnnotationText writes into annotationText after refreshTextState runs.
     */
    public String pendingText = null;
    protected int selectedIndex = -1;

    public Menu optionsMenu;

    protected boolean interactive = true;
    // For handling touches.
    protected final Handler handler = new Handler();
    /**
     * Posted by scheduleControlsHide to run 5000 ms later and removed by cancelControlsHide; both
     * must use this same instance so removeCallbacks finds it.
     */
    protected Runnable hideControlsTask = new MediaViewRefreshTask(this);
    /**
     * Tracks whether the controls are meant to be shown; showTopLayout and hideTopLayout set it
     * even when no animation runs, and onClick and handleTouchPress read it to choose between show
     * and hide.
     */
    protected boolean topLayoutVisible = true;
    protected long lastEventTime = 0;
    /**
     * Event time of the last accepted legacy tap; handleLegacyTouch drops events within 250 ms of
     * it and presses that begin less than 1000 ms after it.
     */
    private long lastTapTime = 0;
    private long lastClickTime = 0;

    // This is for thread handling.
    public AtomicBoolean busyFlag = new AtomicBoolean(false);
    /**
     * Read by invalidateLoop under its own monitor; onInvalidate runs only while it is true, so
     * waking the loop without setting it just sends the loop back to waiting.
     */
    public final AtomicBoolean invalidateSignal = new AtomicBoolean(false);
    // For controlling worker threads.
    protected volatile boolean running = true;

    // Observer for changes to the annotation database.
    protected ContentObserver annotationObserver = null;

    /**
     * Launches the invalidate thread.
     */
    private void startInvalidateThread() {
        Log.d("AbstractMediaViewActivity", "About to launch invalidate thread.");
        // A finished thread cannot be restarted, so a dead one is replaced by a new thread for
        // this activity; a live one is kept, and the start below is skipped.
        if (invalidateThread == null || !invalidateThread.isAlive())
            invalidateThread = new Thread(new MediaInvalidateTask(this));
        if (!invalidateThread.isAlive()) {
            invalidateThread.setName("invalidate");
            invalidateThread.start();
        }
    }

    /**
     * Subclass hooks: onBeforeRecord runs just before the recorder launches, onRecordingFinished
     * after its result, onInvalidate from the invalidate loop, and refreshTextState before
     * pendingText is applied.
     */
    protected abstract void onBeforeRecord();
    public abstract void onRecordingFinished();
    public abstract void onInvalidateTick(long rowId);
    protected abstract void refreshTextState();
    protected abstract void onInvalidate();

    protected void showBottomLayout() {
        // Skipped when the layout is already visible, so repeated calls don't restart the
        // animation, and in selection mode, where the bottom bar stays hidden.
        if (bottomLayout.getVisibility() != View.VISIBLE && selectionMode == false) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.show_bottom_layout);
            animation.reset();
            // Clears any hide animation still running so the show animation starts from its
            // beginning.
            bottomLayout.clearAnimation();
            bottomLayout.startAnimation(animation);
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Wakes the invalidate thread if it is waiting for a signal.
     */
    public void signalInvalidate() {
        // waitLock is static, so this wakes waitForSignal in any instance's loop; it does not set
        // invalidateSignal.
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
    }

    /**
     * Utility functions.
     */
    protected void showSuggestions(AnnotationEntry annotationRecord, String annotationText,
                                   TextView anchorView, ListPopupWindow suggestionPopup) {
        if (annotationRecord != null) {
            // Update the suggestion list.
            List<String> annotationStrings = annotationRecord.collectNames(this.nicknameCount);
            // Dismisses when there is nothing to suggest or the only suggestion is already the
            // current text; for example, names ["Ann"] with text "Ann" dismiss the popup, while
            // ["Ann"] with "An" keeps the list.
            if (annotationStrings.size() == 0 || (annotationStrings.size() == 1 && annotationText != null && annotationText.equals(annotationStrings.get(0)))) {
                suggestionPopup.dismiss();
            }   else {
                suggestionPopup.setAnchorView(anchorView);
                suggestionPopup.setModal(true);
                // A new adapter is built on each call from the freshly collected names.
                ArrayAdapter<String> adapter = new SuggestionAdapter(this, android.R.layout.simple_list_item_1, annotationStrings);
                suggestionPopup.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reads the current fields, so anchorView and suggestionPopup must be set before the call; a
     * null annotationRecord leaves the popup untouched.
     */
    protected void refreshSuggestions() {
        this.showSuggestions(this.annotationRecord, this.currentText, this.anchorView, this.suggestionPopup);
    }

    public void showRecordConfirmDialog(Context context) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(this.getString(R.string.record_dialog_title));
        dialogBuilder.setMessage(this.getString(R.string.record_confirm) + "\n" + this.getString(R.string.record_media_extra_message));
        // Not cancelable, so the dialog ends only through Yes or No, each handled by its own
        // listener.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(this.getString(R.string.yes), new MediaOptionsListener(this));
        dialogBuilder.setNegativeButton(this.getString(R.string.no), new MediaResetListener(this));
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        dialogBuilder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes are enum ordinals (launchAudioRecord passes
        // AUDIO_ANNOTATION_RECORD.ordinal()), so the code maps back to its enum by index.
        RequestCode reqCode = RequestCode.values()[requestCode];
        Log.d("AbstractMediaViewActivity", String.format("Activity result gets code %s with result %d.", reqCode.name(), resultCode));
        switch (reqCode) {
            case AUDIO_ANNOTATION_RECORD:
                if (resultCode == RESULT_OK) {
                    // Sets the RasasrRequested and audio-available flags on the record;
                    // updateRecordButton below then shows the audio button.
                    annotationRecord.setRasasrRequested(true).setAudioAvailable(true);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        annotationRecord.saveToDatabase(this.getApplicationContext());
                    }
                    Log.d("AbstractMediaViewActivity", String.format("Audio recording done and waiting for annotation result (Database Id %d).", annotationRecord.getDatabaseId()));
                    updateRecordButton();
                }
                // Runs whatever the result code, so a cancelled recording still ends the recording
                // state and re-arms auto-hide.
                onRecordingFinished();
                scheduleControlsHide();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // Hidden controls are shown; shown ones are hidden unless in selection mode; either way
        // the auto-hide timer restarts.
        if (this.topLayoutVisible == false) {
            this.showLayouts();
        } else if (this.selectionMode == false) {
            this.hideAllLayouts();
        }
        scheduleControlsHide();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        running = true;
        // Only pre-Jelly Bean devices get the invalidate thread, and only when none exists yet,
        // because the thread field is static.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && invalidateThread == null)
            this.startInvalidateThread();
    }

    @Override
    protected void onDestroy() {
        // Cleared before the interrupt so invalidateLoop's interrupt handler sees running as false
        // and returns instead of starting another cycle.
        running = false;
        if (invalidateThread != null) {
            invalidateThread.interrupt();
            invalidateThread = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (this.annotationObserver != null) {
            // Unregistering while paused stops change callbacks, and clearing the field lets
            // onResume register a fresh observer.
            getContentResolver().unregisterContentObserver(this.annotationObserver);
            this.annotationObserver = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.annotationObserver == null) {
            this.annotationObserver = new MediaContentObserver(this, new Handler());
            // Registered with descendant notification on, so changes to any URI under the
            // provider's content URI are reported; the null check above prevents registering
            // twice.
            getContentResolver().registerContentObserver(AnnotationContentProvider.CONTENT_URI, true, this.annotationObserver);
        }
    }

    protected void hideTopLayout() {
        // Set even when the layout is already hidden, so the toggle state follows the request.
        this.topLayoutVisible = false;
        if (this.topLayout.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.hide_top_layout);
            animation.reset();
            this.topLayout.startAnimation(animation);
            // INVISIBLE keeps the layout's space in the parent, unlike GONE.
            this.topLayout.setVisibility(View.INVISIBLE);
        }
    }
    protected void hideBottomLayout() {
        if (this.bottomLayout.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.hide_bottom_layout);
            animation.reset();
            this.bottomLayout.startAnimation(animation);
            this.bottomLayout.setVisibility(View.INVISIBLE);
        }
    }
    public void hideAllLayouts() {
        this.hideBottomLayout();
        this.hideTopLayout();
    }
    protected void showTopLayout() {
        this.topLayoutVisible = true;
        if (this.topLayout.getVisibility() != View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.show_top_layout);
            animation.reset();
            this.topLayout.clearAnimation();
            this.topLayout.startAnimation(animation);
            this.topLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Handles touches when modern touch handling is unavailable: a short, still tap counts as a click.
     */
    protected boolean handleLegacyTouch(View view, MotionEvent event) {

        // Drops any event within 250 ms of the last accepted tap, before or after it, so one tap
        // is not handled twice.
        if (Math.abs(this.lastTapTime - event.getEventTime()) < 250)
            return false;

        // The oldest batched sample stands in for the earlier position; with no history the
        // current point is used, which always passes the 3-pixel check.
        float lastX = event.getHistorySize() > 0 ? event.getHistoricalX(0) : event.getX();
        float lastY = event.getHistorySize() > 0 ? event.getHistoricalY(0) : event.getY();

        // Make sure pointer only moves a little bit.
        if ((event.getAction() == MotionEvent.ACTION_UP) && event.getPointerCount() == 1
                && Math.abs(event.getX() - lastX) < 3.0f
                && Math.abs(event.getY() - lastY) < 3.0f)
        {
            // Make sure that this press-down is not a swipe.
            if (this.lastTapTime <= event.getDownTime()
                    && event.getEventTime() - event.getDownTime() < 800
                    && event.getDownTime() - lastTapTime >= 1000)
            {
                // Example: last tap at 10000 ms, press down at 11200 and up at 11500 gives 1200 ≥
                // 1000 and 300 < 800, so it counts as a tap and lastTapTime becomes 11500; a press
                // down at 10900 would be rejected.
                this.lastTapTime = event.getEventTime();
                this.onClick(view);
                return true;
            }
        }
        // Multi-touch, moving, long or too-soon releases fall through here and are not consumed.
        return false;
    }

    /**
     * Handles touch presses when modern touch handling is available.
     */
    protected boolean handleTouchPress(View view, MotionEvent event) {
        int action = event.getAction();
        // Only the down event toggles the controls, but every event of the gesture re-arms
        // auto-hide and is consumed by returning true.
        if (action == MotionEvent.ACTION_DOWN) {
            if (this.topLayoutVisible == false)
                this.showLayouts();
            else if (this.selectionMode == false)
                this.hideAllLayouts();
        }
        scheduleControlsHide();
        return true;
    }


    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (DeviceUtils.isModernTouch()) {
            return handleTouchPress(view, event);
        } else  {
            return handleLegacyTouch(view, event);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Forwards touches on the activity itself with a null view, which onClick ignores;
        // onTouch's result is dropped and the default handling still runs.
        onTouch(null, event);
        return super.onTouchEvent(event);
    }

    public void scheduleControlsHide() {
        // Cancelling first keeps at most one hide pending, so the 5000 ms count starts over on
        // each call; in selection mode nothing is posted and the controls stay.
        cancelControlsHide();
        if (!this.selectionMode)
            this.handler.postDelayed(this.hideControlsTask, 5000);
    }

    public void cancelControlsHide() {
        this.handler.removeCallbacks(this.hideControlsTask);
    }

    //-----------------------------------------------------------
    // Utility functions.
    //-----------------------------------------------------------

    /**
     * This should be called to make sure that the record button is updated to match the state of
     * the audio flag of the annotation record.
     */
    public void updateRecordButton() {
        // A null record hides the button just as a record without audio does.
        if (this.annotationRecord != null && this.annotationRecord.isAudioAvailable())
            audioButton.setVisibility(View.VISIBLE);
        else
            audioButton.setVisibility(View.INVISIBLE);
    }

    public void showMessage(final String message) {
        // Posted to the UI thread so it can be called from a background thread.
        runOnUiThread(new MediaToastTask(this, message));
    }

    protected void showHelp() {
        Intent help = new Intent(this.getApplicationContext(), HelpActivity.class);
        help.putExtra("help_res_id", R.id.action_help_media_view);
        startActivity(help);
    }

    protected void applyAnnotationText() {
        // Subclass state is refreshed before pendingText replaces the editor's content.
        refreshTextState();
        annotationText.setText(pendingText);
    }

    protected void updateSelectionMode() {
        // The top layout is shown in both modes; selection mode swaps the info, caption and share
        // buttons for help, cancel and save and hides the bottom bar, and normal mode reverses
        // this.
        showTopLayout();
        if (this.selectionMode) {
            infoButton.setVisibility(View.GONE);
            captionToggleButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            helpButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            this.hideBottomLayout();
        } else {
            helpButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            infoButton.setVisibility(View.VISIBLE);
            captionToggleButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            this.showBottomLayout();
        }
    }
    protected void showLayouts() {
        this.showBottomLayout();
        this.showTopLayout();
    }

    /**
     * Media Invalidate Task.
     *
     * Waits briefly, then up to an hour, for the invalidate signal and runs onInvalidate while
     * it is set.
     */
    private void invalidateLoop() {
        // Each cycle waits up to 1 s, then up to 1 h, for a wake-up; if invalidateSignal is set
        // afterwards, it runs onInvalidate and sleeps 5 s. While the flag stays true both waits
        // are skipped, so onInvalidate repeats about every 5 s.
        while(running) {
            try {
                // If invalidate has not been signaled, wait for a short time for it to be signaled.
                synchronized (this.invalidateSignal) {
                    if (!this.invalidateSignal.get()) {
                        Log.d("AbstractMediaViewActivity", String.format("invalidateThread: Brief wait(%d) for signal...", 1000L));
                        // Waits on the static waitLock while still holding invalidateSignal's
                        // monitor; signalInvalidate or the 1000 ms timeout ends the wait.
                        this.waitForSignal(1000L);
                    }
                }
                // If still not signaled, wait up to an hour for it.
                boolean signaled;
                synchronized (this.invalidateSignal) {
                    signaled = this.invalidateSignal.get();
                }
                if (!signaled) {
                    Log.d("AbstractMediaViewActivity", String.format("invalidateThread: Further wait(%d) for signal...", 3600000L));
                    // The wait can also end by timeout or spuriously, so the flag is read again
                    // below rather than assumed.
                    this.waitForSignal(3600000L);
                    Log.d("AbstractMediaViewActivity", "invalidateThread: BACK FROM WAIT...");
                }
                // If signaled, then proceed to content update and pause before the next cycle.
                synchronized (this.invalidateSignal) {
                    signaled = this.invalidateSignal.get();
                }
                if (signaled) {
                    this.onInvalidate();
                    Thread.sleep(5000L);
                }
            } catch (InterruptedException exception) {
                // In case interrupt was received...
                Log.d("AbstractMediaViewActivity", "invalidateThread: Received interrupt.");
                // onDestroy clears running before interrupting, so its interrupt ends the loop; an
                // interrupt while running is still true just starts a new cycle.
                if (running)
                    continue;
                return;
            }
        }
        Log.d("AbstractMediaViewActivity", "invalidateThread ended.");
    }

    public static void runInvalidateLoop(AbstractMediaViewActivity activity) {
        // Lets code outside this class run the private loop for a given activity; the call returns
        // only when that loop ends.
        activity.invalidateLoop();
    }
    protected void waitForSignal(long waitTimeout) throws InterruptedException {
        synchronized(waitLock) {
            // Throws InterruptedException when the thread is interrupted, which invalidateLoop
            // uses as its stop path.
            waitLock.wait(waitTimeout);
        }
    }


    //------------------------------------------
    // Media annotation
    //------------------------------------------
    public boolean tryStartAudioRecording() {
        // Returns true when recording starts or a confirmation dialog is shown, and false when the
        // record is missing, its file has no metadata, or the UUIDs disagree.
        boolean returnValue = false;
        Log.i("AbstractMediaViewActivity", "Preparing audio recording...");
        if (this.annotationRecord == null) {
            returnValue = false;
            Log.w("AbstractMediaViewActivity", "Annotation record is unavailable. Skipped audio recording.");
        } else {
            String recordUuid = this.annotationRecord.getUuid();
            String inputImagePath = this.annotationRecord.getMediaFilename();
            File image = new File(inputImagePath);
            // The record's media file is read as an XMP image so its embedded UUID can be compared
            // with the record's.
            XmpImageFile imageFile = new XmpImageFile(image);

            if (imageFile == null || !imageFile.hasMetadata()) {
                returnValue = false;
                showMessage("File access error. Cannot record.");
                Log.e("AbstractMediaViewActivity", String.format("Media file %s does not exist or is corrupted. Unable to update annotation text.", inputImagePath));
            } else {
                // The check below rejects only a definite mismatch: both ids present and different
                // ignoring case; a file without a UUID or a record with a blank one proceeds.
                UUID uuid = imageFile.getUuid();

                // Check if the uuid is valid.
                if (uuid != null
                        && StringUtils.hasText(recordUuid)
                        && !recordUuid.equalsIgnoreCase(uuid.toString())) {
                    returnValue = false;
                    showMessage("File data error. Cannot record.");
                    Log.e("AbstractMediaViewActivity", String.format("Media file %s has mismatched UUID (%s) from associated annotation database entry (%s). Unable to update annotation text.",
                            inputImagePath, uuid, recordUuid));
                } else {
                    // A record that already has audio or content goes through the confirmation
                    // dialog instead of launching directly; both paths report true.
                    if (this.annotationRecord.isAudioAvailable() || this.annotationRecord.hasContent()) {
                        returnValue = true;
                        showRecordConfirmDialog(this);
                    } else {
                        launchAudioRecord();
                        returnValue = true;
                    }
                }
            }
        }
        return returnValue;
    }

    public void launchAudioRecord() {
        Log.i("AbstractMediaViewActivity", "Starting audio recording...");
        // The subclass hook runs before the recorder activity is started.
        onBeforeRecord();
        Intent audioRecord = new Intent(this.getApplicationContext(), AudioRecordActivity.class);
        audioRecord.putExtra("annotation_media_uuid", annotationRecord.getUuid());
        audioRecord.putExtra("annotation_media_file", annotationRecord.getMediaFilename());
        audioRecord.putExtra("annotation_is_requested", true);
        audioRecord.putExtra("annotation_is_audio_output_in_background", true);
        audioRecord.putExtra("annotation_is_update_to_media_store", true);
        audioRecord.putExtra("has_delete_media_control", false);
        // The enum ordinal is the request code, which onActivityResult turns back into
        // AUDIO_ANNOTATION_RECORD.
        startActivityForResult(audioRecord, RequestCode.AUDIO_ANNOTATION_RECORD.ordinal());
    }
}
