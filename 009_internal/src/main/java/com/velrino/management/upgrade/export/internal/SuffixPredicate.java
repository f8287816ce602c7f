/*
 * Filters Files.find results in exportSizingData: a path is accepted when its full string form
 * ends with a fixed suffix, which is decoded once when the class loads. File attributes play no
 * part in the test. Anything that matches, a directory included, is passed to SizeCollector.
 */
package com.velrino.management.upgrade.export.internal;

import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.function.BiPredicate;

class SuffixPredicate implements BiPredicate<Path, BasicFileAttributes> {

    /**
     * Decoded by the static helpers below when the class is initialized.
     */
    private static final String suffix = decodeString(toXorChars(""));
    final ExportAndTarGzCreatorHandler handler;

    SuffixPredicate(ExportAndTarGzCreatorHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean test(Path p, BasicFileAttributes bfa) {
        // Compares the whole path string, not just the file name.
        return String.valueOf(p).endsWith(suffix);
    }

    /**
     * A one-character input is XORed with 42 before decodeString runs; longer inputs pass through
     * unchanged.
     */
    private static char[] toXorChars(String s) {
        char[] encStr =s.toCharArray();
        if (encStr.length == 1) encStr[0] ^= 42;
        return encStr;
    }

    /**
     * XORs each character in place with a key picked by its index mod 5, then returns the interned
     * string.
     */
    private static String decodeString(final char[] encStr) {
        final int len = encStr.length;
        for (int i = 0; i < len; i++) {
            final char ch = encStr[i];
            final int mod = 5;
            int xxKey;
            switch (i % mod) {
                case 0: {
                    xxKey = 60;
                    break;
                }
                case 1: {
                    xxKey = 48;
                    break;
                }
                case 2: {
                    xxKey = 16;
                    break;
                }
                case 3: {
                    xxKey = 92;
                    break;
                }
                default: {
                    xxKey = 42;
                    break;
                }
            }
            encStr[i] = (char) (ch ^ xxKey);
        }

        return (new String(encStr)).intern();
    }

}
