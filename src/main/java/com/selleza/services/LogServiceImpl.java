/*
 * Records system events both as stored LogEntry documents and as application log lines, and counts
 * one device's stored SSH error entries, optionally only those newer than a given instant.
 */
package com.selleza.services;

import com.selleza.storage.entities.LogEntry;
import com.selleza.storage.entities.MessageCode;

import dev.morphia.Datastore;
import dev.morphia.query.Query;
import dev.morphia.query.filters.Filters;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogServiceImpl implements LogService {
    private static final Logger logger = LoggerFactory.getLogger(LogServiceImpl.class);
    private final Datastore datastore;

    @Inject
    public LogServiceImpl(Datastore datastore) {
        this.datastore = datastore;
    }

    @Override
    public void addLogEntry(MessageCode code, LogEntry.Severity severity, Map<String, String> params) {
        LogEntry entry = new LogEntry();
        entry.setMessageCode(code);
        entry.setSeverity(severity);
        entry.setParams(params);
        // The entry is stored before the log line is written, so a save that throws leaves no log
        // line either.
        datastore.save(entry);
        logger.info("{} {}", code, params);
    }

    @Override
    public int getNumberOfSshFailures(UUID deviceId, Instant since) {
        Query<LogEntry> query = datastore.find(LogEntry.class).filter(Filters.eq("messageCode", MessageCode.SSH_DEVICE_ERROR_OCCURRED),
                Filters.eq("params.deviceId", deviceId.toString()));
        if (since != null) {
            // Strictly after: an entry created exactly at since is not counted.
            query.filter(Filters.gt("createdAt", since));
        }
        return (int) query.count();
    }
}
