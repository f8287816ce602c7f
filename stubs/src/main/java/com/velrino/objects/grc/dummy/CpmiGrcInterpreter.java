/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.grc.dummy;

import com.velrino.management.dlecommon.ngm_api.DleObject;

public class CpmiGrcInterpreter extends DleObject {
    private boolean firstScan;
    private String lastScanTimestamp;

    public boolean isFirstScan() {
        return firstScan;
    }

    public void setFirstScan(boolean firstScan) {
        this.firstScan = firstScan;
    }

    public String getLastScanTimestamp() {
        return lastScanTimestamp;
    }

    public void setLastScanTimestamp(String lastScanTimestamp) {
        this.lastScanTimestamp = lastScanTimestamp;
    }
}
