/*
 * Checks the two ways RunAndroidJavaProxy invokes a callback. InvokeCallback must run it once on
 * each of 32 distinct threads other than the caller's, and return only after all 32 have finished.
 * InvokeCallbackAsWorkaround runs it exactly once on the calling thread.
 */
package com.alvolor.unityplugins.AndroidJavaProxyCrash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RunAndroidJavaProxyTest {
    @Test
    public void invokesOnThirtyTwoThreadsAndWaitsOrOnceOnTheCallersThread() {
        List<Thread> calls = new CopyOnWriteArrayList<>();
        MyCallback callback = () -> {
            // The 20 ms delay makes an early return visible: if InvokeCallback did not wait, fewer
            // than 32 entries would be recorded when it returns.
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            calls.add(Thread.currentThread());
        };

        RunAndroidJavaProxy.InvokeCallback(callback);
        assertEquals(32, calls.size());
        Set<Thread> threads = Collections.newSetFromMap(new ConcurrentHashMap<>());
        threads.addAll(calls);
        assertEquals(32, threads.size());
        assertFalse(threads.contains(Thread.currentThread()));

        calls.clear();
        RunAndroidJavaProxy.InvokeCallbackAsWorkaround(callback);
        assertEquals(Collections.singletonList(Thread.currentThread()), calls);
    }
}
