// Stand-in for pjsua2, which no registry here serves: starts and stops the stand-in stack. As the
// library's do, its callbacks run on a thread of their own, after the call that caused them returns:
// each is handed to that thread once the app's main thread has finished what it is doing.
package org.pjsip.pjsua2;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class Endpoint {
    private static final AtomicInteger pending = new AtomicInteger();
    private static ExecutorService thread;
    static boolean started;

    public void libCreate() {
        synchronized (FarEnd.lock) {
            if (thread == null) {
                thread = Executors.newSingleThreadExecutor(r -> {
                    Thread t = new Thread(r, "pjsua2");
                    t.setDaemon(true);
                    return t;
                });
            }
        }
    }

    public void libInit(EpConfig config) {
    }

    public void libStart() {
        started = true;
    }

    /** Ends every call and account without further callbacks. */
    public void libDestroy() {
        synchronized (FarEnd.lock) {
            started = false;
            FarEnd.clear();
        }
    }

    /**
     * Waits, up to msec, until no callback handed to the stack's thread is queued or running;
     * returns how many still are.
     */
    public int libHandleEvents(long msec) {
        long end = System.currentTimeMillis() + msec;
        while (pending.get() > 0 && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                break;
            }
        }
        return pending.get();
    }

    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(() -> handOn(callback));
    }

    private static void handOn(Runnable callback) {
        pending.incrementAndGet();
        thread.execute(() -> {
            try {
                callback.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                pending.decrementAndGet();
            }
        });
    }
}
