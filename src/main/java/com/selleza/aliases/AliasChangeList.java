package com.selleza.aliases;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.List;

/**
 * The alias changes of one update, in order; a JSON array.
 */
public record AliasChangeList(@JsonValue List<AliasChange> changes) {

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public AliasChangeList {
    }
}
