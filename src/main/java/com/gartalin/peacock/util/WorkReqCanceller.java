/*
 * A request that implements this is checked just before it would run, and cancel then runs on the
 * work thread in place of execute.
 */
package com.gartalin.peacock.util;

/**
 * Implemented by a WorkReq that can go stale while it waits: the WorkThread calls cancel()
 * instead of execute() on a request that reports isCancelled().
 */
public interface WorkReqCanceller {
    boolean isCancelled();

    void cancel();
}
