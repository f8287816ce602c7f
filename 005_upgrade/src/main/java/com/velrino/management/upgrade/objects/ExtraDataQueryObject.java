package com.velrino.management.upgrade.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * The objects of an imported query extra data item.
 */
public class ExtraDataQueryObject implements ExtraDataObject {

    private List<?> results = new ArrayList<Object>();

    @SuppressWarnings("unchecked")
    public <T> List<T> getResults() {
        return (List<T>) results;
    }

    public void setResults(List<?> results) {
        this.results = results;
    }
}
