/*
 * Queues a performance check for a device and summarises the checks stored for it. The request
 * builds a task whose body loads the device, runs the check over SSH with the device's connection
 * info, OS and parsed version, and saves the result. getStatistics reads those saved
 * PerformanceCheck documents back for the device and reduces each figure in FIGURES to a minimum,
 * average and maximum.
 */
package com.selleza.services;

import com.selleza.services.dto.RichOsVersion;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.PerformanceCheck;
import com.selleza.storage.entities.PerformanceCheckSettings;
import com.selleza.tasks.TaskFactory;

import dev.morphia.Datastore;
import dev.morphia.query.FindOptions;
import dev.morphia.query.Sort;
import dev.morphia.query.filters.Filters;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

import javax.inject.Inject;
import javax.inject.Named;

public class PerformanceStatsServiceImpl implements PerformanceStatsService {
    /**
     * Each name becomes a key in the statistics map; Map.of gives no iteration order, so these
     * keys may come in any order after checks and latest.
     */
    private static final Map<String, Function<PerformanceCheck, BigDecimal>> FIGURES = Map.of(
            "establishingConnectionMs", PerformanceCheck::getEstablishingConnectionMs,
            "downloadBytesPerSecond", PerformanceCheck::getDownloadBytesPerSecond,
            "uploadBytesPerSecond", PerformanceCheck::getUploadBytesPerSecond,
            "swapUsedPerc", PerformanceCheck::getSwapUsedPerc,
            "cpuUsedPerc", PerformanceCheck::getCpuUsedPerc,
            "ramUsedPerc", PerformanceCheck::getRamUsedPerc);

    private final Datastore datastore;
    private final DeviceTaskService deviceTaskService;
    private final TaskFactory taskFactory;
    private final SshService sshService;
    private final ConnectionAddressService connectionAddressService;
    /**
     * Download size put into the PerformanceCheckSettings of every check this service requests.
     */
    private final int downloadSize;

    @Inject
    public PerformanceStatsServiceImpl(Datastore datastore, DeviceTaskService deviceTaskService, TaskFactory taskFactory,
            SshService sshService, ConnectionAddressService connectionAddressService,
            @Named("performanceCheckDownloadSize") int downloadSize) {
        this.datastore = datastore;
        this.deviceTaskService = deviceTaskService;
        this.taskFactory = taskFactory;
        this.sshService = sshService;
        this.connectionAddressService = connectionAddressService;
        this.downloadSize = downloadSize;
    }

    @Override
    public boolean requestPerformanceCheckForDevice(UUID deviceId) {
        // Returns whatever putTaskIfNotAlreadyQueued reports; the device is looked up inside the
        // task body, so the check uses the device's state when the body runs rather than when it
        // was requested.
        return deviceTaskService.putTaskIfNotAlreadyQueued(taskFactory.create("performanceCheck", deviceId, () -> {
            Device device = DeviceServiceImpl.findDevice(datastore, deviceId);
            datastore.save(sshService.runPerformanceCheck(connectionAddressService.getConnectionInfo(device, false),
                    PerformanceCheck.builder().deviceId(deviceId), new PerformanceCheckSettings(downloadSize), device.getOs(),
                    RichOsVersion.parse(device.getVersion())));
        }));
    }

    /**
     * The number of stored checks, the latest one, and each figure's minimum, average and maximum.
     */
    @Override
    public Map<String, Object> getStatistics(UUID deviceId) {
        // Sorted newest first so that index 0 is the latest check.
        List<PerformanceCheck> checks = datastore.find(PerformanceCheck.class).filter(Filters.eq("deviceId", deviceId))
                .iterator(new FindOptions().sort(Sort.descending("createdAt"))).toList();
        Map<String, Object> statistics = new LinkedHashMap<>();
        statistics.put("checks", checks.size());
        statistics.put("latest", checks.isEmpty() ? null : checks.get(0));
        FIGURES.forEach((name, figure) -> {
            // Checks lacking this figure are skipped and values become doubles; cpuUsedPerc values
            // 10, null and 30 give min 10.0, average 20.0 and max 30.0.
            var summary = checks.stream().map(figure).filter(Objects::nonNull).mapToDouble(BigDecimal::doubleValue).summaryStatistics();
            // A figure that no check has gets no key at all, and with no checks the map holds only
            // checks 0 and latest null.
            if (summary.getCount() > 0) {
                statistics.put(name, Map.of("min", summary.getMin(), "average", summary.getAverage(), "max", summary.getMax()));
            }
        });
        return statistics;
    }
}
