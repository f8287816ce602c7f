/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.mgmt_blade.objects;

import com.velrino.management.is.cpprod.CpprodUtils;

/** Domain helpers of the server. */
public final class DomainUtils {

    private DomainUtils() {
    }

    /**
     * Whether this is a multi-domain server: the registry answer IS_MULTI_DOMAIN of this server
     * (none: no).
     */
    public static boolean isMultiDomain() {
        try {
            return CpprodUtils.isTrue("", CpprodUtils.Question.IS_MULTI_DOMAIN);
        } catch (CpprodUtils.ValueNotFoundException e) {
            return false;
        }
    }
}
