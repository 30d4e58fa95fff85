/*
 * Holds one log record in the "log_entries" collection. Each new instance gets a random id and the
 * current time, and params carries string details about the event.
 */
package com.selleza.storage.entities;

import java.util.Map;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

import java.time.Instant;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A system log entry: a message code, its severity and parameters.
 */
@Entity(value = LogEntry.COLLECTION_NAME, useDiscriminator = false)
@Data
@NoArgsConstructor
public class LogEntry {

    public static final String COLLECTION_NAME = "log_entries";

    @Id
    UUID id = UUID.randomUUID();
    Instant createdAt = Instant.now();
    MessageCode messageCode;
    Severity severity;
    /**
     * Both keys and values are strings; readers filter on entries such as params.deviceId.
     */
    Map<String, String> params;

    public enum Severity {
        INFO, WARNING, ERROR
    }
}
