/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc.diff;

import java.util.LinkedHashMap;
import java.util.Map;

/** The answer to a diff request: one part per handler, by the part's (or handler's) class. */
public class DiffResult {

    private final Map<Class<?>, Object> parts = new LinkedHashMap<>();

    public Map<Class<?>, Object> getParts() {
        return parts;
    }
}
