/*
 * Runs on the holder's handler thread: on message 1 it calls releaseIfIdle only while lockCount is
 * zero, checking under the holder's monitor, so a release never overlaps other synchronized holder
 * calls.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

@SuppressLint("HandlerLeak")
class ReleaseHandler extends Handler {
    final CameraHolder holder;

    ReleaseHandler(CameraHolder holder, Looper loop) {
        super(loop);
        this.holder = holder;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                synchronized (holder) {
                    if (holder.lockCount == 0) holder.releaseIfIdle();
                }
            default:
                break;
        }
    }
}
