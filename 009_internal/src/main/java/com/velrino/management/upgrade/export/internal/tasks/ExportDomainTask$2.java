/*
 * Wraps the export of delta data between two work sessions as a Callable for an executor. init
 * must run before call. call sets the DLE session on the enclosing task's shared version
 * interface, then delegates to exportDeltaData.
 */
package com.velrino.management.upgrade.export.internal.tasks;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.dlecommon.ngm_api.WorkSession;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * This class contains the logic for exporting the delta data between two work sessions, run as a Callable
 */
class ExportDomainTask$2 implements Callable<CPUUID> {
    private String dirName;
    private WorkSession deltaSession;
    private WorkSession fullSession;
    private CPUUID domainId;
    private String dleSessionId;
    final ExportDomainTask exportTask;

    ExportDomainTask$2(ExportDomainTask task) {
        exportTask = task;
    }

    /**
     * The value passed as abstractTaskRequestId is stored as domainId; call passes it to
     * exportDeltaData as the domain and also returns it as the Future's result.
     */
    public Callable<CPUUID> init(String dirName, WorkSession deltaSession, WorkSession fullSession, CPUUID abstractTaskRequestId, String dleSessionId){
        this.dirName = dirName;
        this.domainId = abstractTaskRequestId;
        this.deltaSession = deltaSession;
        this.fullSession = fullSession;
        this.dleSessionId = dleSessionId;
        return this;
    }

    @Override
    public CPUUID call() throws IOException, ObjectNotFoundException {
        exportTask.versionIndependentInterface.setCurrentDleSessionId(this.dleSessionId);
        exportTask.exportDeltaData(dirName, deltaSession, fullSession, domainId);
        return domainId;
    }
}
