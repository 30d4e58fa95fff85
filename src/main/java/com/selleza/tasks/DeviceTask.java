package com.selleza.tasks;

import java.util.UUID;

/**
 * Work of one kind on one device, run by the task worker.
 */
public record DeviceTask(String kind, UUID deviceId, Runnable work) {
}
