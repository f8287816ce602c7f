/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.infrastructure.cpprod.CpprodUtilsIs;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's environment variables: a value set here first, else the process environment. A folder
 * variable (a name ending with "DIR") that the environment does not set points at a folder of that name
 * under the work folder (system property {@code host.work.dir}, default {@code target/host-work}).
 */
public class EnvVariablesMgr {

    private final Map<String, String> values = new ConcurrentHashMap<>();

    public String getValue(String name) {
        String value = values.get(name);
        if (value == null) {
            value = System.getenv(name);
        }
        if (value == null && name.toUpperCase().endsWith("DIR")) {
            value = workFolder(name).getPath();
        }
        return value;
    }

    /** Sets the variable for the server; null unsets it. */
    public void updateValue(String name, String value) {
        if (value == null) {
            values.remove(name);
        } else {
            values.put(name, value);
        }
    }

    /** The folder under the work folder that stands for a folder variable (created when missing). */
    public static File workFolder(String name) {
        File folder = new File(CpprodUtilsIs.getWorkDir(), name);
        folder.mkdirs();
        return folder;
    }
}
