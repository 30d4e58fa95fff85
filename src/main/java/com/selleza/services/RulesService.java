/*
 * Declares the per-device firewall rule operations: reading the last fetched rules and their
 * counters, queuing a new fetch, hiding rules by id, and queuing an update whose returned id finds
 * its stored record.
 */
package com.selleza.services;

import com.selleza.rules.RuleChangeList;
import com.selleza.rules.exceptions.RuleChangeException;
import com.selleza.services.dto.RulesDto;
import com.selleza.services.dto.RulesStatesDto;
import com.selleza.storage.entities.RulesUpdate;

import java.util.Set;
import java.util.UUID;

/**
 * Devices' firewall rules: fetched, restricted and updated.
 */
public interface RulesService {
    RulesDto getRules(UUID deviceId);

    boolean requestRulesFetch(UUID deviceId);

    void restrictRules(UUID deviceId, Set<String> ruleIds);

    RulesStatesDto getRulesStates(UUID deviceId);

    UUID requestRulesUpdate(UUID deviceId, RuleChangeList changes) throws RuleChangeException;

    RulesUpdate getRulesUpdate(UUID updateId);
}
