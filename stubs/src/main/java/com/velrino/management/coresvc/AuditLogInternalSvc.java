/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.AbstractAuditLogBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The audit log: logged entries are kept in a list. When audit logs are suppressed (bean property
 * {@code globallySuppressAuditLogs}) an entry is kept only while logs are forced on for the current thread or
 * for the current domain of that thread.
 */
public class AuditLogInternalSvc {

    private final List<AbstractAuditLogBase> loggedEntries = new ArrayList<>();
    private final ThreadLocal<Boolean> forcedForThread = ThreadLocal.withInitial(() -> Boolean.FALSE);
    private final ThreadLocal<Set<CPUUID>> forcedDomains = ThreadLocal.withInitial(HashSet::new);
    private volatile boolean globallySuppressAuditLogs;

    public void setGloballySuppressAuditLogs(boolean globallySuppressAuditLogs) {
        this.globallySuppressAuditLogs = globallySuppressAuditLogs;
    }

    public boolean isGloballySuppressAuditLogs() {
        return globallySuppressAuditLogs;
    }

    /** Forces logging on for the current thread; returns whether it was forced on already. */
    public boolean forceEnableLogsForThread() {
        boolean before = forcedForThread.get();
        forcedForThread.set(Boolean.TRUE);
        return before;
    }

    public void cancelForceEnableLogsForThread() {
        forcedForThread.set(Boolean.FALSE);
    }

    /** Forces logging on for a domain in the current thread; returns whether it was forced on already. */
    public boolean forceEnableDomainLogsForThread(CPUUID domainId) {
        return !forcedDomains.get().add(domainId);
    }

    public void cancelForceEnableDomainLogsForThread(CPUUID domainId) {
        forcedDomains.get().remove(domainId);
    }

    public synchronized void log(AbstractAuditLogBase entry) {
        if (!globallySuppressAuditLogs || forcedForThread.get() || !forcedDomains.get().isEmpty()) {
            loggedEntries.add(entry);
        }
    }

    /** The entries logged so far, oldest first. */
    public synchronized List<AbstractAuditLogBase> getLoggedEntries() {
        return new ArrayList<>(loggedEntries);
    }
}
