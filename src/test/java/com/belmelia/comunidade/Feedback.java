/*
 * Records the one DataComm callback a test waits for. CommCall stores the action, the success flag
 * and the data, then opens a one-count latch. await returns once that has happened, or fails the
 * test after 20 seconds without a call.
 */
package com.belmelia.comunidade;

import static org.junit.Assert.assertTrue;

import com.belmelia.comunidade.listeners.ICommFeedback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Waits for one DataComm callback and keeps what it reported.
 */
public class Feedback implements ICommFeedback {
    private final CountDownLatch done = new CountDownLatch(1);
    public String action;
    public boolean success;
    public Object data;

    @Override
    public void CommCall(String action, boolean success, Object data) {
        this.action = action;
        this.success = success;
        this.data = data;
        done.countDown();
    }

    public Feedback await() throws InterruptedException {
        assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
        return this;
    }
}
