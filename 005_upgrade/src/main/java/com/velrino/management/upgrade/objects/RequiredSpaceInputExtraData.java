/*
 * Wraps one RequiredSpaceExtraData, the path-to-byte-count map of required space, as an input
 * object; it keeps the reference it is given, so later additions to that object are seen through
 * the wrapper.
 */
package com.velrino.management.upgrade.objects;

/**
 * The required disk space to export.
 */
public class RequiredSpaceInputExtraData implements ExtraDataInputObject {

    private RequiredSpaceExtraData requiredSpaceExtraData;

    /**
     * Leaves the wrapped object null until the setter is called.
     */
    public RequiredSpaceInputExtraData() {
    }

    public RequiredSpaceInputExtraData(RequiredSpaceExtraData requiredSpaceExtraData) {
        this.requiredSpaceExtraData = requiredSpaceExtraData;
    }

    public RequiredSpaceExtraData getRequiredSpaceExtraData() {
        return requiredSpaceExtraData;
    }

    public void setRequiredSpaceExtraData(RequiredSpaceExtraData requiredSpaceExtraData) {
        this.requiredSpaceExtraData = requiredSpaceExtraData;
    }
}
