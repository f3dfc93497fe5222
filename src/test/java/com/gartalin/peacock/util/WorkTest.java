/*
 * Checks LruCache eviction order and how WorkThread handles queued requests. It uses Req, which
 * logs whether the thread executed or cancelled it.
 */
package com.gartalin.peacock.util;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WorkTest {
    @Test
    public void cacheDropsTheLeastRecentlyUsedPastItsCapacity() {
        LruCache<Integer, String> cache = new LruCache<Integer, String>(2);
        cache.put(1, "one");
        cache.put(2, null);
        // Reading 1 makes it the most recent entry, so adding 3 at capacity 2 drops 2. keySet then
        // lists the least recent first: [1, 3].
        cache.get(1);
        cache.put(3, "three");
        assertEquals(asList(1, 3), new ArrayList<Integer>(cache.keySet()));
        assertNull(cache.get(2));
        assertEquals("one", cache.get(1));
    }

    /**
     * Each request's isCancelled result is fixed at construction. The expected log shows that the
     * thread calls cancel instead of execute for a cancelled request.
     */
    static class Req extends WorkReq implements WorkReqCanceller {
        final List<String> log;
        final String name;
        final boolean cancelled;

        Req(List<String> log, String name, boolean cancelled) {
            this.log = log;
            this.name = name;
            this.cancelled = cancelled;
        }

        public void execute() {
            log.add("execute " + name);
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            log.add("cancel " + name);
        }
    }

    @Test
    public void runsRequestsInOrderAndCancelsStaleOnes() throws Exception {
        List<String> log = new ArrayList<String>();
        WorkThread thread = new WorkThread();
        // Requests queued before start are kept and run once the thread starts; d, added
        // afterwards, runs after them.
        thread.addReq(new Req(log, "a", false));
        thread.addReq(new Req(log, "b", true));
        thread.addReq(new Req(log, "c", false));
        thread.start();
        thread.addReq(new Req(log, "d", false));
        while (log.size() < 4)
            Thread.sleep(5);
        // isAlive must be false right after doExit, so doExit has to wait for the thread to end.
        thread.doExit();
        assertFalse(thread.isAlive());
        assertEquals(asList("execute a", "cancel b", "execute c", "execute d"), log);
    }

    @Test
    public void exitBeforeStartEndsTheThread() throws Exception {
        WorkThread thread = new WorkThread();
        // The exit is requested before start, and the thread must still end within the 5 s join.
        thread.doExit();
        thread.start();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
