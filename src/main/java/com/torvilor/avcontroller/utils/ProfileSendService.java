package com.torvilor.avcontroller.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** One worker per device: profile sends queued for a device run one after another, in order. */
public class ProfileSendService extends ThreadPoolExecutor {

    public ProfileSendService(BlockingQueue<Runnable> queue) {
        super(1, 1, 0L, TimeUnit.MILLISECONDS, queue);
    }

    /** Sends still waiting in the queue, not counting the running one. */
    public int getQueueLen() {
        return getQueue().size();
    }
}
