package com.velrino.management.upgrade.itf;

/**
 * Kind of management machine an export comes from or an import goes to.
 */
public enum MachineType {
    UNDEFINED,
    SA,
    SMC,
    MDS,
    MLM,
    LOG_SERVER;

    /**
     * The name recorded in the upgrade statistics.
     */
    public String getName() {
        return name();
    }
}
