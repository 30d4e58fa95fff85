/*
 * Walks all devices on a single daemon thread, starting intervalInSeconds after the previous pass
 * ends. For each device not disabled as a device, it asks the config, update and performance
 * services to queue a check once that check's interval in minutes has passed. The time of each
 * accepted request is kept in memory per check kind and device. So a refused request is tried
 * again on the next pass, and after a restart every check is due at the first pass.
 */
package com.selleza.tasks;

import com.selleza.services.ConfigService;
import com.selleza.services.DeviceUpdateService;
import com.selleza.services.PerformanceStatsService;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.Intervals;

import dev.morphia.Datastore;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

/**
 * Queues each enabled device's config, update and performance checks as its intervals say.
 */
public class PeriodicCheck {
    private static final Logger logger = LoggerFactory.getLogger(PeriodicCheck.class);
    /**
     * Keyed by the kind followed by the device id, for example "config" plus the UUID text.
     */
    private final Map<String, Instant> lastQueued = new ConcurrentHashMap<>();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setNameFormat("periodic-check").setDaemon(true).build());
    private final Datastore datastore;
    private final ConfigService configService;
    private final DeviceUpdateService deviceUpdateService;
    private final PerformanceStatsService performanceStatsService;
    private final int intervalInSeconds;

    @Inject
    public PeriodicCheck(Datastore datastore, ConfigService configService, DeviceUpdateService deviceUpdateService,
            PerformanceStatsService performanceStatsService, @Named("periodicCheckIntervalInSeconds") int intervalInSeconds) {
        this.datastore = datastore;
        this.configService = configService;
        this.deviceUpdateService = deviceUpdateService;
        this.performanceStatsService = performanceStatsService;
        this.intervalInSeconds = intervalInSeconds;
    }

    public void start() {
        // The first pass runs one interval after start. With a fixed delay, passes never overlap;
        // a slow pass only pushes the next one back.
        scheduler.scheduleWithFixedDelay(this::check, intervalInSeconds, intervalInSeconds, TimeUnit.SECONDS);
    }

    private void check() {
        try {
            for (Device device : datastore.find(Device.class)) {
                if (device.getDisabled() == null || !device.getDisabled().isDevice()) {
                    // A device with no stored intervals uses the values of a new Intervals.
                    Intervals intervals = device.getIntervals() == null ? new Intervals() : device.getIntervals();
                    queueIfDue(device.getId(), "config", intervals.getConfigCheckMinutes(), configService::requestConfigCheckForDevice);
                    queueIfDue(device.getId(), "update", intervals.getUpdateCheckMinutes(), deviceUpdateService::requestUpdateCheckForDevice);
                    queueIfDue(device.getId(), "performance", intervals.getPerformanceCheckMinutes(),
                            performanceStatsService::requestPerformanceCheckForDevice);
                }
            }
        } catch (RuntimeException e) {
            // Catching here matters, because an exception escaping a scheduled task cancels every
            // later run.
            logger.warn("Periodic check failed.", e);
        }
    }

    private void queueIfDue(UUID deviceId, String kind, int minutes, Predicate<UUID> request) {
        Instant last = lastQueued.get(kind + deviceId);
        // Zero or negative minutes turn that check off. Example: with 60 minutes and a last
        // request at 10:00, a pass at 11:00:30 queues again but a pass at 10:59 does not. The
        // request runs last, so only due checks are requested, and only a true answer records the
        // time.
        if (minutes > 0 && (last == null || last.plus(minutes, ChronoUnit.MINUTES).isBefore(Instant.now())) && request.test(deviceId)) {
            lastQueued.put(kind + deviceId, Instant.now());
        }
    }
}
