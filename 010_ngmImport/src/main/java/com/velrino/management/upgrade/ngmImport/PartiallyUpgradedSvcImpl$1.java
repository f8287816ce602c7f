/*
 * Selects, among candidate CpNetworkObject instances, the one whose SIC name matches the SIC name
 * that the local cpprod configuration reports for this machine.
 * PartiallyUpgradedSvcImpl.fixCurrentCpNetworkObject passes an instance to
 * findObjectByPartiallyUpgradedObjectAndCondition, which calls isOriginalObject on each candidate
 * until one returns true.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.coresvc.PartiallyUpgradedObjectCondition;
import com.velrino.management.is.cpprod.CpprodUtils;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.mgmt_blade.objects.CpNetworkObject;

class PartiallyUpgradedSvcImpl$1 extends PartiallyUpgradedObjectCondition<CpNetworkObject>
{
    // strings are kept XOR-encoded and decoded on class load
    private static final String[] stringTable = { decode(toChars("")), decode(toChars("")), decode(toChars("")) };

    @Override
    public boolean isOriginalObject(final CpNetworkObject cpNetworkObject) {
        String sicName;
        try {
            sicName = CpprodUtils.cpProdGetValue("", CpprodUtils.Question.MY_SIC_NAME);
        }
        catch (CpprodUtils.ValueNotFoundException e) {
            TdLog.error(PartiallyUpgradedSvcImpl$1.stringTable[2]);
            throw new CpmGeneralException(PartiallyUpgradedSvcImpl$1.stringTable[1], (String)null, PartiallyUpgradedSvcImpl$1.stringTable[0]);
        }
        // String.equals returns false for a null argument, so a candidate without a SIC name is
        // not a match.
        return sicName.equals(cpNetworkObject.getSicName());
    }

    /**
     * Only a one-character string has its character XORed with a fixed key before decode runs;
     * longer strings pass through unchanged.
     */
    private static char[] toChars(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x26;
        }
        return chars;
    }

    /**
     * XORs each character with one of five keys chosen by its position modulo 5, so positions 0, 5
     * and 10 share the first key. The result is interned.
     */
    private static String decode(final char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 94;
                    break;
                default:
                    key = 38;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
