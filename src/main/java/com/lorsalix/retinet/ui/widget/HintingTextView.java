/*
 * Counts a hint down on a timer thread and shows the running hint, then the final hint, together
 * with a drawable; every text change is posted to the main thread. setHintingText supplies the
 * texts and counter values that startHinting and resetHinting use. startHinting resets the
 * counter, arms the done delivery and schedules HintTickTask once per tick. When refreshHint finds
 * the counter no longer positive, it shows the final hint, stops the timer and delivers done.
 */
package com.lorsalix.retinet.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.HintTickTask;
import unnamed.RecordStateListener;
import unnamed.TextDrawableUpdater;

/**
 * Text view counting down a hint: the hint shows while the counter is above zero, then the final
 * hint, and the done callback is told once per startHinting.
 */
public class HintingTextView extends TextView {

    /** One counter step per tick. */
    private static final long TICK_MS = 1000;

    /** Decremented by HintTickTask on the timer thread. */
    public volatile int mCounter;
    public volatile int mCounterDecrement;

    private int mCounterStart;
    private String mHint;
    private String mFinalHint;
    private int mDrawableRes = -1;
    /**
     * Volatile because refreshHint reads it off the main thread when it passes the value to the
     * callback.
     */
    private volatile boolean mEnabled = true;
    private RecordStateListener mDoneCallback;
    /** Armed by startHinting, cleared by the one done delivery. */
    private final AtomicBoolean mDoneArmed = new AtomicBoolean(false);
    /**
     * Bound to the main looper, so every text update and callback runs on the UI thread whichever
     * thread posts it.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private Timer mTimer;

    public HintingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHintingText(String hint, int drawableRes, int counterStart, int counterDecrement, String finalHint) {
        mHint = hint;
        mDrawableRes = drawableRes;
        mCounterStart = counterStart;
        mCounter = counterStart;
        mCounterDecrement = counterDecrement;
        mFinalHint = finalHint;
    }

    public void setDoneCallback(RecordStateListener callback) {
        mDoneCallback = callback;
    }

    public synchronized void startHinting() {
        // Any earlier timer is cancelled first, so only one timer goes on ticking the counter.
        cancelTimer();
        mCounter = mCounterStart;
        mUiHandler.post(new TextDrawableUpdater(this, mHint, mDrawableRes));
        // Armed before the timer starts, so the end of this countdown can deliver done.
        mDoneArmed.set(true);
        mTimer = new Timer();
        // The first tick comes one TICK_MS after the start, and later ticks follow every TICK_MS.
        mTimer.schedule(new HintTickTask(this), TICK_MS, TICK_MS);
    }

    public synchronized void pauseHinting() {
        cancelTimer();
    }

    public synchronized void resetHinting() {
        cancelTimer();
        // Unlike startHinting, this leaves the armed state alone and starts no timer.
        mCounter = mCounterStart;
        mUiHandler.post(new TextDrawableUpdater(this, mHint, mDrawableRes));
    }

    public void setHintingEnabled(boolean enabled) {
        mEnabled = enabled;
        // If a countdown is armed, done is delivered at once with the new value, and that
        // countdown's own end then delivers nothing.
        deliverDone(enabled);
    }

    /** Runs on a worker thread after each tick. */
    public void refreshHint() {
        if (mCounter > 0) {
            mUiHandler.post(new TextDrawableUpdater(this, mHint, mDrawableRes));
        } else {
            mUiHandler.post(new TextDrawableUpdater(this, mFinalHint, mDrawableRes));
            // cancelTimer runs under the view's lock, the same lock that startHinting,
            // pauseHinting and resetHinting hold.
            synchronized (this) {
                cancelTimer();
            }
            deliverDone(mEnabled);
        }
    }

    private void deliverDone(final boolean rec) {
        // compareAndSet lets exactly one of refreshHint and setHintingEnabled deliver per arming,
        // even when they run on different threads; with no callback set, the arming is still used
        // up.
        if (mDoneArmed.compareAndSet(true, false) && mDoneCallback != null) {
            // Copied into a final local so the posted runnable calls the callback that was set at
            // delivery time.
            final RecordStateListener callback = mDoneCallback;
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onStateChanged(rec);
                }
            });
        }
    }

    private void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the timer so it no longer updates a view that has left the window.
        pauseHinting();
        super.onDetachedFromWindow();
    }
}
