package com.selleza.services.dto;

import java.util.Set;
import java.util.UUID;

import lombok.Data;

/**
 * The devices whose connection agent plugin is updated or checked.
 */
@Data
public class UpdateConnectionAgentRequest {
    Set<UUID> deviceIds;
}
