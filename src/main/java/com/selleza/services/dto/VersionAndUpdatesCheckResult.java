package com.selleza.services.dto;

import lombok.Value;

/**
 * What a version-and-updates check of a device found.
 */
@Value
public class VersionAndUpdatesCheckResult {
    UpdatesAvailable updatesAvailable;
    String version;
    String output;
    String connectionAgentVersion;

    public enum UpdatesAvailable {
        TRUE, FALSE, ERROR_SSH, ERROR_SERVER, VERSION_NOT_SUPPORTED
    }
}
