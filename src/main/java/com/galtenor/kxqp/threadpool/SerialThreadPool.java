/*
 * Provides one lazily created, process-wide single-thread executor, so submitted Runnables run one
 * at a time in submission order on a background-priority worker. getSerialExecutor is
 * synchronized, so concurrent first calls still create only one executor; execute simply submits
 * to it. The executor is also recorded under "serial" in a weak-reference map. A Handler bound to
 * the main looper is created when the class loads.
 */
package com.galtenor.kxqp.threadpool;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SerialThreadPool {
    private static ThreadPoolExecutor serialExecutor;
    private static Map<String, WeakReference<ThreadPoolExecutor>> executorCache = new HashMap<String, WeakReference<ThreadPoolExecutor>>();

    private static MainHandler mainHandler = new MainHandler(Looper.getMainLooper());

    public static synchronized ThreadPoolExecutor getSerialExecutor() {
        if (serialExecutor == null) {
            // Core and maximum size are both 1 and the queue is unbounded, so tasks wait instead
            // of being rejected. DiscardPolicy therefore drops tasks only after shutdown, and the
            // 1000 ms keep-alive does not stop the single core thread.
            serialExecutor = new ThreadPoolExecutor(1, 1, 1000, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(final Runnable runnable) {
                    return new Thread("SerialWorker") {
                        @Override
                        public void run() {
                            // Background priority keeps queued work from competing with the UI
                            // thread.
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                            try {
                                runnable.run();
                            } catch (Exception t) {
                                t.printStackTrace();
                                Log.e("ThreadPool", "ThreadPool/SerialWorker run:" + t.toString());
                                // After logging, the exception is rethrown so that it reaches the
                                // worker thread's uncaught-exception handler rather than being
                                // swallowed.
                                throw new RuntimeException(t);
                            }
                        }
                    };
                }
            }, new ThreadPoolExecutor.DiscardPolicy());

            executorCache.put("serial", new WeakReference<ThreadPoolExecutor>(serialExecutor));
        }
        return serialExecutor;
    }


    public static void execute(Runnable runnable) {
        getSerialExecutor().execute(runnable);
    }


    static class MainHandler extends Handler {
        public MainHandler(Looper looper) {
            super(looper);
        }
    }
}
