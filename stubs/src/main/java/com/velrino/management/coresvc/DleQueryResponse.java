/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import java.util.ArrayList;
import java.util.List;

/** The objects a stored query gave. */
public class DleQueryResponse {

    private final List<Object> resultList;

    public DleQueryResponse(List<?> resultList) {
        this.resultList = new ArrayList<>(resultList);
    }

    public List getResultList() {
        return resultList;
    }

    public int getTotalCount() {
        return resultList.size();
    }
}
