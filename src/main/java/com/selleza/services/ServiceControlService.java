package com.selleza.services;

import com.selleza.services.dto.ServiceControlRequest;
import com.selleza.services.dto.ServiceControlResponse;

import java.util.UUID;

/**
 * Starts, stops and queries services on devices.
 */
public interface ServiceControlService {
    ServiceControlResponse handleServiceRequest(UUID deviceId, ServiceControlRequest request);
}
