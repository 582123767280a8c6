package com.galtenor.kxqp.threadpool;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SerialThreadPoolTest {

    @Test
    public void runsTasksInOrderOnOneThread() throws Exception {
        final List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
        final Set<String> threads = Collections.synchronizedSet(new HashSet<String>());
        // Each of the 5 tasks counts down once.
        final CountDownLatch done = new CountDownLatch(5);
        for (int i = 0; i < 5; i++) {
            final int index = i;
            SerialThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Earlier tasks sleep longer, 5 ms for index 0 down to 1 ms for index 4,
                        // so running them in parallel would reorder the list.
                        Thread.sleep(5 - index);
                    } catch (InterruptedException ignored) {
                    }
                    order.add(index);
                    threads.add(Thread.currentThread().getName());
                    done.countDown();
                }
            });
        }
        // The result is not checked; a timeout shows up as a short order list.
        done.await(10, TimeUnit.SECONDS);
        assertEquals("[0, 1, 2, 3, 4]", order.toString());
        assertEquals("[SerialWorker]", threads.toString());
    }
}
