/*
 * Decides whether each GatewayNetwork object is carried through the upgrade. It is skipped when it
 * has no owner gateway id or when that owner cannot be loaded. In a cloned domain whose primary
 * domain server has a legacy server id, it is also skipped when the owner differs from the domain
 * management id computed from that legacy id. Every other case returns UPGRADE. The RunAfter
 * annotation names the gateway, cluster, host and cluster-member types. Both services come in
 * through setters.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.cdm.objects.network.GatewayNetwork;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.dlecommon.CmaUtils;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.dummy.CpmiClusterMember;
import com.velrino.objects.classes.dummy.CpmiGatewayCkp;
import com.velrino.objects.classes.dummy.CpmiGatewayCluster;
import com.velrino.objects.classes.dummy.CpmiHostCkp;

@RunAfter(
        types = {CpmiGatewayCkp.class, CpmiGatewayCluster.class, CpmiHostCkp.class, CpmiClusterMember.class}
)
@Infrastructure
public class GatewayNetworkUpgradeRule implements UpgradeRule {
    private static final CPLogger logger = new CPLogger(GatewayNetworkUpgradeRule.class);
    private ObjectCrudSvc objectCrudSvc;
    // Unlike objectCrudSvc this field has package access, but it is still set through
    // setDomainMigrateSvc and used without a null check.
    DomainMigrateSvc domainMigrateSvc;
    // Three log messages, built once at class load through prepareChars and xorDecode.
    private static final String[] stringTable = new String[]{xorDecode(prepareChars("")), xorDecode(prepareChars("")), xorDecode(prepareChars(""))};

    public UpgradeRuleAction apply(Object object, UpgradeEnvironment environment) {
        GatewayNetwork gatewayNetwork = (GatewayNetwork)object;
        // Reads the owner from the same object already cast on the line above.
        CPUUID gatewayOwnerUid = ((GatewayNetwork)object).getGatewayOwner();
        if (gatewayOwnerUid == null) {
            TdLog.error(logger, stringTable[0], new Object[]{object});
            return UpgradeRuleAction.SKIP;
        } else {
            try {
                // The loaded object is discarded; the call only proves the owner exists, and any
                // exception other than ObjectNotFoundException propagates to the caller.
                this.objectCrudSvc.getObject(gatewayOwnerUid, ObjectCrudSvc.ObjectInfo.BASIC_ONLY);
            } catch (ObjectNotFoundException e) {
                // e.getStackTrace() is passed as an array argument to the log call together with
                // the owner id and the object.
                TdLog.error(logger, stringTable[2], new Object[]{gatewayOwnerUid, e.getStackTrace(), object});
                return UpgradeRuleAction.SKIP;
            }

            // The checks short-circuit left to right, so getLegacyServer is only called on a
            // non-null primary server; getPrimaryDomainServer is called up to three times.
            if (this.domainMigrateSvc.isCloneDomain() && this.domainMigrateSvc.getPrimaryDomainServer() != null && this.domainMigrateSvc.getPrimaryDomainServer().getLegacyServer() != null) {
                CPUUID domainMgmtUid = CmaUtils.calcCmaObjIdFromSystemaObjId(this.domainMigrateSvc.getPrimaryDomainServer().getLegacyServer());
                // When the computed management id is null, the network is upgraded rather than
                // skipped.
                if (domainMgmtUid != null && !domainMgmtUid.equals(gatewayOwnerUid)) {
                    TdLog.info(logger, stringTable[1], new Object[]{gatewayNetwork.getObjId()});
                    return UpgradeRuleAction.SKIP;
                } else {
                    return UpgradeRuleAction.UPGRADE;
                }
            } else {
                return UpgradeRuleAction.UPGRADE;
            }
        }
    }

    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return GatewayNetwork.class;
    }

    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }

    public void setDomainMigrateSvc(DomainMigrateSvc domainMigrateSvc) {
        this.domainMigrateSvc = domainMigrateSvc;
    }

    // A one-character input is XORed with 120 before xorDecode, so its only char gets both 120 and
    // the index-0 key 64.
    private static char[] prepareChars(String str) {
        char[] chars = ((String)str).toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 120);
        }

        return chars;
    }

    // Reverses the repeating five-key XOR masking of an encoded string.
    private static String xorDecode(char[] cArr) {
        // Keys cycle by position as 64, 68, 20, 45, 120; index 6 gives 6 % 5 = 1 and key 68.
        int ch;
        for(int i = 0; i < cArr.length; ++i) {
            char c = cArr[i];
            switch(i % 5) {
                case 0:
                    ch = 64;
                    break;
                case 1:
                    ch = 68;
                    break;
                case 2:
                    ch = 20;
                    break;
                case 3:
                    ch = 45;
                    break;
                default:
                    ch = 120;
            }

            cArr[i] = (char)(c ^ ch);
        }

        return (new String(cArr)).intern();
    }

}
