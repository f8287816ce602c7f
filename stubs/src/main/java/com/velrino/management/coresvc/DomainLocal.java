/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.infrastructure.types.CPUUID;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A value kept per domain: each domain of the current thread's session sees its own value. */
public class DomainLocal<T> {

    private static final CPUUID NO_DOMAIN = CPUUID.ZERO_UID;
    private static final InheritableThreadLocal<CPUUID> CURRENT_DOMAIN = new InheritableThreadLocal<>();

    private final Map<CPUUID, T> values = new ConcurrentHashMap<>();

    /** Called by the object store when the current thread's session changes domain. */
    public static void setCurrentDomain(CPUUID domainId) {
        CURRENT_DOMAIN.set(domainId);
    }

    private static CPUUID key() {
        CPUUID domainId = CURRENT_DOMAIN.get();
        return domainId == null ? NO_DOMAIN : domainId;
    }

    public T get() {
        return values.get(key());
    }

    public void set(T value) {
        if (value == null) {
            values.remove(key());
        } else {
            values.put(key(), value);
        }
    }
}
