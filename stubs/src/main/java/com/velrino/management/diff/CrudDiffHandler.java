/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.diff;

import com.velrino.management.coresvc.diff.DiffHandlerFilter;

import java.util.ArrayList;
import java.util.List;

/** Diff handler for created, changed and deleted objects; its filters run on the input first. */
public class CrudDiffHandler {

    private final List<DiffHandlerFilter> diffHandlerFilters = new ArrayList<>();

    public void addDiffHandlerFilters(List<DiffHandlerFilter> filters) {
        diffHandlerFilters.addAll(filters);
    }

    public List<DiffHandlerFilter> getDiffHandlerFilters() {
        return diffHandlerFilters;
    }
}
