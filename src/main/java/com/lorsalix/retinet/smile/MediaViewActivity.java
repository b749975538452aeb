/*
 * Shows one annotation full screen, with its image scaled to the display, its text in an editable
 * field, and controls to play, record, edit, share and delete it. onCreate reads the launching
 * intent, which either imports a shared JPEG into a record or loads a stored record by row id, and
 * then binds the record's first collected name as the text. The selectionMode flag separates
 * viewing from editing: enterEditMode sets it and refreshTextState clears it, and both then call
 * updateEditMenu and updateShareMenu so the action-bar items follow it. Database changes arrive
 * through onInvalidateTick, which reloads the row only when its id matches currentRowId.
 */
package com.lorsalix.retinet.smile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsalix.retinet.nicknames.NicknamesBaseViewActivity;
import com.lorsalix.retinet.nicknames.contentprovider.NicknamesContentProvider;
import com.lorsalix.retinet.share.SharePictureActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import unnamed.AnnotationDeleteDialogListener;
import unnamed.AnnotationChangeRunnable;
import unnamed.AnnotationEditState;
import unnamed.AnnotationEntry;
import unnamed.AnnotationUtils;
import unnamed.AudioPlayer;
import unnamed.DismissDialogListener;
import unnamed.ImageUtils;
import unnamed.MediaViewCallback;
import unnamed.MediaViewToggleListener;
import unnamed.SuggestionPopup;
import unnamed.MenuItemUtils;
import unnamed.RuntimeSettings;
import unnamed.SuggestionAdapter;
import unnamed.StringUtils;

/**
 * An activity that shows the details of an annotation: its image, its text,
 * and operations such as editing, playing back its voice, sharing and deleting.
 */
public class MediaViewActivity extends AbstractMediaViewActivity {

    /**
     * Static, so isInForeground reports whether any instance sits between onResume, which sets it
     * true, and onPause, which sets it false.
     */
    private static boolean resumed = false;

    /**
     * Set to the most recently created instance in onCreate, so share, delete and nickname calls
     * made through getAppContext receive that activity.
     */
    protected static Context appContext;

    protected static Context getAppContext() {
        return appContext;
    }

    /**
     * Row id of the shown annotation, taken from the row_id extra, with -1 meaning none. Because
     * it is static, it holds the value from the last loadAnnotation call across instances, and
     * onInvalidateTick compares incoming ids against it.
     */
    public static long currentRowId = -1;

    private ImageView captureImageView;

    /**
     * Millisecond timestamp of the latest playback start, stored only when playAnnotation actually
     * starts playing.
     */
    protected long playbackStartTime;

    /**
     * Actions that mark an intent as carrying a shared image. importSharedImage acts only on
     * these, and loadAnnotation returns early for them, so an intent takes at most one of the two
     * paths.
     */
    protected List<String> intentActions = Arrays.asList(
            Intent.ACTION_VIEW,
            Intent.ACTION_EDIT,
            Intent.ACTION_INSERT
    );

    public static boolean isInForeground() {
        return resumed;
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        resumed = true;
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_view);

        // Stored before handleIntent runs, so anything reached from it through getAppContext sees
        // this instance.
        appContext = this;

        getSupportActionBar().hide();

        annotationText = (EditText) findViewById(R.id.textview_annotation_text);
        annotationText.setBackgroundColor(Color.parseColor(getString(R.color.mild_opaque_medium_dull_white)));
        annotationText.setTextColor(Color.parseColor(getString(R.color.medium_bright_white)));

        statusView = (TextView) findViewById(R.id.updating_annotation_textview);

