/*
 * Upgrade rule for gateway objects, received as JsonObject, in the version range given by its
 * annotation, ordered after the rule for CpmiIkeDiffieHellmanParametersObject. For each gateway it
 * follows keys[3] then keys[4] to an IKE object, reads the array at keys[6], and swaps any entry
 * found in the uuid-to-name map published by CpmiIkeDiffieHellmanParametersObjectUpgradeRule for
 * its mapped value in replacementMap. The rebuilt list is written under keys[9] only when some
 * entry matched. replacementMap is filled only by init, so init must run before apply or matched
 * entries become null.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.anno.RelevantVersions;
import com.velrino.management.upgrade.anno.RuleId;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.CpUpgradeVersion;
import com.velrino.management.upgrade.objects.JsonObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.CpmiGatewayInt;
import com.velrino.objects.classes.dummy.CpmiIkeDiffieHellmanParametersObject;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RelevantVersions(fromVersion = CpUpgradeVersion.V_R81_10, toVersion = CpUpgradeVersion.V_R81_20)
@RuleId(id = "fafd8984-f6d2-48cc-b20a-4ee1b4b0b10f", version = 1)
@RunAfter(types = {CpmiIkeDiffieHellmanParametersObject.class})
public class InteroperableDeviceUpgradeRule implements UpgradeRule {
    // Overwritten at the start of every apply by initializeDhGroupsMap, so its initial value is
    // never read by the lookup code.
    private HashMap<String, String> dhGroups = new HashMap<>();
    // Public constant computed once at class load.
    public static final String ruleName;
    // Static, so one map is shared by all instances; empty until init adds its ten pairs.
    private static Map<String, String> replacementMap;
    private static final CPLogger LOG;
    private static final String[] keys;

    static {
        // Thirty-seven texts; ruleName is built before them and LOG is created after them.
        String[] ss = new String[37];
        ruleName = decodeString(decodeChars(""));
        ss[0] = decodeString(decodeChars(""));
        ss[1] = decodeString(decodeChars(""));
        ss[2] = decodeString(decodeChars(""));
        ss[3] = decodeString(decodeChars(""));
        ss[4] = decodeString(decodeChars(""));
        ss[5] = decodeString(decodeChars(""));
        ss[6] = decodeString(decodeChars(""));
        ss[7] = decodeString(decodeChars(""));
        ss[8] = decodeString(decodeChars(""));
        ss[9] = decodeString(decodeChars(""));
        ss[10] = decodeString(decodeChars(""));
        ss[11] = decodeString(decodeChars(""));
        ss[12] = decodeString(decodeChars(""));
        ss[13] = decodeString(decodeChars(""));
        ss[14] = decodeString(decodeChars(""));
        ss[15] = decodeString(decodeChars(""));
        ss[16] = decodeString(decodeChars(""));
        ss[17] = decodeString(decodeChars(""));
        ss[18] = decodeString(decodeChars(""));
        ss[19] = decodeString(decodeChars(""));
        ss[20] = decodeString(decodeChars(""));
        ss[21] = decodeString(decodeChars(""));
        ss[22] = decodeString(decodeChars(""));
        ss[23] = decodeString(decodeChars(""));
        ss[24] = decodeString(decodeChars(""));
        ss[25] = decodeString(decodeChars(""));
        ss[26] = decodeString(decodeChars(""));
        ss[27] = decodeString(decodeChars(""));
        ss[28] = decodeString(decodeChars(""));
        ss[29] = decodeString(decodeChars(""));
        ss[30] = decodeString(decodeChars(""));
        ss[31] = decodeString(decodeChars(""));
        ss[32] = decodeString(decodeChars(""));
        ss[33] = decodeString(decodeChars(""));
        ss[34] = decodeString(decodeChars(""));
        ss[35] = decodeString(decodeChars(""));
        ss[36] = decodeString(decodeChars(""));
        keys = ss;
        replacementMap = new HashMap();
        LOG = new CPLogger(InteroperableDeviceUpgradeRule.class);
    }

    // Adds ten fixed pairs; calling it again rewrites the same keys with the same values, and any
    // instance's call affects all instances.
    public void init() {
        replacementMap.put(keys[30], keys[31]);
        replacementMap.put(keys[26], keys[23]);
        replacementMap.put(keys[22], keys[17]);
        replacementMap.put(keys[34], keys[20]);
        replacementMap.put(keys[24], keys[35]);
        replacementMap.put(keys[18], keys[36]);
        replacementMap.put(keys[25], keys[33]);
        replacementMap.put(keys[29], keys[27]);
        replacementMap.put(keys[21], keys[32]);
        replacementMap.put(keys[28], keys[19]);
    }

    @Override
    public UpgradeRuleAction apply(Object entity, UpgradeEnvironment env) {
        TdLog.info(LOG, keys[16]);

        // Refreshed for each entity so groups collected by the earlier rule are seen.
        initializeDhGroupsMap();

        try {
            JsonObject jsonObject = (JsonObject) entity;
            // A null entity is passed over and still reported as UPGRADE.
            if (jsonObject != null)
                correctIkeInVpn(jsonObject);
        } catch (JsonProcessingException e) {
            TdLog.error(LOG, keys[15], e);
            // The checked JSON error is rethrown unchecked, so this entity gets no action
            // returned.
            throw new RuntimeException(e);
        }

        return UpgradeRuleAction.UPGRADE;
    }

    private void initializeDhGroupsMap() {
        // Reads the map published by the DH parameters rule; if none was published, an empty map
        // is used and no entry can match, leaving gateways unchanged.
        dhGroups = CpmiIkeDiffieHellmanParametersObjectUpgradeRule.uuidNameMap.get();
        if (dhGroups == null) {
            TdLog.error(LOG, keys[13]);
            dhGroups = new HashMap();
        }

        TdLog.info(LOG, keys[14],dhGroups);
    }

    private void correctIkeInVpn(JsonObject gw) throws JsonProcessingException {
        TdLog.info(LOG, keys[2], gw);
        // Both a Java null and a JSON null end the walk, as at each level below.
        if (gw == null || gw.isNull()) { return; }

        JsonObject vpnObj = gw.get(keys[3]);
        TdLog.info(LOG, keys[1], vpnObj);
        if (vpnObj == null || vpnObj.isNull()) { return; }

        JsonObject ikeObj = vpnObj.get(keys[4]);
        TdLog.info(LOG, keys[0], ikeObj);
        if (ikeObj == null || ikeObj.isNull()) {
            TdLog.info(LOG, keys[5], gw);
            return;
        }

        replaceIkeInList(ikeObj);
    }

    private void replaceIkeInList(JsonObject ikeObject) throws JsonProcessingException {
        // Null when the IKE object has no array at keys[6]; the gateway is then left unchanged.
        JsonObject ikeList = ikeObject.getArray(keys[6]);
        if (ikeList == null) {
            TdLog.info(LOG, keys[8]);
            return;
        }

        List<String> newList = new ArrayList<>();
        // Only a list with at least one match is written, so gateways with no known group keep
        // their original array.
        if (calculateReplacements(ikeList, newList)) {
            TdLog.info(LOG, keys[7], newList, ikeList);
            // valueToTree turns the string list into a JSON array node for the JsonObject wrapper.
            ikeObject.put(keys[9], new JsonObject(JacksonContext.getObjectMapper().valueToTree(newList)));
        }
    }

    // Fills newList with one entry per array element, in order, and returns whether any element
    // matched. Example: elements [u1, X], with dhGroups mapping u1 to g1 and replacementMap
    // mapping g1 to n1, give [n1, X] and true.
    private boolean calculateReplacements(JsonObject ikeList, List<String> newList) {
        boolean foundMatching = false;

        for (int i = 0; i < ikeList.size(); i++) {
            JsonObject obj = ikeList.getFromArray(i);
            // Trimmed, normalized text of the element; it is the key looked up in dhGroups.
            String str = obj.toString().trim().replace("", "");
            TdLog.info(LOG, keys[10], str, obj);

            TdLog.info(LOG, keys[12], str);
            if (dhGroups.containsKey(str)) {
                String val = dhGroups.get(str);
                // Two lookups: element to group value, then group value to the new entry; a group
                // value absent from replacementMap adds null.
                newList.add(replacementMap.get(val));
                TdLog.info(LOG, keys[11], val, str);
                foundMatching = true;
            } else {
                if (replacementMap.containsValue(str)) {
                    newList.add(str);
                } else {
                    newList.add(str);
                }
            }
        }
        return foundMatching;
    }

    // The gateway reaches the rule as JSON, which is why apply and the helpers work on JsonObject.
    public Class target() {
        return JsonObject.class;
    }

    @Override
    public Class<?> appliesTo() {
        return CpmiGatewayInt.class;
    }


    // Changes only a one-char input, by XOR with a fixed value.
    private static char[] decodeChars(String codechars) {
        char[] str = codechars.toCharArray();
        if (str.length == 1)
            str[0] = (char) (str[0] ^ 121);
        return str;
    }

    // XORs each char with one of five values chosen by index mod 5, then interns.
    private static String decodeString(char[] str) {
        for (int i = 0, len = str.length; i < len; i++)
            str[i] = (char) (str[i] ^ ((i % 5 == 0) ? 82 : (i % 5 == 1) ? 58 : (i % 5 == 2) ? 5 : (i % 5 == 3) ? 30 : 121));
        return new String(str).intern();
    }
}
