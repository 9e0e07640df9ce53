/*
 * Runs a batch of Msg-returning tasks on a shared cached thread pool and gathers their results
 * into one Msg under the key "result". One method sorts results into success and failure lists by
 * response code; the other keeps every returned Msg with its serial. Both read each Future in
 * submission order, so list order follows the input list, not completion order.
 */
package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.dto.Msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiThreadImpl {

    private static final Logger LOG = LoggerFactory.getLogger(MultiThreadImpl.class);
    /**
     * A cached pool creates a thread when none is idle and reuses idle ones, so a batch of n tasks
     * can run n at once.
     */
    ExecutorService cachedThreadPoolExecutorService = Executors.newCachedThreadPool();


    Msg createFutureTask(ArrayList<Callable<Msg>> callableList) {
        List<Future<Msg>> futureList = new ArrayList<>();
        // The latch counts down as each task is submitted, so await returns once all are
        // submitted; waiting for results happens in future.get below. With an empty list the count
        // is 0, await returns at once and the result lists are empty.
        CountDownLatch count = new CountDownLatch(callableList.size());
        callableList.forEach(callable -> {
            Future<Msg> future = cachedThreadPoolExecutorService.submit(callable);
            futureList.add(future);
            count.countDown();

        });

        try {
            count.await();
        } catch (InterruptedException e) {
            LOG.error("MultiThreadImpl: InterruptedException ", e);
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
        }

        List<String> successList = new ArrayList<>();
        List<String> failList = new ArrayList<>();
        List<Msg> successMsgList = new ArrayList<>();
        List<Msg> failMsgList = new ArrayList<>();

        for (Future<Msg> future : futureList) {
            try {
                // get blocks until the task ends. A task that throws surfaces as
                // ExecutionException, is printed and is left out of every list.
                Msg msg = future.get();
                LOG.info("MultiThreadImpl: msg {} ", msg);
                // Response code 0 counts as success: three tasks returning 0, 0 and 5 for serials
                // A, B and C give success [A, B] and fail [C].
                if (msg.getResp().getRespCode() == 0) {
                    // The Object cast makes the call resolve to String.valueOf(Object), so a
                    // missing serial is recorded as the text "null".
                    successList.add(String.valueOf((Object) msg.get("serial")));
                    successMsgList.add(msg);
                } else {
                    failList.add(String.valueOf((Object) msg.get("serial")));
                    failMsgList.add(msg);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        Map map = new HashMap<>();
        map.put("success", successList);
        map.put("fail", failList);
        map.put("successMsg", successMsgList);
        map.put("failMsg", failMsgList);
        Msg msg = new Msg();
        msg.put("result", map);

        LOG.info("MultiThreadImpl: done {} ", msg);
        return msg;
    }

    /**
     * just return all msg
     */
    Msg createFutureTaskGetAllResponse(ArrayList<Callable<Msg>> callableList) {
        List<Future<Msg>> futureList = new ArrayList<>();
        CountDownLatch count = new CountDownLatch(callableList.size());
        callableList.forEach(callable -> {
            Future<Msg> future = cachedThreadPoolExecutorService.submit(callable);
            futureList.add(future);
            count.countDown();
        });

        try {
            count.await();
        } catch (InterruptedException e) {
            LOG.error("MultiThreadImpl: InterruptedException ", e);
            Thread.currentThread().interrupt();
        }

        List<String> serialList = new ArrayList<>();
        List<Msg> allMsgList = new ArrayList<>();

        for (Future<Msg> future : futureList) {
            try {
                Msg msg = future.get();
                LOG.info("MultiThreadImpl: msg {} ", msg);
                // Serials and messages are added together, so index i in both lists refers to the
                // same task; tasks that throw are skipped in both.
                serialList.add(String.valueOf((Object) msg.get("serial")));
                allMsgList.add(msg);

            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        Map map = new HashMap<>();
        map.put("serialList", serialList);
        map.put("allMsgList", allMsgList);

        Msg msg = new Msg();
        msg.put("result", map);

        LOG.info("MultiThreadImpl: done {} ", msg);
        return msg;
    }
}
