/*
 * Base for strategies that read a device's OS version and available updates over SSH. The
 * constructor resolves the connection info once, passing ignoreAntilockout through. It also keeps
 * the device id and whether the device uses the connection agent. Subclasses implement
 * checkVersionAndUpdates using the shared sshService and connectionInfo.
 */
package com.selleza.services.strategies;

import com.selleza.services.ConnectionAddressService;
import com.selleza.services.SshService;
import com.selleza.services.dto.SshConnectionInfo;
import com.selleza.services.dto.VersionAndUpdatesCheckResult;
import com.selleza.storage.entities.Device;

import java.util.UUID;

/**
 * Reads a device's OS version and whether updates are available, over SSH.
 */
public abstract class VersionAndUpdatesCheckStrategy {
    public static final String CONNECTION_AGENT_VERSION_COMMAND = "pkg query %v os-selleza-agent";

    protected final UUID deviceId;
    protected final SshConnectionInfo connectionInfo;
    protected final SshService sshService;
    private final boolean usesConnectionAgent;

    protected VersionAndUpdatesCheckStrategy(Device device, boolean ignoreAntilockout,
            ConnectionAddressService connectionAddressService, SshService sshService) {
        this.deviceId = device.getId();
        // The connection info is resolved once, at construction, and this instance keeps using it.
        this.connectionInfo = connectionAddressService.getConnectionInfo(device, ignoreAntilockout);
        this.sshService = sshService;
        this.usesConnectionAgent = device.usesConnectionAgent();
    }

    public abstract VersionAndUpdatesCheckResult checkVersionAndUpdates();

    /**
     * The connection agent plugin's version on a device that uses the agent, else null.
     */
    protected String checkConnectionAgentVersion() {
        // Runs pkg query for the agent package's version and trims the output. On a device without
        // the agent, no command is run.
        return usesConnectionAgent ? sshService.runCommand(connectionInfo, CONNECTION_AGENT_VERSION_COMMAND).getOutput().trim() : null;
    }
}