        // Created and dismissed at once, so the popup exists but stays hidden until
        // showSuggestions fills it in edit mode.
        suggestionPopup = new SuggestionPopup(this);
        suggestionPopup.dismiss();
        anchorView = (TextView) findViewById(R.id.suggestions_textview);
        anchorView.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);
        // Hidden here; bindAnnotationText shows it only when the record has more than one name.
        anchorView.setVisibility(View.GONE);

        captureImageView = (ImageView) findViewById(R.id.imageview_capture);

        extraLayout = (LinearLayout) findViewById(R.id.linearlayout_annotation_text);
        topLayout = (LinearLayout) findViewById(R.id.linearlayout_media_view_top_buttons);
        bottomLayout = (LinearLayout) findViewById(R.id.linearlayout_media_view_bottom_buttons);

        audioButton = (ImageButton) findViewById(R.id.imagebutton_annot_play);
        infoButton = (ImageButton) findViewById(R.id.imagebutton_nicknames);
        captionToggleButton = (ImageButton) findViewById(R.id.imagebutton_annot_display);
        shareButton = (ImageButton) findViewById(R.id.imagebutton_annot_share);
        helpButton = (ImageButton) findViewById(R.id.imagebutton_help_top);
        cancelButton = (ImageButton) findViewById(R.id.imagebutton_annot_cancel);
        saveButton = (ImageButton) findViewById(R.id.imagebutton_annot_text_save);
        progressBar = (ProgressBar) findViewById(R.id.progressbar_play);

        progressBar.setVisibility(View.VISIBLE);

        // Must run before the image load below, because it sets annotationRecord. When it finishes
        // the activity over a bad row id, annotationRecord is null and the load is skipped.
        handleIntent();

        if (annotationRecord != null) {
            // Load the image scaled to the screen size
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            // The display's width and height in pixels are passed as the target size, e.g. 1080
            // and 1920 on such a screen.
            Bitmap b = ImageUtils.loadImage(new File(annotationRecord.getMediaFilename()), outMetrics.widthPixels, outMetrics.heightPixels);
            BitmapDrawable d = new BitmapDrawable(getResources(), b);
            captureImageView.setImageDrawable(d);
            // The status line is visible only while isRasasrRequested returns true.
            // onRecordingFinished and onInvalidateTick apply the same rule.
            statusView.setVisibility(annotationRecord.isRasasrRequested() ? View.VISIBLE : View.GONE);
        }

        updateRecordButton();
        annotationText.setOnFocusChangeListener(new MediaViewFocusListener());
        // Cached count that is later passed to collectNames by showSuggestions and
        // bindAnnotationText.
        nicknameCount = NicknamesContentProvider.countNicknames(this);
        scheduleControlsHide();
    }

    /**
     * Order matters here. importSharedImage may create annotationRecord, loadAnnotation fills it
     * from the database for other intents, and only then does bindAnnotationText copy its text
     * into the field.
     */
    private void handleIntent() {
        Intent intent = getIntent();

        if (intent != null) {
            importSharedImage(intent);
            loadAnnotation(intent);
            bindAnnotationText(annotationText, selectionMode);
        }
    }

    /**
     * Switches to editing. It shows the text panel and saves currentText in pendingText as the
     * baseline that saveAnnotationText compares against. It then recolours the field for input,
     * opens the keyboard and name suggestions, and stops the controls from auto-hiding. The
     * selectionMode guard turns a second call into a no-op, e.g. when onCreateOptionsMenu enters
     * edit mode for action 2 and the user also taps edit.
     */
    @SuppressLint("Recycle")
    private void enterEditMode() {
        // Enter edit mode only once, and only if the text view is ready.
        if (!selectionMode && annotationText != null) {
            extraLayout.setVisibility(View.VISIBLE);
            pendingText = currentText;
            annotationText.setBackgroundColor(Color.parseColor(getString(R.color.background_holo_light)));
            annotationText.setTextColor(Color.parseColor(getString(R.color.black)));
            showKeyboard();
            showSuggestions();
            // selectionMode must be true before updateEditMenu and updateShareMenu, because both
            // read it to pick which menu items are visible.
            selectionMode = true;
            updateEditMenu();
            updateShareMenu();
            cancelControlsHide();
            showLayouts();
            updateSelectionMode();
        }
    }

    /**
     * Fills the suggestion popup with the record's names and makes a tap on the anchor open it.
     * The popup is not shown from here.
     */
    private void showSuggestions() {
        if (annotationRecord != null) {
            List<String> allNicknames = annotationRecord.collectNames(nicknameCount);

            // Nothing new to offer: with no names, or with names ["Ann"] while the text is already
            // "Ann", setup is skipped.
            if (allNicknames.size() == 0 || (allNicknames.size() == 1 && currentText != null && currentText.equals(allNicknames.get(0)))) {
                return;
            }

            suggestionPopup.setAnchorView(anchorView);
            suggestionPopup.setModal(true);
            ArrayAdapter<String> adapter = new SuggestionAdapter(this, android.R.layout.simple_list_item_1, allNicknames);
            suggestionPopup.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            suggestionPopup.setOnItemClickListener(new SuggestionClickListener());
            // From here a tap on the anchor opens the popup. refreshTextState swaps in a
            // MediaViewToggleListener when editing ends.
            anchorView.setOnClickListener(new MediaViewClickListener());
        }
    }

    /**
     * Copies the picked name into the field and moves the cursor past its last character, so
     * typing continues at the end.
     */
    private class SuggestionClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String itemText = (String) parent.getItemAtPosition(position);
            annotationText.setText(itemText);
            annotationText.setSelection(annotationText.getText().length());
        }
    }

    /**
     * Forces the soft keyboard open, puts the cursor at the end of the text, and asks the window
     * to keep the keyboard visible.
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
        annotationText.setSelection(annotationText.getText().length());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Hides the keyboard from whichever view holds focus and clears that focus; with no focused
     * view it does nothing. Clearing focus on the text field triggers MediaViewFocusListener,
     * which reschedules the control hide.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedChild = getCurrentFocus();
        if(focusedChild != null) {
            imm.hideSoftInputFromWindow(focusedChild.getWindowToken(), 0);
            focusedChild.clearFocus();
        }
    }

    /**
     * Static entry point that lets code holding an activity reference start edit mode on it.
     */
    public static void startEditing(MediaViewActivity activity) {
        activity.enterEditMode();
    }

    // Argument should never be null
    private void loadAnnotation(Intent intent) {

        // Do not try to load annotation if in VIEW, EDIT or INSERT mode
        if (intentActions.contains(intent.getAction())) {
            // Share intents carry no row id and are handled by importSharedImage instead.
            return;
        }

        // Action code from the caller, or -1 when absent. Value 2 opens straight into edit mode
        // via onCreateOptionsMenu and makes a save or back press close the activity.
        // importSharedImage sets 1.
        selectedIndex = intent.getIntExtra("annotation_action", -1);

        currentRowId = intent.getLongExtra("row_id", -1);

        // Without a row id there is nothing to show, so the activity closes. annotationRecord is
        // cleared so that onCreate skips the image load.
        if (currentRowId == -1) {
            Log.e("MediaViewActivity", "ROW ID IN INTENT IS WRONG.");
            annotationRecord = null;
            finish();
            return;
        }

        // An existing record object is kept and overwritten from the cursor below.
        if (annotationRecord == null) {
            annotationRecord = new AnnotationEntry();
        }

        // Looks the row up by primary key, with the id turned into a string argument by
        // concatenation, e.g. 42 becomes "42".
        Cursor c = AnnotationEntry.queryAnnotationByColumn(this, BaseColumns._ID, "" + currentRowId);

        // Only the first row is read, and a missing row is handled like a bad id: the record is
        // cleared and the activity closes.
        if (c != null && c.moveToFirst()) {
            annotationRecord.populateFromCursor(c);
        } else {
            Log.e("MediaViewActivity", "Cursor for ROW ID was null or empty");
            annotationRecord = null;
            finish();
        }

        // The cursor is closed on both paths, including after finish().
        if (c != null) {
            c.close();
        }
    }

    /**
     * Copies an incoming JPEG from the intent's URI into a temp file in the cache directory,
     * creates the record if needed, and reads annotation data from that file. Nothing happens
     * unless the intent has a type and one of the view, edit or insert actions.
     */
    private void importSharedImage(Intent intent) {
        String action = intent.getAction();

        if (intent.getType() != null && intentActions.contains(action)) {
            // Matched as a substring, so any type string containing image/jpeg qualifies.
            if (intent.getType().indexOf("image/jpeg") != -1) {
                try {
                    // A FileNotFoundException from here, and any NumberFormatException inside the
                    // try, are only printed, leaving annotationRecord as it was.
                    InputStream inputStream = getContentResolver().openInputStream(intent.getData());
                    File cacheDir = getCacheDir();
                    String tempImage = ImageUtils.writeStreamToTempFile(inputStream, cacheDir, "image", ".jpg");
                    // A null path means no temp file was written, so nothing is imported.
                    if (tempImage != null) {
                        if (annotationRecord == null) {
                            annotationRecord = new AnnotationEntry();
                        }

                        // Load annotation info from the image; if no media file is set,
                        // use the cached copy.
                        annotationRecord.loadFromFile(tempImage);
                        // A media filename read from the file is kept. Only when none is set does
                        // the cached copy become the image to display.
                        if (StringUtils.isNullOrEmpty(annotationRecord.getMediaFilename())) {
                            annotationRecord.setMediaFilename(tempImage);
                        }

                        // Marks the record as imported, which makes onBackPressed finish the
                        // activity.
                        selectedIndex = 1;
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Share the image of the current annotation
     */
    public void shareAnnotation() {
        if (annotationRecord != null) {
            // A negative mediastore id selects sharing by file path; zero or more shares by that
            // id.
            if (annotationRecord.getMediastoreId() < 0) {
                SharePictureActivity.shareFile(getAppContext(), annotationRecord.getMediaFilename());
            } else {
                SharePictureActivity.shareMediaId(getAppContext(), annotationRecord.getMediastoreId());
            }
        }
    }

    /**
     * Switch between share and cancel.
     * Note that the menu may not have been created yet.
     * That assumption also applies to the method below.
     */
    protected void updateShareMenu() {

        // Edit mode can change before onCreateOptionsMenu has run. The menu is then left alone,
        // and onCreateOptionsMenu applies the same visibility once the menu exists.
        if (optionsMenu == null) {
            Log.d("MediaViewActivity", "Menu handle is not yet ready when attempting to switch in between share and cancel menu state. Ignored.");
            return;
        }

        shareMenuItem = optionsMenu.findItem(R.id.action_share);
        shareMenuItem.setVisible(!selectionMode); // Visible in VIEW mode

        cancelMenuItem = optionsMenu.findItem(R.id.action_cancel);
        cancelMenuItem.setVisible(selectionMode);  // Invisible in VIEW mode
    }

    /**
     * Switch between edit and save
     */
    protected void updateEditMenu() {

        if (optionsMenu == null) {
            Log.d("MediaViewActivity", "Menu handle is not yet ready when attempting to switch in between edit and save menu state. Ignored.");
            return;
        }

        editMenuItem = optionsMenu.findItem(R.id.action_edit);
        editMenuItem.setVisible(!selectionMode); // Visible in VIEW mode

        saveMenuItem = optionsMenu.findItem(R.id.action_save);
        saveMenuItem.setVisible(selectionMode);  // Invisible in VIEW mode
    }

    /**
     * Trigger delete action
     */
    protected void deleteAnnotation() {
        // Leaves edit mode first, so the dialog appears over the view state with the keyboard
        // hidden.
        refreshTextState();
        confirmDelete(getAppContext());
    }

    /**
     * Saves only when the field's text differs from pendingText, the baseline set when editing
     * began or at the last save. refreshTextState runs first to leave edit mode, and then the text
     * is read. On a successful update, the record is written to the database, pendingText moves to
     * the new text and the caller's result becomes edited; when opened with action 2, the activity
     * then closes.
     */
    protected void saveAnnotationText() {
        refreshTextState();
        String updatedText = annotationText.getText().toString();

        // Example: changing "Ann" to "Anna" saves, while leaving "Ann" unchanged skips both the
        // update and the result.
        if (updatedText != null && !updatedText.equals(pendingText)) {
            if (AnnotationUtils.updateAnnotationText(getAppContext(), updatedText, annotationRecord, RuntimeSettings.getStatusText(), RuntimeSettings.getStatusCode())) {
                annotationText.setText(updatedText);
                annotationRecord.saveToDatabase(getAppContext());
                pendingText = updatedText;
                setResultAction(AnnotationEditState.ANNOTATION_ENTRY_EDITED);
                if (selectedIndex == 2) {
                    hideKeyboard();
                    finish();
                }
            }
        }
    }

    /**
     * Starts playback unless busyFlag is already set; setting the flag here makes a second tap
     * during playback do nothing. The timestamp is taken before the check but stored only when
     * playback starts.
     */
    protected void playAnnotation() {
        long triggerTimestamp = (new Date()).getTime();
        if (annotationRecord != null && !busyFlag.get()) {
            busyFlag.set(true);
            playbackStartTime = triggerTimestamp;
            AudioPlayer audioPlayer = new AudioPlayer(this, progressBar);
            audioPlayer.setListener(new MediaViewCallback(this));
            progressBar.setVisibility(View.VISIBLE);
            progressBar.bringToFront();
            audioPlayer.playAnnotation(annotationRecord);
        }
    }

    /**
     * Enable the play item only if the annotation has audio
     */
    protected void updatePlayMenu(Menu optionsMenu) {
        // Called from onCreateOptionsMenu with the newly inflated menu. The item is enabled only
        // when a record exists and reports audio.
        MenuItem menuItem = optionsMenu.findItem(R.id.action_play);
        if (annotationRecord != null && annotationRecord.isAudioAvailable()) {
            MenuItemUtils.enableMenuItem(menuItem);
        } else {
            MenuItemUtils.disableMenuItem(menuItem);
        }
    }

    /**
     * In view mode, puts the record's first name into the field and into currentText; with
     * pendingFlag true, it only clears pendingText so the text being edited stays. With no names
     * the text is empty, and the hint says whether audio exists. The anchor shows only when there
     * are two or more names. pendingText takes the bound text only when it is null, so an existing
     * baseline is kept.
     */
    protected void bindAnnotationText(EditText editable, boolean pendingFlag) {
        if (annotationRecord != null) {
            List<String> nicknames = annotationRecord.collectNames(nicknameCount);

            // In edit mode only reset the pending text
            if (pendingFlag) {
                pendingText = null;
            } else {
                String text = "";
                if (nicknames.size() > 0) {
                    text = nicknames.get(0);
                }

                currentText = text;
                editable.setText(currentText);

                if (StringUtils.isNullOrEmpty(currentText)) {
                    if (annotationRecord.isAudioAvailable()) {
                        editable.setHint(R.string.no_annotation_text);
                    } else {
                        editable.setHint(R.string.no_annotation_text_or_audio);
                    }
                }

                if (nicknames.size() > 1) {
                    anchorView.setVisibility(View.VISIBLE);
                } else {
                    anchorView.setVisibility(View.GONE);
                }

                if (pendingText == null) {
                    pendingText = currentText;
                }
            }
        }
    }

    /**
     * Reports the change to the caller as the record's mediastore id plus the ordinal of
     * changeType, under the same annotation_action key that loadAnnotation reads. When this
     * activity is embedded in a parent, the parent's result is set instead.
     */
    public void setResultAction(AnnotationEditState changeType) {
        Intent intent = new Intent();
        intent.putExtra("mediastore_id", annotationRecord.getMediastoreId());
        intent.putExtra("annotation_action", changeType.ordinal());

        if (getParent() == null) {
            setResult(Activity.RESULT_OK, intent);
        } else {
            getParent().setResult(Activity.RESULT_OK, intent);
        }
    }

    /**
     * Ask the user to confirm the deletion of the current media.
     */
    public void confirmDelete(Context context) {
        // Callers pass getAppContext(), which is this activity. The dialog cannot be cancelled, so
        // only Yes or No closes it, and Yes hands off to AnnotationDeleteDialogListener.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setTitle(getString(R.string.delete_dialog_title));

        StringBuilder deleteStringBuilder = new StringBuilder();
        deleteStringBuilder.append(getString(R.string.delete_confirm))
                .append("\n").append(getString(R.string.delete_media_extra_message));

        String deleteMessage = deleteStringBuilder.toString();

        alertDialogBuilder.setMessage(deleteMessage);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(getString(R.string.yes), new AnnotationDeleteDialogListener(this));
        alertDialogBuilder.setNegativeButton(getString(R.string.no), new DismissDialogListener(this));
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog deleteDialog = alertDialogBuilder.create();

        deleteDialog.show();
    }

    // Hide the controls and the keyboard
    @Override
    protected void onBeforeRecord() {
        // INVISIBLE rather than GONE keeps the space of each layout while recording, so the screen
        // does not shift.
        extraLayout.setVisibility(View.INVISIBLE);
        topLayout.setVisibility(View.INVISIBLE);
        bottomLayout.setVisibility(View.INVISIBLE);
        hideKeyboard();
    }

    @Override
    public void onRecordingFinished() {
        // Restores the screen after recording. The text panel follows the interactive flag and the
        // status line follows the request flag. An open popup is shown again, and the keyboard
        // returns if editing is still active.
        updateSelectionMode();
        extraLayout.setVisibility(interactive ? View.VISIBLE : View.INVISIBLE);
        statusView.setVisibility(annotationRecord.isRasasrRequested() ? View.VISIBLE : View.GONE);
        if (suggestionPopup.isShowing()) {
            suggestionPopup.show();
        }
        if (selectionMode) {
            showKeyboard();
        }
    }

    @Override
    protected void onInvalidate() {
        // The signal is cleared under its own lock before the record is checked.
        synchronized (invalidateSignal) {
            invalidateSignal.set(false);
        }
        if (annotationRecord != null && annotationRecord.isRasasrRequested()) {
            AnnotationChangeRunnable runnable = new AnnotationChangeRunnable(this);
            try {
                // The runnable is posted to the UI thread while its lock is held, and wait
                // releases that lock and blocks this thread until the runnable object is notified.
                // An interrupt ends the wait silently.
                synchronized (runnable) {
                    runOnUiThread(runnable);
                    runnable.wait();
                }
            } catch (InterruptedException ignored) { }
        }
    }

    @Override
    protected void refreshTextState() {
        // Leaves edit mode and restores the view styling. It dims the field colours, closes the
        // popup and keyboard, and clears selectionMode before the menu updates read it. It also
        // resumes auto-hiding and sets the anchor back to toggling. Does nothing before the field
        // exists.
        if (annotationText != null) {
            annotationText.setBackgroundColor(Color.parseColor(getString(R.color.mild_opaque_medium_dull_white)));
            annotationText.setTextColor(Color.parseColor(getString(R.color.medium_bright_white)));
            suggestionPopup.dismiss();
            selectionMode = false;
            hideKeyboard();
            updateEditMenu();
            updateShareMenu();
            updateSelectionMode();
            scheduleControlsHide();
            extraLayout.setVisibility(interactive ? View.VISIBLE : View.INVISIBLE);
            anchorView.setOnClickListener(new MediaViewToggleListener(this));
        }
    }

    /**
     * When opened for editing or from a shared image, close the activity
     */
    @Override
    public void onBackPressed() {
        // Action 2 (opened for editing) hides the keyboard before closing, and action 1 (imported
        // image) just closes. super.onBackPressed runs afterwards in every case.
        if (selectedIndex == 2) {
            hideKeyboard();
            finish();
        } else if (selectedIndex == 1) {
            finish();
        }
        super.onBackPressed();
    }

    public void onClickAnnotationEdit(View view) {
        if (annotationRecord != null) {
            enterEditMode();
        }
        scheduleControlsHide();
    }

    public void onClickAnnotationNicknames(View view) {
        NicknamesBaseViewActivity.launch(getAppContext());
        scheduleControlsHide();
    }

    public void onClickAnnotationPlay(View view) {
        playAnnotation();
        scheduleControlsHide();
    }

    public void onClickAnnotationRecord(View view) {
        // Every layout is hidden before recording. If recording cannot start, the controls come
        // back and the hide timer restarts.
        hideAllLayouts();
        if (!tryStartAudioRecording()) {
            showLayouts();
            scheduleControlsHide();
        }

    }

    public void onClickAnnotationShare(View view) {
        // Sharing is ignored while editing, matching the share item being hidden then.
        if (!selectionMode) {
            shareAnnotation();
        }
        scheduleControlsHide();
    }

    public void onClickAnnotationTextSave(View view) {
        saveAnnotationText();
        scheduleControlsHide();
    }

    public void onClickAnnotationToggle(View view) {
        // The interactive flag is also read by refreshTextState and onRecordingFinished, so they
        // restore the same panel state.
        interactive = !interactive;
        extraLayout.setVisibility((interactive) ? View.VISIBLE : View.INVISIBLE);
        scheduleControlsHide();
    }

    public void onClickCancel(View view) {
        // Cancel has an effect only while editing.
        if (selectionMode) {
            applyAnnotationText();
        }
        scheduleControlsHide();
    }

    public void onClickDelete(View view) {
        deleteAnnotation();
        scheduleControlsHide();
    }

    public void onClickHelp(View view) {
        showHelp();
        scheduleControlsHide();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Must be stored before updateEditMenu and updateShareMenu run, since both return early
        // while it is null.
        optionsMenu = menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.media_view_menu, menu);

        // Initialize the play button
        updatePlayMenu(menu);

        // Initialize edit buttons
        editMenuItem = menu.findItem(R.id.action_edit);
        saveMenuItem = menu.findItem(R.id.action_save);

        // Initialize share annotation buttons
        shareMenuItem = menu.findItem(R.id.action_share);
        cancelMenuItem = menu.findItem(R.id.action_cancel);

        updateEditMenu();
        updateShareMenu();

        // Entering edit mode is done here because enterEditMode switches menu items, which need
        // the menu. Opening with action 2 therefore enters edit mode once the menu exists.
        switch (selectedIndex) {
            case 2: // Edit annotation
                enterEditMode();
                break;
            default: // Do nothing
                break;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled below go to the superclass, whose answer is returned.
        boolean consumed = true;
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_play:
                playAnnotation();
                break;
            case R.id.action_edit:
                // Re-checked here even though enterEditMode guards itself, matching the save and
                // cancel cases, which act only while editing.
                if (!selectionMode) {
                    enterEditMode();
                }
                break;
            case R.id.action_save:
                if (selectionMode) {
                    saveAnnotationText();
                }
                break;
            case R.id.action_cancel:
                if (selectionMode) {
                    applyAnnotationText();
                }
                break;
            case R.id.action_nicknames:
                NicknamesBaseViewActivity.launch(getAppContext());
                break;
            case R.id.action_delete:
                deleteAnnotation();
                break;
            case R.id.action_record:
                tryStartAudioRecording();
                break;
            case R.id.action_share:
                if (!selectionMode) {
                    shareAnnotation();
                }
                break;
            case R.id.action_help_media_view:
                showHelp();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    @Override
    public void onInvalidateTick(long mediastoreId) {

        // Ticks for other rows are logged and ignored, and so are ticks that arrive before the
        // record exists.
        if (mediastoreId != currentRowId) {
            Log.w("MediaViewActivity", String.format("Unmatched database ID %d with current ID %d. Skip invalidation.", mediastoreId, currentRowId));
        } else if (annotationRecord == null) {
            Log.d("MediaViewActivity", String.format("Annotation not yet ready. Skip invalidation. (Database ID %d, current ID %d)", mediastoreId, currentRowId));
        } else {

            Cursor c = AnnotationEntry.queryAnnotationByColumn(this, BaseColumns._ID, "" + currentRowId);

            // If the row cannot be read, the record keeps its previous values and the view is
            // still rebound from them.
            if (c != null && c.moveToFirst()) {
                annotationRecord.populateFromCursor(c);
            }

            if (c != null) {
                c.close();
            }

            // In view mode, bindAnnotationText then resets pendingText to the freshly loaded text.
            // In edit mode it stays null.
            pendingText = null;
            bindAnnotationText(annotationText, selectionMode);
            statusView.setVisibility(annotationRecord.isRasasrRequested() ? View.VISIBLE : View.GONE);

            refreshSuggestions();

            // Invalidate main UI view
            annotationText.invalidate();
            statusView.invalidate();

            if (suggestionPopup.getListView() != null) {
                suggestionPopup.getListView().invalidate();
            }

            if (suggestionPopup.isShowing()) {
                suggestionPopup.show();
            }
        }
    }

    /**
     * A tap on the anchor shows the popup again if it is open, and otherwise runs showSuggestions
     * to set it up.
     */
    private class MediaViewClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (suggestionPopup.isShowing()) {
                suggestionPopup.show();
            } else {
                showSuggestions();
            }
        }
    }

    /**
     * Keeps the controls visible while the field has focus and restarts the auto-hide when focus
     * leaves.
     */
    private class MediaViewFocusListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                cancelControlsHide();
            } else {
                scheduleControlsHide();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("MediaViewActivity", "On new intent...");
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls return it. It is not handled here,
        // because handleIntent runs only from onCreate.
        this.setIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("MediaViewActivity", "On configuration changed...");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        // Hands the image view to ImageUtils.recycleImageView before the activity is torn down.
        ImageUtils.recycleImageView(captureImageView);
        super.onDestroy();
    }

}
