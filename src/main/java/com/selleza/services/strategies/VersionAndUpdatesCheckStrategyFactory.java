/*
 * Chooses and builds the version-and-updates strategy for a device. Only pfSense has a strategy.
 * The two injected branch flags go only to the pfSense strategy, together with the device, the
 * anti-lockout choice and the shared services.
 */
package com.selleza.services.strategies;

import com.selleza.services.ConnectionAddressService;
import com.selleza.services.SshService;
import com.selleza.storage.entities.Device;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Creates the device OS's version-and-updates strategy with its assisted arguments.
 */
public class VersionAndUpdatesCheckStrategyFactory {
    private final ConnectionAddressService connectionAddressService;
    private final SshService sshService;
    private final boolean upgradeAllowPfSenseBranchSwitch;
    private final boolean upgradeFromDevelPfSenseBranchAllowed;

    @Inject
    public VersionAndUpdatesCheckStrategyFactory(ConnectionAddressService connectionAddressService, SshService sshService,
            @Named("upgradeAllowPfSenseBranchSwitch") boolean upgradeAllowPfSenseBranchSwitch,
            @Named("upgradeFromDevelPfSenseBranchAllowed") boolean upgradeFromDevelPfSenseBranchAllowed) {
        this.connectionAddressService = connectionAddressService;
        this.sshService = sshService;
        this.upgradeAllowPfSenseBranchSwitch = upgradeAllowPfSenseBranchSwitch;
        this.upgradeFromDevelPfSenseBranchAllowed = upgradeFromDevelPfSenseBranchAllowed;
    }

    /**
     * Throws IllegalStateException for an OS without a strategy.
     */
    public VersionAndUpdatesCheckStrategy create(Device device, boolean ignoreAntilockout) {
        // Any other OS value, and a null OS, is refused here. The check comes before construction,
        // so no connection info is resolved for a refused device.
        if (device.getOs() != Device.DeviceOs.pfSense) {
            throw new IllegalStateException("Cannot get version and updates check strategy for unsupported OS[" + device.getOs() + "].");
        }
        return new PfSenseVersionAndUpdatesCheckStrategy(device, ignoreAntilockout, connectionAddressService, sshService,
                upgradeAllowPfSenseBranchSwitch, upgradeFromDevelPfSenseBranchAllowed);
    }
}
