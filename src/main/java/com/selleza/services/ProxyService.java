/*
 * Supplies the direct view with its timeouts and settings, resolves a session cookie to an
 * authorised user, checks device access, locates each device's web UI and manages stored login
 * credentials.
 */
package com.selleza.services;

import com.selleza.services.dto.DeviceProxyUiSettings;
import com.selleza.storage.entities.ProxyCredentials;
import com.selleza.storage.entities.ProxySettings;
import com.selleza.storage.entities.User;

import java.io.IOException;
import java.util.UUID;

/**
 * What the direct view needs: its settings, the user behind a cookie, and the device's web UI.
 */
public interface ProxyService {
    int getMaxOutgoingConnections();

    int getConnectTimeoutMilliseconds();

    int getSocketTimeoutMilliseconds();

    int getConnectionRequestTimeoutMilliseconds();

    ProxySettings getProxySettings();

    /**
     * Returns null when the session behind the cookie is not authenticated or lacks the
     * permission.
     */
    User getUserIfAuthorizedToUseProxy(String cookie);

    boolean currentUserCanAccessDevice(User user, UUID deviceId);

    DeviceProxyUiSettings getDeviceProxySettings(UUID deviceId);

    ProxyCredentials getLoginCredentials(UUID deviceId, User user);

    void deleteLoginCredentials(UUID deviceId, User user);

    void terminateConAgSessionIfNeeded(UUID deviceId, IOException e);

    boolean hostedViaHttps();
}
