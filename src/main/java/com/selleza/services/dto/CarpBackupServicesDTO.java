package com.selleza.services.dto;

import java.util.List;

/**
 * A device's services with their running state.
 */
public record CarpBackupServicesDTO(List<Service> services) {

    public record Service(String name, boolean running) {
    }
}
