/*
 * A value type for one alias change, mapped by both Morphia and Jackson. Its fields are read
 * through fluent getters such as action() and name(), and Jackson fills them directly because
 * field visibility is set to ANY.
 */
package com.selleza.aliases;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import dev.morphia.annotations.Entity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * One change of a device's aliases: the alias with that name added, updated or removed.
 */
@Entity
@Getter
@Accessors(fluent = true)
@NoArgsConstructor
@AllArgsConstructor
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class AliasChange {
    Action action;
    AliasName name;
    String type;
    List<String> content;
    String description;

    public enum Action {
        add, update, remove
    }

    @Entity
    @Getter
    @Accessors(fluent = true)
    @NoArgsConstructor
    @AllArgsConstructor(onConstructor_ = @JsonCreator)
    public static class AliasName {
        /**
         * AliasName is written as its bare string and built from one, so in JSON a name is a plain
         * string rather than an object.
         */
        @JsonValue
        String value;
    }
}
