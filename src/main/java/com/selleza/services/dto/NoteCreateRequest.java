package com.selleza.services.dto;

import javax.validation.constraints.NotBlank;

/**
 * A note's text.
 */
public record NoteCreateRequest(@NotBlank String text) {
}
