package com.selleza.storage.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import dev.morphia.annotations.Entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A device's tag; a JSON string or a path segment.
 */
@Entity
@Data
@NoArgsConstructor
@AllArgsConstructor(onConstructor_ = @JsonCreator)
public class Tag {
    @JsonValue
    String value;
}
