/*
 * Holds a three-part version compared field by field.
 */
package com.selleza.services.dto;

/**
 * A major.minor.patch OS version.
 */
public record OsVersion(int major, int minor, int patch) implements RichOsVersion {

    public static OsVersion apply(int major, int minor, int patch) {
        return new OsVersion(major, minor, patch);
    }

    public boolean isAfterOrEqual(OsVersion other) {
        // Compares major, then minor, then patch: 20.7.0 against 20.7.0 is true, 20.1.9 against
        // 20.7.0 false.
        return major != other.major ? major > other.major : minor != other.minor ? minor > other.minor : patch >= other.patch;
    }
}
