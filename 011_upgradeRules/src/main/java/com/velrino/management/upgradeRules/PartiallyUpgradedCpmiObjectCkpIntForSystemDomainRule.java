/*
 * Decides, for each CpmiObjectCkpInt met during an upgrade, whether it is upgraded normally,
 * skipped, or stored as a partially upgraded object. When a domain other than the global domain is
 * being migrated, apply first rewrites the object's name, IP address, hostedByMds and mds
 * reference to fit the target. During a domain restore, it skips objects that match standby
 * servers which are not SmartCenter backups. Objects outside the system domain then go back as
 * UPGRADE. System domain objects are recorded through partiallyUpgradedUtils under the UID of
 * their owning customer's domain, and the method returns SKIP.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.CmaUtils;
import com.velrino.management.dlecommon.ngm_api.CustomField;
import com.velrino.management.mgmt_blade.coresvc.DomainManagementSvc;
import com.velrino.management.mgmt_blade.objects.CpNetworkObject;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.base.itf.DomainMigrateSvcEx;
import com.velrino.management.upgrade.common.SplitSAUtils;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.DomainBackupMetaData;
import com.velrino.management.upgrade.objects.StandbyDomainServerMataData;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.CpmiObjectCkpInt;
import com.velrino.objects.classes.dummy.CpmiHostCkp;
import com.velrino.objects.mdsclasses.dummy.CpmiPv1Customer;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * The RunAfter list names CpmiPv1Customer, and apply looks up an object of that type through the
 * object's owner.
 */
@RunAfter(types = {CpmiPv1Customer.class, CustomField.class})
@Infrastructure
public class PartiallyUpgradedCpmiObjectCkpIntForSystemDomainRule implements UpgradeRule {

    // Only changeToTargetIpDuringDomainMigration passes this logger to its log call.
    private final static CPLogger logger =  new CPLogger(PartiallyUpgradedCpmiObjectCkpIntForSystemDomainRule.class);

    // The collaborators below are injected through the setters further down and stay null until
    // set, and apply dereferences each of them on the paths that need it.
    PartiallyUpgradedUtils partiallyUpgradedUtils;
    DomainMigrateSvc domainMigrateSvc;
    DomainMigrateSvcEx domainMigrateSvcEx;
    DomainManagementSvc domainManagementSvc;
    private SplitSAUtils splitSAUtils;

    private UpgradeManagementObjectInSmc upgradeManagementObjectInSmc;



    // apply and changeToTargetIpDuringDomainMigration read these messages by position, so
    // reordering the entries changes which message each call logs. Entry 8 also serves as a
    // String.format pattern with two arguments. Each entry is built once at class load through
    // stringToChars and then xorToString.
    private static final String[] logMessages = { xorToString(stringToChars("")), //0
                                                 xorToString(stringToChars("")), //1
                                                 xorToString(stringToChars("")), //2
                                                 xorToString(stringToChars("")), //3
                                                 xorToString(stringToChars("")), //4
                                                 xorToString(stringToChars("")), //5
                                                 xorToString(stringToChars("")), //6
                                                 xorToString(stringToChars("")), //7
                                                 xorToString(stringToChars("")), //8
                                                 xorToString(stringToChars("")), //9
                                                 xorToString(stringToChars(""))  //10
    };

