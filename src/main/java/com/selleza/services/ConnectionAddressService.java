package com.selleza.services;

import com.selleza.services.dto.SshConnectionInfo;
import com.selleza.storage.entities.ConnectionAddress;
import com.selleza.storage.entities.Device;

/**
 * Which of a device's addresses is in use, and how to reach the device over SSH.
 */
public interface ConnectionAddressService {
    void forceJumpToAddress(Device device, ConnectionAddress address);

    void jumpToNextAddress(Device device);

    SshConnectionInfo getConnectionInfo(Device device, boolean ignoreAntilockout);
}
