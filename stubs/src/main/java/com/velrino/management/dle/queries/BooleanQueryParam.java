/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dle.queries;

/** A query parameter holding a boolean value. */
public class BooleanQueryParam extends DleQueryParamBase {

    public BooleanQueryParam(String name, boolean value) {
        super(name, value);
    }
}
