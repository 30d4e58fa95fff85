/*
 * Requests performance checks for a device and summarises the checks stored for it.
 */
package com.selleza.services;

import java.util.Map;
import java.util.UUID;

/**
 * Summaries of devices' performance checks.
 */
public interface PerformanceStatsService {
    Map<String, Object> getStatistics(UUID deviceId);

    boolean requestPerformanceCheckForDevice(UUID deviceId);
}
