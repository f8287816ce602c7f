package com.velrino.management.upgrade.objects;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Whether a domain is active on the exported machine and whether the machine is its primary.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public abstract class UpgradeDomainStateData {

    private boolean primary;
    private boolean active;

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
