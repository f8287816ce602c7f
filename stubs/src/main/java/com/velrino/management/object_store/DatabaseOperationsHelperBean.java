/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.object_store;

/** Maintenance of the store's database: the in-memory store has no database statistics to analyze. */
public class DatabaseOperationsHelperBean {

    public void analyzeDb() {
    }
}
