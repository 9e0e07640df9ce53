/*
 * Keeps one ProfileSendService per key sn, created on first request with its own
 * LinkedBlockingQueue. renewExecutor shuts down and forgets the service for a key. Both methods
 * lock this component, so creation and removal cannot race on the plain HashMap.
 */
package com.torvilor.avcontroller.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.noear.solon.annotation.Component;

@Component
public class SendProfileThreadManager {

    private Map<String, ProfileSendService> threads = new HashMap<>();

    public synchronized ProfileSendService getExecutor(String sn) {
        if (threads.containsKey(sn)) {
            return threads.get(sn);
        } else {
            ProfileSendService exec = new ProfileSendService(new LinkedBlockingQueue<>());
            threads.put(sn, exec);
            return exec;
        }
    }

    /**
     * The entry is removed even when shutdownNow throws, so the next getExecutor for the same key
     * builds a fresh service. An unknown key does nothing.
     */
    public synchronized void renewExecutor(String sn) {
        if (threads.containsKey(sn)) {
            ProfileSendService executorService =threads.get(sn);
            try {
                executorService.shutdownNow();
            } catch (Exception e) {
            }
            threads.remove(sn);
        }
    }


}
