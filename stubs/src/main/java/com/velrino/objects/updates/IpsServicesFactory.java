/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.updates;

/** Creates the IPS service objects by class name. */
public class IpsServicesFactory {

    public static final IpsServicesFactory instance = new IpsServicesFactory();

    /** A new object of the named class. */
    public Object create(String className) {
        try {
            return Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(className, e);
        }
    }
}
