package com.selleza.services.dto;

/**
 * The outcome of a service action and the command's output.
 */
public record ServiceControlResponse(boolean success, String output) {
}
