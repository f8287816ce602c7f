/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc.diff;

import java.util.LinkedHashMap;
import java.util.Map;

/** Some fields of a record, by field name. */
public class PartialObject {

    private final Map<String, Object> fields = new LinkedHashMap<>();

    public Object getField(String name) {
        return fields.get(name);
    }

    public void setField(String name, Object value) {
        fields.put(name, value);
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
