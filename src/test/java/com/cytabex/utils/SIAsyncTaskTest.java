/*
 * Checks that an SIAsyncTask subclass runs doInBackground off the main thread and then delivers
 * onPostExecute on the main looper's thread. The inner task writes into the test's fields: one
 * latch marks the end of the background work, and the thread each callback ran on is recorded. The
 * test waits on the latch, then pumps the main looper until the post callback has seen the result.
 */
package com.cytabex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// le resultat du travail de fond arrive a onPostExecute sur le thread principal
@RunWith(RobolectricTestRunner.class)
public class SIAsyncTaskTest {

    /**
     * Counted down once inside doInBackground, so the test blocks until the background work is
     * done instead of polling for it.
     */
    private final CountDownLatch backgroundDone = new CountDownLatch(1);
    private Thread backgroundThread;
    private String result;
    private Thread postThread;
    private String resultSeenByPost;

    /**
     * Non-static inner class, so both callbacks write directly into the fields of the running test
     * instance.
     */
    public class GetValue extends SIAsyncTask {
        @Override
        protected Void doInBackground(Void... params) {
            backgroundThread = Thread.currentThread();
            result = "value";
            backgroundDone.countDown();
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            postThread = Thread.currentThread();
            resultSeenByPost = result;
        }
    }

    @Test
    public void resultArrivesOnMainThread() throws Exception {
        new GetValue().startTask();
        assertTrue(backgroundDone.await(5, TimeUnit.SECONDS));
        // Before the main looper is ever idled, the background work has already run, on a thread
        // that is not the main one.
        assertNotSame(Looper.getMainLooper().getThread(), backgroundThread);
        // le post arrive sur la file du thread principal quand doInBackground a rendu la main
        for (int i = 0; i < 50 && resultSeenByPost == null; i++) {
            // Up to 50 rounds of 20 ms, about one second: each round lets the posted callback
            // reach the main queue, and idle() then runs whatever is queued there, onPostExecute
            // included.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("value", resultSeenByPost);
        assertEquals(Looper.getMainLooper().getThread(), postThread);
    }
}
