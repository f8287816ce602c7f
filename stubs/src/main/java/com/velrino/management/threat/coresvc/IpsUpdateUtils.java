/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.threat.coresvc;

import com.velrino.infrastructure.cpprod.CpprodUtilsIs;
import com.velrino.objects.constants.ThreatObjectsConstants.IPSPackageType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Versions of IPS packages. The packages installed on the machine sit in the work folder under
 * ips/&lt;package type&gt;, each with the version file "version" of its package.
 */
public class IpsUpdateUtils {

    /** The version of the installed package of that type; null when none is installed. */
    public Integer getIPSPackageVersion(IPSPackageType type) {
        File versionFile = new File(new File(new File(CpprodUtilsIs.getWorkDir(), "ips"), type.name()), "version");
        return versionFile.isFile() ? GetPackageVersionFromSdFile(versionFile.getPath()) : null;
    }

    /** The version written in a package's version file (its first line, a whole number); null when it holds none. */
    public Integer GetPackageVersionFromSdFile(String versionFilePath) {
        try {
            for (String line : Files.readAllLines(new File(versionFilePath).toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    return Integer.valueOf(line.trim());
                }
            }
            return null;
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }
}
