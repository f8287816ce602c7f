/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.management.dle.queries.DleQueryParamBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A stored query to run by id, with its parameters and an optional limit (negative: no limit). */
public class DleQueryRequest {

    private String queryId;
    private int limit = -1;
    private final List<DleQueryParamBase> dleQueryParams = new ArrayList<>();

    public DleQueryRequest() {
    }

    public DleQueryRequest(String queryId) {
        this.queryId = queryId;
    }

    public String getQueryId() {
        return queryId;
    }

    public void setQueryId(String queryId) {
        this.queryId = queryId;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public List<DleQueryParamBase> getDleQueryParams() {
        return dleQueryParams;
    }

    public void setDleQueryParams(DleQueryParamBase[] params) {
        setDleQueryParams(Arrays.asList(params));
    }

    public void setDleQueryParams(List<? extends DleQueryParamBase> params) {
        dleQueryParams.clear();
        dleQueryParams.addAll(params);
    }

    public void addDleQueryParams(DleQueryParamBase[] params) {
        dleQueryParams.addAll(Arrays.asList(params));
    }
}
