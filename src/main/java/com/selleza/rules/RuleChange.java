package com.selleza.rules;

import dev.morphia.annotations.Entity;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One change of a device's firewall rules: a rule added, or the rule with ruleId (pfSense's
 * tracker, OPNsense's uuid) updated or removed. A rule is its config.xml element in JSON form.
 */
@Entity
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RuleChange {
    Action action;
    String ruleId;
    Map<String, Object> rule;

    public enum Action {
        add, update, remove
    }
}