    // Checks run in a fixed order. The SMC-backup import shortcut comes first, then migration
    // rewrites, then the restore skip, then the split between system domain and other domains. An
    // earlier return stops every later rewrite.
    public UpgradeRuleAction apply(Object object, UpgradeEnvironment upgradeEnvironment) {
        CpmiObjectCkpInt cpmiObjectCkpInt = (CpmiObjectCkpInt) object;
        // Fetched once for the current MDS and reused below for hostedByMds and the mds reference.
        CpNetworkObject cpNetworkObject = domainManagementSvc.getCpNetworkObject(domainManagementSvc.getCurrentMdsId());

        // While importing to an SMC backup, an object outside the system domain goes straight to
        // UPGRADE with none of the migration changes below.
        if (domainMigrateSvc.isDomainDuringImportToSMCBackup() && !cpmiObjectCkpInt.getDomainId().equals(ObjectsConstants.Domains.SYSTEM_DOMAIN)){
            return UpgradeRuleAction.UPGRADE;
        }

        // A null domain under migration, or the global domain, skips the whole rewrite block.
        if ( (domainMigrateSvcEx.getDomainDuringMigrate() != null) && !ObjectsConstants.Domains.GLOBAL_DOMAIN.equals(domainMigrateSvcEx.getDomainDuringMigrate()) ) {

            // A non-host object of another domain is not skipped here and continues through the
            // checks below.
            if (!domainMigrateSvc.getDomainIdMigrateTo().equals(cpmiObjectCkpInt.getDomainId()) && DomainMigrateSvc.MigrateOperation.MDS_TO_SMC.equals(domainMigrateSvc.getMigrateTaskOperation())
                    && cpmiObjectCkpInt instanceof CpmiHostCkp) {
                // Skip hosts of domains other than the one being moved to SMC
                TdLog.info(logMessages[3], cpmiObjectCkpInt.getName());

                return UpgradeRuleAction.SKIP;
            }

            // Object is the domain's primary server
            if (CmaUtils.calcCmaObjIdFromSystemaObjId(domainMigrateSvc.getPrimaryDomainServer().getLegacyServer()).equals(cpmiObjectCkpInt.getObjId()) ){
                TdLog.info(logMessages[5], cpmiObjectCkpInt.getObjId(), cpmiObjectCkpInt.getName(), cpmiObjectCkpInt.getIpaddr(), domainMigrateSvc.getServerNameToMigrate(), domainMigrateSvc.getServerIpToMigrate());
                // The primary server takes the server name of the migration target.
                cpmiObjectCkpInt.setName(domainMigrateSvc.getServerNameToMigrate());

                // On SA split the IP is left unchanged
                if ( SplitSAUtils.SaSplitOperation.SA_TO_MDS.equals(splitSAUtils.getSaSplitTaskOperation())) {
                    TdLog.info(logMessages[9], cpmiObjectCkpInt.getObjId());
                } else {
                    // In every other case the IP is moved to the target IP, and the interface
                    // address is adjusted to match.
                    changeToTargetIpDuringDomainMigration(cpmiObjectCkpInt);
                }

                if (DomainMigrateSvc.MigrateOperation.MDS_TO_SMC.equals(domainMigrateSvc.getMigrateTaskOperation())){
                    TdLog.info(logMessages[1]);
                    cpmiObjectCkpInt.setHostedByMds("");   // SMC should not be assignd
                }

                // Moving from SMC to MDS makes the current MDS network object the host.
                if (DomainMigrateSvc.MigrateOperation.SMC_TO_MDS.equals(domainMigrateSvc.getMigrateTaskOperation())) {
                    TdLog.info(logMessages[4], cpNetworkObject.getName());
                    cpmiObjectCkpInt.setHostedByMds(cpNetworkObject.getName());
                }
            }

            // Any non-empty host is pointed at the current MDS. After MDS_TO_SMC cleared it to "",
            // this branch does nothing. After SMC_TO_MDS it writes the same name again.
            if (! StringUtils.isEmpty(cpmiObjectCkpInt.getHostedByMds())){
                TdLog.info(logMessages[2], cpmiObjectCkpInt.getName(), cpmiObjectCkpInt.getHostedByMds(), cpNetworkObject.getName());
                cpmiObjectCkpInt.setHostedByMds(cpNetworkObject.getName());
            }

            // System domain objects are tied to the current MDS legacy object and renamed from
            // pattern 8 with the server name and the target domain name. The IP change here also
            // runs on an SA split, where the primary-server branch above left the IP as it was.
            if ( ObjectsConstants.Domains.SYSTEM_DOMAIN.equals(cpmiObjectCkpInt.getDomainId()) ) {
                TdLog.info(logMessages[6], cpmiObjectCkpInt.getObjId(), cpmiObjectCkpInt.getMds(), cpNetworkObject.getLegacyObject());
                cpmiObjectCkpInt.setMds(cpNetworkObject.getLegacyObject());

                cpmiObjectCkpInt.setName(String.format(logMessages[8], domainMigrateSvc.getServerNameToMigrate(), domainMigrateSvc.getDomainNameMigrateTo()));

                changeToTargetIpDuringDomainMigration(cpmiObjectCkpInt);
            }
        }

        // During domain restore, standby servers that are not SmartCenter backups are skipped
        if (domainMigrateSvcEx.isDuringDomainRestore()){
            // A null metadata object or a null standby set means nothing is skipped here.
            DomainBackupMetaData domainBackupMetaData = domainMigrateSvc.getDomainBackupMetaData();
            if (domainBackupMetaData != null && domainBackupMetaData.getStandbyDomainServerMataDataSet() != null) {
                for ( StandbyDomainServerMataData domainServerMataData : domainBackupMetaData.getStandbyDomainServerMataDataSet()){
                    // Each standby host is converted to its CMA object id before the comparison.
                    // The first match that is not a SmartCenter backup returns SKIP.
                    if (cpmiObjectCkpInt.getObjId().equals(CmaUtils.calcCmaObjIdFromSystemaObjId(domainServerMataData.getHostCkp()))) {
                        if (!cpmiObjectCkpInt.isSmartCenterBackup()) {
                             TdLog.info(logMessages[7], cpmiObjectCkpInt.getObjId());
                            return UpgradeRuleAction.SKIP;
                        }
                    }
                }
            }
        }

        // Only system domain objects reach the partially-upgraded recording below.
        if (!cpmiObjectCkpInt.getDomainId().equals(ObjectsConstants.Domains.SYSTEM_DOMAIN)) {
            return UpgradeRuleAction.UPGRADE;
        }

        // The owner is resolved to the CpmiPv1Customer that was already recorded as partially
        // upgraded.
        CpmiPv1Customer cpmiPv1Customer = partiallyUpgradedUtils.findObjectByOrigIdOfPartiallyUpgradedObject(cpmiObjectCkpInt.getOwner(), CpmiPv1Customer.class);

        // UID of domain which has our cpmi_host_ckp as object
        Set<CPUUID> domainUids = new HashSet<>();
        // The set holds exactly one UID, parsed from the customer's NGM domain id string.
        domainUids.add(CPUUID.fromString(cpmiPv1Customer.getNgmDomainId()));

        TdLog.info(logMessages[10], cpmiObjectCkpInt.getObjId());
        // The object is recorded with its class's canonical name, and SKIP is returned after that.
        partiallyUpgradedUtils.updatePartiallyUpgradedObject(cpmiObjectCkpInt.getObjId(), cpmiObjectCkpInt.getClass().getCanonicalName(), cpmiObjectCkpInt, domainUids);

        return UpgradeRuleAction.SKIP;
    }

