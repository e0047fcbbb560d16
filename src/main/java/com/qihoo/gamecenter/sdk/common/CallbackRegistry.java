/*
 * Keeps callbacks in one static, thread-safe map for the whole process: register stores a callback
 * under a fresh id that can be put in an intent, and the receiving page calls remove with that id,
 * so each callback is handed out at most once.
 */
package com.qihoo.gamecenter.sdk.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Holds callbacks under ids that can travel in an intent to the SDK's pages. */
public class CallbackRegistry {
    private static final Map<Integer, IDispatcherCallback> callbacks = new ConcurrentHashMap<Integer, IDispatcherCallback>();
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int register(IDispatcherCallback callback) {
        // The first call gives 1, so 0, which getIntExtra yields for a missing id, is never issued
        // unless the counter wraps.
        int id = lastId.incrementAndGet();
        callbacks.put(id, callback);
        return id;
    }

    /** Takes the callback out of the registry; null when none is held under the id. */
    public static IDispatcherCallback remove(int id) {
        return callbacks.remove(id);
    }
}
