/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

/** That an item must come before or after the item with the given key. */
public class ModuleDependency {

    /** Which side of the other item. */
    public enum Order {
        BEFORE,
        AFTER
    }

    private final Order order;
    private final String depandantKey;

    public ModuleDependency(Order order, String depandantKey) {
        this.order = order;
        this.depandantKey = depandantKey;
    }

    public Order getOrder() {
        return order;
    }

    public String getDepandantKey() {
        return depandantKey;
    }
}
