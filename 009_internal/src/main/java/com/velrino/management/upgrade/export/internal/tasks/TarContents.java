/*
 * Measures the unpacked size of an xz-compressed tar archive, summing each directory's file and
 * link sizes. The constructor streams the entries once, in archive order, and a recursive walk
 * assigns each entry to the directory whose name prefixes it. The walk stores directory totals and
 * file sizes in maps, which the public lookups read afterwards. A single lookahead entry is shared
 * across recursion levels so that no entry is lost when a subtree ends.
 */
package com.velrino.management.upgrade.export.internal.tasks;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;

public class TarContents {
    private static final CPLogger logger = new CPLogger(TarContents.class);
    private Map<String, Long> dirSizes = new HashMap<>();
    private Map<String, Long> fileSizes = new HashMap<>();
    /**
     * Entry read but not yet consumed, because it fell outside the directory being summed; the
     * caller's loop takes it next.
     */
    private TarArchiveEntry pendingEntry;
    private static final String[] strings = {decodeString(encodeChars("")), decodeString(encodeChars("")),
            decodeString(encodeChars(""))};

    public long getDirSize(String dir) {
        // -1 is returned when the directory is unknown.
        return getDirSize(dir, -1);
    }

    public long getDirSize(String dir, long defaultSize) {
        if (dir == null) {
            return defaultSize;
        }
        if (!dir.startsWith(strings[2])) {
            dir = strings[1] + dir;
        }
        if (!dir.endsWith("")) {
            dir += "";
        }
        // A missing key falls back to defaultSize rather than returning null.
        Long size = dirSizes.get(dir);
        if (size == null) {
            return defaultSize;
        } else {
            return size;
        }
    }

    private long getDirSize(final TarArchiveInputStream tarInput, String dirName) throws IOException {
        long size = 0;
        TarArchiveEntry entry;
        // Example: for "a/", "a/x"(10), "a/b/", "a/b/y"(5), "c/", the inner call returns 5 at
        // "c/", leaving it pending, and "a/" totals 15.
        while ((entry = (pendingEntry == null ? tarInput.getNextTarEntry() : pendingEntry)) != null) {
            pendingEntry = null;
            String name = entry.getName();
            if (!name.startsWith(dirName)) {
                pendingEntry = entry;
                return size;
            }
            if (entry.isDirectory()) {
                long childSize = getDirSize(tarInput, name);
                dirSizes.put(name, childSize);
                size += childSize;
            } else {
                fileSizes.put(name, entry.getSize());
                size += entry.getSize();
                if (entry.isLink()) {
                    // The target must appear earlier in the archive, since its size is read from
                    // fileSizes.
                    size += fileSizes.get(entry.getLinkName());
                }
            }
        }
        return size;
    }

    public TarContents(Path file) throws IOException {
        TdLog.debug(logger, strings[0], file.toFile());
        try (final TarArchiveInputStream tarInput = new TarArchiveInputStream(new BufferedInputStream(new XZCompressorInputStream(new FileInputStream(file.toFile()))))) {
            TarArchiveEntry firstEntry = tarInput.getNextTarEntry();
            String directory = firstEntry.getName();
            // Only the subtree under the first entry's name is summed; later entries outside it
            // stay unread.
            long size = getDirSize(tarInput, directory);
            dirSizes.put(directory, size);
        }
    }

    // First step of decoding the obfuscated string constants.
    private static char[] encodeChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 's';
        }
        return chars;
    }

    private static String decodeString(char[] str) {
        int count = str.length;
        char[] decoded = str;
        for (int i = 0; i < count; i++) {
            char c = decoded[i];
            // Each character is XORed with one of five key values, chosen by position modulo 5.
            decoded[i] = (char) (c ^ (i % 5 == 0 ? 'V' : i % 5 == 1 ? 17 : i % 5 == 2 ? '?' : i % 5 == 3 ? '3' : 's'));
        }
        return new String(decoded).intern();
    }

}
