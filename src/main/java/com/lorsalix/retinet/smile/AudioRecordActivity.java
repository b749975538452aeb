/*
 * Shows the photo given by the launching Intent (file path or content Uri) with animated timing
 * hints, then records an audio annotation through AudioCaptureRecorder and returns the outcome to
 * the caller. onCreate reads the extras, loads the preview and starts hinting. updateStatus then
 * either mutes background music and starts the recorder, or finishes the screen. While recording,
 * a 250 ms progress task and a one-shot end task run on two timers. The skip, delete and cancel
 * flags are combined in setResultAndFinish into RESULT_OK or RESULT_CANCELED. The public static
 * helpers give the separate task and listener classes access to private state.
 */
package com.lorsalix.retinet.smile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsalix.retinet.ui.widget.HintingTextView;

import java.io.File;
import java.util.Random;
import java.util.Timer;
import java.util.UUID;

import unnamed.AudioCaptureRecorder;
import unnamed.AudioRecordCompletionListener;
import unnamed.AudioRecordDeleteListener;
import unnamed.AudioRecordDismissListener;
import unnamed.AudioRecordEndTask;
import unnamed.AudioRecordProgressTask;
import unnamed.AudioRecordToastTask;
import unnamed.AudioRecordViewSwitchTask;
import unnamed.DebouncingTimer;
import unnamed.ImageUtils;
import unnamed.MediaStoreHelper;
import unnamed.RuntimeSettings;
import unnamed.StringUtils;

/**
 * Activity using {@link AudioCaptureRecorder} to implement recording as photo
 * annotation.
 */
public class AudioRecordActivity extends ActionBarActivity {

	/**
	 * A Handler built without a Looper binds to the thread that constructs the activity, which is
	 * the main thread, so tasks posted here can touch views.
	 */
	private final Handler uiHandler = new Handler();
	
    private ImageView captureImage;
	/**
	 * Decoded preview bitmap; onDestroy recycles the image view and drops this reference.
	 */
	private Bitmap captureBitmap = null;
	
	// handle to the root layout of the activity
	private RelativeLayout rootLayout;
	
	// handle to the view grouping the button and textual hint for recording
	private LinearLayout guideLayout;
	
	private ImageButton startButton;
	private ImageButton stopButton;
	private ImageButton deleteMediaButton;
	
	private ProgressBar progressBar;
	/**
	 * Last progress value; startRecording resets it to 0, and setProgressPercent writes it without
	 * touching the bar.
	 */
	private int progress = 0;
	
	private AudioCaptureRecorder recorder;
	
	// guided recording hint; content from string
	// @see R.array.annotation_guide
	private String[] guideTexts;
	private TextView recordingGuide2;
	private TextView recordingGuide3;
	
	// animated timing hints for annotation recording
	private HintingTextView recordingHint;
	/**
	 * Set by skip, back and a failed recorder start; when true, setResultAndFinish omits the uuid
	 * and returns RESULT_CANCELED, and updateStatus finishes instead of recording.
	 */
	private volatile boolean skipped = false;
	/**
	 * Set only by confirmDeleteAndSkip; at finish it is either returned as the is_delete_media
	 * extra or acted on locally, depending on handleDeleteRequest.
	 */
	private volatile boolean deleteRequested = false;
	
	/**
	 * True only if muteBackgroundAudio actually muted the music stream, so restoreBackgroundAudio
	 * unmutes only what this screen muted.
	 */
	private boolean backgroundAudioMuted = false;
	
	// periodic progress updates while recording
	private Timer hintTimer = null;
	// one-shot timer for the recording duration
	private DebouncingTimer durationTimer = null;
	// elapsed recording time counter
	private int elapsedMillis;
	
	// uuid of the annotation
	private UUID annotationUuid = null;
	
	// which photo is to be annotated
	private File mediaFile = null;
	private File outputFile = null;
	
	// preview for media ContentUri
	private Uri mediaUri = null;
	
	/**
	 * These defaults survive when the Intent lacks an extra, because readIntentExtras passes each
	 * current value as the getBooleanExtra default.
	 */
	private boolean isRequested = true;
	private boolean audioInBackground = false;
	private boolean updateMediaStore = false;
	private boolean hasDeleteMediaControl = true;
	private boolean handleDeleteRequest = false;
	private boolean drawBackground = false;
	
	/**
	 * When true, setResultAndFinish treats the media as missing and returns RESULT_CANCELED.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Guards logAnnotationResult so that the status toast is shown at most once per instance.
	 */
	private volatile boolean resultReported = false;
	
