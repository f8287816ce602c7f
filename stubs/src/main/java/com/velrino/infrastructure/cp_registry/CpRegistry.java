/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.infrastructure.cp_registry;

import com.velrino.infrastructure.cpprod.CpprodUtilsIs;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The environment the server runs its tools in, and the domain server whose context is current
 * (null: the multi-domain server itself).
 */
public final class CpRegistry {

    private static String mdsEnv;

    private CpRegistry() {
    }

    /** A changeable copy of the process environment. */
    public static Map<String, String> getEnv() {
        return new HashMap<String, String>(System.getenv());
    }

    /** Makes the named domain server's context current; returns the one that was. */
    public static synchronized String setMdsEnv(String name) {
        String previous = mdsEnv;
        mdsEnv = name;
        return previous;
    }

    /** Goes back to the context of the multi-domain server itself; returns the one that was. */
    public static String setMdsEnv() {
        return setMdsEnv(null);
    }

    /**
     * The product folder of the current context: the work folder, or its sub-folder for a domain
     * server.
     */
    public static synchronized String getCpDir() {
        File dir = CpprodUtilsIs.getWorkDir();
        return (mdsEnv == null ? dir : new File(dir, mdsEnv)).getAbsolutePath();
    }

    /** The firewall folder of the current context: the stand-in keeps it in the product folder. */
    public static String getFwDir() {
        return getCpDir();
    }

    /** Sets up the registry of a new domain server: its product folder. */
    public static void createDomain(String name) {
        new File(CpprodUtilsIs.getWorkDir(), name).mkdirs();
    }
}