    /*
        Sets the object's IP to the migration target IP and fixes its interface address accordingly
     */
    public void changeToTargetIpDuringDomainMigration(CpmiObjectCkpInt cpmiObjectCkpInt ){
        // The old IP is captured before any change, so fixInterfaceAddress receives both the old
        // and the new value.
        String originalIp = cpmiObjectCkpInt.getIpaddr();
        String newIp = domainMigrateSvc.getServerIpToMigrate();

        boolean diff = !originalIp.equals(newIp);

        if (diff) {
            TdLog.info(logger, logMessages[0], newIp, cpmiObjectCkpInt.getObjId());
            cpmiObjectCkpInt.setIpaddr(newIp);
        }
        // Runs even when the IPs are equal, in which case it receives the same value twice.
        upgradeManagementObjectInSmc.fixInterfaceAddress(cpmiObjectCkpInt, originalIp, newIp);

    }

    // Delegates to appliesTo, so both calls report CpmiObjectCkpInt.
    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return CpmiObjectCkpInt.class;
    }

    public void setPartiallyUpgradedUtils(PartiallyUpgradedUtils partiallyUpgradedUtils) {
        this.partiallyUpgradedUtils = partiallyUpgradedUtils;
    }

    public DomainMigrateSvc getDomainMigrateSvc() {
        return domainMigrateSvc;
    }

    public void setDomainMigrateSvc(DomainMigrateSvc domainMigrateSvc) {
        this.domainMigrateSvc = domainMigrateSvc;
    }

    public void setDomainMigrateSvcEx(DomainMigrateSvcEx domainMigrateSvcEx) {
        this.domainMigrateSvcEx = domainMigrateSvcEx;
    }

    public void setDomainManagementSvc(DomainManagementSvc domainManagementSvc) {
        this.domainManagementSvc = domainManagementSvc;
    }

    public void setSplitSAUtils(SplitSAUtils splitSAUtils) {
        this.splitSAUtils = splitSAUtils;
    }

    public void setUpgradeManagementObjectInSmc(UpgradeManagementObjectInSmc upgradeManagementObjectInSmc) {
        this.upgradeManagementObjectInSmc = upgradeManagementObjectInSmc;
    }

    // Alters the character only when the input is exactly one character long. Other lengths pass
    // through unchanged.
    private static char[] stringToChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1) chars[0] ^= 0x13;
        return chars;
    }

    // XORs each character in place with a five-character key that repeats by index modulo 5, then
    // interns the resulting string.
    private static String xorToString(char[] chars) {
        char[] accum = chars;
        int len = accum.length;
        for (int i = 0; i < len; i++) {
            accum[i] ^= "`T\013_\023".charAt(i % 5);
        }
        return new String(accum).intern();
    }


}
