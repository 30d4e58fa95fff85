package com.selleza.services.dto;

import java.util.Map;

import lombok.Data;

/**
 * The vendor's document of the latest connection agent plugin versions.
 */
@Data
public class ConnectionAgentPluginsDto {
    Map<String, String> versions;
}
