package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.cdm.objects.interfaces.NetworkInterface;
import com.velrino.management.cdm.objects.network.GatewayNetwork;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.dlecommon.CmaUtils;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

@RunAfter(types = { GatewayNetwork.class })
@Infrastructure
public class NetworkInterfaceUpgradeRule implements UpgradeRule {

    private static final CPLogger logger = new CPLogger(NetworkInterfaceUpgradeRule.class);

    DomainMigrateSvc domainMigrateSvc;
    private ObjectCrudSvc objectCrudSvc;


    private static final String[] logMessages = {
    xorDecode(toXorCharArray("")),
    xorDecode(toXorCharArray("")),
    xorDecode(toXorCharArray("")),
    xorDecode(toXorCharArray("")),
    xorDecode(toXorCharArray("")),
    xorDecode(toXorCharArray("")),
    xorDecode(toXorCharArray("")),
    xorDecode(toXorCharArray(""))
    };

    public UpgradeRuleAction apply(Object obj, UpgradeEnvironment env) {
        NetworkInterface networkInterface = (NetworkInterface) obj;

        if (domainMigrateSvc.isCloneDomain() &&
                domainMigrateSvc.getPrimaryDomainServer() != null &&
                domainMigrateSvc.getPrimaryDomainServer().getLegacyServer() != null) {

            CPUUID gwObjectId = CmaUtils.calcCmaObjIdFromSystemaObjId(domainMigrateSvc.getPrimaryDomainServer().getLegacyServer());
            if (gwObjectId != null && !gwObjectId.equals(networkInterface.getGatewayOwner())) {
                TdLog.info(logger, logMessages[7], new Object[]{networkInterface.getObjId()});
                return UpgradeRuleAction.SKIP;
            }
        }

        CPUUID networkId = networkInterface.getGatewayNetwork();
        if (networkId == null) {
            TdLog.error(logger, logMessages[3], new Object[]{networkInterface});
            return UpgradeRuleAction.SKIP;
        }
        DleObject networkObj = getObject(networkId);
        if (networkObj == null) {
            TdLog.error(logger, logMessages[1], new Object[]{networkId, networkInterface});
            return UpgradeRuleAction.SKIP;
        }

        CPUUID gatewayOwnerId = networkInterface.getGatewayOwner();
        if (gatewayOwnerId == null) {
            TdLog.error(logger, logMessages[4], new Object[]{networkInterface});
            return UpgradeRuleAction.SKIP;
        }
        DleObject gatewayOwnerObj = getObject(gatewayOwnerId);
        if (gatewayOwnerObj == null) {
            TdLog.error(logger, logMessages[2], new Object[]{gatewayOwnerId, networkInterface });
            return UpgradeRuleAction.SKIP;
        }

        //If gateway is in the ipChanges map, perform the update
        if (UpgradeManagementObjectInSmc.ipChanges.containsKey(gatewayOwnerId)) {
            UpgradeManagementObjectInSmc.IpChange ipChange = UpgradeManagementObjectInSmc.ipChanges.get(gatewayOwnerId);
            if (ipChange.getSourceIp().equals(networkInterface.getIpv4Address())){
                TdLog.info(logger, logMessages[6], new Object[]{gatewayOwnerId,
                        networkInterface.getObjId(), networkInterface.getIpv4Address(), ipChange.getTargetIp()});
                networkInterface.setIpv4Address(ipChange.getTargetIp());
                TdLog.info(logger, logMessages[5], new Object[]{networkInterface.getObjId()});
            }
        }
        return UpgradeRuleAction.UPGRADE;
    }

    private DleObject getObject(CPUUID referredObjectId) {
        try {
            return objectCrudSvc.getObject(referredObjectId, ObjectCrudSvc.ObjectInfo.BASIC_ONLY);
        } catch (ObjectNotFoundException e){
            TdLog.error(logger, logMessages[0], new Object[]{referredObjectId, e.getStackTrace()});
            return null;
        }
    }

    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return NetworkInterface.class;
    }

    public void setDomainMigrateSvc(DomainMigrateSvc domainMigrateSvc) {
        this.domainMigrateSvc = domainMigrateSvc;
    }

    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }

    private static char[] toXorCharArray(String needEncrypted) {
        char[] result = needEncrypted.toCharArray();
        if (result.length == 1) {
            final int EMPIRIC_KEY = 60;
            result[0] ^= EMPIRIC_KEY;
        }
        return result;
    }

    private static String xorDecode(final char[] encrypedChars) {
        int enc = encrypedChars.length;
        for (int i = 0; enc > i; i++) {
            switch (i % 5) {
                case 0: encrypedChars[i] ^= 104; break;
                case 1: encrypedChars[i] ^= 124; break;
                case 2: encrypedChars[i] ^= 83; break;
                case 3: encrypedChars[i] ^= 100; break;
                default: encrypedChars[i] ^= 60;
            }
        }
        return new String(encrypedChars).intern();
    }
}
