/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

/** Tags the current work session as a revision with a label. */
public class TagRevisionRequest {

    private final String label;
    private final boolean publish;

    public TagRevisionRequest(String label, boolean publish) {
        this.label = label;
        this.publish = publish;
    }

    public String getLabel() {
        return label;
    }

    public boolean isPublish() {
        return publish;
    }
}
