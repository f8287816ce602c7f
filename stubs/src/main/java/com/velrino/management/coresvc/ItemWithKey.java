/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

/** An item that a dependency sort knows by its key. */
public interface ItemWithKey {

    String getKey();
}
