/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dle.queries;

/** A query parameter holding a String value. */
public class StringQueryParam extends DleQueryParamBase {

    public StringQueryParam(String name, String value) {
        super(name, value);
    }
}
