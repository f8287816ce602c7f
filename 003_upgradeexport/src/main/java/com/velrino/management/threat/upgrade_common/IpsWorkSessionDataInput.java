/*
 * Bundles the work session lists and the output folder handed to an extra data export. The
 * constructor keeps the references it is given, and the getters return those same references.
 */
package com.velrino.management.threat.upgrade_common;

import com.velrino.management.dlecommon.ngm_api.WorkSession;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;

import java.util.List;

/**
 * Input of the IPS work sessions extra data: all IPS work sessions, in order, and those exported.
 */
public class IpsWorkSessionDataInput implements ExtraDataInputObject {

    private final List<WorkSession> allWorkSessions;
    private final List<WorkSession> exportedWorkSessions;
    private final String outputDir;

    public IpsWorkSessionDataInput(List<WorkSession> allWorkSessions, List<WorkSession> exportedWorkSessions,
                                   String outputDir) {
        // The lists are not copied, so later changes the caller makes to them show through the
        // getters.
        this.allWorkSessions = allWorkSessions;
        this.exportedWorkSessions = exportedWorkSessions;
        this.outputDir = outputDir;
    }

    public List<WorkSession> getAllWorkSessions() {
        return allWorkSessions;
    }

    public List<WorkSession> getExportedWorkSessions() {
        return exportedWorkSessions;
    }

    public String getOutputDir() {
        return outputDir;
    }
}
