/*
 * Chooses which of a device's stored addresses SSH uses and builds the connection info for it. The
 * address in use is stored on the device. jumpToNextAddress rotates it round-robin and
 * forceJumpToAddress sets it to a listed address. Lookups reload the device from the datastore, so
 * they see the stored choice rather than the caller's copy. Devices that use the connection agent
 * skip the list and are reached on localhost tunnel ports.
 */
package com.selleza.services;

import com.selleza.services.dto.SshConnectionInfo;
import com.selleza.storage.entities.ConnectionAddress;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.SystemSettings;

import dev.morphia.Datastore;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.BadRequestException;

public class ConnectionAddressServiceImpl implements ConnectionAddressService {
    private static final String LOCALHOST = "127.0.0.1";
    private final Datastore datastore;

    @Inject
    public ConnectionAddressServiceImpl(Datastore datastore) {
        this.datastore = datastore;
    }

    /**
     * The address in use: the one set last, else the first.
     */
    static ConnectionAddress currentAddress(Device device) {
        ConnectionAddress inUse = device.getConnectionAddressInUse();
        // A stored address that is no longer in the list falls back to the first one; an empty
        // list makes get(0) throw.
        return inUse != null && device.getConnectionAddresses().contains(inUse) ? inUse : device.getConnectionAddresses().get(0);
    }

    @Override
    public void forceJumpToAddress(Device device, ConnectionAddress address) {
        if (!device.getConnectionAddresses().contains(address)) {
            throw new BadRequestException("The address is not one of the device's connection addresses.");
        }
        setAddressInUse(device, address);
    }

    @Override
    public void jumpToNextAddress(Device device) {
        Device current = DeviceServiceImpl.findDevice(datastore, device.getId());
        List<ConnectionAddress> addresses = current.getConnectionAddresses();
        // The index wraps around: with three addresses and index 2 in use, (2+1)%3 = 0 picks the
        // first.
        setAddressInUse(current, addresses.get((addresses.indexOf(currentAddress(current)) + 1) % addresses.size()));
    }

    private void setAddressInUse(Device device, ConnectionAddress address) {
        DeviceServiceImpl.setOnDevice(datastore, device.getId(), "connectionAddressInUse", address);
    }

    /**
     * A device that uses the connection agent is reached through its tunnel on this server.
     */
    @Override
    public SshConnectionInfo getConnectionInfo(Device device, boolean ignoreAntilockout) {
        Device current = DeviceServiceImpl.findDevice(datastore, device.getId());
        ConnectionAddress address = current.usesConnectionAgent()
                ? new ConnectionAddress(LOCALHOST, current.getRemoteConfig().getMainTunnelPort(), current.getRemoteConfig().getDvTunnelPort())
                : currentAddress(current);
        // The device's own SSH config wins; without one, the newest system settings supply it.
        return new SshConnectionInfo(address, current.getSshConfig() != null ? current.getSshConfig() : SystemSettings.newest(datastore).getSshConfig(),
                current.getId(), current.usesConnectionAgent(), ignoreAntilockout);
    }
}
