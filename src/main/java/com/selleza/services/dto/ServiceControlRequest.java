package com.selleza.services.dto;

import java.util.UUID;

import lombok.Data;

/**
 * An action on a device's service.
 */
@Data
public class ServiceControlRequest {
    UUID deviceId;
    String service;
    Action action;

    public enum Action {
        start, stop, restart, status
    }
}
