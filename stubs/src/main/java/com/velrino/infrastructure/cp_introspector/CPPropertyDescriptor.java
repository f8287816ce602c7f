/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.infrastructure.cp_introspector;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

/** A bean property of a data object: its name and its getter and setter. */
public class CPPropertyDescriptor extends PropertyDescriptor {

    public CPPropertyDescriptor(String name, Method readMethod, Method writeMethod) throws IntrospectionException {
        super(name, readMethod, writeMethod);
    }
}
