package com.selleza.rules;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.List;

import scala.jdk.javaapi.CollectionConverters;

/**
 * The rule changes of one update, in order; a JSON array.
 */
public class RuleChangeList {
    private final List<RuleChange> list;

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public RuleChangeList(List<RuleChange> list) {
        this.list = list;
    }

    public scala.collection.immutable.List<RuleChange> changes() {
        return CollectionConverters.asScala(list).toList();
    }
}
