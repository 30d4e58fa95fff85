package com.selleza.aliases.exceptions;

import com.selleza.aliases.AliasChange;

/**
 * The first alias change that cannot apply to the device's current aliases.
 */
public class AliasChangeException extends Exception {
    private final AliasChange failedChange;

    public AliasChangeException(AliasChange failedChange, String causeMessage) {
        super(causeMessage);
        this.failedChange = failedChange;
    }

    public AliasChange failedChange() {
        return failedChange;
    }

    public String getCauseMessage() {
        return getMessage();
    }
}
