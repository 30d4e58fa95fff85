package com.selleza.storage.entities;

import java.util.UUID;

/**
 * What a user is shown as where another record refers to it.
 */
public interface UserLabel {
    UUID getId();

    String getUsername();
}
