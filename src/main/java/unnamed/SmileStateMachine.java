/*
 * Drives the app's screen flow as a stateless4j machine over SmileState and SmileTrigger, kept as
 * one shared instance whose Context is swapped on each getInstance call. Callers and the
 * entry-action listeners never fire the inner machine themselves: fireTrigger and
 * sendTriggerWithArg record the pre-trigger state, the trigger and its argument, then post a
 * message that MessageHandler fires on the Handler's looper. Those recorded values are what
 * saveInstanceState writes and what restoreInstanceState plus start replay after a restart. In
 * CAMERA_PREVIEW, start waits 1500 ms for a preview result before replaying, and a result cancels
 * that wait.
 */
package unnamed;

import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.delegates.Action;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters1;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.EnumSet;
import java.util.Timer;

/**
 * State machine to manage application flows.
 */
public class SmileStateMachine {
    private final static String TAG = "SmileStateMachine";
    /**
     * Replaced wholesale by resetToState and set to null by destroy, after which getState reports
     * NULL.
     */
    StateMachine<SmileState, SmileTrigger> stateMachine;
    /**
     * Cast to MainActivity by the entry actions, so it must be that activity whenever one of them
     * runs.
     */
    Context context;

    /**
     * States at which the start trigger is delayed and which are restored as they are.
     */
    private static final EnumSet<SmileState> cameraPreviewStates = EnumSet.of(SmileState.CAMERA_PREVIEW);

    /**
     * Singleton accessor.
     */
    public static final SmileStateMachine getInstance(Context context) {
        // Created on first call; later calls keep the machine and its state but swap in the newer
        // Context, as when the activity is recreated.
        if (instance == null) {
            instance = new SmileStateMachine(context);
        } else {
            instance.context = context;
        }
        return instance;
    }

    /**
     * Singleton.
     */
    private static SmileStateMachine instance = null;

    /**
     * State captured just before the latest trigger was queued; restartCurrentState and restartAt
     * rebuild the machine here so the saved trigger can be replayed from it.
     */
    private SmileState currentState = SmileState.SHOWING_SPLASH;

    /**
     * Latest queued trigger, replayed by start(); the default SHOWN_SPLASH makes the first start()
     * leave SHOWING_SPLASH for INITIALIZING.
     */
    SmileTrigger lastTrigger = SmileTrigger.SHOWN_SPLASH;

    /**
     * Empty means the last trigger had no parameter; start() checks isEmpty to choose between FIRE
     * and FIRE_ONE_PARAM.
     */
    String lastTriggerArg = "";

    /**
     * When true, start() in CAMERA_PREVIEW defers the replay; restartCurrentState clears it and
     * restartAt sets it again.
     */
    private boolean autoTriggerEnabled = true;

    private Timer timer = null;

    /**
     * Counts interrupted previews; one retry is allowed before the preview is treated as failed.
     */
    private int retryCount = 0;

    /**
     * Each listener holds this instance, reading context and queueing triggers through it.
     */
    private Action splashListener = new SplashListener(this);

    private Action initializedListener = new InitializedListener(this);

    private Action preparedListener = new PreparedListener(this);

    private Action cameraPreviewListener = new CameraPreviewListener(this);

    private Action recordingListener = new RecordingListener(this);

    private Action finalizeListener = new FinalizeListener(this);

    private Action deleteListener = new DeleteListener(this);

    private Action viewMediaListener = new ViewMediaListListener(this);

    private Action nicknamesListener = new NicknamesListListener(this);

    private Action terminateListener = new TerminateListener(this);

    /**
     * Handler(Callback) binds to the looper of the thread constructing this object, so that thread
     * needs a Looper and every queued trigger fires on it.
     */
    private Handler handler = new Handler(new MessageHandler(this));

