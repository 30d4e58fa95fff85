package com.selleza.services.remoteAgent;

import com.selleza.services.TunnelPorts;

import java.security.PublicKey;
import java.util.Optional;

/**
 * Tunnel ports reserved for connection agents' keys before they attach to a device.
 */
public interface ConnectionAgentReservedPortsService {
    Optional<TunnelPorts> tunnelPortsAllowedForPublicKey(PublicKey key);

    TunnelPorts reserveTunnelPorts(PublicKey key);
}
