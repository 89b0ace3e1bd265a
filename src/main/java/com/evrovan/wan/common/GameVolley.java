/*
 * Keeps one process-wide Volley RequestQueue behind a lock. init creates it, add hands requests to
 * it, and cancel drops whatever it holds. init must run before add, which otherwise throws. cancel
 * does nothing before init. The lock guards only the queue reference; the queue calls themselves
 * run outside it.
 */
package com.evrovan.wan.common;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;

/**
 * Holds the SDK's single Volley request queue. {@link #init(Context, boolean)} makes it once, on
 * the application context; every request of the SDK goes through {@link #add(Request)}.
 */
public class GameVolley {

    private static final Object LOCK = new Object();
    private static RequestQueue sQueue;

    private GameVolley() {
    }

    /**
     * Creates the queue the first time; later calls keep the same queue. In develop mode Volley's
     * own debug log is switched on.
     */
    public static void init(Context context, boolean devMode) {
        synchronized (LOCK) {
            // The debug flag is set on every call, even when the queue already exists, so the
            // devMode of the latest call wins.
            VolleyLog.DEBUG = devMode;
            if (sQueue == null) {
                // The application context is used because the queue lives as long as the process
                // and must not keep an Activity alive.
                sQueue = Volley.newRequestQueue(context.getApplicationContext());
            }
        }
    }

    /**
     * Queues a request. Throws IllegalStateException when {@link #init(Context, boolean)} has not
     * run; CommonJsonTransaction reports that as its -2 failure.
     */
    public static <T> Request<T> add(Request<T> request) {
        RequestQueue queue;
        synchronized (LOCK) {
            // The reference is read under the same lock init writes it under, so a queue created
            // on another thread is seen here.
            queue = sQueue;
        }
        if (queue == null) {
            throw new IllegalStateException("GameVolley.init has not been called");
        }
        return queue.add(request);
    }

    /**
     * Cancels every request in the queue (queued or running); their listeners are not called.
     * The queue itself stays usable.
     */
    public static void cancel(Context context) {
        RequestQueue queue;
        synchronized (LOCK) {
            queue = sQueue;
        }
        if (queue != null) {
            // The filter accepts every request, so nothing in the queue is spared.
            queue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
    }
}
