/*
 * Builds RulesUpdateStrategy instances for an update, giving each the same injected SshService and
 * ConnectionAddressService. The two create methods differ only in the OS they fix. That OS decides
 * the reload command, and whether a new rule gets a pfSense tracker or an OPNsense uuid attribute.
 */
package com.selleza.services.strategies;

import com.selleza.services.ConnectionAddressService;
import com.selleza.services.SshService;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.RulesUpdate;

import javax.inject.Inject;

/**
 * Creates the OS's rules update strategy for an update.
 */
public class RulesUpdateStrategyFactory {
    private final SshService sshService;
    private final ConnectionAddressService connectionAddressService;

    @Inject
    public RulesUpdateStrategyFactory(SshService sshService, ConnectionAddressService connectionAddressService) {
        this.sshService = sshService;
        this.connectionAddressService = connectionAddressService;
    }

    public RulesUpdateStrategy createOpnsenseRulesUpdateStrategy(RulesUpdate rulesUpdate) {
        return new RulesUpdateStrategy(rulesUpdate, sshService, connectionAddressService, Device.DeviceOs.OPNsense);
    }

    public RulesUpdateStrategy createPfSenseRulesUpdateStrategy(RulesUpdate rulesUpdate) {
        return new RulesUpdateStrategy(rulesUpdate, sshService, connectionAddressService, Device.DeviceOs.pfSense);
    }
}
