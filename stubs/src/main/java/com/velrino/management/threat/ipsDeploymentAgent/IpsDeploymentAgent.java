/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.threat.ipsDeploymentAgent;

import com.velrino.infrastructure.cpprod.CpprodUtilsIs;
import com.velrino.infrastructure.utils.TarGzArchiver;
import com.velrino.management.threat.coresvc.IpsUpdateUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Opens IPS packages (gzip'ed tar files) and deploys their content as the protections in force: the folder
 * ips/deployed of the work folder.
 */
public class IpsDeploymentAgent {

    /** Extracts the package into the target folder; returns the version of its version file, null if none. */
    public Integer extractAndGetVersion(String packagePath, String targetPath) throws IOException {
        Files.createDirectories(new File(targetPath).toPath());
        TarGzArchiver.extractTar(new File(packagePath), new File(targetPath));
        return new IpsUpdateUtils().GetPackageVersionFromSdFile(new File(targetPath, "version").getPath());
    }

    /**
     * Deploys the extracted package of the folder: copies its content into ips/deployed of the work folder.
     *
     * @param replaceDeployed first remove what was deployed before
     */
    public void performDeployment(String extractedPath, boolean replaceDeployed) throws IOException {
        Path source = new File(extractedPath).toPath();
        Path deployed = new File(new File(CpprodUtilsIs.getWorkDir(), "ips"), "deployed").toPath();
        if (replaceDeployed && Files.exists(deployed)) {
            try (Stream<Path> old = Files.walk(deployed)) {
                for (Path p : (Iterable<Path>) old.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(p);
                }
            }
        }
        try (Stream<Path> content = Files.walk(source)) {
            for (Path p : (Iterable<Path>) content::iterator) {
                Path out = deployed.resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(out);
                } else {
                    Files.copy(p, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
