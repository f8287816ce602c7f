/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dle.queries;

import java.util.List;

/** A query parameter holding a List<?> value. */
public class ListQueryParam extends DleQueryParamBase {

    public ListQueryParam(String name, List<?> value) {
        super(name, value);
    }
}
