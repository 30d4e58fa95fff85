package com.selleza.services.dto;

import java.util.List;

/**
 * The CARP state of a device's interfaces.
 */
public record CarpStatusDTO(List<CarpInterface> interfaces) {

    public record CarpInterface(String interfaceName, int vhid, String state) {
    }
}
