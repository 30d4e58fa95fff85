package com.selleza.services.dto;

import javax.validation.constraints.NotBlank;

/**
 * A contact's data.
 */
public record ContactCreateRequest(@NotBlank String name, String email, String phone) {
}
