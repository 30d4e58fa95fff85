/*
 * Runs device tasks on four daemon worker threads and refuses a task while one of the same kind
 * for the same device is queued or running. As a singleton, it holds the one queue every service
 * shares.
 */
package com.selleza.services;

import com.selleza.tasks.DeviceTask;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

/**
 * The task queue and its worker threads.
 */
@Singleton
public class DeviceTaskServiceImpl implements DeviceTaskService {
    private static final Logger logger = LoggerFactory.getLogger(DeviceTaskServiceImpl.class);
    /**
     * Holds keys of the form kind:deviceId for tasks queued or running; Set.add on this concurrent
     * set lets only one of two racing callers win.
     */
    private final Set<String> queued = ConcurrentHashMap.newKeySet();
    private final ExecutorService worker = Executors.newFixedThreadPool(4,
            new ThreadFactoryBuilder().setNameFormat("device-task-%d").setDaemon(true).build());

    @Override
    public boolean putTaskIfNotAlreadyQueued(DeviceTask task) {
        String key = task.kind() + ":" + task.deviceId();
        if (!queued.add(key)) {
            return false;
        }
        worker.execute(() -> {
            try {
                task.work().run();
            } catch (RuntimeException e) {
                logger.warn("Task {} failed.", key, e);
            } finally {
                // Freed in finally, so a task that throws still lets the next one of its kind in.
                queued.remove(key);
            }
        });
        return true;
    }
}
