package com.selleza.rules.exceptions;

import com.selleza.rules.RuleChange;

/**
 * The first rule change that cannot apply to the device's current rules.
 */
public class RuleChangeException extends Exception {
    private final FailedChange failedChange;

    public RuleChangeException(int index, RuleChange change, String causeMessage) {
        super(causeMessage);
        this.failedChange = new FailedChange(index, change);
    }

    public FailedChange failedChange() {
        return failedChange;
    }

    public String getCauseMessage() {
        return getMessage();
    }

    public record FailedChange(int index, RuleChange change) {
    }
}
