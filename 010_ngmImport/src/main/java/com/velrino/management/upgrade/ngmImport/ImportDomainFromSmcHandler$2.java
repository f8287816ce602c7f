/*
 * Matches a partially upgraded folder record when its full path equals a fixed prefix followed by
 * the folder name given to the constructor. The prefix is computed once, when the class loads, by
 * passing a literal through toChars and then decode.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.management.coresvc.PartiallyUpgradedObjectCondition;
import com.velrino.objects.Folder;

class ImportDomainFromSmcHandler$2 extends PartiallyUpgradedObjectCondition<Folder> {
    private static final String fullPathPrefix = decode(toChars(""));
    private final String folderName;

    ImportDomainFromSmcHandler$2(String folderName) {
        this.folderName = folderName;
    }

    @Override
    public boolean isOriginalObject(Folder folder) {
        // The whole path is compared exactly and case-sensitively, so a folder with the same name
        // under any other parent does not match.
        return folder.getFullPath().equals(fullPathPrefix + folderName + "");
    }

    /**
     * Only input of exactly one char is changed, by XOR with 0x71. Empty or longer input is
     * returned unchanged.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x71;
        }
        return chars;
    }

    /**
     * XORs each char in place with a key chosen by its position modulo 5, so the keys repeat every
     * five chars. For example, index 6 gives 6 % 5 = 1 and key 48. The result is interned.
     */
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 54;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 113;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
