package com.selleza.services;

import com.selleza.tasks.DeviceTask;

/**
 * The queue of work on devices: at most one task of a kind per device.
 */
public interface DeviceTaskService {
    /**
     * Queues the task unless one of its kind is queued or running for its device; answers false then.
     */
    boolean putTaskIfNotAlreadyQueued(DeviceTask task);
}
