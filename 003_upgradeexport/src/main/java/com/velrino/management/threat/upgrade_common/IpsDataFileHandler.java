package com.velrino.management.threat.upgrade_common;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.velrino.infrastructure.utils.TarGzArchiver;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.FileUtils;

/**
 * Opens an IPS package into temporary folders, lets its content be read or changed, packs it again and
 * cleans up.
 * <p>
 * Layout of an IPS package in this build: a gzip'ed tar holding the version file {@value #VERSION_FILE_NAME},
 * the IPS data {@value #IPS_DATA_FILE_NAME} and the inner package {@value #INNER_PACKAGE_NAME}, a tar
 * (gzip'ed or not) that holds its own version file. The packages kept on the machine to replace a broken
 * inner package ("egg" files) are {@code <version>.tgz} in the folder named by the environment
 * variable {@value #EGG_FILES_DIR_ENV}.
 */
public class IpsDataFileHandler {

    public static final String VERSION_FILE_NAME = "version";
    public static final String IPS_DATA_FILE_NAME = "ips_data.json";
    public static final String INNER_PACKAGE_NAME = "inner.tgz";
    public static final String EGG_FILES_DIR_ENV = "IPS_EGG_FILES_DIR";
    private static final String EGG_FILE_SUFFIX = ".tgz";

    private File packageFile;
    private File decompressedIpsDir;
    private File decompressedInnerDir;

    /**
     * Opens the package and, when it has one, its inner package.
     */
    public void open(String packagePath) throws IOException {
        openIpsDir(packagePath);
        if (getInnerTar().isFile()) {
            openIpsInnerDir(packagePath);
        }
    }

    /**
     * Extracts the package into a new temporary folder, see {@link #getDecompressedIpsDir()}.
     */
    public void openIpsDir(String packagePath) throws IOException {
        packageFile = new File(packagePath);
        decompressedIpsDir = Files.createTempDirectory("ips_package").toFile();
        TarGzArchiver.extractTar(packageFile, decompressedIpsDir);
    }

    /**
     * Extracts the inner package of the package into a new temporary folder, see
     * {@link #getDecompressedInnerDir()}.
     */
    public void openIpsInnerDir(String packagePath) throws IOException {
        if (decompressedIpsDir == null) {
            openIpsDir(packagePath);
        }
        decompressedInnerDir = Files.createTempDirectory("ips_inner_package").toFile();
        TarGzArchiver.extractTar(getInnerTar(), decompressedInnerDir);
    }

    public File getDecompressedIpsDir() {
        return decompressedIpsDir;
    }

    public File getDecompressedInnerDir() {
        return decompressedInnerDir;
    }

    /**
     * @return the inner package in the extracted package (it may be missing)
     */
    public File getInnerTar() {
        return new File(decompressedIpsDir, INNER_PACKAGE_NAME);
    }

    /**
     * @return the IPS data in the extracted package (it may be missing)
     */
    public File getIpsDataFile() {
        return new File(decompressedIpsDir, IPS_DATA_FILE_NAME);
    }

    /**
     * @return the version file of the extracted inner package
     */
    public File getInnerVersionFile() {
        return getInnerVersionFile(decompressedInnerDir);
    }

    /**
     * @return the version file of the package extracted into {@code decompressedDir}
     */
    public static File getInnerVersionFile(File decompressedDir) {
        return new File(decompressedDir, VERSION_FILE_NAME);
    }

    /**
     * @return the egg file kept on the machine for the version, or null when there is none
     */
    public File getEggFileByVersion(int version) {
        String eggDir = System.getenv(EGG_FILES_DIR_ENV);
        if (eggDir == null) {
            return null;
        }
        File egg = new File(eggDir, version + EGG_FILE_SUFFIX);
        return egg.isFile() ? egg : null;
    }

    /**
     * Packs the extracted package folder again, in place of the package file.
     */
    public void compressIpsDir() throws IOException {
        File packed = new File(packageFile.getPath() + ".tmp");
        Path root = decompressedIpsDir.toPath();
        try (OutputStream out = Files.newOutputStream(packed.toPath());
             TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(out));
             Stream<Path> content = Files.walk(root)) {
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            for (Path path : (Iterable<Path>) content.sorted()::iterator) {
                if (path.equals(root)) {
                    continue;
                }
                tar.putArchiveEntry(new TarArchiveEntry(path.toFile(), root.relativize(path).toString()));
                if (Files.isRegularFile(path)) {
                    Files.copy(path, tar);
                }
                tar.closeArchiveEntry();
            }
        }
        Files.move(packed.toPath(), packageFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * @return the temporary folders opened so far
     */
    public List<String> getTempFolders() {
        List<String> folders = new ArrayList<String>();
        if (decompressedIpsDir != null) {
            folders.add(decompressedIpsDir.getPath());
        }
        if (decompressedInnerDir != null) {
            folders.add(decompressedInnerDir.getPath());
        }
        return folders;
    }

    public void deleteTempIpsDir() throws IOException {
        if (decompressedIpsDir != null) {
            FileUtils.deleteDirectory(decompressedIpsDir);
        }
    }

    public void deleteTempFiles() throws IOException {
        deleteTempIpsDir();
        if (decompressedInnerDir != null) {
            FileUtils.deleteDirectory(decompressedInnerDir);
        }
    }

    public void deletePackage() throws IOException {
        if (packageFile != null) {
            Files.deleteIfExists(packageFile.toPath());
        }
    }
}
