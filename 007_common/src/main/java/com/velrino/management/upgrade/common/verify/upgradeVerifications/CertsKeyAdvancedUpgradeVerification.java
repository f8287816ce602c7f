/*
 * Checks, in the import phase of an advanced upgrade, whether the extra data stored in the upgrade
 * archive needs a minimum hotfix take. verify reads the archive path from the environment and asks
 * the injected MigrateExtraDataSvc for a CertsKey3kData object. The check passes when that object
 * reports no 3k data. Otherwise it parses the take string from the static MigrateUtils and passes
 * only if the number is at least 70. Both collaborators must be set through the setters before
 * verify runs.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.common.MigrateUtils;
import com.velrino.management.upgrade.common.verify.UpgradeMethod;
import com.velrino.management.upgrade.common.verify.UpgradeVerification;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationAction;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationResult;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.itf.MigrateExtraDataSvc;
import com.velrino.management.upgrade.objects.CertsKey3kData;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;

import java.io.File;

@RunVerification(phase = UpgradeVerificationActionPhase.IMPORT_ACTION, method = UpgradeMethod.ADVANCED)
public class CertsKeyAdvancedUpgradeVerification implements UpgradeVerification {
    private static final CPLogger logger = new CPLogger(
        CertsKeyAdvancedUpgradeVerification.class);

    private MigrateExtraDataSvc migrateExtraDataSvc;
    /**
     * Static and assigned only through the static setter, so every instance shares one helper. It
     * stays null until setMigrateUtils is called, and verify would then throw NullPointerException
     * once it reaches the take lookup.
     */
    private static MigrateUtils migrateUtils;
    /**
     * The threshold is inclusive: a take of 70 passes and 69 fails.
     */
    private final int minimumHfVersion = 70;
    /**
     * Filled at class initialization by passing each literal through mask and then decode. Callers
     * pick entries by fixed index, so reordering or removing an entry shifts every message and key
     * that follows it.
     */
    private static final String[] strings = { 
            decode(mask("")), 
            decode(mask("")), 
            decode(mask("")), 
            decode(mask("")), 
            decode(mask("")), 
            decode(mask("")), 
            decode(mask("")), 
            decode(mask("")), 
            decode(mask("")), 
            decode(mask("")), 
            decode(mask("")), 
            };

    @Override
    public UpgradeVerificationResult verify(UpgradeVerificationEnvironment upgradeVerificationEnvironment) {

        String tarGzPath = upgradeVerificationEnvironment.getTarGzPath();
        // The index-5 entry selects which extra data is imported. The result is cast directly, so
        // a non-null object of another type raises ClassCastException.
        CertsKey3kData certsKey3kData = (CertsKey3kData) migrateExtraDataSvc.importExtraData(new File(tarGzPath), null, null, CertsKeyAdvancedUpgradeVerification.strings[5]);
        if(certsKey3kData == null){
            // A missing import result is raised as an exception that leaves verify, rather than
            // being returned as FAIL.
            throw new CpmGeneralException(CertsKeyAdvancedUpgradeVerification.strings[1], null, CertsKeyAdvancedUpgradeVerification.strings[2]);
        }

        // Without 3k data the hotfix requirement does not apply, so the check passes without
        // consulting MigrateUtils.
        if(!certsKey3kData.isIs3kExists()){
            TdLog.info(logger, CertsKeyAdvancedUpgradeVerification.strings[4]);
            return UpgradeVerificationResult.PASS;
        }

        TdLog.info(logger, strings[7]);

        String jumboHfTakeStr = migrateUtils.getJumboHfTake();
        // An unknown take counts as a failure, not a pass.
        if (jumboHfTakeStr == null) {
            TdLog.info(logger, CertsKeyAdvancedUpgradeVerification.strings[9]);
            return UpgradeVerificationResult.FAIL;
        }
        try {
            // For example, "72" parses to 72 and passes, "65" fails, and "70a" throws
            // NumberFormatException and ends in the FAIL branch below.
            int jumboHfTake = Integer.parseInt(jumboHfTakeStr);
            if (jumboHfTake >= minimumHfVersion) {
                TdLog.info(logger, CertsKeyAdvancedUpgradeVerification.strings[6], jumboHfTake);
                return UpgradeVerificationResult.PASS;
            } else {
                TdLog.info(logger, CertsKeyAdvancedUpgradeVerification.strings[3], jumboHfTake);
                return UpgradeVerificationResult.FAIL;
            }
        } catch (NumberFormatException e) {
            TdLog.error(logger, CertsKeyAdvancedUpgradeVerification.strings[8]);
            return UpgradeVerificationResult.FAIL;
        }
    }

    @Override
    public UpgradeVerificationAction[] getVerifyAction() {
        // Returns an empty array because this check defines no follow-up actions.
        return new UpgradeVerificationAction[0];
    }

    @Override
    public String getVerificationFailureMessage() {
            return strings[0];
    }

    @Override
    public UpgradeVerificationFailureSeverity getVerificationFailureSeverity() {
        // Every failure from this check is reported at ERROR severity, whatever the cause.
        return UpgradeVerificationFailureSeverity.ERROR;
    }

    @Override
    public String getDisplayName() {
            return strings[10];
    }

    public void setMigrateExtraDataSvc(MigrateExtraDataSvc migrateExtraDataSvc) {
        this.migrateExtraDataSvc = migrateExtraDataSvc;
    }

    /**
     * Being static, this assignment changes the helper for all instances at once.
     */
    public static void setMigrateUtils(MigrateUtils migrateUtils) {
        CertsKeyAdvancedUpgradeVerification.migrateUtils = migrateUtils;
    }

    // First step of the string decoding: single-character strings get an extra XOR
    private static char[] mask(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            // Together with decode's index-0 key, a single character is XORed twice, first with
            // 0x75 and then with 101.
            chars[0] ^= 0x75;
        }
        return chars;
    }

    // Second step of the string decoding: XOR with a five-value rotating key
    private static String decode(char[] chars) {
        int length = chars.length;
        for (int index = 0; index < length; index++) {
            char ch = chars[index];
            int key;
            // The position modulo 5 picks the key, so characters 0, 5, 10 and so on share one key.
            switch (index % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 64;
                    break;
                case 3:
                    key = 117;
                    break;
                default:
                    key = 117;
                    break;
            }
            // XOR undoes itself: applying the same key again restores the original character.
            chars[index] = (char) (ch ^ key);
        }
        // Interning returns the pooled instance, so equal decoded texts share one String object.
        return new String(chars).intern();
    }
}
