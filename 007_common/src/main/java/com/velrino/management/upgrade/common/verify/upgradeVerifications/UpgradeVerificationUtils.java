/*
 * Static helpers that turn verification findings into report text: an optional heading framed by
 * two fixed pieces, then one prefixed entry per item. Each formatter uses its own prefix and
 * framing entries from the messages table, built once at class load. Callers pass either database
 * rows, plain objects or strings, or a failed-to-run detail.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import java.util.Collection;

public class UpgradeVerificationUtils {

    private static final String[] messages = new String[]{
            /* 0 */ decodeString(decodeChars("")),
            /* 1 */ decodeString(decodeChars("")),
            /* 2 */ decodeString(decodeChars("")),
            /* 3 */ decodeString(decodeChars("")),
            /* 4 */ decodeString(decodeChars("")),
            /* 5 */ decodeString(decodeChars("")),
            /* 6 */ decodeString(decodeChars("")),
            /* 7 */ decodeString(decodeChars("")),
            /* 8 */ decodeString(decodeChars("")),
            /* 9 */ decodeString(decodeChars("")),
            /* 10 */ decodeString(decodeChars("")),
            /* 11 */ decodeString(decodeChars("")),};

    /**
     * The heading is skipped for an empty description, and a null one fails at isEmpty. Each row
     * adds messages[0] and its first column; with addDomainName it also adds messages[1] and the
     * second column, so rows then need two elements. For example, rows {"a","d1"} and {"b","d2"}
     * with true give prefix0,a,prefix1,d1,prefix0,b,prefix1,d2 in that order. A null row element
     * throws at toString.
     */
    public static String addObjectsInReportFormat(String description, Collection<Object[]> listOfObjects, boolean addDomainName) {
        StringBuilder infoString = new StringBuilder();
        if (!(description.isEmpty())) {
            infoString.append(new StringBuilder(messages[2] + description + messages[3]));
        }
        for (Object[] aMove : listOfObjects) {
            infoString.append(messages[0] + aMove[0].toString());
            if (addDomainName) {
                infoString.append(messages[1] + aMove[1].toString() + "");
            }
        }
        return infoString.toString();
    }

    /**
     * Each entry is messages[9], then stringToAdd, then the object's text, so a shared suffix
     * string goes directly before every object.
     */
    public static String addObjectsWithStringInReportFormat(String description, Object[] listOfObjects, String stringToAdd) {
        StringBuilder infoString = new StringBuilder();
        if (!(description.isEmpty())) {
            infoString.append(new StringBuilder(messages[10] + description + messages[11]));
        }
        for (Object o : listOfObjects) {
            infoString.append(messages[9] + (stringToAdd + o.toString()));
        }
        return infoString.toString();
    }

    /**
     * Entries are appended as given; string concatenation turns a null entry into the text "null"
     * rather than throwing.
     */
    public static String addStringInReportFormat(String description, Collection<String> listOfStrings){
        StringBuilder infoString = new StringBuilder();
        if (!(description.isEmpty())) {
            infoString.append(new StringBuilder(messages[6] + description + messages[7]));
        }
        for (String aMove : listOfStrings) {
            infoString.append(messages[5] + (aMove));
        }
        return infoString.toString();
    }

    /**
     * Adds no heading and no list: just messages[4] followed by the caller's detail.
     */
    public static String failedToRunVerificationReportFormat(String message) {
        StringBuilder infoString = new StringBuilder();
        infoString.append(new StringBuilder(messages[4] + message));
        return infoString.toString();
    }

    /**
     * The overload without a detail returns messages[8] alone.
     */
    public static String failedToRunVerificationReportFormat() {
        StringBuilder infoString = new StringBuilder();
        infoString.append(messages[8]);
        return infoString.toString();
    }

    /**
     * A one-character input has its char XORed with a fixed key; any other length is returned
     * untouched.
     */
    private static char[] decodeChars(String s) {
            char[] a = s.toCharArray();
            if (a.length == 1) {
                    a[0] ^= 75;
            }
            return a;
    }
    
    /**
     * XORs each char in place with a key that cycles every five positions, then returns the
     * interned string.
     */
    private static String decodeString(char[] a) {
            char x = 75;
            int sz = a.length;
            for (int i = 0; i < sz; i++) {
                    switch (i % 5) {
                case 0:
                    x = 60;
                    break;
                case 1:
                    x = 100;
                    break;
                case 2:
                    x = 34;
                    break;
                case 3:
                    x = 26;
                    break;
                default:
                    x = 75;
                    break;
                }
                    a[i] ^= x;
            }
            return new String(a).intern();
    }
}