    private SmileStateMachine(Context context) {
        this.context = context;
        // Starts at SHOWING_SPLASH, matching the defaults of currentState and lastTrigger.
        this.stateMachine = new StateMachine<>(SmileState.SHOWING_SPLASH);
        this.initStateMachine();
    }

    /**
     * A cancelled Timer rejects new tasks, so a fresh one is made before each schedule; cancelling
     * the old one drops any delayed trigger still pending.
     */
    private void resetTimer() {
        Timer oldTimer = this.timer;
        this.timer = new Timer();
        if (oldTimer != null) {
            oldTimer.cancel();
        }
    }

    public void resetRetryCount() {
        retryCount = 0;
    }

    /**
     * The cancelled Timer stays referenced, which is why start() calls resetTimer before
     * scheduling again.
     */
    private void cancelTimer() {
        if (this.timer != null) {
            this.timer.cancel();
        }
    }

    /**
     * Success and interruption are both false here, so a request code other than the two list
     * codes ends as FAILED_CAMERA_PREVIEW.
     */
    public void onCameraPreviewDone(RequestCode requestCode) {
        handleCameraPreviewResult(false, false, requestCode);
    }

    /**
     * With RequestCode.NONE only succeeded and interrupted decide the trigger.
     */
    public void onCameraPreviewResult(boolean succeeded, boolean interrupted) {
        handleCameraPreviewResult(succeeded, interrupted, RequestCode.NONE);
    }

