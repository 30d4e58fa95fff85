package com.selleza.aliases;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

/**
 * A device's aliases, each as its config.xml element in JSON form.
 */
public record Aliases(List<Map<String, Object>> aliases) {

    public String asJsonString() {
        try {
            return new ObjectMapper().writeValueAsString(aliases);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
