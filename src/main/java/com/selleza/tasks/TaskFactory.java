/*
 * Wraps named work for one device into DeviceTask records. The two connection-agent tasks run a
 * shell command on the device over SSH and write what it prints into the device record. The work
 * runs only when whoever takes the task calls its Runnable.
 */
package com.selleza.tasks;

import com.selleza.services.ConnectionAddressService;
import com.selleza.services.DeviceServiceImpl;
import com.selleza.services.LogService;
import com.selleza.services.SshService;
import com.selleza.services.strategies.VersionAndUpdatesCheckStrategy;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.LogEntry;
import com.selleza.storage.entities.MessageCode;

import dev.morphia.Datastore;

import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Makes the tasks that DeviceTaskService queues.
 */
public class TaskFactory {
    static final String UPDATE_CONNECTION_AGENT_COMMAND = "%SUDO%pkg upgrade -y os-selleza-agent";

    private final Datastore datastore;
    private final Provider<SshService> sshService;
    private final ConnectionAddressService connectionAddressService;
    private final LogService logService;

    @Inject
    public TaskFactory(Datastore datastore, Provider<SshService> sshService, ConnectionAddressService connectionAddressService,
            LogService logService) {
        this.datastore = datastore;
        this.sshService = sshService;
        this.connectionAddressService = connectionAddressService;
        this.logService = logService;
    }

    public DeviceTask create(String kind, UUID deviceId, Runnable work) {
        return new DeviceTask(kind, deviceId, work);
    }

    private String runOnDevice(UUID deviceId, String command) {
        Device device = DeviceServiceImpl.findDevice(datastore, deviceId);
        // Looks the device up by id and runs the command through the provided SSH service on each
        // call. The output is trimmed so a trailing newline never reaches the stored value.
        return sshService.get().runCommand(connectionAddressService.getConnectionInfo(device, false), command).getOutput().trim();
    }

    /**
     * Updates the connection agent plugin and keeps its new version; the device's update-in-progress
     * flag is cleared whatever the outcome.
     */
    public DeviceTask createUpdateConnectionAgentTask(UUID deviceId) {
        return create("updateConnectionAgent", deviceId, () -> {
            try {
                // The commands are joined with && so the version command runs only when the
                // upgrade succeeds. The trimmed output of the whole line is stored as the version.
                String version = runOnDevice(deviceId, UPDATE_CONNECTION_AGENT_COMMAND + " && "
                        + VersionAndUpdatesCheckStrategy.CONNECTION_AGENT_VERSION_COMMAND);
                DeviceServiceImpl.setOnDevice(datastore, deviceId, "connectionAgentVersion", version);
                // Logged only after the version is saved, so a failed run leaves no log entry.
                logService.addLogEntry(MessageCode.CONNECTION_AGENT_UPDATE_REQUESTED, LogEntry.Severity.INFO,
                        Map.of("deviceId", deviceId.toString(), "version", version));
            } finally {
                // In finally, so an SSH or database failure still clears the flag before the
                // exception leaves the task.
                DeviceServiceImpl.setOnDevice(datastore, deviceId, "connectionAgentUpdateInProgress", false);
            }
        });
    }

    /**
     * Uses the same lookup, but without upgrading and without touching the in-progress flag.
     */
    public DeviceTask createCheckConnectionAgentVersionTask(UUID deviceId) {
        return create("checkConnectionAgentVersion", deviceId, () -> DeviceServiceImpl.setOnDevice(datastore, deviceId, "connectionAgentVersion",
                runOnDevice(deviceId, VersionAndUpdatesCheckStrategy.CONNECTION_AGENT_VERSION_COMMAND)));
    }
}
