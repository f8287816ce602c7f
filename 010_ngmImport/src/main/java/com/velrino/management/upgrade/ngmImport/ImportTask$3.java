/*
 * Decides which files in a domain's directory are imported, as a FilenameFilter bound to one
 * domain id. A name is rejected if it equals any of three fixed strings from the static table. It
 * is also rejected if it contains Folder's canonical class name while the directory path lacks the
 * system domain constant's text, or if the owning ImportTask's acceptedByCustomFilters rejects it
 * for this domain. Every other name is accepted.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.objects.Folder;

import java.io.File;
import java.io.FilenameFilter;

class ImportTask$3 implements FilenameFilter {
    final ImportTask importTask;

    private final CPUUID domainId;
    /**
     * Built at class load through toCharArrayWithKey and then xorCharsToString; accept compares
     * the name against all three entries.
     */
    private static final String[] strings = new String[]{xorCharsToString(toCharArrayWithKey("")),
            xorCharsToString(toCharArrayWithKey("")),
            xorCharsToString(toCharArrayWithKey(""))};

    ImportTask$3(ImportTask importTask, CPUUID domainId) {
        this.importTask = importTask;
        this.domainId = domainId;
    }

    @Override
    public boolean accept(File file, String s) {
        if (s.equals(strings[1])) {
            return false;
        }

        if (s.equals(strings[2])) {
            return false;
        }

        if (s.equals(strings[0])) {
            return false;
        }

        //ignore folder files outside the system domain
        if (s.contains(Folder.class.getCanonicalName())) {
            // The check tests the directory argument, not the file name, so the result depends
            // only on where the directory sits relative to the system domain.
            if (!file.getAbsolutePath().contains(ObjectsConstants.Domains.SYSTEM_DOMAIN.toString())) {
                return false;
            }
        }

        // Custom filters run last, only for names that passed the fixed checks, and receive the
        // domain id given at construction.
        if (!importTask.acceptedByCustomFilters(domainId, s))
            return false;

        return true;
    }

    private static char[] toCharArrayWithKey(String str) {
        char[] chars = str.toCharArray();
        // Only a one-character string is XOR-ed here, with 0x24, before the per-position pass.
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x24);
        }
        return chars;
    }

    private static String xorCharsToString(char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++) {
            int key;
            // The key repeats every five positions: 3, 32, 74, 118, 36; position 5 wraps back to
            // key 3.
            switch (i % 5) {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 32;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 118;
                    break;
                default:
                    key = 36;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
