/*
 * Handles cluster-member objects during upgrade: members outside the system domain return UPGRADE
 * at once, while system-domain members are stored as partially upgraded objects together with one
 * domain id and then return SKIP. A member with no owner gets its domain name cut from its own
 * name, mapped to an id through the environment's name-to-id map, and matched against the
 * partially upgraded CpmiPv1Customer objects of that domain to find its owner. A member that has
 * an owner gets its domain id from the owner's customer object. Both setters must be called before
 * apply, because apply uses both fields.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dle.queries.CpuuidQueryParam;
import com.velrino.management.dle.queries.DleQueryParamBase;
import com.velrino.management.dle.queries.StringQueryParam;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.object_store.itf.ObjectStoreSession;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.PartiallyUpgradedObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.CpmiClusterMemberInt;
import com.velrino.objects.mdsclasses.dummy.CpmiPv1Customer;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunAfter(types = { CpmiPv1Customer.class })
@Infrastructure
public class UpgradeRuleForCpmiClusterMember implements UpgradeRule {

    // Package-private and filled only by its setter; apply uses it in both branches, to look up
    // the owner's customer object and to store the member at the end.
    PartiallyUpgradedUtils partiallyUpgradedUtils;

    // Used only in the owner-less branch, to run the named query over partially upgraded objects.
    private ObjectStoreSession objectStoreSession;

    // Each entry is built once, when the class loads, by toCharsMasked and then unmaskString.
    // Apply reads entries by index as log formats, the name marker (3), the query parameter names
    // (6, 11), the query name (14) and the exception arguments (7, 8).
    private final static String[] messageKeys = { /* 0 */
            unmaskString(toCharsMasked("")),
            /* 1 */
            unmaskString(toCharsMasked("")),
            /* 2 */
            unmaskString(toCharsMasked("")),
            /* 3 */
            unmaskString(toCharsMasked("")), /* 4 */
            unmaskString(toCharsMasked("")), /* 5 */
            unmaskString(toCharsMasked("")),
            /* 6 */
            unmaskString(toCharsMasked("")), /* 7 */
            unmaskString(toCharsMasked("")),
            /* 8 */
            unmaskString(toCharsMasked("")), /* 9 */
            unmaskString(toCharsMasked("")),
            /* 10 */
            unmaskString(toCharsMasked("")),
            /* 11 */
            unmaskString(toCharsMasked("")), /* 12 */
            unmaskString(toCharsMasked("")),
            /* 13 */
            unmaskString(toCharsMasked("")),
            /* 14 */
            unmaskString(toCharsMasked("")) };

    public void setObjectStoreSession(ObjectStoreSession objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    public void setPartiallyUpgradedUtils(PartiallyUpgradedUtils partiallyUpgradedUtils) {
        this.partiallyUpgradedUtils = partiallyUpgradedUtils;
    }

    @Override
    public UpgradeRuleAction apply(Object obj, UpgradeEnvironment environment) {
        CpmiClusterMemberInt clusterMember = (CpmiClusterMemberInt) obj;
        // Objects outside the system domain are left to the normal upgrade and never reach the
        // partially upgraded store.
        if (!clusterMember.getDomainId().equals(ObjectsConstants.Domains.SYSTEM_DOMAIN)) {
            return UpgradeRuleAction.UPGRADE;
        }
        // Each branch that finishes adds exactly one domain id here, and the set is passed to
        // updatePartiallyUpgradedObject.
        Set<CPUUID> domainsList = new HashSet<>();
        if (clusterMember.getOwner() == null) {
            TdLog.info(messageKeys[4], new Object[] { clusterMember.toString() });
            TdLog.info(messageKeys[0], new Object[] { clusterMember.toString() });
            // The domain name is the rest of the member name, starting five characters after the
            // first match of the marker. For example, a marker found at index 10 gives the text
            // from index 15 to the end.
            String domainName = clusterMember.getName().substring(clusterMember.getName().indexOf(messageKeys[3]) + 5);
            TdLog.info(messageKeys[5], new Object[] { clusterMember.getName(), domainName });
            // A missing map or an unknown domain name logs an error and throws, so nothing is
            // stored for this member.
            if (environment.getDomainNameToIdMap() == null
                    || environment.getDomainNameToIdMap().get(domainName) == null) {

                String errMsg = String.format(messageKeys[7], domainName);
                TdLog.error(errMsg);
                throw new CpmGeneralException(messageKeys[8], null, errMsg);
            }

            CPUUID domainUid = (CPUUID) environment.getDomainNameToIdMap().get(domainName);
            TdLog.info(messageKeys[9], new Object[] { domainName, domainUid });

            domainsList.add(domainUid);

            // The query filters by domain id and by the CpmiPv1Customer class name, so only
            // customer objects of this domain are returned.
            DleQueryParamBase[] queryParamsArray = new DleQueryParamBase[2];

            queryParamsArray[0] = new CpuuidQueryParam(messageKeys[11], domainUid);
            queryParamsArray[1] = new StringQueryParam(messageKeys[6], CpmiPv1Customer.class.getName());

            TdLog.info(messageKeys[13], new Object[] { domainUid, CpmiPv1Customer.class.getName() });
            List<PartiallyUpgradedObject> queryResults = objectStoreSession.findResultsWithParamsArrayNamedQuery(
                    PartiallyUpgradedObject.class, messageKeys[14], queryParamsArray);
            TdLog.info(messageKeys[12], new Object[] { queryResults });

            // A null or empty result leaves the owner unset, but the member is still stored below
            // with the domain id.
            if (null != queryResults && !queryResults.isEmpty()) {
                for (PartiallyUpgradedObject partiallyUpgradedObjectObj : queryResults) {
                    CPUUID objId = partiallyUpgradedObjectObj.getObjId();
                    CPUUID originalObj = partiallyUpgradedObjectObj.getOriginalObjId();
                    String serializedObject = partiallyUpgradedObjectObj.getSerializedObject();

                    // Entries with no serialized text are skipped, because there is nothing to
                    // deserialize.
                    if (serializedObject != null && !serializedObject.isEmpty()) {
                        try {
                            // A parse failure is logged with the entry's object id and the loop
                            // moves on to the next entry.
                            CpmiPv1Customer pv1CustomerObject = JacksonContext.getObjectMapper().readValue(
                                    serializedObject,
                                    CpmiPv1Customer.class);
                            // When several entries carry the domain's name, each one sets the
                            // owner in turn, so the last match in the list decides it.
                            if (pv1CustomerObject.getName().equals(domainName)) {
                                TdLog.info(messageKeys[1], new Object[] { domainName, originalObj });
                                clusterMember.setOwner(originalObj);
                            }
                        } catch (IOException e) {
                            TdLog.error(messageKeys[2], new Object[] { objId, e });
                        }
                    }
                }
            }
        } else {
            // The owner id is the original id of a partially upgraded customer object, and its NGM
            // domain id string is parsed into the CPUUID stored below.
            CPUUID ownerUid = clusterMember.getOwner();
            CpmiPv1Customer cpmiMds = (CpmiPv1Customer) partiallyUpgradedUtils
                    .findObjectByOrigIdOfPartiallyUpgradedObject(ownerUid, CpmiPv1Customer.class);
            CPUUID domainUid = CPUUID.fromString(cpmiMds.getNgmDomainId());
            domainsList.add(domainUid);
        }

        TdLog.info(messageKeys[10], new Object[] { clusterMember.getObjId() });
        // Stored under the member's object id and runtime canonical class name, with the member
        // itself and its domain set.
        partiallyUpgradedUtils.updatePartiallyUpgradedObject(clusterMember.getObjId(),
                clusterMember.getClass().getCanonicalName(), clusterMember, domainsList);

        // Returned only for system-domain members, after they have been stored; other members got
        // UPGRADE at the top.
        return UpgradeRuleAction.SKIP;
    }

    // Gives the same class as appliesTo.
    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return CpmiClusterMemberInt.class;
    }

    // Only a one-character string changes: its character is XORed with 'p'. Any other length comes
    // back as its plain characters.
    private static char[] toCharsMasked(String msg) {
        char[] chars = msg.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 'p');
        }
        return chars;
    }

    // XORs each character in place with a key picked by its position mod 5: '^', '9', '<', 'b',
    // and 'p' for remainder 4. For example, index 7 gives 7 % 5 = 2, so '<'. The result is
    // interned.
    private static String unmaskString(char[] chars) {
        int i = 0;
        for (i = 0; i < chars.length; i++) {
            int keyChar = 'p';
            switch (i % 5) {
                case 0:
                    keyChar = '^';
                    break;

                case 1:
                    keyChar = '9';
                    break;

                case 2:
                    keyChar = '<';
                    break;

                case 3:
                    keyChar = 'b';
                    break;
            }
            chars[i] = ((char) (chars[i] ^ keyChar));
        }
        return new String(chars).intern();
    }

}
