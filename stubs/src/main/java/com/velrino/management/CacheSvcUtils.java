/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management;

import org.springframework.aop.framework.Advised;

/** Helpers for the objects that the server hands out through caching proxies. */
public final class CacheSvcUtils {

    private CacheSvcUtils() {
    }

    /** The object behind a proxy, or the object itself when it is no proxy. */
    public static Object getTargetObjectFromProxy(Object object) {
        Object current = object;
        try {
            while (current instanceof Advised) {
                current = ((Advised) current).getTargetSource().getTarget();
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot reach the target of " + object, e);
        }
        return current;
    }
}
