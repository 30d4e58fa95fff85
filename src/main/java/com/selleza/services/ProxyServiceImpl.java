/*
 * Backs the direct view, the proxy to a device's own web UI. Connection limits and timeouts are
 * injected by name and handed out unchanged, proxy settings come from the newest SystemSettings,
 * and the HTTPS flag from the main configuration. A request's cookie is turned into a Shiro
 * subject to find and authorise the user, device access is then checked per device, and
 * getDeviceProxySettings gives the URL to forward to. When forwarding fails with a refused
 * connection, the device's connection agent session is killed; stored ProxyCredentials are keyed
 * by device and user.
 */
package com.selleza.services;

import com.selleza.app.configuration.MainConfiguration;
import com.selleza.services.dto.DeviceProxyUiSettings;
import com.selleza.services.remoteAgent.ConnectionAgentService;
import com.selleza.storage.entities.ConnectionAddress;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.ProxyCredentials;
import com.selleza.storage.entities.ProxySettings;
import com.selleza.storage.entities.SystemSettings;
import com.selleza.storage.entities.User;

import dev.morphia.Datastore;
import dev.morphia.query.Query;
import dev.morphia.query.filters.Filters;

import java.io.IOException;
import java.net.ConnectException;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.subject.Subject;

/**
 * What the direct view needs. The authDFMDV cookie names the user's server-side session; the user
 * needs the direct_view:use permission.
 */
public class ProxyServiceImpl implements ProxyService {
    private final Datastore datastore;
    private final SecurityManager securityManager;
    private final ConnectionAgentService connectionAgentService;
    private final MainConfiguration configuration;
    /**
     * Limits and timeouts handed to callers through the getters below; this class does not use
     * them itself.
     */
    private final int maxOutgoingConnections;
    private final int connectTimeoutMilliseconds;
    private final int socketTimeoutMilliseconds;
    private final int connectionRequestTimeoutMilliseconds;

    @Inject
    public ProxyServiceImpl(Datastore datastore, SecurityManager securityManager, ConnectionAgentService connectionAgentService,
            MainConfiguration configuration, @Named("proxyMaxOutgoingConnections") int maxOutgoingConnections,
            @Named("proxyConnectTimeoutMilliseconds") int connectTimeoutMilliseconds,
            @Named("proxySocketTimeoutMilliseconds") int socketTimeoutMilliseconds,
            @Named("proxyConnectionRequestTimeoutMilliseconds") int connectionRequestTimeoutMilliseconds) {
        this.datastore = datastore;
        this.securityManager = securityManager;
        this.connectionAgentService = connectionAgentService;
        this.configuration = configuration;
        this.maxOutgoingConnections = maxOutgoingConnections;
        this.connectTimeoutMilliseconds = connectTimeoutMilliseconds;
        this.socketTimeoutMilliseconds = socketTimeoutMilliseconds;
        this.connectionRequestTimeoutMilliseconds = connectionRequestTimeoutMilliseconds;
    }

    @Override
    public int getMaxOutgoingConnections() {
        return maxOutgoingConnections;
    }

    @Override
    public int getConnectTimeoutMilliseconds() {
        return connectTimeoutMilliseconds;
    }

    @Override
    public int getSocketTimeoutMilliseconds() {
        return socketTimeoutMilliseconds;
    }

    @Override
    public int getConnectionRequestTimeoutMilliseconds() {
        return connectionRequestTimeoutMilliseconds;
    }

    @Override
    public ProxySettings getProxySettings() {
        return SystemSettings.newest(datastore).getProxySettings();
    }

    @Override
    public User getUserIfAuthorizedToUseProxy(String cookie) {
        // Binds a subject to the existing session id taken from the cookie instead of the current
        // thread's subject, so the check sees whoever owns that session.
        Subject subject = new Subject.Builder(securityManager).sessionId(cookie).buildSubject();
        // Needs both an authenticated session and the direct_view:use permission; otherwise null
        // is returned.
        return subject.isAuthenticated() && subject.isPermitted("direct_view:use") ? (User) subject.getPrincipal() : null;
    }

    /**
     * A user with "*" reaches every device, an unknown one included; others the devices of their groups.
     */
    @Override
    public boolean currentUserCanAccessDevice(User user, UUID deviceId) {
        Device device = datastore.find(Device.class).filter(Filters.eq("_id", deviceId)).first();
        // The * check runs first and ignores the lookup result; for other users a missing device
        // is denied before canAccess is called.
        return user.getPermissions().contains("*") || device != null && user.canAccess(device);
    }

    /**
     * The web UI at the device's current address, or through the connection agent's DV tunnel.
     */
    @Override
    public DeviceProxyUiSettings getDeviceProxySettings(UUID deviceId) {
        Device device = DeviceServiceImpl.findDevice(datastore, deviceId);
        ConnectionAddress address = device.usesConnectionAgent()
                ? new ConnectionAddress("127.0.0.1", 0, device.getRemoteConfig().getDvTunnelPort())
                : ConnectionAddressServiceImpl.currentAddress(device);
        String hostAndPort = address.getAddress() + ":" + address.getWebUiPort();
        return new DeviceProxyUiSettings(device.getWebUiScheme() + "://" + hostAndPort, device.getOs(), device.usesConnectionAgent());
    }

    private Query<ProxyCredentials> credentials(UUID deviceId, User user) {
        // Shared by get and delete so both match the same device and user pair.
        return datastore.find(ProxyCredentials.class).filter(Filters.eq("deviceId", deviceId), Filters.eq("userId", user.getId()));
    }

    @Override
    public ProxyCredentials getLoginCredentials(UUID deviceId, User user) {
        // The first matching document, or null when none is stored.
        return credentials(deviceId, user).first();
    }

    @Override
    public void deleteLoginCredentials(UUID deviceId, User user) {
        // Removes every matching document, not just the first.
        credentials(deviceId, user).delete();
    }

    /**
     * A refused connection means the agent's tunnel is gone: its session is closed.
     */
    @Override
    public void terminateConAgSessionIfNeeded(UUID deviceId, IOException e) {
        // Other IOExceptions, such as read timeouts, leave the session open.
        if (e instanceof ConnectException) {
            connectionAgentService.killSessionForDevice(deviceId);
        }
    }

    @Override
    public boolean hostedViaHttps() {
        return configuration.isUseHttps();
    }
}
