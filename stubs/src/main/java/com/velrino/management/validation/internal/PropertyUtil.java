/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.validation.internal;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.PropertyUtils;

/** Reads bean properties by name. */
public final class PropertyUtil {

    private PropertyUtil() {
    }

    /** The value of the named property of the bean (through its getter); unreadable properties throw. */
    public static Object getProperty(Object bean, String name) {
        try {
            return PropertyUtils.getProperty(bean, name);
        } catch (IllegalAccessException | NoSuchMethodException e) {
            throw new IllegalArgumentException("cannot read property " + name + " of " + bean.getClass().getName(), e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("getter of " + name + " failed", e.getCause());
        }
    }
}
