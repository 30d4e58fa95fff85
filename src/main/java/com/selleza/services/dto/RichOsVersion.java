package com.selleza.services.dto;

/**
 * A device's OS version as far as it could be parsed; null where it could not.
 */
public interface RichOsVersion {

    static RichOsVersion parse(String version) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?").matcher(String.valueOf(version));
        return m.find() ? OsVersion.apply(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                m.group(3) == null ? 0 : Integer.parseInt(m.group(3))) : null;
    }
}
