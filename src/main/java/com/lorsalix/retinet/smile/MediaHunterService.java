package com.lorsalix.retinet.smile;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import com.lorsalix.retinet.annotation.contentprovider.AnnotationContentProvider;
import com.lorsalix.retinet.nicknames.NicknamesEditActivity;
import com.lorsalix.retinet.nicknames.NicknamesSearchActivity;
import com.lorsalix.retinet.nicknames.NicknamesViewActivity;
import com.lorsalix.retinet.nicknames.contentprovider.NicknamesContentProvider;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.AnnotationChangeObserver;
import unnamed.AnnotationEntry;
import unnamed.AnnotationJob;
import unnamed.AnnotationDatabaseUpdateThread;
import unnamed.ChangedFileWatcherStarter;
import unnamed.FileChangeObserver;
import unnamed.FlagContentObserver;
import unnamed.ImageUtils;
import unnamed.ProgressListener;
import unnamed.MediaStoreChangeObserver;
import unnamed.MediaStoreHelper;
import unnamed.MediaUploadJob;
import unnamed.NewMediaCheckinThread;
import unnamed.RequestsFulfilmentThread;
import unnamed.ResultCode;
import unnamed.RuntimeSettings;
import unnamed.ServiceMessageListener;
import unnamed.ServiceTaskRunnable;
import unnamed.StreamUtils;
import unnamed.ServiceToastRunnable;
import unnamed.UploadMediaThread;
import unnamed.AlbumUtils;
import unnamed.StringUtils;

/**
 * Background service that loads media store images into the annotation
 * database, watches their albums for changes, fulfils pending RAS/ASR
 * annotation requests and uploads annotated media.
 */
public class MediaHunterService extends Service {


    private final static String logTag = "MediaHunterService";
    private final long hourMillis = 60 * 60 * 1000;
    private final long secondMillis = 1000;

    // Threading
    private static Context appContext = null;
    /**
     * Written by onDestroy on the main thread and read by every worker loop, hence volatile. Loops
     * check it after an interrupt to decide whether to exit.
     */
    private volatile boolean running = true;
    /**
     * True so the check-in loop scans the media store once on start. Afterwards only
     * setNewMediaReady(..., true) makes it scan again.
     */
    private volatile boolean newMediaReady = true;

    private static Thread loadOldMediaThread = null;
    private static Thread checkinNewMediaThread = null;
    private static Thread rasAsrThread = null;
    private static Thread uploadMediaThread = null;

    /**
     * Both start true, so each loop reads its queue once after start and picks up rows still
     * flagged in the database from an earlier run.
     */
    private final AtomicBoolean rasAsrRequested = new AtomicBoolean(true);
    private final AtomicBoolean uploadRequested = new AtomicBoolean(true);
    private volatile boolean authRetryPending = false;

    /**
     * Seconds, not milliseconds, to match MediaStore DATE_MODIFIED. The old-media pass reads rows
     * at or before this value and moves it down to the oldest row it has processed.
     */
    private static long lastOldRecordTime = new java.util.Date().getTime() / 1000;
    /**
     * Milliseconds, set 3000 ms in the past so the first signalled wait is not throttled; 3000 ms
     * is the throttle window used below.
     */
    private static long lastMediaStoreCheckTime = (new Date()).getTime() -3000;
    private static long lastRasAsrWaitTime = (new Date()).getTime() -3000;
    private static long lastUploadWaitTime = (new Date()).getTime() -3000;
    /**
     * Starts at the same second as lastOldRecordTime, so the two scans split the media store at
     * one boundary: the old pass takes DATE_MODIFIED <= T and the new pass takes > T. Also in
     * seconds.
     */
    private static long newMediaTimeRef = lastOldRecordTime;
    /**
     * One hour back, the longest notify delay, so the first network or Internet problem is
     * reported at once instead of being suppressed.
     */
    private static long lastNetworkNotifyTime = (new Date()).getTime() -3600000;
    private static long lastInternetNotifyTime = (new Date()).getTime() -3600000;

    private static Thread startTasksThread = null;

    // Observers
    private ContentObserver mediaObserver = null;
    private ContentObserver annotationObserver = null;
    private FileChangeObserver fileObserver = null;


    // Conditions
    private static Object mediaStoreLock = new Object();
    private final AtomicBoolean mediaStoreSignal = new AtomicBoolean(false);
    private static Object rasAsrLock = new Object();
    private final AtomicBoolean rasAsrSignal = new AtomicBoolean(false);
    private static Object uploadLock = new Object();
    private final AtomicBoolean uploadSignal = new AtomicBoolean(false);

    // Nicknames related fields
    private FlagContentObserver contactsObserver = null;
    private FlagContentObserver nicknamesObserver = null;

    private static SharedPreferences preferences;
    private static SharedPreferences.Editor prefsEditor;
    protected ProgressListener progressListener = new ServiceMessageListener(this);

    private static ExecutorService executor = null;


    /**
     * Persists both scan references (in seconds) and the RuntimeSettings mode.
     * The keys are shared with restoreState; renaming one loses the stored value on the next
     * start.
     */
    private void saveState() {
        openPreferences();

        prefsEditor.putLong("mLastTime", this.lastOldRecordTime);
        prefsEditor.putLong("mTimeRefNewMedia", this.newMediaTimeRef);
        prefsEditor.putInt("main_annot_response_code", RuntimeSettings.getMode());
        prefsEditor.apply();

        Log.d(logTag, "Saved mLastOldRecordTime: " + this.lastOldRecordTime + " and mTimeRefNewMedia: " + this.newMediaTimeRef +
                " to persistent store.");
    }

    private void restoreState() {
        openPreferences();

        // Missing keys keep the current static values, so a first run starts both scans at the
        // process-start time.
        this.lastOldRecordTime = preferences.getLong("mLastTime", this.lastOldRecordTime);
        this.newMediaTimeRef = preferences.getLong("mTimeRefNewMedia", this.newMediaTimeRef);

        // -1 is used when no mode was ever stored.
        RuntimeSettings.setMode(preferences.getInt("main_annot_response_code", -1));

        Log.d(logTag, "Restored mLastOldRecordTime: " + this.lastOldRecordTime + " and mTimeRefNewMedia: " + this.newMediaTimeRef +
                " to persistent store.");
    }

    private void handleNetworkStatus(ResultCode networkStatus) {
        if (networkStatus != ResultCode.OK) {
            // We could not access the network.
            // Notify more often while an activity is in the foreground.
            long networkNotifyDelay = isInForegroundActivity() ? 2 * 60 * secondMillis : hourMillis;
            long currentNotifyTime = new java.util.Date().getTime();
            // Network toasts are at least 2 minutes apart while any app screen is in front,
            // otherwise one hour.
            if (currentNotifyTime - lastNetworkNotifyTime > networkNotifyDelay) {
                lastNetworkNotifyTime = currentNotifyTime;
                showToast(getResources().getString(R.string.smile_network_service_not_available));
            }
        }
    }

