/*
 * Builds a query over the IPS domain with a cutoff 30 days before the current time, logs it, and
 * reports a fixed ERROR message when the check fails. Unlike the sibling checks, it passes only
 * when the query returns at least one row. The annotation limits it to the export phase and the
 * MDS and SMC setups. isRelevant runs it only when a flag file is absent and active CMAs exist.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.common.FlagsFileHandler;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationSetup;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.QueryUpgradeVerification;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

@RunVerification(phase = UpgradeVerificationActionPhase.EXPORT_ACTION,setup = {UpgradeVerificationSetup.MDS, UpgradeVerificationSetup.SMC})
public class IpsWorksessionsVerification extends QueryUpgradeVerification {
    private static final CPLogger logger = new CPLogger(IpsWorksessionsVerification.class);

    // This is the number of days subtracted from now to get the cutoff. Raising it moves the
    // cutoff further into the past.
    private static final int workSessionKeepDays = 30;
    private static final String workSessionString = decodeString(xorChars(""));
    private static final String[] strings = {decodeString(xorChars("")),decodeString(xorChars("")),decodeString(xorChars("")),decodeString(xorChars("")),decodeString(xorChars("")),decodeString(xorChars("")),decodeString(xorChars(""))};

    @Override
    protected String getQuery() {
        Timestamp minCreationDateToKeepWorkSession = getMinCreationDateToKeepWorkSession();
        String domain = ObjectsConstants.Domains.IPS_DOMAIN.toString();
        // The arguments fill strings[3] in order: the domain, strings[2], the domain, the cutoff
        // and the domain. The cutoff is rendered by Timestamp.toString, in yyyy-mm-dd
        // hh:mm:ss.fffffffff form.
        String query = String.format(strings[3], domain, strings[2], domain, minCreationDateToKeepWorkSession, domain);
        TdLog.info(logger, strings[1],query);
        return query;
    }

    private Timestamp getMinCreationDateToKeepWorkSession() {
        // Calendar uses the current time in the default time zone. Subtracting days on
        // Calendar.DATE rolls back across months and years; for example, March 10 in a non-leap
        // year becomes February 8.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -workSessionKeepDays);

        Date minDate = calendar.getTime();
        return new Timestamp( minDate.getTime() );
    }

    @Override
    protected String[] getParams() {
        return new String[]{strings[6]};
    }

    @Override
    protected boolean verifyQueryResults(List<Object[]> queryResults) {
        // A null or empty result fails here, while any row makes the check pass.
        return !CollectionUtils.isEmpty(queryResults);
    }

    @Override
    protected void createSeverityAndMessage(List<Object[]> queryResults) {
        setMessage(strings[4]);
        setSeverity(UpgradeVerificationFailureSeverity.ERROR);
    }

    @Override
    protected boolean isRelevant() {
        String activeCmasAsString = getEnv().getActiveCmasAsString();
        // This check runs only when the flag file does not exist and the active CMA string is
        // non-empty.
        return !FlagsFileHandler.exists(strings[0]) && (!activeCmasAsString.isEmpty());
    }



    @Override
    public String getDisplayName() {
        return strings[5];
    }
    // XORs a one-character array with 31 and returns any other length as is.
    private static char[] xorChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 31);
        }
        return chars;
    }

    // Reverses the XOR encoding of the string constants.
    private static String decodeString(char[] chars) {
        int length;
        char[] buffer;
        // Keys by position mod 5 are 14, 73, 83, 50, 31. A one-char input ends up XORed with 31 ^
        // 14 = 17.
        for (int i = 0; i < (length = (buffer = chars).length); i++) {
            int key;
            switch (i % 5) {
                case 0: key = 14; break;
                case 1: key = 73; break;
                case 2: key = 83; break;
                case 3: key = 50; break;
                default: key = 31;
            }
            buffer[i] = (char) (buffer[i] ^ key);
        }
        return new String(chars).intern();
    }
}
