package com.velrino.management.upgrade.objects;

/**
 * Whether the exported server uses 3k certificate keys.
 */
public class CertsKey3kData implements ExtraDataObject {

    private boolean is3kExists;

    public boolean isIs3kExists() {
        return is3kExists;
    }

    public void setIs3kExists(boolean is3kExists) {
        this.is3kExists = is3kExists;
    }
}