    private void showNotification(Context ctx, String contentTitle, String contentText, String tickerText) {
        // Exit if no context is available
        if (ctx == null)
            return;

        // Open the accounts activity when the notification is selected in the panel
        NotificationCompat.Builder notification = new NotificationCompat.Builder(ctx)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_launcher))
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setTicker(tickerText)
                .setWhen(System.currentTimeMillis());

        Intent intent = new Intent(ctx, AccountsActivity.class);
        intent.putExtra("get_authorization", true);
        PendingIntent pending = PendingIntent.getActivity(this, 0, intent, 0);
        notification.setContentIntent(pending);

        // Get an instance of the NotificationManager service
        NotificationManager notifyManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Build the notification and issues it with notification manager.
        notifyManager.notify(12468, notification.build());
    }

    // Observer Utilities
    // ==================

    public static void setFileObserver(MediaHunterService mediaHunterService, FileChangeObserver fileObserver) {
        mediaHunterService.fileObserver = fileObserver;
    }

    public static void setNewMediaReady(MediaHunterService smileService, boolean isMediaReady) {
        smileService.newMediaReady = isMediaReady;
    }

    public static void requestRasAsr(MediaHunterService smileService) {
        synchronized (smileService.rasAsrRequested) {
            smileService.rasAsrRequested.set(true);
        }
        smileService.signalRasAsr();
    }

    public static void requestUpload(MediaHunterService smileService) {
        synchronized (smileService.uploadRequested) {
            smileService.uploadRequested.set(true);
        }
        smileService.signalUpload();
    }

    public static boolean isRunning(MediaHunterService serviceContext) {
        return serviceContext.running;
    }

    public static void importFileFor(MediaHunterService mediaService, String absFilePath) {
        mediaService.importFile(absFilePath);
    }

    public static void startWorkersFor(MediaHunterService mediaService) {
        mediaService.startWorkers();
    }

    public static FileChangeObserver getFileObserver(MediaHunterService mediaService) {
        return mediaService.fileObserver;
    }

    public static void runCheckinLoop(MediaHunterService serviceRef) {
        serviceRef.checkinNewMediaLoop();
    }

    /**
     * Only handles removals. A file that still exists, or whose extension is not "jpg" in any
     * case, is left alone.
     */
    private void importFile(final String absFilePath) {

        File file = new File(absFilePath);
        String extension = AlbumUtils.getFileExtension(file.getName());

        // Remove any jpeg annotations belonging to removed image files
        if (!file.exists() && extension.equalsIgnoreCase("jpg")) {
            if (AnnotationEntry.hasAnnotationForFile(appContext, file)) {
                // The file was deleted or renamed. Remove any annotation.
                AnnotationEntry.deleteAnnotationForFile(this, file);
            }
        }
    }

    // Worker methods
    // ===============

    public static void runOldMediaLoop(MediaHunterService serviceRef) {
        serviceRef.loadOldMediaLoop();
    }

    public static void runRasAsrLoop(MediaHunterService serviceRef) {
        serviceRef.rasAsrLoop();
    }

    public static void runUploadLoop(MediaHunterService serviceRef) {
        serviceRef.uploadMediaLoop();
    }

    public static ExecutorService getExecutor() {
        return executor;
    }

    /**
     * restoreState runs first, so the loops start from the persisted time references and mode, not
     * from the process-start defaults.
     */
    private void startWorkers() {
        restoreState();

        // Indicate that workers are running
        this.running = true;

        // Start thread to identify old pictures and load them
        // into the annotation database
        startOldMediaThread();

        // Start thread to identify new pictures in the media store and
        // check them into the annotation database.
        startCheckinThread();

        // Start thread to retrieve Annotations
        startRasAsrThread();

        // Start thread to handle Upload functions
        if (ImageUtils.hasPermission(this, android.Manifest.permission.GET_ACCOUNTS)) {
            // Uploads need the GET_ACCOUNTS permission. Without it no upload thread runs, and
            // upload requests stay flagged.
            startUploadThread();
        } else {
            Log.d(logTag, "This app version does not support media upload.");
        }
    }

    /**
     * The Thread object is created once and kept in a static field. A Java thread can start only
     * once, so after it finishes, start throws IllegalThreadStateException, which is ignored here.
     * ServiceTaskRunnable therefore runs at most once per process.
     */
    private void startTasksThread() {
        if (startTasksThread == null) {
            startTasksThread = new Thread(new ServiceTaskRunnable(this));
        }
        // Thread may have fully executed (and exited) itself.
        // Make sure only non-run and non-alive threads are started.
        if (!startTasksThread.isAlive()) {
            try {
                startTasksThread.setName("startMediaHunterTasks");
                startTasksThread.start();
            } catch (IllegalThreadStateException e) {
                // Do nothing.
            }
        }
    }

    private void startBackgroundWork() {
        new Thread(new ChangedFileWatcherStarter(this)).start();
    }


    // Thread to check in new media store items
    private void startCheckinThread() {
        Log.d(logTag, "Checking in newly added media to media store");

        // Unlike the tasks thread, a dead worker thread is replaced by a new Thread, so calling
        // this again restarts a loop that has exited.
        if (checkinNewMediaThread == null || !checkinNewMediaThread.isAlive()) {
            checkinNewMediaThread = new Thread(new NewMediaCheckinThread(this));
        }
        if (!checkinNewMediaThread.isAlive()) {

            checkinNewMediaThread.setName("checkinNewMedia");
            checkinNewMediaThread.start();
        }
    }

    private void checkinNewMediaLoop() {
        while (this.running) {
            try {
                // There is a slight window in time that new media observer may signal
                // before the pending checkinNewMedia is complete. Setting ready to
                // false, before calling method removes this window.
                if (this.newMediaReady) {
                    // A timeout alone does not trigger a scan. Unless newMediaReady has been set,
                    // the loop simply waits again.
                    Log.d(logTag, "checkinNewMediaThread: about to call checkinNewMedia...");
                    checkinNewMedia();
                } else {
                    Log.d(logTag, "checkinNewMediaThread: about to wait(3600000)");
                    waitForMediaStore(1 * hourMillis); // Wait for a long time
                    Log.d(logTag, "checkinNewMediaThread: BACK FROM WAIT");
                }
            } catch (InterruptedException e) {
                Log.d(logTag, "checkinNewMediaThread: Received interrupt/notify.");
                // If exiting, do not continue with loop.
                if (!this.running) {
                    break;
                }
            }
        }
    }

    private void checkinNewMedia() {

        // Logic for sync with media store
        Cursor thumbCursor = null;
        String mediaWhere = MediaStore.Images.Media.DATE_MODIFIED + ">?" +
                " AND " + MediaStore.Images.Media.MIME_TYPE + "=?";
        String[] mediaArguments = new String[]{this.newMediaTimeRef + "", "image/jpeg"};
        String mediaOrdering = MediaStore.Images.Media.DATE_MODIFIED + " ASC";

        // Cleared before the query, so an observer that sets it back to true while this scan runs
        // causes one more scan instead of being overwritten afterwards.
        this.newMediaReady = false;

        long currentMillis = (new java.util.Date()).getTime();
        long currentSecs = currentMillis / 1000;

        // Only JPEG images are searched here.
        thumbCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, mediaWhere, mediaArguments, mediaOrdering);

        if (thumbCursor != null && thumbCursor.moveToFirst()) {
            long maxDateModified = currentSecs;
            Log.d(logTag, String.format("checkinNewMedia: cursor.getCount() = %d", thumbCursor.getCount()));
            int imageIdCol = thumbCursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            AnnotationEntry annotationEntry = null;

            do {
                annotationEntry = new AnnotationEntry();
                annotationEntry.populateFromMediaStoreCursor(thumbCursor, imageIdCol);

                try {
                    // Flags are read only when loadFromFile returns true; the entry is saved
                    // either way.
                    if (annotationEntry.loadFromFile(annotationEntry.getMediaFilename())) {
                        if (annotationEntry.isRasasrRequested()) {
                            synchronized (rasAsrRequested) {
                                rasAsrRequested.set(true);
                                Log.d(logTag, String.format("checkinNewMedia: set RASASR Requesting (%s)", annotationEntry.getUuid()));
                            }
                        } else {
                            // New media that needs no RAS/ASR request is queued for upload right
                            // away. The old-media pass differs: it only keeps an upload request
                            // that already exists.
                            annotationEntry.setMediaUploadRequested(true);
                            synchronized (uploadRequested) {
                                uploadRequested.set(true);
                                Log.d(logTag, String.format("checkinNewMedia: set Upload Requesting (%s)", annotationEntry.getUuid()));
                            }
                        }
                    }
                    annotationEntry.saveToDatabase(this);
                    Log.d(logTag, String.format("checkinNewMedia: updated Annotation DB for UUID %s", annotationEntry.getUuid()));

                    // Also start watching this file album
                    String albumAbsPath = AlbumUtils.getParentPath(annotationEntry.getMediaFilename());
                    if (this.fileObserver != null) {
                        this.fileObserver.startWatching(new String[]{albumAbsPath});
                    } else {
                        Log.w(logTag, String.format("checkinNewMedia: File observer no longer available for watching album %s. Ignored.", albumAbsPath));
                    }

                    imageIdCol = thumbCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
                    maxDateModified = thumbCursor.getLong(imageIdCol);
                    // Rows arrive in ascending DATE_MODIFIED, so the reference only grows and a
                    // later pass resumes after the last processed row. Example: rows at 100 and
                    // 105 leave it at 105, and the next query asks for DATE_MODIFIED > 105.
                    this.newMediaTimeRef = maxDateModified;
                } catch (NumberFormatException e) {
                    // Log the exception and stop the service since last record reference could not be updated:
                    e.printStackTrace();
                    // stopSelf only asks the system to stop the service. This pass still walks the
                    // remaining rows, and the loops end later when onDestroy clears running.
                    stopSelf();
                }

            } while (thumbCursor.moveToNext());


        } else {
            // With no newer rows, or a null cursor, the reference jumps to the current time in
            // seconds.
            this.newMediaTimeRef = currentSecs;
        }

        if (thumbCursor != null) {
            thumbCursor.close();
        }


    }

    // Thread to load old annotations for any pictures
    private void startOldMediaThread() {

        Log.d(logTag, "Initial population of any annotated pictures...");

        if (loadOldMediaThread == null || !loadOldMediaThread.isAlive()) {
            loadOldMediaThread = new Thread(new AnnotationDatabaseUpdateThread(this));
        }
        if (!loadOldMediaThread.isAlive()) {

            // Below Thread.NORM_PRIORITY (5), so the scan yields to the UI; it is raised to 4
            // while a gallery screen is showing.
            loadOldMediaThread.setPriority(3);
            loadOldMediaThread.setName("loadOldMedia");
            loadOldMediaThread.start();
        }
    }

    // Thread to load old annotations for any pictures
    private void loadOldMediaLoop() {
        while (this.running) {
            try {
                loadOldMediaInDb();
                Log.d(logTag, "loadOldMediaInAnnotationDbThread: Sleeping for 3600000 msecs.");
                // Rescans hourly, and each pass reads only rows at or below lastOldRecordTime.
                Thread.sleep(1 * hourMillis);
            } catch (InterruptedException e) {
                Log.d(logTag, "loadOldMediaInAnnotationDbThread: Received interrupt.");
                if (!this.running) {
                    break;
                }
            }
        }
    }

    // Helper function to populate old media
    private void loadOldMediaInDb() {

        Cursor thumbCursor = null;
        String mediaWhere = MediaStore.Images.Media.DATE_MODIFIED + "<=?" +
                " AND " + MediaStore.Images.Media.MIME_TYPE + "=?";
        String[] mediaArguments = new String[]{this.lastOldRecordTime + "", "image/jpeg"};
        String mediaOrdering = MediaStore.Images.Media.DATE_MODIFIED + " DESC";

        thumbCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, mediaWhere, mediaArguments, mediaOrdering);

        if (thumbCursor != null && thumbCursor.moveToFirst()) {
            long minDateModified = 0;
            Log.d(logTag, String.format("loadOldMediaInAnnotationDb: cursor.getCount() = %d", thumbCursor.getCount()));

            int imageIdCol = thumbCursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            AnnotationEntry annotationEntry = null;

            do {
                loadOldMediaThread.setPriority((isInGalleryActivity() ? 4 : 3));
                annotationEntry = new AnnotationEntry();
                annotationEntry.populateFromMediaStoreCursor(thumbCursor, imageIdCol);

                try {
                    if (annotationEntry.loadFromFile(annotationEntry.getMediaFilename())) {
                        if (annotationEntry.isRasasrRequested()) {
                            synchronized (rasAsrRequested) {
                                rasAsrRequested.set(true);
                            }
                        } else if (annotationEntry.isMediaUploadRequested()) {
                            synchronized (uploadRequested) {
                                uploadRequested.set(true);
                            }
                        }
                    }

                    annotationEntry.saveToDatabase(this);

                    // Also start watching this file album
                    String albumPath = AlbumUtils.getParentPath(annotationEntry.getMediaFilename());
                    if (this.fileObserver != null) {
                        this.fileObserver.startWatching(new String[]{albumPath});
                    } else {
                        Log.w(logTag, String.format("loadOldMedia: File observer no longer available for watching album %s. Ignored.", albumPath));
                    }

                    imageIdCol = thumbCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
                    minDateModified = thumbCursor.getLong(imageIdCol);
                    // Rows arrive newest first, so this value only decreases. Because the query
                    // uses <=, later passes see just the rows at this oldest second. Example: with
                    // a reference of 1000 and rows at 500, 400 and 300, the reference ends at 300
                    // and the next hourly pass returns only the rows dated 300.
                    this.lastOldRecordTime = minDateModified;

                } catch (NumberFormatException e) {
                    // Log the exception and stop the service since last record reference could not be updated:
                    e.printStackTrace();
                    stopSelf();
                }

            } while (thumbCursor.moveToNext());
        }
        if (thumbCursor != null) {
            thumbCursor.close();
        }

    }

    private void startRasAsrThread() {

        Log.d(logTag, "About to launch RASASR fulfilments thread.");

        if (rasAsrThread == null || !rasAsrThread.isAlive()) {
            rasAsrThread = new Thread(new RequestsFulfilmentThread(this));
        }
        if (!rasAsrThread.isAlive()) {

            rasAsrThread.setName("RASASRFulfilment");
            rasAsrThread.start();
        }

    }

    private void rasAsrLoop() {
        // Once RuntimeSettings.isModeTwo() is true the loop ends and this thread exits; only
        // startRasAsrThread can create a new one.
        while (this.running && !RuntimeSettings.isModeTwo()) {

            waitForNetwork("\"ASR\"");

            try {
                // Check if Internet is available. If not, hold off for a while and resume this thread.
                if (!StreamUtils.isInternetAccessible(this.getContext())) {
                    long retryDelay = getNetworkRetryDelay();
                    notifyNoInternet("");
                    Log.d(logTag, String.format("rasASRThread: Internet inaccessible. About to wait(%d) before next check...", retryDelay));
                    waitForRasAsrSignal(retryDelay, true);
                    continue; // Continue with the while loop without calling fulfilment function
                }

                // Process request queue if and only if a previous call indicates request queue is non-empty
                // AND Internet has not become unavailable since last check.
                Log.d(logTag, String.format("rasASRThread: Read RASASR Requesting flag as %s", rasAsrRequested.get()));

                if (rasAsrRequested.get()) {
                    Log.d(logTag, "rasASRThread: about to call rasASRFulfill...");
                    int rasAsrCount = 0;
                    do {
                        rasAsrCount = rasAsrFulfill();

                        // Mode two may have been set by the failure path in rasAsrFulfill, so
                        // fulfilment stops at once.
                        if (RuntimeSettings.isModeTwo()) {
                            break;
                        }

                        // If there have been entries, wait for a short while before the next call.
                        // waitForRasAsrSignal also has a throttle to ensure that it takes at least three seconds for
                        // a new rasAsrSignal to be simply processed (without an actual interrupt being caught)
                        if (rasAsrRequested.get() && rasAsrCount > 0 && StreamUtils.isInternetAccessible(this.getContext())) {
                            long wastedStartMillis = (new Date()).getTime();

                            Log.d(logTag, String.format("rasASRThread: about to wait(%d) before next call to rasASRFulfill...", 5 * secondMillis));
                            waitForRasAsrSignal(5 * secondMillis, true);
                            long wastedMillis = (new Date()).getTime() - wastedStartMillis;

                            // If no Interrupt was caught and waitForRasAsrSignal returned after only processing the throttle
                            // period, sleep some more to ensure rasAsrRequested is processed again only after at least one
                            // second in between requests.
                            long remainingMillis = 1 * secondMillis - wastedMillis;
                            // Keeps calls at least one second apart. Example: a signal after 200
                            // ms with no throttle sleep gives wastedMillis 200, so this sleeps 800
                            // ms. The wastedMillis >= 0 test skips the sleep if the wall clock
                            // went backwards.
                            if (remainingMillis > 0 && wastedMillis >= 0) {
                                Log.d(logTag, String.format("rasASRThread: about to sleep(%d) (diff %d) after wait before next call to rasASRFulfill...", remainingMillis, wastedMillis));
                                Thread.sleep(remainingMillis);
                            }
                        }
                    } while (rasAsrCount > 0);

                } else {
                    // This brief wait holds the rasAsrRequested monitor, so setters that
                    // synchronize on it block for up to one second.
                    synchronized (rasAsrRequested) {
                        // Check for any notify since last time rasASrFulfill returned
                        // If no dice, go to a long wait (below)
                        if (!rasAsrRequested.get()) {
                            Log.d(logTag, String.format("rasASRThread: Brief wait(%d) for signal...", 1 * secondMillis));
                            waitForRasAsrSignal(1 * secondMillis, true);
                        }
                    }

                    // Make the long wait only if indeed the signal was not already caught during the brief wait.
                    boolean requested;
                    // Re-read after the brief wait, so a request that arrived during it skips the
                    // hour-long wait.
                    synchronized (rasAsrRequested) {
                        requested = rasAsrRequested.get();
                    }
                    if (!requested) {
                        Log.d(logTag, "rasASRThread: about to Wait(3600000)");
                        waitForRasAsrSignal(1 * hourMillis, true);
                        Log.d(logTag, "rasASRThread: BACK FROM WAIT...");
                    }

                }
            } catch (InterruptedException e) {
                Log.d(logTag, "RASASRThread: Received interrupt.");
                if (!this.running) {
                    break;
                }
            }
        }

    }

    // Fulfils pending RAS/ASR annotation requests
    private int rasAsrFulfill() {
        Cursor thumbCursor = null;
        String mediaWhere = null;
        int counter = 0;

        // Entries with rasasr_requested set (1)
        mediaWhere = "rasasr_requested MATCH ?";
        String[] mediaArguments = new String[]{"1"};
        String mediaOrdering = "mediastore_id DESC";

        // Reset request flag before reading queue. If new queue items are added,
        // the flag will be reset to true once again.

        // Lock over both cursor retrieval and flag set to avoid
        // synch conflicts such as if a concurrency signal and clear
        // happens just when the querying has started but not finished.
        synchronized (rasAsrRequested) {
            // The query and the flag reset share the rasAsrRequested monitor. A thread that sets
            // the flag under the same monitor does so either before the query, so its row is in
            // this cursor, or after the reset, so the flag stays true and the loop makes another
            // pass.
            thumbCursor = getContentResolver().query(AnnotationContentProvider.contentUri, null, mediaWhere, mediaArguments, mediaOrdering);
            rasAsrRequested.set(false);
        }

        if (thumbCursor != null && thumbCursor.moveToFirst()) {
            // The full row count is returned even if the pass stops early on a failed annotation.
            // While rows remain queued, the caller's do-while repeats after its wait.
            counter = thumbCursor.getCount();
            Log.d(logTag, String.format("rasASRFulfill: cursor.getCount() = %d", counter));

            AnnotationEntry annotationEntry = null;
            do {
                annotationEntry = new AnnotationEntry();
                annotationEntry.populateFromCursor(thumbCursor);

                // Rows whose media store image is gone are not annotated; the else branch deletes
                // their annotation rows.
                if (MediaStoreHelper.existsInMediaStore(getContentResolver(), annotationEntry.getMediastoreId())) {
                    // Annotate and set perform preliminary media handling subsequently
                    AnnotationJob annotation = new AnnotationJob(this, null);
                    annotation.setContactsSource(RuntimeSettings.accountName);
                    annotation.setRequestInfo(RuntimeSettings.getStatusText(), RuntimeSettings.getStatusCode());

                    annotation.setContactsObserver(contactsObserver);
                    annotation.setNicknamesObserver(nicknamesObserver);

                    // A second existence check follows a successful annotation. An image removed
                    // meanwhile only has its caches cleared, instead of being re-inserted and
                    // queued for upload.
                    if (annotation.annotate(annotationEntry, 30 * 1000)) {
                        // Annotation succeeded. Process the annotation response.
                        handleNetworkStatus(annotation.getResponseStatus());

                        // Ensure entry still exists in MediaStore to prevent orphan annotations
                        if (MediaStoreHelper.existsInMediaStore(getContentResolver(), annotationEntry.getMediastoreId())) {

                            // Request or Queue this media for upload
                            annotationEntry.setRasasrRequested(false);
                            // Both flag changes reach the database only through saveToDatabase
                            // below.
                            annotationEntry.setMediaUploadRequested(true);
                            synchronized (uploadRequested) {
                                uploadRequested.set(true);
                            }

                            // Re-insert the image into MediaStore
                            MediaStoreHelper.insertImageFile(this.getContentResolver(), new File(annotationEntry.getMediaFilename()));
                            annotationEntry.applyNicknameDefaults(this);
                            annotationEntry.saveToDatabase(this);

                        } else {
                            // Remove any stale caches of a deleted mediastore image
                            ImageUtils.clearCaches(this, annotationEntry.getMediastoreId());
                        }
                    } else {
                        // Check and show message if network access is an issue
                        handleNetworkStatus(annotation.getResponseStatus());
                        // If app version is no longer valid, display message and do not retry.
                        if (RuntimeSettings.isModeTwo()) {
                            showToast(getResources().getString(R.string.app_require_upgrade));
                        } else {
                            // The code is persisted only if it differs from the current mode; see
                            // setAnnotationResponseCode.
                            setAnnotationResponseCode(annotation.getStatus());

                            // Keep the request queue flagged so that it is retried
                            rasAsrRequested.set(true);
                        }
                        // Breaking from here to avoid looping on cursor
                        break;
                    }
                } else {
                    // This is an orphaned media store entry. Remove its annotations.
                    AnnotationEntry.deleteAnnotationByMediastoreId(this, annotationEntry.getMediastoreId());
                }

            } while (thumbCursor.moveToNext());

        }
        if (thumbCursor != null) {
            thumbCursor.close();
        }

        // Zero when the queue was empty or the cursor was null; the caller's loop ends on zero.
        return counter;
    }

    private void startUploadThread() {

        Log.d(logTag, "About to launch upload media thread.");

        if (uploadMediaThread == null || !uploadMediaThread.isAlive()) {
            uploadMediaThread = new Thread(new UploadMediaThread(this));
        }
        if (!uploadMediaThread.isAlive()) {

            uploadMediaThread.setName("uploadMedia");
            uploadMediaThread.start();
        }

    }

    private void uploadMediaLoop() {
        while (this.running) {

            waitForNetwork("\"upload\"");

            try {
                // Check if Internet is available. If not, hold off for a while and resume this thread.
                // Also hold off while the runtime settings are not ready.
                boolean isInternetReady = StreamUtils.isInternetAccessible(this.getContext());
                if (RuntimeSettings.isReady() && isInternetReady) {
                    // Check and authenticate for Drive Access
                    if (isUploadReady()) {

                        // RuntimeSettings.isReady() is checked again because isUploadReady can
                        // block for up to an hour.
                        if (uploadRequested.get() && RuntimeSettings.isReady()) {
                            Log.d(logTag, "uploadMediaThread: Processing...");
                            int uploadCount = 0;

                            do {
                                uploadCount = uploadMedia();

                                // Failure case.
                                // If returned upload count is -1,
                                // this is likely to be invalid or expired account
                                if (uploadCount < 0) {
                                    // A negative count means uploadMedia hit an exception or a
                                    // false result. The loop shows two toasts, then waits up to 15
                                    // minutes, or until signalled, before trying again.
                                    showToast(getResources().getString(R.string.upload_account_authentication_failure));
                                    showToast(getResources().getString(R.string.check_upload_account_settings));
                                    waitForUploadSignal(15 * 60 * secondMillis, true);
                                    break;
                                }

                                // Wait for a short while before the next call.
                                // waitForUploadSignal also has a throttle to ensure that it takes at least three seconds for
                                // a new uploadSignal to be simply processed (without an actual interrupt being caught)

                                long wastedStartMillis = (new Date()).getTime();
                                Log.d(logTag, String.format("uploadMediaThread: about to wait(%d) before next call to uploadMedia...",
                                        15 * secondMillis));
                                waitForUploadSignal(15 * secondMillis, true);
                                long wastedMillis = (new Date()).getTime() - wastedStartMillis;

                                // If no Interrupt was caught and waitForUploadSignal returned after only processing the throttle
                                // period, sleep some more to ensure uploads are processed again only after at least five
                                // seconds in between requests.
                                long remainingMillis = 5 * secondMillis - wastedMillis;
                                // Keeps calls at least five seconds apart. Example: a signal after
                                // 1000 ms leaves 4000 ms to sleep. A negative difference from a
                                // clock change skips the sleep.
                                if (remainingMillis > 0 && wastedMillis >= 0) {
                                    Log.d(logTag, String.format("rasASRThread: about to sleep(%d) (diff %d) after wait before next call to uploadMedia...",
                                            remainingMillis, wastedMillis));
                                    Thread.sleep(remainingMillis);
                                }
                            } while (uploadCount > 0);

                        } else if (RuntimeSettings.isReady()){
                            synchronized (uploadRequested) {
                                // Check for any notify since last time uploadMedia returned
                                // If no dice, go to a long wait (below)
                                if (!uploadRequested.get()) {
                                    Log.d(logTag, String.format("uploadMediaThread: Brief wait(%d) for signal...",
                                            1 * secondMillis));
                                    waitForUploadSignal(1 * secondMillis, true);
                                }
                            }

                            // Make the long wait only if indeed the signal was not already caught during the brief wait.
                            boolean requested;
                            synchronized (uploadRequested) {
                                requested = uploadRequested.get();
                            }
                            if (!requested) {
                                Log.d(logTag, "uploadMediaThread: about to Wait(3600000)");
                                waitForUploadSignal(1 * hourMillis, true);
                                Log.d(logTag, "uploadMediaThread: BACK FROM WAIT");
                            }

                        } else {
                            // Settings are no longer ready. The pending request is dropped, and
                            // the loop waits up to an hour for a signal.
                            uploadRequested.set(false);
                            Log.d(logTag, "uploadMediaThread: about to Wait(3600000)");
                            waitForUploadSignal(1 * hourMillis, true);
                            Log.d(logTag, "uploadMediaThread: BACK FROM WAIT");
                        }

                    }

                } else if (isInternetReady) {
                    // Not ready yet; wait for readiness.
                    RuntimeSettings.waitForReady(1 * hourMillis);
                } else {
                    // The Internet is unreachable. Toast at most once per retry delay and wait
                    // that long unless signalled: 2 minutes with an app screen in front, otherwise
                    // an hour.
                    long retryDelay = getNetworkRetryDelay();
                    notifyNoInternet("");
                    Log.d(logTag, String.format("uploadMediaThread: Internet inaccessible. About to wait(%d) before next check...",
                            retryDelay));
                    waitForUploadSignal(retryDelay, true);
                }

            } catch (InterruptedException e) {
                Log.d(logTag, "uploadMediaThread: Received interrupt.");
                if (!this.running) {
                    break;
                }
            }
        }
    }

    private int uploadMedia() {

        Cursor thumbCursor = null;
        String mediaWhere = null;
        int counter = 0;

        // Entries with is_media_upload_requested set (1)
        mediaWhere = "is_media_upload_requested MATCH ?";
        String[] mediaArguments = new String[]{"1"};
        String mediaOrdering = "mediastore_id DESC";

        // Reset request flag before reading queue. If new queue items are added,
        // the flag will be reset to true once again.
        // Lock over both cursor retrieval and flag set to avoid
        // synch conflicts such as if a concurrency signal and clear
        // happens just when the querying has started but not finished.
        synchronized (uploadRequested) {
            // Same rule as in rasAsrFulfill. Querying and clearing uploadRequested under one
            // monitor means a request flagged at the same time is either in this cursor or leaves
            // the flag set for the next pass.
            thumbCursor = getContentResolver().query(AnnotationContentProvider.contentUri, null, mediaWhere, mediaArguments, mediaOrdering);
            uploadRequested.set(false);
        }

        if (thumbCursor != null && thumbCursor.moveToFirst()) {
            counter = thumbCursor.getCount();
            Log.d(logTag, String.format("uploadMedia: cursor.getCount() = %d", counter));

            AnnotationEntry annotationEntry = null;
            do {
                annotationEntry = new AnnotationEntry();
                annotationEntry.populateFromCursor(thumbCursor);

                // A queued file that no longer exists is no upload failure: its request is
                // dropped and the pass goes on with the next row.
                String queuedFile = annotationEntry.getMediaFilename();
                if (queuedFile == null || !new File(queuedFile).exists()) {
                    annotationEntry.setMediaUploadRequested(false);
                    annotationEntry.saveToDatabase(this);
                    continue;
                }

                // Upload the media file.
                MediaUploadJob uploader = new MediaUploadJob(this, progressListener);
                boolean uploadSuccessful = true;

                try {

                    uploadSuccessful = uploader.uploadMedia(annotationEntry);

                } catch (UserRecoverableAuthIOException e) {
                    // Makes the next isUploadReady call re-authenticate even though
                    // RuntimeSettings.isAuthorized() is already true.
                    this.authRetryPending = true;
                    e.printStackTrace();
                    Log.w(logTag, String.format("Access Authentication retry (reason: %s)...", e.getMessage()));
                    uploadSuccessful = false;

                } catch (GoogleAuthIOException e) {
                    e.printStackTrace();
                    showToast(getResources().getString(R.string.google_drive_access_error));
                    uploadSuccessful = false;

                } catch (IOException e) {
                    e.printStackTrace();

                    showToast(getResources().getString(R.string.google_drive_access_error));
                    uploadSuccessful = false;

                } catch (NullPointerException e) {
                    Log.e(logTag, "File upload to Google Drive likely incomplete. Possibly session ended early or quota exceeded?");
                    e.printStackTrace();
                    uploadSuccessful = false;

                } catch (Exception e) {
                    Log.e(logTag, "Unknown exception during file upload attempt.");
                    e.printStackTrace();
                    uploadSuccessful = false;
                }

                // If a error occurred trying to upload the media file, try again later
                // on. Reject queue and return immediately.
                if (!uploadSuccessful) {
                    if (thumbCursor != null) {
                        thumbCursor.close();
                    }

                    // Any failure stops the pass, re-flags the queue so the next pass reads it
                    // again, and returns -1. Rows uploaded earlier in this pass were already saved
                    // with their flag cleared, so they are not sent again.
                    uploadRequested.set(true);

                    return -1;
                }

                // If the file was uploaded successfully, update the DB to remove
                // the media_upload_requested flag
                annotationEntry.setMediaUploadRequested(false);
                annotationEntry.saveToDatabase(this);
                // A successful upload ends any pending re-authentication request.
                this.authRetryPending = false;
            }
            while (thumbCursor.moveToNext());

        }

        if (thumbCursor != null) {
            thumbCursor.close();
        }

        return counter;
    }

    /**
     * Fetched again each time, so each save gets a fresh editor.
     */
    private void openPreferences() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = preferences.edit();
    }

    protected Context getContext() {
        return appContext;
    }

    /**
     * Saves only when the mode changes; saveState also writes the scan references at that moment.
     */
    protected void setAnnotationResponseCode(int responseCode) {
        if (RuntimeSettings.getMode() != responseCode) {
            RuntimeSettings.setMode(responseCode);

            // Save the MODE value
            saveState();
        }
    }

    /**
     * Passes throttle false, so the check-in thread never sleeps out the 3000 ms window.
     */
    protected void waitForMediaStore(long maxWaitMillis) throws InterruptedException {
        waitForMediaStoreSignal(maxWaitMillis, false);
    }

    protected void waitForMediaStoreSignal(long maxWaitMillis, boolean throttle) throws InterruptedException {
        // Obtain the signal received in the accessed wait method
        boolean hadSignal = false;
        synchronized (mediaStoreLock) {
            // wait can return on notify, on timeout or spuriously. Only the signal flag, read and
            // cleared under the same lock, tells a real signal apart.
            mediaStoreLock.wait(maxWaitMillis);
            hadSignal = mediaStoreSignal.get();
            mediaStoreSignal.set(false);
        }

        // Ensure that there is at least a minimum time gap between two successive
        // media store checks.
        long currentTime = (new Date()).getTime();
        long diffTime = currentTime - lastMediaStoreCheckTime;
        if (hadSignal) {
            lastMediaStoreCheckTime = currentTime;
        }

        // If signal was caught AND it is too soon, keep processing until at least the throttle period has
        // elapsed.
        if (throttle && hadSignal && diffTime < 3000) {
            // Example: if the previous signalled wake-up was 1200 ms ago, this sleeps 1800 ms, so
            // signalled checks are at least 3000 ms apart. Timeouts do not update the timestamp.
            long sleepTime = 3000 - diffTime;
            Log.d(logTag, String.format("Throttling media store wait ()...", sleepTime));
            Thread.sleep(sleepTime);
            lastMediaStoreCheckTime = (new Date()).getTime();
        }
    }

    protected void notifyNoInternet(String networkName) {
        String noteInternet = getResources().getString(R.string.internet_needs_attention);
        String firstPublicPart =  getResources().getString(R.string.public_internet_first)
                , middlePublicPart = getResources().getString(R.string.public_internet_middle);

        long retryDelay = getNetworkRetryDelay();
        // An empty name gives "first part, note"; a given name gives "name, middle part, note".
        // The toast shows at most once per retry delay, tracked apart from the network-service
        // toast.
        if (StringUtils.isEmpty(networkName)) {
            networkName = firstPublicPart + " ";
        } else {
            networkName += " " + middlePublicPart + " ";
        }

        long currentTime = new Date().getTime();
        if (currentTime - lastInternetNotifyTime > retryDelay) {
            lastInternetNotifyTime = currentTime;
            showToast(networkName + " " + noteInternet);
        }
    }

    public void signalMediaStore() {
        // Set the signal and then notice all waits to occur
        synchronized (mediaStoreLock) {
            // The flag is set under the lock before notifyAll, so a woken waiter always sees it. A
            // signal sent while nobody waits leaves the flag set but does not shorten the next
            // wait, which still runs to the next notify or its timeout and then reports the
            // signal.
            mediaStoreSignal.set(true);
            mediaStoreLock.notifyAll();
        }

    }

    protected void waitForRasAsrSignal(long maxWaitMillis, boolean throttle) throws InterruptedException {
        // Obtain the signal received in the accessed wait method
        boolean hadSignal = false;
        synchronized (rasAsrLock) {
            rasAsrLock.wait(maxWaitMillis);
            hadSignal = rasAsrSignal.get();
            rasAsrSignal.set(false);
        }

        // Ensure that there is at least a minimum time gap between two successive
        // RASASR request fulfilments.
        long currentTime = (new Date()).getTime();
        long diffTime = currentTime - lastRasAsrWaitTime;
        if (hadSignal) {
            lastRasAsrWaitTime = currentTime;
        }

        // If signal was caught AND it is too soon, keep processing until at least the throttle period has
        // elapsed.
        if (throttle && hadSignal && diffTime < 3 * secondMillis) {
            long sleepTime = 3 * secondMillis - diffTime;
            Log.d(logTag, String.format("Throttling RASASR wait (%d)...", sleepTime));
            Thread.sleep(sleepTime);
            lastRasAsrWaitTime = (new Date()).getTime();
        }

    }

    public void showToast(final String toast) {
        // Toasts need a thread with a Looper. Workers call this from background threads, so it
        // posts to the main looper.
        new Handler(this.getMainLooper()).post(new ServiceToastRunnable(this, toast, this));
    }

    public void signalRasAsr() {
        // Set the signal and then notice all waits to occur
        synchronized (rasAsrLock) {
            rasAsrSignal.set(true);
            rasAsrLock.notifyAll();
        }
    }

    protected void waitForUploadSignal(long maxWaitMillis, boolean throttle) throws InterruptedException {
        // Obtain the signal received in the accessed wait method
        boolean hadSignal = false;
        synchronized (uploadLock) {
            uploadLock.wait(maxWaitMillis);
            hadSignal = uploadSignal.get();
            uploadSignal.set(false);
        }

        // Ensure that there is at least a minimum time gap between two successive
        // upload requests.
        long currentTime = (new Date()).getTime();
        long diffTime = currentTime - lastUploadWaitTime;
        if (hadSignal) {
            lastUploadWaitTime = currentTime;
        }

        // If signal was caught AND it is too soon, keep processing until at least the throttle period has
        // elapsed.
        if (throttle && hadSignal && diffTime < 3 * secondMillis) {
            long sleepTime = 3 * secondMillis - diffTime;
            Log.d(logTag, String.format("Throttling upload wait (%d)...", sleepTime));
            Thread.sleep(sleepTime);
            lastUploadWaitTime = (new Date()).getTime();
        }

    }

    /**
     * Returns once the network allows the operation, or at once when running is false. While
     * deferring until Wi-Fi, only Wi-Fi counts. A network without Internet still returns, after a toast, since
     * callers check Internet themselves.
     */
    protected void waitForNetwork(String operation) {
        while (this.running) {
            if (RuntimeSettings.deferUntilWifi) {
                // Hold until Wi-Fi is available
                if (!StreamUtils.isWifiAvailable(getContext())) {
                    String willHold = getResources().getString(R.string.smile_will_hold);
                    String untilWifi = getResources().getString(R.string.until_wifi);
                    showToast(willHold + " " + operation + " " + untilWifi);

                    // The hold toast repeats on every pass while the network stays missing.
                    NetworkChangeReceiver.awaitNetwork();
                    // When we come out of the await network, check if Wi-Fi is now available
                    if (StreamUtils.isWifiAvailable(getContext())) {
                        String resuming = getResources().getString(R.string.smile_resuming);
                        String serviceOverWifi = getResources().getString(R.string.service_over_wifi);
                        showToast(resuming + " " + operation + " " + serviceOverWifi);

                        if (!StreamUtils.isInternetAccessible(getContext())) {
                            notifyNoInternet("WiFi");
                        }
                        break;
                    }
                } else if (!StreamUtils.isInternetAccessible(getContext())) {
                    notifyNoInternet("WiFi");
                    break;
                } else {
                    break;
                }
            } else if (!StreamUtils.isNetworkAvailable(getContext())) {
                String willHold = getResources().getString(R.string.smile_will_hold);
                String untilNetwork = getResources().getString(R.string.until_network);
                showToast(willHold + " " + operation + " " + untilNetwork);

                NetworkChangeReceiver.awaitNetwork();
                if (StreamUtils.isNetworkAvailable(getContext())) {
                    String resuming = getResources().getString(R.string.smile_resuming);
                    showToast(resuming + " " + operation);

                    if (!StreamUtils.isInternetAccessible(getContext())) {
                        notifyNoInternet("");
                    }
                    break;
                }
            } else if (!StreamUtils.isInternetAccessible(getContext())) {
                notifyNoInternet("");
                break;
            } else {
                break;
            }
        }
    }

    public void signalUpload() {
        // Set the signal and then notice all waits to occur
        synchronized (uploadLock) {
            uploadSignal.set(true);
            uploadLock.notifyAll();
        }
    }

    /**
     * The notify and retry delays depend on this list; a new app screen must be added here to
     * count as foreground.
     */
    protected boolean isInForegroundActivity() {
        return MainActivity.isInForeground() || AudioRecordActivity.isInForeground() || GalleryViewActivity.isInForeground() || SearchViewActivity.isInForeground() ||
                MediaViewActivity.isInForeground() || MediaViewPagerActivity.isInForeground() || NicknamesViewActivity.isInForeground() ||
                NicknamesSearchActivity.isInForeground() || NicknamesEditActivity.isInForeground() || SettingsActivity.isInForeground() ||
                HelpActivity.isInForeground() || AccountsActivity.isInForeground();
    }

    /**
     * Raises the old-media thread priority while a gallery-type screen is showing.
     */
    protected boolean isInGalleryActivity() {
        return GalleryViewActivity.isInForeground() || SearchViewActivity.isInForeground() || MediaViewActivity.isInForeground() ||
                MediaViewPagerActivity.isInForeground();
    }

    protected long getNetworkRetryDelay() {
        long networkNotifyDelay = isInForegroundActivity()? 2 * 60 * secondMillis: hourMillis;
        // Both branches are at most one hour, so the result is always 2 minutes or 1 hour.
        return networkNotifyDelay > hourMillis? hourMillis: networkNotifyDelay;
    }

    /**
     * Tries only with ready settings, a non-empty account name and a network connection; otherwise it
     * returns false at once. Returns true only after authenticateAccount succeeds, and then marks
     * RuntimeSettings authorized.
     */
    public boolean authenticateDrive() {
        // Perform Drive authentication here (only if runtime settings are ready)
        if (RuntimeSettings.isReady() && RuntimeSettings.accountName != null &&
                StringUtils.isNotEmpty(RuntimeSettings.accountName) && StreamUtils.isNetworkAvailable(getContext())) {
            Log.d(logTag, String.format("Authenticating account (%s) for Drive access...", RuntimeSettings.accountName));
            // First authenticate the account
            try {
                boolean authenticated = MediaUploadJob.authenticateAccount(getContext(), RuntimeSettings.accountName);
                if (authenticated) {
                    // Authentication is done. Allow file uploads.
                    RuntimeSettings.setAuthorized(true);
                    return true;
                }
            } catch (UserRecoverableAuthIOException e) {
                try {
                    Log.w(logTag, String.format("Access Authentication retry (reason: %s)...", e.getMessage()));
                    // The notification opens AccountsActivity with get_authorization set, so the
                    // user can grant access.
                    showNotification(getContext(), getContext().getResources().getString(R.string.smile_notification), getContext().getResources().getString(R.string.account_authorization_request), getContext().getResources().getString(R.string.account_authorize));
                    return false;
                } catch (Exception e2) {
                    Log.w(logTag, "Drive Account access failed. Postponed authentication.");
                    e2.printStackTrace();
                    return false;
                }
            } catch (GoogleAuthIOException e) {
                e.printStackTrace();
                return false;

            } catch (NullPointerException e) {
                e.printStackTrace();
                return false;

            } catch (IOException e) {
                e.printStackTrace();
                return false;

            } catch (IllegalArgumentException e) {
                // Falls through to the final return false.
                Log.w(logTag, String.format("Upload authentication exception (%s): %s: %s", e.getClass(), e.getCause(), e.getMessage()));
                e.printStackTrace();
            }

        }

        return false;
    }

    protected boolean isUploadReady() throws InterruptedException {
        boolean isReady = false;

        // Authenticates when Drive access was never completed or an upload asked for a retry. If
        // authentication fails while the Internet is reachable, this blocks up to an hour in
        // waitForAuthorization.
        if (!RuntimeSettings.isAuthorized() || authRetryPending) {
            if (!authenticateDrive() && StreamUtils.isInternetAccessible(getContext())) {
                RuntimeSettings.waitForAuthorization(1 * hourMillis);
            }
            // This is to prevent double access to authentication
            // if a authentication error occurred while executing
            // the drive request queue
            authRetryPending = false;
            // authRetryPending is cleared whatever the outcome, so one UserRecoverableAuthIOException triggers
            // only one extra authentication attempt.
            isReady = RuntimeSettings.isAuthorized();
        } else {
            // Drive is already set. Simply return this info.
            isReady = true;
        }

        return isReady;
    }

    // Service management
    // ===================

    @Override
    public IBinder onBind(Intent intent) {
        // Not supported by this service
        return null;
    }

    @Override
    public void onCreate() {
        // getContext returns this service instance, stored statically for the worker threads.
        appContext = this;

        // Start observer for new media items added to gallery
        if (mediaObserver == null) {
            // Initialize and register media store observer (for changes in images in gallery album)
            mediaObserver = new MediaStoreChangeObserver(this, new Handler());
            // new Handler() binds to the main looper because onCreate runs on the main thread, so
            // observer callbacks arrive there.
            getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
        }

        // Start observer for annotation changes added for a media item
        if (annotationObserver == null) {
            // Initialize and register annotation database observer
            annotationObserver = new AnnotationChangeObserver(this, new Handler());
            getContentResolver().registerContentObserver(AnnotationContentProvider.contentUri, true, annotationObserver);
        }

        if (executor == null) {
            // One shared single-thread executor, handed out by getExecutor; it is null again after
            // onDestroy.
            executor = Executors.newSingleThreadExecutor();
        }

        // Set up the file watcher in the background.
        startBackgroundWork();

        // Without READ_CONTACTS the contacts observer stays null, and annotation jobs get a null
        // contacts observer.
        if (contactsObserver == null && ImageUtils.hasPermission(appContext, android.Manifest.permission.READ_CONTACTS)) {
            // Initialize and register contacts observer
            contactsObserver = new FlagContentObserver(new Handler());
            getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
        }

        if (nicknamesObserver == null) {
            // Initialize and register nicknames observer
            nicknamesObserver = new FlagContentObserver(new Handler());
            getContentResolver().registerContentObserver(NicknamesContentProvider.contentUri, true, nicknamesObserver);
        }

        // Record application info
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            // rasAsrFulfill passes this label and the version code below to each AnnotationJob.
            RuntimeSettings.setStatusText(pi.applicationInfo.loadLabel(pm).toString());
            RuntimeSettings.setStatusCode(pi.versionCode);
            RuntimeSettings.setStatusMessage(pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(logTag, "Unable to determine app info. Ignored.");
            e.printStackTrace();
        }

        super.onCreate();

    }

    /**
     * running is cleared before the interrupts, so each loop that catches the InterruptedException
     * sees false and breaks out. The scan references are saved at the end, so the next start
     * resumes from them.
     */
    @Override
    public void onDestroy() {

        // Inform threads to exit
        this.running = false;

        // Free up executor service
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }

        // Interrupt the MediaHunter threads
        if (loadOldMediaThread != null) {
            // An interrupt wakes a thread blocked in sleep or wait. The static references are
            // kept, and the start methods replace threads that are no longer alive.
            loadOldMediaThread.interrupt();
        }
        if (checkinNewMediaThread != null) {
            checkinNewMediaThread.interrupt();
        }
        if (rasAsrThread != null) {
            rasAsrThread.interrupt();
        }
        if (uploadMediaThread != null) {
            uploadMediaThread.interrupt();
        }


        // Unregister observers
        if (mediaObserver != null) {
            getContentResolver().unregisterContentObserver(mediaObserver);
            mediaObserver = null;
        }
        if (annotationObserver != null) {
            getContentResolver().unregisterContentObserver(annotationObserver);
            annotationObserver = null;
        }
        if (fileObserver != null) {
            fileObserver.stopWatching();
            fileObserver = null;
        }
        if (contactsObserver != null) {
            getContentResolver().unregisterContentObserver(contactsObserver);
            contactsObserver = null;
        }
        if (nicknamesObserver != null) {
            getContentResolver().unregisterContentObserver(nicknamesObserver);
            nicknamesObserver = null;
        }

        // Save state to shared prefs
        saveState();

        // Notify the user about service shutdown
        showToast(getResources().getString(R.string.media_hunter_service_stopped));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(logTag, "Received start id " + startId + ": " + intent);

        // Start the initialization tasks thread
        startTasksThread();

        // START_STICKY asks the system to recreate the service after it is killed. The restart may
        // call onStartCommand with a null intent, which only reaches the log line above.
        return START_STICKY;
    }


}
