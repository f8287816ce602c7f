/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc.ngm_api;

import com.velrino.infrastructure.data_structures.Fwset;
import com.velrino.management.dlecommon.ngm_api.DleObject;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;

/**
 * Turns an object in its legacy set form (see {@link Fwset}) into an instance of its class: the set's name is the
 * name of a stored object and each plain field of the set whose name is a writable property is set on it. The class must be
 * given: the set form does not carry it.
 */
public final class SerializationContext {

    private SerializationContext() {
    }

    public static <T> T fromSetString(String setString) {
        return fromFwset(Fwset.fromString(setString));
    }

    public static <T> T fromFwset(Fwset set) {
        throw new UnsupportedOperationException("the class of the legacy object " + set.getName() + " is not given");
    }

    public static <T> T fromFwset(Fwset set, String className) {
        try {
            Object o = Class.forName(className).getDeclaredConstructor().newInstance();
            if (o instanceof DleObject) {
                ((DleObject) o).setName(set.getName());
            }
            for (java.beans.PropertyDescriptor p : PropertyUtils.getPropertyDescriptors(o)) {
                String value = p.getWriteMethod() == null ? null : set.getString(new String[] {p.getName()});
                if (value != null && !value.startsWith("(")) {
                    BeanUtils.setProperty(o, p.getName(), value);
                }
            }
            return (T) o;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot make a " + className + " of " + set.getName(), e);
        }
    }
}
