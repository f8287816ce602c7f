/*
 * Runs on profile objects of the new-profile type during upgrade. Outside the global domain, it
 * asks the query service whether any record matches a fixed table-and-filter query. If none does,
 * it sets a boolean flag inside the object's nested settings node and writes that node back into
 * the outer object. setQueryCommonSvc must be called before apply, because the gateway check reads
 * the service from that field. Every key, query value and log text comes from stringTable by
 * index, and every path through apply returns UPGRADE.
 */
package com.velrino.management.threat.upgrade_import.fromR80_40_ToR81;

import com.velrino.blades_common.coresvc.QueryCommonSvc;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dle.queries.DleQueryParamBase;
import com.velrino.management.dle.queries.StringQueryParam;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.threat.upgrade_import.fromR80_30_ToR80_40.ThreatExtractionUpgradeRule;
import com.velrino.management.upgrade.anno.RuleId;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.JsonObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.anti_malware.dummy.CpmiArmadaNewProfile;
import com.velrino.objects.classes.CpmiObjectCkpInt;

import org.springframework.util.CollectionUtils;

import java.util.Collection;

@RuleId(id = "fc50a9f6-776d-11ea-bc55-0242ac130003", version = 1)
@RunAfter(types = CpmiObjectCkpInt.class)
public class ThreatExtractionUpgradeRuleIce implements UpgradeRule {

    /**
     * Assigned only through setQueryCommonSvc and read only by the gateway check.
     */
    private QueryCommonSvc queryCommonSvc;

    private final static CPLogger logger = new CPLogger(ThreatExtractionUpgradeRule.class);

	/**
	 * Built once at class load by passing each entry through encodeToChars and then
	 * decodeToString. The rest of the class reads entries only by index, so reordering entries
	 * changes which key or message each call uses.
	 */
	private final static String[] stringTable = {
        decodeToString(encodeToChars("")),
        decodeToString(encodeToChars("")),
        decodeToString(encodeToChars("")),
        decodeToString(encodeToChars("")),
        decodeToString(encodeToChars("")),
        decodeToString(encodeToChars("")),
        decodeToString(encodeToChars("")),
        decodeToString(encodeToChars("")),
        decodeToString(encodeToChars("")),
        decodeToString(encodeToChars("")),
        decodeToString(encodeToChars("")),
        decodeToString(encodeToChars("")),
        decodeToString(encodeToChars("")),
};

    /**
     * On upgrade, unless threat extraction is already on at a gateway,
     * enables a flag in the profile's settings.
     */
    @Override
    public UpgradeRuleAction apply(Object o, UpgradeEnvironment environment) {

        TdLog.info(logger, stringTable[2]);

        //Skip in global domain.
        CPUUID currentDomain =environment.getCurrDomain();
        // Objects in the global domain are passed on with no edit.
        if (currentDomain.equals(ObjectsConstants.Domains.GLOBAL_DOMAIN)) {
            return UpgradeRuleAction.UPGRADE;
        }


        // A failure anywhere below, such as a failed cast or a missing nested node, is logged by
        // the catch, and the method still returns UPGRADE.
        try {

            JsonObject gw = (JsonObject) o;
            JsonObject gateway = gw.<JsonObject>get(stringTable[0]);
            // A missing child node makes this toString call throw, which sends control to the
            // catch before any edit is made.
            TdLog.info(logger, new StringBuilder(stringTable[8]).append(gateway.toString()).toString());


            //Check if TE is on on GW.
            if (isThreatExtractionBladeOnOnGw(currentDomain)) {

                // When the query finds a match, the object is returned without setting the flag.
                TdLog.info(logger, stringTable[4]);
                return UpgradeRuleAction.UPGRADE;
            }

            TdLog.info(logger, stringTable[1]);

            //Get threat settings if there is any
            JsonObject threatSettings = gw.<JsonObject>get(stringTable[7]);
            // An object without a settings node is passed on unchanged; no node is created for it.
            if (threatSettings == null)
                return UpgradeRuleAction.UPGRADE;

            TdLog.info(stringTable[5]);
            // The flag is set on the nested node, and that node is then stored back under a key in
            // the outer object.
            threatSettings.putBoolean(stringTable[6], true);
            //Apply changes
            gw.put(stringTable[3], threatSettings);




            // This is the success path; the return after the catch is reached only after an
            // exception has been logged.
            return UpgradeRuleAction.UPGRADE;
        }
        catch (Exception ex) {
            TdLog.error(logger, ex, ex.getMessage());
        }

        return UpgradeRuleAction.UPGRADE;
    }

    /**
     * Returns true when the query yields at least one uid. A null or empty collection (Spring's
     * CollectionUtils.isEmpty treats both as empty) gives false, and so does any exception thrown
     * during the query.
     */
    private boolean isThreatExtractionBladeOnOnGw(CPUUID currentDomain) {
        try {

            TdLog.info(stringTable[10]);
            final String gwTableName = stringTable[9];
            final String gwReference = stringTable[12];
            // The query takes a table name and one string filter, both read from stringTable.
            Collection<CPUUID> domainGwList = queryCommonSvc.queryUid(gwTableName, new DleQueryParamBase[] {

                    new StringQueryParam(
                            stringTable[11],
                            gwReference)});

            if (!CollectionUtils.isEmpty(domainGwList)) {
                    return true;
            }

            return false;

        }
        catch (Exception ex) {
            TdLog.error(logger, ex, ex.getMessage());
        }

        return false;
    }


    /**
     * Matches the cast to JsonObject at the start of apply.
     */
    @Override
    public Class target() {
        return JsonObject.class;
    }

    @Override
    public Class<?> appliesTo() {
        return CpmiArmadaNewProfile.class;
    }

    /**
     * This is the field's only assignment, so it has to run before apply.
     */
    public void setQueryCommonSvc(QueryCommonSvc queryCommonSvc) {
        this.queryCommonSvc = queryCommonSvc;
    }

    /**
     * Returns the characters of value unchanged, except that a one-character string has that
     * character XORed with 9.
     */
    private static char[] encodeToChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 9);
        }

        return chars;
    }

    /**
     * Rewrites the given array in place. Each character is XORed with one of five fixed keys,
     * picked by its index modulo 5, and the resulting string is interned. For example, index 7
     * gives 7 % 5 = 2, so that character is XORed with 79.
     */
    private static String decodeToString(char[] chars) {
        char[] buffer = chars;
        int length = chars.length;

        for(int index = 0; length > index; ++index) {
            char[] target = buffer;
            int position = index;
            char current = buffer[index];
            byte key;
            switch(index % 5) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 93;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 124;
                    break;
                case 4:
                default:
                    key = 9;
            }

            target[position] = (char)(current ^ key);
        }

        return (new String(buffer)).intern();
    }
}