	/**
	 * Static, so it is shared by all instances; it is true between onResume and onPause and is
	 * read through isInForeground.
	 */
	private static boolean resumed = false;
	
	/**
	 * Static and overwritten by each readIntentExtras call; it is applied in onResume and released
	 * in onPause.
	 */
	private static int orientationLock = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	/** set guide text line to invisible, pick a random line to preload the guide text view with */
	private void showRandomGuide() {
		recordingGuide3.setVisibility(View.GONE);
		
		Random rnd = new Random();
		// nextInt returns an index in [0, length), e.g. 0..2 for three guide lines; an empty
		// annotation_guide array makes nextInt throw IllegalArgumentException.
		int r = rnd.nextInt(guideTexts.length);
		recordingGuide2.setText(guideTexts[r]);
	}
	
	private void setHintingEnabled(boolean enable) {
		recordingHint.setHintingEnabled(enable);
	}
	
	private void scheduleUiUpdate() {
		// Posting through uiHandler lets updateButtons be called from any thread while the view
		// switch still runs on the main thread.
		uiHandler.post(new AudioRecordViewSwitchTask(this));
	}
	
	private void logAnnotationResult(boolean skipped, boolean cancelled) {
		if (!resultReported) {
			resultReported = true;
			// Both callers pass deleteRequested as this argument, so the deletion message appears
			// when a delete was confirmed.
			if (cancelled)
				showStatus("Cancelled. Deleting photo...");
			else
				showStatus(String.format("Audio annotation %s...", skipped ? "skipped" : "completed"));
		}
	}
	
