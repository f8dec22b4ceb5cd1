package com.quanetix.android.sync;

import com.quanetix.android.MainActivity;

/**
 * The state of a running sync: how many downloads may run at once, how many are left, and where
 * each category's progress goes (setProg, given by the screen that shows it).
 */
public abstract class UpdateStatus {

    private final int maxThreads;
    /**
     * Both counts change only under this object's lock.
     */
    private int threadsRunning = 0;
    private int threadsLeftToComplete = 0;

    public UpdateStatus( int maxThreads ) {
        this.maxThreads = maxThreads;
    }

    /**
     * @param percent 0 when the download is queued, 100 when it has ended, whether it worked or not
     */
    public abstract void setProg( int catCode, int percent );

    public synchronized void setThreadsLeftToComplete( int threads ) {
        threadsLeftToComplete = threads;
    }

    public synchronized int getThreadsLeftToComplete() {
        return threadsLeftToComplete;
    }

    /**
     * @return false while maxThreads downloads are running, o/w takes a place for one more
     */
    public synchronized boolean registerThread() {
        // With maxThreads 2, a third call returns false until an unregisterThread.
        if ( threadsRunning >= maxThreads ) {
            return false;
        }
        threadsRunning++;
        return true;
    }

    public synchronized void unregisterThread() {
        // One finished download lowers both counts by one. Call only after a registerThread that
        // returned true.
        threadsRunning--;
        threadsLeftToComplete--;
    }

    public boolean getActivityIsActive() {
        // True only between MainActivity's onResume and onPause.
        return MainActivity.activityIsActive;
    }
}
