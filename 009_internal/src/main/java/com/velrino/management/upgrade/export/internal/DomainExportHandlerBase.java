/*
 * Base for export handlers. init stores the request that subclasses read, and the four abstract
 * flags say which kinds of data get exported. The two work-session hooks return their input list
 * unchanged unless a subclass overrides them.
 */
package com.velrino.management.upgrade.export.internal;

import com.velrino.management.coresvc.annotations.SyncReadOperation;
import com.velrino.management.dlecommon.ngm_api.WorkSession;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public abstract class DomainExportHandlerBase {
    protected ExportDomainTaskRequest exportRequest;

    public void init(ExportDomainTaskRequest exportRequest) {
        this.exportRequest = exportRequest;
    }

    public abstract boolean shouldExportSessions();

    public abstract boolean shouldExportClasses();

    public abstract boolean shouldExportRulebases();

    public abstract boolean shouldExportAuditLogs();

    @Transactional
    @SyncReadOperation
    public List<WorkSession> overrideGetWorkSessions(List<WorkSession> results) throws Exception {
        return results;
    }

    public List<WorkSession> overrideWorkSessionsBeforeLogin(List<WorkSession> results) {
        return  results;
    }
}
