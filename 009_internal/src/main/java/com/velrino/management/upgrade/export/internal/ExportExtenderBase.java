package com.velrino.management.upgrade.export.internal;

import com.velrino.infrastructure.types.CPUUID;

public abstract class ExportExtenderBase {

    protected ExportDomainTaskRequest request;

    /**
     * initialization method
     *
     * @param request the domain export request
     */
    public void init(ExportDomainTaskRequest request) {
        this.request = request;
    }

    /**
     * called when the export of the domain begins
     */
    public abstract void beginExportDomain();

    /**
     * exports the data of one work session
     *
     * @param workSessionId current work session
     */
    public abstract void runForWorkSession(CPUUID workSessionId);

    /**
     * called when the export of the domain ends
     */
    public abstract void endExportDomain();
}