	private void showDeleteDialog(final View v) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.delete_dialog_title));

		alertDialogBuilder.setMessage(getString(R.string.delete_confirm) + "\n" + 
				getString(R.string.delete_media_extra_message));
		// Not cancelable, so the dialog closes only through the yes or no button.
		alertDialogBuilder.setCancelable(false);
		
		alertDialogBuilder.setPositiveButton(getString(R.string.yes), new AudioRecordDeleteListener(this, v));
		alertDialogBuilder.setNegativeButton(getString(R.string.no), new AudioRecordDismissListener(this));
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		
	}
	
	private void confirmDeleteAndSkip(View v) {
		// The flag must be set before skipping so that logAnnotationResult and setResultAndFinish
		// see the delete request.
		this.deleteRequested = true;
		onClickSkipAnnotation(v);
	}
	
	private void pauseHinting() {
		recordingHint.pauseHinting();
	}
	
	private void resetHinting() {
		recordingHint.resetHinting();
	}
	
	/** start the annotation hint animation */
	private void startHinting() {
		recordingHint.startHinting();
	}
	
	private void restartHintTimer() {
		Timer oldHintTimer = hintTimer;
		// A cancelled java.util.Timer rejects new tasks with IllegalStateException, so each
		// recording gets a fresh timer and the old one is cancelled after the swap.
		hintTimer = new Timer();
		if (oldHintTimer != null)
			oldHintTimer.cancel();
	}

	private void restartDurationTimer() {
		Timer oldDurationTimer = durationTimer;
		// The same swap pattern is used for the one-shot duration timer.
		durationTimer = new DebouncingTimer();
		if (oldDurationTimer != null)
			oldDurationTimer.cancel();
	}

	private void cancelHintTimer() {
		if (hintTimer != null)
			hintTimer.cancel();
	}

	private void cancelDurationTimer() {
		if (durationTimer != null)
			durationTimer.cancel();
	}
	
	private void startRecordingTimers() {
		// The progress task runs at once and then every 250 ms, four ticks a second; it needs the
		// fresh timers from the restart methods.
		hintTimer.schedule(new AudioRecordProgressTask(this), 0, 250);
		// One-shot task after RuntimeSettings.maxRecordingMillis, e.g. 10000 ms ends a 10 s recording.
		durationTimer.schedule(new AudioRecordEndTask(this), RuntimeSettings.maxRecordingMillis);
	}
	
	private void stopRecording() {
		// This stops the progress ticks; a null durationTimer, meaning recording never started, is
		// skipped instead of rescheduled.
		cancelHintTimer();
		if (durationTimer != null)
			durationTimer.reschedule(0);
		resetHinting();
		setHintingEnabled(true);
	}
	
	private void finishRecording() {
		setResultAndFinish();
	}
	
	private void deleteMediaFile() {
		// Used only from setResultAndFinish, when this activity handles a confirmed delete itself.
		ImageUtils.clearFileCaches(this, this.mediaFile);
	}
	
	public void showStatus(String text) {
		// Routed through runOnUiThread so that timer threads can also report status.
		runOnUiThread(new AudioRecordToastTask(this, text));
	}
	
	/** display Bitmap of media file in editing area */
	protected void loadPreview(boolean showView) {
		if (mediaFile != null || mediaUri != null) {
			// When only a Uri was given, the File is resolved from it even if showView is false,
			// so the later recording and delete calls have a file.
			if (mediaFile == null)
				mediaFile = MediaStoreHelper.getFileForUri(this, mediaUri);
			if (showView) {
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				// The image is decoded against the screen size in pixels, e.g. 1080 by 1920. The
				// old image in the view is recycled before the new drawable replaces it.
				captureBitmap = ImageUtils.loadImage(mediaFile, dm.widthPixels, dm.heightPixels);
				ImageUtils.recycleImageView(captureImage);
				captureImage.setImageDrawable(new BitmapDrawable(getResources(), captureBitmap));
			}
		}
	}

	/** read all information about media: the annotation uuid, 
	 * photo to annotate (via file path or Uri), recording options, 
	 * whether to show the 'Delete Photo' button, 
	 * and whether to draw a black background (default false)
	 * */
	protected void readIntentExtras() {
		
		Intent intent = this.getIntent();
		if (intent != null) {
			
			String uuidString = intent.getStringExtra("annotation_media_uuid");
			if (uuidString != null) {
				try {
					// A malformed uuid only prints a stack trace and leaves annotationUuid null,
					// so no uuid extra is returned later.
					annotationUuid = UUID.fromString(uuidString);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			
			final String fileString = intent.getStringExtra("annotation_media_file");
			// A null or empty path leaves mediaFile unset; both a file and a Uri may be given, and
			// startRecording then uses the file.
			if (StringUtils.isNotEmpty(fileString))
				mediaFile = new File(fileString);
			
			final Uri uri = intent.getParcelableExtra("annotation_media_uri");
			if (uri != null)
				mediaUri = uri;

			isRequested = intent.getBooleanExtra("annotation_is_requested", isRequested);
			audioInBackground = intent.getBooleanExtra("annotation_is_audio_output_in_background", audioInBackground);
			updateMediaStore = intent.getBooleanExtra("annotation_is_update_to_media_store", updateMediaStore);
			hasDeleteMediaControl = intent.getBooleanExtra("has_delete_media_control", hasDeleteMediaControl);
			handleDeleteRequest = intent.getBooleanExtra("is_handle_delete_media_request", handleDeleteRequest);
			drawBackground = intent.getBooleanExtra("is_drawing_background", drawBackground);
			// Unlike the booleans, this falls back to UNSPECIFIED rather than keeping the previous
			// value when the extra is absent.
			orientationLock = intent.getIntExtra("lock_device_orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		}
		
	}
	
	protected void setResultAndFinish() {

		// Example: not skipped, mediaUri set and not cancelled gives RESULT_OK plus the uuid; a
		// skip or a failed start gives RESULT_CANCELED with no uuid.
		int resultCode = Activity.RESULT_CANCELED;

		Intent intent = new Intent();

		if (!skipped) {
			// the annotation uuid is only sent if recording was not skipped
			if (annotationUuid != null)
				intent.putExtra("annotation_media_uuid", annotationUuid.toString());
		}

		// RESULT_OK is returned only when not skipped, media was given and the activity was not
		// cancelled; every other case yields RESULT_CANCELED.
		boolean filesMissing = (mediaFile == null && mediaUri == null) || this.cancelled;

		if (!skipped && !filesMissing)
			resultCode = Activity.RESULT_OK;

		if (deleteRequested) {
			// Without handleDeleteRequest the caller is told to delete through the extra;
			// otherwise the file is removed here before finishing.
			if (!handleDeleteRequest)
				intent.putExtra("is_delete_media", deleteRequested);
			else
				deleteMediaFile();
		}

		// supports pushing results in nested activity stacks
		if (getParent() == null)
			setResult(resultCode, intent);
		else
			getParent().setResult(resultCode, intent);
		finish();

	}

	public void startRecording() {
		progress = 0;
		progressBar.setProgress(progress);
		// A new recorder is made on each start; a non-null recorder is what stops updateStatus
		// from starting a second one.
		recorder = new AudioCaptureRecorder(this);
		boolean started;
		if (mediaFile != null)
			started = recorder.startRecording(outputFile, mediaFile, 
					annotationUuid, isRequested, audioInBackground, updateMediaStore);
		else
			started = recorder.startRecordingToUri(outputFile, mediaUri, 
					annotationUuid, isRequested, audioInBackground, updateMediaStore);
		if (started) {
			Log.i("AudioRecordActivity", 
					String.format("Annotation started recording for %d seconds...", 
							RuntimeSettings.maxRecordingMillis / 1000));
			// The elapsed counter is reset before the timers restart, so the progress task starts
			// counting from zero.
			elapsedMillis = 0;
			restartHintTimer();
			restartDurationTimer();
			startRecordingTimers();
		} else {
			Log.e("AudioRecordActivity", "Audio recorder inaccessible. Try power recycle device. Skip by now.");
			showStatus("Audio recorder inaccessible. Try power recycle device. Skip by now.");
			// A failed start is handled as a skip, so the caller receives RESULT_CANCELED without
			// a uuid.
			skipped = true;
			finishRecording();
		}
	}
	
	public void muteBackgroundAudio() {
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// The music stream is muted only when music is currently playing.
		if (audioManager.isMusicActive()) {
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
			showStatus("Temporarily muting background audio.");
			backgroundAudioMuted = true;
		}
	}
	
	protected void restoreBackgroundAudio() {
		if (backgroundAudioMuted) {
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
			showStatus("Resumed background audio.");
			backgroundAudioMuted = false;
		}
	}
	
	@Override
	public void onBackPressed() {
		Log.d("AudioRecordActivity", "Back key press detected...");
		// Back is treated as a skip; onClickSkipAnnotation does not use the view, so null is safe
		// to pass.
		onClickSkipAnnotation(null);
	}
	
	/** show a dialog to confirm photo deletion */
	public void onClickDeleteMedia(View v) {
		Log.i("AudioRecordActivity", "User pressed delete media button...");
		showDeleteDialog(v);
	}

	public void onClickSkipAnnotation(View v) {
		Log.d("AudioRecordActivity", "User pressed annotation skip recording button...");
		// annotation recording was skipped
		skipped = true;
		pauseHinting();
		resetHinting();
		// A visible start button is taken to mean recording has not begun, as the log messages in
		// both branches state.
		if (startButton.isShown()) {
			Log.d("AudioRecordActivity", "Was showing hinting annotation recording when pressed annotation skip recording button...");
			logAnnotationResult(skipped, deleteRequested);
			setHintingEnabled(false);
		} else {
			Log.d("AudioRecordActivity", "Audio recording already started when pressed annotation skip recording button...");
			stopRecording();
		}
	}

	/**
	 * Only resets and re-enables hinting; the recorder starts later, only through updateStatus.
	 */
	public void onClickStartAnnotation(View v) {
		Log.d("AudioRecordActivity", "User pressed annotation start recording button...");
		pauseHinting();
		setHintingEnabled(true);
		Log.d("AudioRecordActivity", "Hinting annotation recording completed.");
		resetHinting();
	}

	public void onClickStopAnnotation(View v) {
		Log.d("AudioRecordActivity", "User pressed annotation stop recording button...");
		stopRecording();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d("AudioRecordActivity", "On configuration changed...");
	    super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_record);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
		
        rootLayout = (RelativeLayout)findViewById(R.id.layout_activity_audio_record);
		captureImage = (ImageView) findViewById(R.id.imageview_capture);
		guideLayout = (LinearLayout) findViewById(R.id.linearlayout_main_annot_guide);
		recordingHint = (HintingTextView) findViewById(R.id.textview_recording_hint);
		startButton = (ImageButton) findViewById(R.id.imagebutton_annot_start);
		stopButton = (ImageButton) findViewById(R.id.imagebutton_annot_stop);
		// The stop button stays hidden until recording switches the buttons.
		stopButton.setVisibility(View.GONE);
		deleteMediaButton = (ImageButton) findViewById(R.id.imagebutton_delete_media);
		progressBar = (ProgressBar) findViewById(R.id.progressbar_annot);
		
		guideTexts = getResources().getStringArray(R.array.annotation_guide);
		recordingGuide2 = (TextView) findViewById(R.id.textview_recording_guide2);
		recordingGuide3 = (TextView) findViewById(R.id.textview_recording_guide3);
		// Needs guideTexts and both guide views, so it must follow the lookups above.
		showRandomGuide();
		recordingHint.setHintingText(getString(R.string.textview_recording_hint), -1, 1000, 1000, 
				getString(R.string.textview_recording_final_hint));
		recordingHint.setDoneCallback(new AudioRecordCompletionListener(this));
		
		// Must run before the delete button, background and preview steps, because all three read
		// extras.
		readIntentExtras();
		if (RuntimeSettings.showHints) {
			guideLayout.setVisibility(View.VISIBLE);
			recordingHint.setVisibility(View.VISIBLE);
		} else {
			guideLayout.setVisibility(View.INVISIBLE);
			recordingHint.setVisibility(View.INVISIBLE);
		}
		
		deleteMediaButton.setVisibility(hasDeleteMediaControl ? View.VISIBLE : View.INVISIBLE);
		
		// The isInEditMode guard keeps layout-editor rendering from resolving app resources.
		if (this.drawBackground && !rootLayout.isInEditMode()) {
			rootLayout.setBackgroundColor(getResources().getColor(R.color.black));
		}
		
		// The bitmap is decoded only when drawBackground is set; otherwise this only resolves
		// mediaFile from the Uri.
		loadPreview(drawBackground);
		
		// skipped is cleared before hinting starts, so a completed hint can lead to recording.
		skipped = false;
		startHinting();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the action bar shows no menu items.
		return true;
	}
	
	@Override
	protected void onDestroy() {
		// The timers are cancelled before the recorder is finished, so no progress or end task
		// fires on a destroyed activity.
		cancelHintTimer();
		hintTimer = null;
		cancelDurationTimer();
		durationTimer = null;
		if (recorder != null)
			recorder.finishRecording(skipped);
		if (captureImage != null) {
			// The image view is recycled and both references are dropped before System.gc is
			// requested, to release the preview memory.
			ImageUtils.recycleImageView(captureImage);
			captureBitmap = null;
			captureImage.setImageDrawable(null);
			System.gc();
		}
		// Unmutes background music only if this screen muted it.
		restoreBackgroundAudio();
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("AudioRecordActivity", "On new intent...");
		super.onNewIntent(intent);
		// getIntent now returns the new Intent, but extras are read only in onCreate, so they are
		// not applied here.
		setIntent(intent);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

    	// Handle item selection
        switch (item.getItemId()) {
        
        case android.R.id.home:
        	onBackPressed();
        	break;
        	
        default:
        	handled = super.onOptionsItemSelected(item);
        	break;
        
        }
        
        return handled;
        
    }
	
	@Override
	protected void onPause() {
		// Releases the orientation lock while paused; onResume applies it again.
		if (orientationLock != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		resumed = false;
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		resumed = true;
		if (orientationLock != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
			setRequestedOrientation(orientationLock);
		super.onResume();
	}
	
	public static boolean isInForeground() {
		return resumed;
	}
	
	/**
	 * The static accessors take the instance explicitly and expose private fields and methods to
	 * the separate task and listener classes.
	 */
	public static int getElapsedMillis(AudioRecordActivity a) {
		return a.elapsedMillis;
	}
	
	public static void setElapsedMillis(AudioRecordActivity a, int millis) {
		a.elapsedMillis = millis;
	}
	
	/**
	 * Stores the value only; callers update the ProgressBar separately.
	 */
	public static void setProgressPercent(AudioRecordActivity a, int percent) {
		a.progress = percent;
	}
	
	public static int getProgressValue(AudioRecordActivity a) {
		return a.progress;
	}
	
	public static ProgressBar getProgressBar(AudioRecordActivity a) {
		return a.progressBar;
	}
	
	public static Handler getHandler(AudioRecordActivity a) {
		return a.uiHandler;
	}
	
	public static ImageButton getStartButton(AudioRecordActivity a) {
		return a.startButton;
	}
	
	public static ImageButton getStopButton(AudioRecordActivity a) {
		return a.stopButton;
	}
	
	public static void confirmDeleteAndSkip(AudioRecordActivity a, View v) {
		a.confirmDeleteAndSkip(v);
	}
	
	public static void pauseHinting(AudioRecordActivity a) {
		a.pauseHinting();
	}
	
	public static void logResult(AudioRecordActivity a) {
		a.logAnnotationResult(a.skipped, a.deleteRequested);
	}
	
	public static void finishRecording(AudioRecordActivity a) {
		a.finishRecording();
	}
	
	public void updateButtons() {
		scheduleUiUpdate();
	}
	
	/**
	 * The hint is done: rec true starts the recording unless skipped or already started; rec
	 * false, or a start that comes after a skip, ends the screen.
	 */
	public void updateStatus(boolean rec) {
		// Worked cases: rec true with no recorder and no skip starts recording; rec true after a
		// skip finishes; rec false finishes; rec true with a recorder already running does
		// nothing.
		if (rec && !skipped && recorder == null) {
			muteBackgroundAudio();
			startRecording();
		} else if (!rec || (skipped && recorder == null)) {
			finishRecording();
		}
	}
	
}
