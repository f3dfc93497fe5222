/*
 * Subclasses put their work in execute, which a WorkThread calls on its own thread.
 */
package com.gartalin.peacock.util;

/** A request that a WorkThread runs. */
public abstract class WorkReq {
    public abstract void execute();
}
