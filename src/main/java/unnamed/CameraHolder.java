/*
 * Process-wide singleton holding camera info for every device camera, read once in the
 * constructor, plus the open camera and a background handler thread for delayed release.
 * getInstance restarts that thread when its looper thread has died. releaseIfIdle passes lockCount
 * == 0 and camera != null to StreamUtils.check. releaseIfIdle and stopHandlerThread hold the
 * instance monitor, which ReleaseHandler also takes before checking lockCount.
 */
package unnamed;

import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

public class CameraHolder {
    private static CameraHolder instance;

    int lockCount;
    private Handler handler;
    private android.hardware.Camera camera;
    private long releaseTime;
    private int cameraCount;
    private Camera.CameraInfo[] cameraInfos;
    private int openCameraId;

    public static synchronized CameraHolder getInstance() {
        if (instance == null) {
            instance = new CameraHolder();
        }
        Thread handlerThread = instance.handler.getLooper().getThread();
        if(handlerThread == null || !handlerThread.isAlive()) {
            instance.startHandlerThread();
        }
        return instance;
    }

    private void startHandlerThread() {
        HandlerThread thread = new HandlerThread("CameraHolder");
        thread.start();
        handler = new ReleaseHandler(this, thread.getLooper());
    }

    private CameraHolder() {
        releaseTime = 0;
        lockCount = 0;
        openCameraId = -1;
        startHandlerThread();
        cameraCount = Camera.getNumberOfCameras();
        cameraInfos = new Camera.CameraInfo[cameraCount];
        for (int i = 0; i < cameraCount; i++) {
            cameraInfos[i] = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfos[i]);
        }
    }

    final synchronized void releaseIfIdle() {
        StreamUtils.check(lockCount == 0);
        StreamUtils.check(camera != null);
        long now = System.currentTimeMillis();
        // Example: releaseTime 500 ms ahead posts message 1 with a 500 ms delay, and
        // ReleaseHandler then calls back here.
        if (now < releaseTime) {
            handler.sendEmptyMessageDelayed(1, releaseTime - now);
        } else {
            camera.release();
            camera = null;
            openCameraId = -1;
        }
    }

    public Camera.CameraInfo[] getCameraInfos() {
        return cameraInfos;
    }

    /**
     * quitSafely, on API 18 and later, still runs messages already due; getInstance restarts the
     * thread afterwards.
     */
    public synchronized void stopHandlerThread() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            handler.getLooper().quitSafely();
        } else {
            handler.getLooper().quit();
        }
    }
}
