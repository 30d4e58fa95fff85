package com.selleza.services;

import com.selleza.storage.entities.Latest;

import java.time.Instant;
import java.util.UUID;

/**
 * Each device's latest state: SSH successes and failures, the next connection attempt (the anti-lockout while it lies ahead).
 */
public interface DeviceLatestService {
    boolean deleteAntiLockout(UUID deviceId);

    /**
     * Sets the named field of the device's latest state; a null time means now.
     */
    void updateLatest(UUID deviceId, Instant time, String field);

    Latest getForDevice(UUID deviceId);

    boolean deviceWasDown(UUID deviceId);

    boolean canEstablishConnection(UUID deviceId);
}
