package com.selleza.services;

import com.selleza.storage.entities.LogEntry;
import com.selleza.storage.entities.MessageCode;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

/**
 * The system log.
 */
public interface LogService {
    void addLogEntry(MessageCode code, LogEntry.Severity severity, Map<String, String> params);

    /**
     * The device's SSH_DEVICE_ERROR_OCCURRED entries since the given time (all of them for null).
     */
    int getNumberOfSshFailures(UUID deviceId, Instant since);
}
