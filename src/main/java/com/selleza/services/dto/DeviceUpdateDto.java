package com.selleza.services.dto;

import java.util.UUID;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A device's full new data.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DeviceUpdateDto extends DeviceCreateDto {
    UUID id;
}
