/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.infrastructure.utils;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Unpacks tar archives, gzip-compressed or not. */
public final class TarGzArchiver {

    private TarGzArchiver() {
    }

    /** Unpacks the whole archive into the folder. */
    public static void extractTar(File archive, File destDir) throws IOException {
        try (TarArchiveInputStream tar = open(archive)) {
            TarArchiveEntry entry;
            while ((entry = tar.getNextEntry()) != null) {
                write(tar, entry, destDir);
            }
        }
    }

    /** Unpacks the entry named path (a file, or a folder with all it holds) into the folder. */
    public static void extractFileFromTar(File archive, String path, File destDir) throws IOException {
        extractFileFromTar(archive, path, destDir, -1);
    }

    /**
     * Unpacks the entry named path (a file, or a folder with all it holds) into the folder.
     * fileOffset is the index of the entry in the archive when known (else -1): the entries before
     * it are passed over unread; when nothing is found from there, the whole archive is searched.
     */
    public static void extractFileFromTar(File archive, String path, File destDir, int fileOffset) throws IOException {
        String name = strip(path);
        if (extractMatching(archive, name, destDir, Math.max(fileOffset, 0)) == 0 && fileOffset > 0) {
            extractMatching(archive, name, destDir, 0);
        }
    }

    private static int extractMatching(File archive, String name, File destDir, int skip) throws IOException {
        int found = 0;
        int index = 0;
        try (TarArchiveInputStream tar = open(archive)) {
            TarArchiveEntry entry;
            while ((entry = tar.getNextEntry()) != null) {
                if (index++ < skip) {
                    continue;
                }
                String entryName = strip(entry.getName());
                if (entryName.equals(name) || entryName.startsWith(name + "/")) {
                    write(tar, entry, destDir);
                    found++;
                }
            }
        }
        return found;
    }

    private static String strip(String name) {
        String plain = name.startsWith("./") ? name.substring(2) : name;
        return plain.endsWith("/") ? plain.substring(0, plain.length() - 1) : plain;
    }

    private static TarArchiveInputStream open(File archive) throws IOException {
        InputStream in = new BufferedInputStream(Files.newInputStream(archive.toPath()));
        in.mark(2);
        int first = in.read();
        int second = in.read();
        in.reset();
        if (first == 0x1f && second == 0x8b) {
            in = new GzipCompressorInputStream(in, true);
        }
        return new TarArchiveInputStream(in);
    }

    private static void write(TarArchiveInputStream tar, TarArchiveEntry entry, File destDir) throws IOException {
        File target = new File(destDir, entry.getName());
        String root = destDir.getCanonicalPath();
        String path = target.getCanonicalPath();
        if (!path.equals(root) && !path.startsWith(root + File.separator)) {
            throw new IOException("archive entry outside the target folder: " + entry.getName());
        }
        if (entry.isDirectory()) {
            target.mkdirs();
        } else {
            target.getParentFile().mkdirs();
            Files.copy(tar, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
