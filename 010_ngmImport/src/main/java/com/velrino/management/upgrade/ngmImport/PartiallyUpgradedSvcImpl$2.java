/*
 * Selects, among candidate CpmiMds objects, the one whose SIC name equals the SIC name that the
 * local cpprod configuration reports for this machine. PartiallyUpgradedSvcImpl.fixCurrentMdss
 * hands an instance to findObjectByPartiallyUpgradedObjectAndCondition, which tests each candidate
 * with isOriginalObject and stops at the first true.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.coresvc.PartiallyUpgradedObjectCondition;
import com.velrino.management.is.cpprod.CpprodUtils;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.objects.mdsclasses.dummy.CpmiMds;

class PartiallyUpgradedSvcImpl$2 extends PartiallyUpgradedObjectCondition<CpmiMds>
{
    // strings are kept XOR-encoded and decoded on class load
    private static final String[] stringTable = { decode(toChars("")), decode(toChars("")), decode(toChars("")) };

    @Override
    public boolean isOriginalObject(final CpmiMds mds) {
        String sicName;
        try {
            sicName = CpprodUtils.cpProdGetValue("", CpprodUtils.Question.MY_SIC_NAME);
        }
        catch (CpprodUtils.ValueNotFoundException e) {
            TdLog.error(PartiallyUpgradedSvcImpl$2.stringTable[1]);
            throw new CpmGeneralException(PartiallyUpgradedSvcImpl$2.stringTable[2], (String)null, PartiallyUpgradedSvcImpl$2.stringTable[0]);
        }
        // Both names are checked for null first, so a missing name on either side means no match
        // rather than an exception.
        return sicName != null && mds.getSicName() != null && mds.getSicName().equals((Object)sicName);
    }

    /**
     * A one-character string has its single character XORed with a fixed key; any other length is
     * returned as its plain character array.
     */
    private static char[] toChars(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x6a;
        }
        return chars;
    }

    /**
     * Each character is XORed with a key picked by its index modulo 5, cycling through five keys,
     * and the resulting string is interned.
     */
    private static String decode(final char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 106;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
