/*
 * Turns a start, stop, restart or status request into one shell command on the device and reports
 * whether it exited with code 0, with its standard output. The service name is checked before the
 * device is loaded, and the command form depends on the device's OS.
 */
package com.selleza.services;

import com.selleza.services.dto.SshCallResult;
import com.selleza.services.dto.ServiceControlRequest;
import com.selleza.services.dto.ServiceControlResponse;
import com.selleza.storage.entities.Device;

import dev.morphia.Datastore;

import java.util.UUID;

import javax.inject.Inject;

/**
 * Runs pfSense's "pfSsh.php playback svc" or OPNsense's "pluginctl -s" for the requested service.
 */
public class ServiceControlServiceImpl implements ServiceControlService {
    private final Datastore datastore;
    private final SshService sshService;
    private final ConnectionAddressService connectionAddressService;

    @Inject
    public ServiceControlServiceImpl(Datastore datastore, SshService sshService, ConnectionAddressService connectionAddressService) {
        this.datastore = datastore;
        this.sshService = sshService;
        this.connectionAddressService = connectionAddressService;
    }

    @Override
    public ServiceControlResponse handleServiceRequest(UUID deviceId, ServiceControlRequest request) {
        // A missing action or service, or a name with any character other than letters, digits,
        // underscore, dot or hyphen, is refused before anything reaches the device.
        if (request.getAction() == null || request.getService() == null || !request.getService().matches("[\\w.-]+")) {
            return new ServiceControlResponse(false, "Refused: unknown action or service.");
        }
        Device device = DeviceServiceImpl.findDevice(datastore, deviceId);
        // pfSense takes action then service, other OSes service then action; e.g. restart of dhcpd
        // on pfSense becomes "%SUDO%pfSsh.php playback svc restart dhcpd".
        String command = device.getOs() == Device.DeviceOs.pfSense
                ? "%SUDO%pfSsh.php playback svc " + request.getAction() + " " + request.getService()
                : "%SUDO%pluginctl -s " + request.getService() + " " + request.getAction();
        SshCallResult result = sshService.runCommand(connectionAddressService.getConnectionInfo(device, false), command);
        // Success means exit code 0; the error output of the result is not returned.
        return new ServiceControlResponse(result.getCode() == 0, result.getOutput());
    }
}
