/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.management.dlecommon.ngm_api.AbstractConfigChangeAuditLog;

/**
 * The audit-log entry whose administrator and time the operations of the current thread report instead of
 * their own (while an old change is replayed).
 */
public class ConfigurableOperationContext {

    private final ThreadLocal<AbstractConfigChangeAuditLog> alternativeInfoSource = new ThreadLocal<>();

    public void setAlternativeInfoSource(AbstractConfigChangeAuditLog source) {
        alternativeInfoSource.set(source);
    }

    public void resetAlternativeInfoSource() {
        alternativeInfoSource.remove();
    }
}
