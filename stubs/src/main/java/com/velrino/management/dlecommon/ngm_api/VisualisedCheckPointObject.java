/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dlecommon.ngm_api;

import com.velrino.infrastructure.types.CPUUID;

import java.util.Map;
import java.util.Set;

/**
 * A top-level object shown to the user: colour, comments, tags and the values of its custom fields
 * (by field id).
 */
public class VisualisedCheckPointObject extends CheckPointObject {

    private static final long serialVersionUID = 1L;

    private Color color;
    private String comments;
    private Set<CPUUID> tags;
    private Map<CPUUID, String> customFields;

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public Set<CPUUID> getTags() {
        return tags;
    }

    public void setTags(Set<CPUUID> tags) {
        this.tags = tags;
    }

    public Map<CPUUID, String> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(Map<CPUUID, String> customFields) {
        this.customFields = customFields;
    }
}
