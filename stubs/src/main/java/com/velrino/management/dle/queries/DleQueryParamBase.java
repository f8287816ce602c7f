/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dle.queries;

/** A named parameter of a stored query: the name the query text uses and its value. */
public abstract class DleQueryParamBase {

    private final String name;
    private final Object value;

    protected DleQueryParamBase(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
