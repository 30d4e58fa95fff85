/*
 * Lets records that point at a Device, such as AliasUpdate, expose it through one accessor.
 */
package com.selleza.storage.entities;

public interface HasDeviceReference {
    Device getDevice();
}
