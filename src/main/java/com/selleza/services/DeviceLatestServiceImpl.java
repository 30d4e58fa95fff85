/*
 * Keeps one Latest document per device, keyed by device id and created on first access. It holds
 * the times of SSH successes and failures and the next allowed connection attempt. Every public
 * method goes through getForDevice, so none of them works on a missing Latest. A
 * nextConnectionAttempt in the future is the anti-lockout: it blocks connections until it passes
 * or is deleted.
 */
package com.selleza.services;

import com.selleza.storage.entities.Latest;
import com.selleza.storage.entities.LogEntry;
import com.selleza.storage.entities.MessageCode;

import dev.morphia.Datastore;
import dev.morphia.query.filters.Filters;
import dev.morphia.query.updates.UpdateOperators;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

public class DeviceLatestServiceImpl implements DeviceLatestService {
    private final Datastore datastore;
    private final LogService logService;

    @Inject
    public DeviceLatestServiceImpl(Datastore datastore, LogService logService) {
        this.datastore = datastore;
        this.logService = logService;
    }

    @Override
    public boolean deleteAntiLockout(UUID deviceId) {
        // Connections are already allowed, so there is nothing to remove: returns false without
        // logging.
        if (canEstablishConnection(deviceId)) {
            return false;
        }
        datastore.find(Latest.class).filter(Filters.eq("_id", deviceId)).update(UpdateOperators.unset("nextConnectionAttempt")).execute();
        logService.addLogEntry(MessageCode.DEVICE_ANTI_LOCKOUT_DEACTIVATED, LogEntry.Severity.INFO, Map.of("deviceId", deviceId.toString()));
        return true;
    }

    @Override
    public void updateLatest(UUID deviceId, Instant time, String field) {
        // Makes sure the document exists, because the update below only changes existing
        // documents.
        getForDevice(deviceId);
        datastore.find(Latest.class).filter(Filters.eq("_id", deviceId))
                .update(UpdateOperators.set(field, time == null ? Instant.now() : time)).execute();
    }

    @Override
    public Latest getForDevice(UUID deviceId) {
        Latest latest = datastore.find(Latest.class).filter(Filters.eq("_id", deviceId)).first();
        if (latest == null) {
            latest = new Latest(DeviceServiceImpl.findDevice(datastore, deviceId));
            datastore.save(latest);
        }
        return latest;
    }

    @Override
    public boolean deviceWasDown(UUID deviceId) {
        Latest latest = getForDevice(deviceId);
        // A device counts as down when its last failure is later than its last success, or when it
        // has failed and never succeeded.
        return latest.getFailedSsh() != null && (latest.getSsh() == null || latest.getFailedSsh().isAfter(latest.getSsh()));
    }

    @Override
    public boolean canEstablishConnection(UUID deviceId) {
        Instant next = getForDevice(deviceId).getNextConnectionAttempt();
        // An attempt time equal to now already counts as allowed.
        return next == null || !next.isAfter(Instant.now());
    }
}
