/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import java.util.ArrayList;
import java.util.List;

/** The raw values (not objects) a stored query gave. */
public class RawQueryResponse {

    private final List<Object> resultList;

    public RawQueryResponse(List<?> resultList) {
        this.resultList = new ArrayList<>(resultList);
    }

    public List getResultList() {
        return resultList;
    }
}
