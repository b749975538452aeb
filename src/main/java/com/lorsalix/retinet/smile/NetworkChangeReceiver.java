/*
 * Lets threads block until any broadcast reaches this receiver: awaitNetwork waits on the shared
 * static lock, and onReceive calls notifyWaiters, which wakes every thread waiting at that moment.
 * A thread that starts waiting after a broadcast waits for the next one.
 */
package com.lorsalix.retinet.smile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Wakes up the threads waiting on the lock whenever a broadcast is received.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    public static Object lock = new Object();

    public static void notifyWaiters() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public static void awaitNetwork() {
        synchronized (lock) {
            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        notifyWaiters();
    }
}
