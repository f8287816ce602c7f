/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dle.objects.TrackerLog;

/** Usage records for the vendor's tracker: the stand-in sends nothing out of the machine. */
public class TrackerDataSenderSvc {

    public void sendLogToTracker(TrackerLog log, CPUUID domainId) {
    }
}
