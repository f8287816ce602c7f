package com.velrino.management.upgrade;

/**
 * Extenders are registered with a VersionIndependentInterface and looked up from it by class.
 */
public interface VersionIndependentInterfaceExtender {
    VersionIndependentInterface getVipi();
}