    public void handleCameraPreviewResult(boolean succeeded, boolean interrupted, RequestCode requestCode) {
        Log.d(TAG, String.format("onDoneCameraPreview as succeeded being %s.", succeeded));

        // A result has arrived, so any pending 1500 ms DelayedTriggerTask is dropped before it can
        // replay a trigger.
        cancelTimer();
        try {
            // Request codes are checked before the flags, so a list request leaves CAMERA_PREVIEW
            // for its list view even when succeeded is true.
            if (requestCode.equals(RequestCode.VIEW_MEDIA_LIST)) {
                this.retryCount = 0;
                fireTrigger(SmileTrigger.SELECTED_VIEW_MODE);
            } else if (requestCode.equals(RequestCode.VIEW_NICKNAMES_LIST)) {
                this.retryCount = 0;
                fireTrigger(SmileTrigger.SELECTED_EXTRA_NICKNAMES_MODE);
            } else if (succeeded) {
                this.retryCount = 0;
                fireTrigger(SmileTrigger.PRESSED_PHOTO_SHOOT_KEY);
            } else if (interrupted && this.retryCount < 1) {
                this.retryCount++;
                Log.d(TAG, String.format("Camera preview got interrupted. Retry %d.", this.retryCount));
                fireTrigger(SmileTrigger.INTERRUPTED_CAMERA_PREVIEW);
            } else {
                fireTrigger(SmileTrigger.FAILED_CAMERA_PREVIEW);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * done false maps to DONE_AUDIO_ANNOTATION_RECORDING, back to PREPARING_SESSION; done with
     * deleteMedia leads to DELETING_MEDIA; done without it leads to FINALIZING_MEDIA_NO_AUDIO.
     */
    public void onAudioRecordingDone(boolean done, boolean deleteMedia) {
        try {
            if (!done) {
                fireTrigger(SmileTrigger.DONE_AUDIO_ANNOTATION_RECORDING);
            } else  if (deleteMedia) {
                fireTrigger(SmileTrigger.CANCELLED_MEDIA);
            } else {
                fireTrigger(SmileTrigger.CANCELLED_RECORDING);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Returns SmileState.NULL instead of throwing once destroy has cleared the inner machine.
     */
    public final SmileState getState() {
        SmileState state;
        if (this.stateMachine != null) {
            state = this.stateMachine.getState();
        } else {
            Log.w(TAG, "State machine not available so getState returning NULL state.");
            state = SmileState.NULL;
        }
        return state;
    }

    /**
     * Rebuilds at the state saved before the last trigger, and with auto-trigger off a following
     * start() replays that trigger at once instead of waiting again.
     */
    public void restartCurrentState() {
        /* We are restarting trigger without delay.  Ensure to avoid trigger which triggered from activity result. */
        autoTriggerEnabled = false;
        resetToState(currentState);
    }

    /**
     * Replays lastTrigger from the current state. In CAMERA_PREVIEW with auto-trigger on it
     * schedules the replay 1500 ms later instead, so a preview result arriving first can cancel
     * it; otherwise the trigger is queued with or without its saved argument.
     */
    public void start() {
        Log.d(TAG, String.format("Start at state %s.", this.getState().name()));

        if (autoTriggerEnabled && cameraPreviewStates.contains(this.getState())) {
            Log.d(TAG, String.format("Not yet starting trigger at state %s", this.getState().name()));
            resetTimer();
            timer.schedule(new DelayedTriggerTask(this), 1500);
        } else {
            try {
                if (this.lastTriggerArg.isEmpty()) {
                    Log.d(TAG, String.format("Starting trigger %s at state %s", this.lastTrigger.name(), this.getState().name()));
                    fireTrigger(this.lastTrigger);
                } else {
                    Log.d(TAG, String.format("Starting trigger %s with arg %s at state %s", this.lastTrigger.name(), this.lastTriggerArg, this.getState().name()));
                    // A new TriggerWithParameters1 is built for the saved trigger; MessageHandler
                    // supplies lastTriggerArg as its String parameter.
                    sendTriggerWithArg(new TriggerWithParameters1<String, SmileState, SmileTrigger>(this.lastTrigger, String.class), lastTriggerArg);
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * Drops the singleton so the next getInstance builds a new machine at SHOWING_SPLASH; messages
     * already queued then meet a null inner machine and take MessageHandler's recovery path.
     */
    public void destroy() {
        cancelTimer();
        timer = null;
        stateMachine = null;
        SmileStateMachine.instance = null;
    }

    /**
     * Stores the live state, the pre-trigger state, the last trigger and its argument, the four
     * values restoreInstanceState reads back.
     */
    public void saveInstanceState(Bundle outState) {
        if (outState != null) {
            outState.putString("sm_state", this.getState().name());
            outState.putString("sm_last_state", currentState.name());
            outState.putString("sm_last_trigger", lastTrigger.name());
            outState.putString("sm_last_trigger_arg1", lastTriggerArg);
        }
    }

    /**
     * Restore the state, if any, from the bundle.
     */
    public void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // valueOf throws when a key is missing or holds an unknown name, so the bundle must
            // come from saveInstanceState.
            SmileState state = SmileState.valueOf(savedInstanceState.getString("sm_state"));
            currentState = SmileState.valueOf(savedInstanceState.getString("sm_last_state"));
            lastTrigger = SmileTrigger.valueOf(savedInstanceState.getString("sm_last_trigger"));
            lastTriggerArg = savedInstanceState.getString("sm_last_trigger_arg1");

            // Nothing is fired here; a later start() replays lastTrigger from the rebuilt state.
            restartAt(state);

            Log.d(TAG, String.format("State machine instance state restored to %s", this.getState()));
        } else {
            Log.d(TAG, String.format("State machine instance state not restored. (%s)", this.getState()));
        }
    }

    /**
     * Only CANCEL leaves the nicknames list; VIEW_NICKNAMES and SEARCH are ignored.
     */
    public void onNicknamesEvent(NicknamesEvent event) {
        try {
            switch (event) {
                case CANCEL:
                    fireTrigger(SmileTrigger.CANCELLED_EXTRA_NICKNAMES_MODE);
                    break;
                default:
                    break;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Only CANCEL leaves the media list; VIEW_MEDIA and SEARCH are ignored.
     */
    public void onMediaEvent(MediaEvent event) {
        try {
            switch (event) {
                case CANCEL:
                    fireTrigger(SmileTrigger.CANCELLED_VIEW_MEDIA_LIST);
                    break;
                default:
                    break;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * States with no PRESSED_BACK permit, such as RECORDING_AUDIO, make this fire fail later
     * inside MessageHandler.
     */
    public void onBackPressed() {
        try {
            fireTrigger(SmileTrigger.PRESSED_BACK);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Configuration errors are only printed, which can leave the machine built but partly
     * configured.
     */
    protected void initStateMachine() {
        try {
            this.configureTransitions();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the pre-trigger state and trigger so a restart can rebuild and replay; the argument
     * lives in lastTriggerArg, which MessageHandler reads when the message is handled.
     */
    private void sendTriggerWithArg(TriggerWithParameters1<String, SmileState, SmileTrigger> trigger, String arg1) {
        currentState = this.getState();
        lastTrigger = trigger.getTrigger();
        lastTriggerArg = arg1;
        Message.obtain(handler, TriggerMessage.FIRE_ONE_PARAM.ordinal(), trigger).sendToTarget();
    }

    /**
     * The new machine begins at the given state without running any transition, and the whole
     * configuration is applied again.
     */
    private void resetToState(SmileState state) {
        this.stateMachine = null;
        this.stateMachine = new StateMachine<>(state);
        this.initStateMachine();
    }

    /**
     * Lets the entry actions fire a trigger on the given machine.
     */
    static void fireTrigger(SmileStateMachine stateMachine, SmileTrigger trigger) {
        // Static route for the listener classes, which cannot reach the private instance method.
        stateMachine.fireTrigger(trigger);
    }

    /**
     * The arg is cleared so that start() replays this trigger without a parameter. FIRE messages
     * carry their trigger, so one queued behind another still fires its own.
     */
    private void fireTrigger(SmileTrigger trigger) {
        // Taken before the posted trigger runs, so this is the state the trigger will leave.
        currentState = this.getState();
        lastTrigger = trigger;
        lastTriggerArg = "";
        Message.obtain(handler, TriggerMessage.FIRE.ordinal(), trigger).sendToTarget();
    }

    /**
     * A saved CAMERA_PREVIEW is rebuilt as is so start() can wait for the preview result; any
     * other state rolls back to currentState. Example: saved in VIEWING_MEDIA_LIST after
     * SELECTED_VIEW_MODE was queued from CAMERA_PREVIEW, it rebuilds at CAMERA_PREVIEW, and
     * start() replays SELECTED_VIEW_MODE after the 1500 ms wait.
     */
    private void restartAt(SmileState state) {
        autoTriggerEnabled = true;
        if (cameraPreviewStates.contains(state)) {
            this.resetToState(state);
        } else {
            this.resetToState(currentState);
        }
    }

    /**
     * Configures the states, their entry actions and the permitted transitions.
     * @throws Exception
     */
    protected void configureTransitions() throws Exception {
        // A machine rebuilt at NULL gets back into the session loop through PRESSED_BACK.
        stateMachine.configure(SmileState.NULL)
                .permit(SmileTrigger.PRESSED_BACK, SmileState.PREPARING_SESSION);

        // The splash entry action only logs; SHOWN_SPLASH comes from start() replaying the default
        // lastTrigger.
        stateMachine.configure(SmileState.SHOWING_SPLASH)
                .onEntry(splashListener)
                .permit(SmileTrigger.SHOWN_SPLASH, SmileState.INITIALIZING)
                .permit(SmileTrigger.PRESSED_BACK, SmileState.TERMINATING);

        // Entry runs initialize and queues INITIALIZED, so the machine advances to
        // PREPARING_SESSION by itself.
        stateMachine.configure(SmileState.INITIALIZING)
                .onEntry(initializedListener)
                .permit(SmileTrigger.INITIALIZED, SmileState.PREPARING_SESSION)
                .permit(SmileTrigger.PRESSED_BACK, SmileState.TERMINATING);

        // Back re-enters, running startNewSession again, which queues PREPARED_SESSION and returns
        // to CAMERA_PREVIEW.
        stateMachine.configure(SmileState.PREPARING_SESSION)
                .onEntry(preparedListener)
                .permit(SmileTrigger.PREPARED_SESSION, SmileState.CAMERA_PREVIEW)
                .permitReentry(SmileTrigger.PRESSED_BACK);

        // Entry only starts the preview; exits come from handleCameraPreviewResult, and
        // INTERRUPTED_CAMERA_PREVIEW re-enters to start it again.
        stateMachine.configure(SmileState.CAMERA_PREVIEW)
                .onEntry(cameraPreviewListener)
                .permit(SmileTrigger.PRESSED_PHOTO_SHOOT_KEY, SmileState.RECORDING_AUDIO)
                .permit(SmileTrigger.FAILED_CAMERA_PREVIEW, SmileState.PREPARING_SESSION)
                .permit(SmileTrigger.SELECTED_VIEW_MODE, SmileState.VIEWING_MEDIA_LIST)
                .permit(SmileTrigger.SELECTED_EXTRA_NICKNAMES_MODE, SmileState.VIEWING_NICKNAMES_LIST)
                .permit(SmileTrigger.PRESSED_BACK, SmileState.TERMINATING)
                .permitReentry(SmileTrigger.INTERRUPTED_CAMERA_PREVIEW);

        // No PRESSED_BACK is permitted here, so back during recording makes fire throw and
        // MessageHandler's fallback runs; onAudioRecordingDone picks the exit.
        stateMachine.configure(SmileState.RECORDING_AUDIO)
                .onEntry(recordingListener)
                .permit(SmileTrigger.DONE_AUDIO_ANNOTATION_RECORDING, SmileState.PREPARING_SESSION)
                .permit(SmileTrigger.CANCELLED_RECORDING, SmileState.FINALIZING_MEDIA_NO_AUDIO)
                .permit(SmileTrigger.CANCELLED_MEDIA, SmileState.DELETING_MEDIA);

        // This state and DELETING_MEDIA queue their own completion trigger on entry, leading back
        // to PREPARING_SESSION.
        stateMachine.configure(SmileState.FINALIZING_MEDIA_NO_AUDIO)
                .onEntry(finalizeListener)
                .permit(SmileTrigger.FINALIZED_MEDIA_NO_AUDIO, SmileState.PREPARING_SESSION)
                .permit(SmileTrigger.PRESSED_BACK, SmileState.PREPARING_SESSION);

        stateMachine.configure(SmileState.DELETING_MEDIA)
                .onEntry(deleteListener)
                .permit(SmileTrigger.DELETED_MEDIA, SmileState.PREPARING_SESSION)
                .permit(SmileTrigger.PRESSED_BACK, SmileState.PREPARING_SESSION);

        // The list views leave only through their cancel trigger or back, both to
        // PREPARING_SESSION.
        stateMachine.configure(SmileState.VIEWING_MEDIA_LIST)
                .onEntry(viewMediaListener)
                .permit(SmileTrigger.CANCELLED_VIEW_MEDIA_LIST, SmileState.PREPARING_SESSION)
                .permit(SmileTrigger.PRESSED_BACK, SmileState.PREPARING_SESSION);

        stateMachine.configure(SmileState.VIEWING_NICKNAMES_LIST)
                .onEntry(nicknamesListener)
                .permit(SmileTrigger.CANCELLED_EXTRA_NICKNAMES_MODE, SmileState.PREPARING_SESSION)
                .permit(SmileTrigger.PRESSED_BACK, SmileState.PREPARING_SESSION);

        // Back re-enters TERMINATING and calls terminateApp again.
        stateMachine.configure(SmileState.TERMINATING)
                .onEntry(terminateListener)
                .permitReentry(SmileTrigger.PRESSED_BACK);
    }
}
