/*
 * Runs requests on one daemon thread: addReq appends under the queue's monitor and wakes run, and
 * run takes requests from the front and executes them outside the lock. doExit sets a flag that
 * run checks after every wait.
 */
package com.gartalin.peacock.util;

import java.util.LinkedList;

/** Runs queued requests one by one, in the order they were added. */
public class WorkThread extends Thread {
    /**
     * Its monitor guards both the queue and mExit, and it is also what run waits on.
     */
    private final LinkedList<WorkReq> mQueue = new LinkedList<WorkReq>();
    private boolean mExit = false;

    public WorkThread() {
        super("WorkThread");
        setDaemon(true);
    }

    public void addReq(WorkReq req) {
        synchronized (mQueue) {
            mQueue.add(req);
            // Wakes run if it is waiting on an empty queue.
            mQueue.notify();
        }
    }

    /**
     * Drops the waiting requests and ends the thread, waiting for the request that runs now. A
     * thread that never started ends as soon as it starts.
     */
    public void doExit() {
        synchronized (mQueue) {
            mExit = true;
            mQueue.clear();
            mQueue.notify();
        }
        // Joining from the work thread itself would never return, so that case only sets the flag.
        if (isAlive() && Thread.currentThread() != this) {
            try {
                join();
            } catch (InterruptedException e) {
                // Restores the interrupt status so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void run() {
        while (true) {
            WorkReq req;
            synchronized (mQueue) {
                // Waiting in a loop guards against wakeups that come without a new request or an
                // exit.
                while (!mExit && mQueue.isEmpty()) {
                    try {
                        mQueue.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // Exit is checked before taking a request, so nothing more runs once doExit has
                // been called.
                if (mExit)
                    return;
                req = mQueue.removeFirst();
            }
            // The request runs outside the lock, so addReq is not blocked while it works.
            if (req instanceof WorkReqCanceller && ((WorkReqCanceller) req).isCancelled())
                ((WorkReqCanceller) req).cancel();
            else
                req.execute();
        }
    }
}
