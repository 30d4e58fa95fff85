package com.selleza.services.dto;

import com.selleza.services.valdation.DevicesAccessible;

import java.util.Set;
import java.util.UUID;

import lombok.Data;

/**
 * The devices whose connection agent plugin is updated or checked.
 */
@Data
public class UpdateConnectionAgentRequest {
    @DevicesAccessible
    Set<UUID> deviceIds;
}
