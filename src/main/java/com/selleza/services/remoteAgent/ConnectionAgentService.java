/*
 * Declares the server side of connection agents: whether the server is started, its public key and
 * port, ending sessions by tunnel port or device, the devices with active sessions, and the plugin
 * versions with requests to update or check them on devices. getDeviceByKey is a static lookup
 * shared by implementations.
 */
package com.selleza.services.remoteAgent;

import com.selleza.services.dto.UpdateConnectionAgentRequest;
import com.selleza.storage.entities.ConnectionAgentPlugins;
import com.selleza.storage.entities.Device;

import dev.morphia.Datastore;
import dev.morphia.query.filters.Filters;

import java.io.IOException;
import java.security.PublicKey;
import java.util.Set;
import java.util.UUID;

import org.apache.sshd.common.config.keys.PublicKeyEntry;

/**
 * The SSH server that connection agents on devices log in to, with their reverse tunnels.
 */
public interface ConnectionAgentService {

    /**
     * The device whose remote config holds the key, or null.
     */
    static Device getDeviceByKey(PublicKey key, Datastore datastore) {
        // Matches the key's string form, the same form AgentCommandFactory writes when a device is
        // attached; first() gives one device when several match.
        return datastore.find(Device.class).filter(Filters.eq("remoteConfig.publicKey", PublicKeyEntry.toString(key))).first();
    }

    boolean isStarted();

    String getServerPublicKeyString();

    int getServerPort();

    void killSessionsWithTunnelPorts(Set<Integer> tunnelPorts);

    void killSessionForDevice(UUID deviceId);

    Set<UUID> getDevicesWithActiveSessions();

    ConnectionAgentPlugins getLatestPluginVersions();

    void fetchPluginsFromSellezaCom() throws IOException;

    boolean requestConnectionAgentPluginUpdate(UpdateConnectionAgentRequest dto);

    boolean requestConnectionAgentPluginVersionsCheck(UpdateConnectionAgentRequest dto);
}
