/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.infrastructure.cp_introspector.CPPropertyDescriptor;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;

/** Reflection over stored-object classes: their properties and the annotations on them. */
public final class DleReflectionUtils {

    private DleReflectionUtils() {
    }

    /** The readable properties of the class (the "class" property left out). */
    public static CPPropertyDescriptor[] getPropertyDescriptors(Class<?> type) {
        List<CPPropertyDescriptor> result = new ArrayList<>();
        for (PropertyDescriptor p : PropertyUtils.getPropertyDescriptors(type)) {
            if (p.getReadMethod() != null && !"class".equals(p.getName())) {
                try {
                    result.add(new CPPropertyDescriptor(p.getName(), p.getReadMethod(), p.getWriteMethod()));
                } catch (IntrospectionException e) {
                    throw new IllegalArgumentException(type.getName() + "." + p.getName(), e);
                }
            }
        }
        return result.toArray(new CPPropertyDescriptor[0]);
    }

    /** The annotation on the property's getter, else on the field of that name (in the class or a superclass). */
    public static <A extends Annotation> A getAnnotationFromGetterOrField(Class<?> type, Class<A> annotation, String fieldName) {
        for (PropertyDescriptor p : PropertyUtils.getPropertyDescriptors(type)) {
            if (p.getName().equals(fieldName) && p.getReadMethod() != null && p.getReadMethod().getAnnotation(annotation) != null) {
                return p.getReadMethod().getAnnotation(annotation);
            }
        }
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(fieldName)) {
                    return f.getAnnotation(annotation);
                }
            }
        }
        return null;
    }
}
