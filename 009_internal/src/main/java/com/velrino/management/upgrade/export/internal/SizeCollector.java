/*
 * Consumes the archive paths that exportSizingData's Files.find yields. For each one it adds the
 * file's on-disk size to a shared one-element total, then asks the handler to add per-section
 * entry sizes to the shared sizing map. Section keys, entry prefixes and log messages come from
 * its own string table, which is decoded at class load. An IOException while opening or sizing a
 * path is logged, and that path then adds nothing.
 */
package com.velrino.management.upgrade.export.internal;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.export.internal.tasks.TarContents;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Consumer;

class SizeCollector implements Consumer<Path> {

    /**
     * The caller's array; index 0 holds the running total of archive file sizes.
     */
    private final long[] sizes;
    /**
     * The same map that exportSizingData exports afterwards, so updates made here appear there.
     */
    private final ConcurrentSkipListMap map;
    final ExportAndTarGzCreatorHandler handler;

    SizeCollector(ExportAndTarGzCreatorHandler handler, long[] array, ConcurrentSkipListMap map) {
        this.handler = handler;
        this.sizes = array;
        this.map = map;
    }

    @Override
    public void accept(Path p) {
        try {
            TdLog.debug(encodedStrings[21], p);
            // Both TarContents and Files.size run before anything is accumulated, so an
            // IOException from either leaves the totals untouched for this path.
            TarContents tarContent = new TarContents(p);
            long size = Files.size(p);
            sizes[0] += size;
            TdLog.debug(encodedStrings[2], size);
            // Each call pairs a section key with an entry prefix; the first uses an empty prefix.
            // Sections sum across all archives, and the order of the calls does not affect the
            // totals.
            handler.updateSizing(map, tarContent, encodedStrings[10], "");
            handler.updateSizing(map, tarContent, encodedStrings[22], encodedStrings[6]);
            handler.updateSizing(map, tarContent, encodedStrings[14], encodedStrings[18]);
            handler.updateSizing(map, tarContent, encodedStrings[9], encodedStrings[16]);
            handler.updateSizing(map, tarContent, encodedStrings[7], encodedStrings[17]);
            handler.updateSizing(map, tarContent, encodedStrings[20], encodedStrings[11]);
            handler.updateSizing(map, tarContent, encodedStrings[13], encodedStrings[23]);
            handler.updateSizing(map, tarContent, encodedStrings[12], encodedStrings[0]);
            handler.updateSizing(map, tarContent, encodedStrings[19], encodedStrings[8]);
            handler.updateSizing(map, tarContent, encodedStrings[15], encodedStrings[4]);
            handler.updateSizing(map, tarContent, encodedStrings[3], encodedStrings[1]);
        } catch (IOException e) {
            TdLog.warn(encodedStrings[5], e);
        }
    }

    /**
     * Decoded once at class load and referenced by index, so entry order is fixed.
     */
    private final static String[] encodedStrings = new String[]{
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars(""))
    };

    /**
     * Only single-character inputs are changed first, by XOR with 28.
     */
    private static char[] toXorChars(String s) {
        char[] encStr = s.toCharArray();
        if (encStr.length == 1) {
            encStr[0] ^= 28;
        }
        return encStr;
    }

    /**
     * XORs each character in place with a key that cycles every five positions, then interns the
     * result.
     */
    private static String decodeString(final char[] encStr) {
        final int len = encStr.length;
        for (int i = 0; i < len; i++) {
            final char ch = encStr[i];
            final int mod = 5;
            int xxKey;
            switch (i % mod) {
                case 0: {
                    xxKey = 36;
                    break;
                }
                case 1: {
                    xxKey = 65;
                    break;
                }
                case 2: {
                    xxKey = 40;
                    break;
                }
                case 3: {
                    xxKey = 41;
                    break;
                }
                default: {
                    xxKey = 28;
                    break;
                }
            }
            encStr[i] = (char) (ch ^ xxKey);
        }

        return (new String(encStr)).intern();
    }

}
