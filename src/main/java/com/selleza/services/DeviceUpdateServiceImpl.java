/*
 * Runs a device's version and updates check as a queued task of kind updateCheck, stores every
 * result as a DeviceUpdateCheck, and records version changes on the device and as DeviceUpdate
 * entries. The read methods return these records newest first by createdAt.
 */
package com.selleza.services;

import com.selleza.services.dto.VersionAndUpdatesCheckResult;
import com.selleza.services.dto.VersionAndUpdatesCheckResult.UpdatesAvailable;
import com.selleza.services.strategies.VersionAndUpdatesCheckStrategyFactory;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.DeviceUpdate;
import com.selleza.storage.entities.DeviceUpdateCheck;
import com.selleza.storage.entities.LogEntry;
import com.selleza.storage.entities.MessageCode;
import com.selleza.tasks.TaskFactory;

import dev.morphia.Datastore;
import dev.morphia.query.FindOptions;
import dev.morphia.query.Sort;
import dev.morphia.query.filters.Filters;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.inject.Inject;

public class DeviceUpdateServiceImpl implements DeviceUpdateService {
    private final Datastore datastore;
    private final DeviceTaskService deviceTaskService;
    private final TaskFactory taskFactory;
    private final VersionAndUpdatesCheckStrategyFactory strategyFactory;
    private final LogService logService;

    @Inject
    public DeviceUpdateServiceImpl(Datastore datastore, DeviceTaskService deviceTaskService, TaskFactory taskFactory,
            VersionAndUpdatesCheckStrategyFactory strategyFactory, LogService logService) {
        this.datastore = datastore;
        this.deviceTaskService = deviceTaskService;
        this.taskFactory = taskFactory;
        this.strategyFactory = strategyFactory;
        this.logService = logService;
    }

    @Override
    public boolean requestUpdateCheckForDevice(UUID deviceId) {
        // Answers false when an update check for the device is already queued or running.
        return deviceTaskService.putTaskIfNotAlreadyQueued(taskFactory.create("updateCheck", deviceId, () -> checkVersionAndUpdates(deviceId)));
    }

    /**
     * Stores the check's result; a version that was read becomes the device's, and a changed one is
     * kept as a DeviceUpdate.
     */
    private void checkVersionAndUpdates(UUID deviceId) {
        Device device = DeviceServiceImpl.findDevice(datastore, deviceId);
        VersionAndUpdatesCheckResult result;
        try {
            // An IllegalStateException from creating the strategy or from the check becomes a
            // VERSION_NOT_SUPPORTED result built from the stored version and the exception
            // message.
            result = strategyFactory.create(device, false).checkVersionAndUpdates();
        } catch (IllegalStateException e) {
            result = new VersionAndUpdatesCheckResult(UpdatesAvailable.VERSION_NOT_SUPPORTED, device.getVersion(), e.getMessage(), null);
        }
        DeviceUpdateCheck check = new DeviceUpdateCheck();
        check.setDeviceId(deviceId);
        check.setUpdatesAvailable(result.getUpdatesAvailable());
        check.setVersion(result.getVersion());
        check.setOutput(result.getOutput());
        check.setConnectionAgentVersion(result.getConnectionAgentVersion());
        // Stored whatever the outcome, failures included, so the history shows each attempt.
        datastore.save(check);
        // An SSH error leaves the version alone; otherwise a differing version is written. A
        // stored version A and a read version B save a DeviceUpdate from A to B and set the
        // version to B.
        if (result.getUpdatesAvailable() != UpdatesAvailable.ERROR_SSH && !Objects.equals(device.getVersion(), result.getVersion())) {
            // A device with no version yet only gets the version set, so a first reading is not
            // counted as an update.
            if (device.getVersion() != null) {
                DeviceUpdate update = new DeviceUpdate();
                update.setDeviceId(deviceId);
                update.setFromVersion(device.getVersion());
                update.setToVersion(result.getVersion());
                datastore.save(update);
            }
            // A single-field $set rather than saving the loaded device, so changes made to the
            // device while the check ran are kept.
            DeviceServiceImpl.setOnDevice(datastore, deviceId, "version", result.getVersion());
        }
        Map<String, String> params = Map.of("deviceId", deviceId.toString(), "result", result.getUpdatesAvailable().name());
        // TRUE logs at info and FALSE logs nothing; any other outcome, such as an SSH error or an
        // unsupported version, logs a warning with the outcome's name.
        if (result.getUpdatesAvailable() == UpdatesAvailable.TRUE) {
            logService.addLogEntry(MessageCode.UPDATES_AVAILABLE, LogEntry.Severity.INFO, params);
        } else if (result.getUpdatesAvailable() != UpdatesAvailable.FALSE) {
            logService.addLogEntry(MessageCode.CANNOT_CHECK_FOR_UPDATES, LogEntry.Severity.WARNING, params);
        }
    }

    private <T> List<T> newestFirst(Class<T> type, UUID deviceId) {
        return datastore.find(type).filter(Filters.eq("deviceId", deviceId)).iterator(new FindOptions().sort(Sort.descending("createdAt"))).toList();
    }

    @Override
    public List<DeviceUpdateCheck> getUpdateChecksForDevice(UUID deviceId) {
        return newestFirst(DeviceUpdateCheck.class, deviceId);
    }

    @Override
    public DeviceUpdateCheck getLatestUpdateCheckForDevice(UUID deviceId) {
        // Null when the device has no checks.
        return datastore.find(DeviceUpdateCheck.class).filter(Filters.eq("deviceId", deviceId))
                .first(new FindOptions().sort(Sort.descending("createdAt")));
    }

    @Override
    public List<DeviceUpdate> getUpdatesForDevice(UUID deviceId) {
        return newestFirst(DeviceUpdate.class, deviceId);
    }
}
