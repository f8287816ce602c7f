/*
 * Upgrades the JSON form of CpmiObjectCkpInt objects, as declared by appliesTo and target. apply
 * checks that its input is a JsonObject, logs it and looks up one child object. When that child is
 * present, updateDefaultValuesOfIdentityAwareBlade rewrites four numeric fields that still hold a
 * specific old value. It then passes the child to updateDefaultValueAsyncAuthTimeout, which does
 * the same for one value nested three objects deep. Every path that does not throw returns
 * UPGRADE, and all field names and log texts are read from MESSAGES.
 */
package com.velrino.management.access.upgrade_import;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.anno.RelevantVersions;
import com.velrino.management.upgrade.anno.RuleId;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.CpUpgradeVersion;
import com.velrino.management.upgrade.objects.JsonObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.CpmiObjectCkpInt;

/**
 * The annotations give the rule an id and version and bound the upgrade versions it is declared
 * for.
 */
@RuleId(id = "cfb7a3e7-9204-49d6-ac32-4ce754df0608", version = 1)
@RelevantVersions(fromVersion = CpUpgradeVersion.V_R81, toVersion = CpUpgradeVersion.V_R81_10)
public class CpmiObjectCkpUpgradeRule implements UpgradeRule {

    public static final String label = decode(prepare(""));
    /**
     * Built once at class initialisation by prepare and decode; entries serve both as log text and
     * as JSON field names, and indices 0 through 28 are all referenced below.
     */
    private static final String[] MESSAGES = { decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")) };
    private static CPLogger LOG = new CPLogger(CpmiObjectCkpUpgradeRule.class);
    /**
     * Input that is not a JsonObject fails with a RuntimeException; otherwise the result is
     * UPGRADE whether or not the child object exists.
     */
    public UpgradeRuleAction apply(Object object, UpgradeEnvironment upgradeEnv) {
        if (!(object instanceof JsonObject)) {
            throw new RuntimeException(MESSAGES[5]);
        }
        JsonObject jsonObject = (JsonObject) object;
        if (jsonObject == null) {
            String traceMsg = MESSAGES[1];
            throw new RuntimeException(traceMsg);
        }
        final String strMessage = MESSAGES[0];
        TdLog.info(LOG, strMessage, jsonObject.get(MESSAGES[4]));
        JsonObject simpleObject = jsonObject.get(MESSAGES[2]);
        // The code treats absence as an object whose isNull() is true and dereferences the result
        // of get without a null check.
        if (!simpleObject.isNull()) {
            updateDefaultValuesOfIdentityAwareBlade(simpleObject);
            return UpgradeRuleAction.UPGRADE;
        }
        else {
            TdLog.info(LOG, MESSAGES[3]);
            return UpgradeRuleAction.UPGRADE;
        }
    }
    
    // Each value still holding its old default is raised to the new default
    private void updateDefaultValuesOfIdentityAwareBlade(final JsonObject blade) {
        final String strMessage_0 = MESSAGES[15];
        TdLog.info(LOG, strMessage_0, blade);
        // Shared across the four checks; it is assigned and read only inside a matching branch,
        // which keeps it definitely assigned.
        long simpleObject1;
        Long simpleObject_0 = blade.getLong(MESSAGES[13]);
        // A null Long means the field is absent; the field is then left alone and the unboxing
        // below is never reached.
        if (simpleObject_0 != null) {
            long simpleObject2 = simpleObject_0;
            // Exact comparison only: 60 becomes 240, while 61 is left unchanged.
            if (simpleObject2 == 60) {
                simpleObject1 = 240;
                {
                    final String strMessage_1 = MESSAGES[12];
                    TdLog.info(LOG, strMessage_1, simpleObject1);
                    blade.putLong(MESSAGES[9], simpleObject1);
                }
            }
        }
        simpleObject_0 = blade.getLong(MESSAGES[10]);
        if (simpleObject_0 != null) {
            long simpleObject3 = simpleObject_0;
            if (simpleObject3 == 30) {
                simpleObject1 = 360;
                {
                    final String strMessage_2 = MESSAGES[14];
                    TdLog.info(LOG, strMessage_2, simpleObject1);
                    blade.putLong(MESSAGES[18], simpleObject1);
                }
            }
        }
        simpleObject_0 = blade.getLong(MESSAGES[17]);
        if (simpleObject_0 != null) {
            final long simpleObject4 = simpleObject_0;
            // 30000 becomes 100000 here and in the next check; any other stored value is kept.
            if (simpleObject4 == 30000) {
                simpleObject1 = 100000;
                {
                    String msg = MESSAGES[11];
                    TdLog.info(LOG, msg, simpleObject1);
                    blade.putLong(MESSAGES[8], simpleObject1);
                }
            }
        }
        simpleObject_0 = blade.getLong(MESSAGES[19]);
        if (simpleObject_0 != null) {
            long simpleObject5 = simpleObject_0;
            if (simpleObject5 == 30000) {
                simpleObject1 = 100000;
                {
                    String msg = MESSAGES[6];
                    TdLog.info(LOG, msg, simpleObject1);
                    blade.putLong(MESSAGES[7], simpleObject1);
                }
            }
        }
        // Runs after the four top-level fields, whether or not any of them matched.
        updateDefaultValueAsyncAuthTimeout(blade);
        final String strMessage_3 = MESSAGES[16];
        TdLog.info(LOG, strMessage_3, blade);
    }
    
    /**
     * Descends through the children at MESSAGES 20, 26 and 28; a missing level logs its own
     * message and stops, and only the innermost object can be changed.
     */
    private void updateDefaultValueAsyncAuthTimeout(final JsonObject object) {
        JsonObject simpleObject = object.get(MESSAGES[20]);
        if (!simpleObject.isNull()) {
            simpleObject = simpleObject.get(MESSAGES[26]);
            if (!simpleObject.isNull()) {
                simpleObject = simpleObject.get(MESSAGES[28]);
                if (!simpleObject.isNull()) {
                    Long simpleObject_7 = simpleObject.getLong(MESSAGES[23]);
                    if (simpleObject_7 != null) {
                        long simpleObject8 = simpleObject_7;
                        // For example, a stored 15 becomes 90, while 16 stays 16.
                        if (simpleObject8 == 15) {
                            long simpleObject1 = 90;
                            {
                                final String strMessage = MESSAGES[24];
                                TdLog.info(LOG, strMessage, simpleObject1);
                                // simpleObject has been reassigned at each level, so the write
                                // lands in the innermost object, not in the blade.
                                simpleObject.putLong(MESSAGES[22], simpleObject1);
                            }
                        }
                    }
                }
                else {
                    final String strMessage_2 = MESSAGES[21];
                    TdLog.info(LOG, strMessage_2);
                }
            }
            else {
                String msg = MESSAGES[27];
                TdLog.info(LOG, msg);
            }
        }
        else {
            String msg = MESSAGES[25];
            TdLog.info(LOG, msg);
        }
    }
    
    /**
     * Matches the instanceof check in apply, so the input is expected in JSON form, not as the
     * class returned by appliesTo.
     */
    public Class target() {
        return JsonObject.class;
    }
    
    public Class<?> appliesTo() {
        return CpmiObjectCkpInt.class;
    }


    /**
     * Turns the text into a char array for decode; only a one-character input is first XORed with
     * 0x57.
     */
    private static char[] prepare(String message) {
    	char[] resArray = message.toCharArray();
    	if(resArray.length == 1)
    		resArray[0] ^= 0x57;
    
    	return resArray;
    }
    
    /**
     * XORs each char in place with one of five keys picked by index mod 5 (index 7 gives 7 % 5 =
     * 2, so 0x49), then interns the result.
     */
    private static String decode(char[] resArray) {
    	 for (int i = 0, limit = resArray.length; i < limit; i++) {
             resArray[i] ^= (i % 5 == 0 ? 0x38 : 
            	 (i % 5 == 1 ? 0x3e : 
            	 (i % 5 == 2 ? 0x49 : 
            	 (i % 5 == 3 ? 0xc : 0x57))));
         }
    	 return (new String(resArray)).intern();
    }
    
}
