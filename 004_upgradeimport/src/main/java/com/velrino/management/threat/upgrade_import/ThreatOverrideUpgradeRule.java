/*
 * Upgrade rule for IPS protection overrides, ordered after the two rules named in RunAfter. During
 * a domain import it rewrites each override's protection reference to the protection object ID
 * found for its numeric protection ID, and rebuilds the name from that ID. Outside an import it
 * only records the change. The ID map is filled lazily on the first apply that finds it empty,
 * inside an admin session on the IPS domain. The subscriber registered by init empties the map
 * when a domain import notification arrives. Every item ends in the diff service and returns
 * UPGRADE.
 */
package com.velrino.management.threat.upgrade_import;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ImportDomainNotification;
import com.velrino.management.coresvc.InterBeanNotificationSvc;
import com.velrino.management.coresvc.SystemSessionManager;
import com.velrino.management.ips_classes.dle.db_index_entities.DbIndexSdTopicPerProfileDynamic;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.threat.services.internal.IpsProtectionsUtils;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.base.itf.DomainMigrateSvcEx;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.ips.ThreatIpsProtectionOverride;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@RunAfter(types = {CpProfileThreatOverrideUpgradeRule.class, SkipRedundantThreatOverrideUpgradeRule.class})
@Infrastructure
public class ThreatOverrideUpgradeRule implements UpgradeRule<ThreatIpsProtectionOverride> {
    // Package-private so the subscriber can log through it.
    CPLogger logger = new CPLogger(ThreatOverrideUpgradeRule.class);
    private IpsNewUpgradeDiffSvc ipsNewUpgradeDiffSvc;
    private DomainMigrateSvcEx domainMigrateSvcEx;
    private SystemSessionManager systemSessionManager;
    private InterBeanNotificationSvc interBeanNotificationSvc;
    private IpsProtectionsUtils ipsProtectionsUtils;
    // Maps numeric protection ID to protection object ID. It is a concurrent map because the
    // notification subscriber clears it from its callback while apply reads and fills it.
    Map<Long, CPUUID> protectionObjIds = new ConcurrentHashMap<>();
    private static final String[] messages = {fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars(""))};

    public void setIpsNewUpgradeDiffSvc(IpsNewUpgradeDiffSvc ipsNewUpgradeDiffSvc) {
        this.ipsNewUpgradeDiffSvc = ipsNewUpgradeDiffSvc;
    }

    public void setDomainMigrateSvcEx(DomainMigrateSvcEx svc) {
        this.domainMigrateSvcEx = svc;
    }

    public void setSystemSessionManager(SystemSessionManager systemSessionManager) {
        this.systemSessionManager = systemSessionManager;
    }

    public void setInterBeanNotificationSvc(InterBeanNotificationSvc interBeanNotificationSvc) {
        this.interBeanNotificationSvc = interBeanNotificationSvc;
    }

    public void setIpsProtectionsUtils(IpsProtectionsUtils ipsProtectionsUtils) {
        this.ipsProtectionsUtils = ipsProtectionsUtils;
    }

    // Must run before imports start, or the map is never cleared between imports. RIGHT_AWAY with
    // PUBLISHER_DOESNT_WAIT is passed for the subscription.
    public void init() {
        this.interBeanNotificationSvc.subscribe(ImportDomainNotification.class, InterBeanNotificationSvc.When.RIGHT_AWAY, InterBeanNotificationSvc.PublisherWait.PUBLISHER_DOESNT_WAIT, new ThreatOverrideUpgradeRule$1(this));
    }

    @Override
    public UpgradeRuleAction apply(ThreatIpsProtectionOverride item, UpgradeEnvironment env) {
        TdLog.debug(this.logger, messages[4], env.getCurrWorkSession(), item.getName(), item.getObjId());
        // The protection remapping applies only while a domain import is in progress.
        if (this.domainMigrateSvcEx.isDuringDomainImport()) {
            // A load that returns nothing throws, so a successful load always leaves at least one
            // entry. Later calls skip the load until the subscriber clears the map.
            if (this.protectionObjIds.isEmpty()) {
                String session = this.systemSessionManager.activateAdminSession(ObjectsConstants.Domains.IPS_DOMAIN);
                try {
                    initProtectionsMap();
                } finally {
                    // The session is closed in finally, so it is released even when the load
                    // throws. A null session means there is nothing to deactivate.
                    if (session != null) {
                        this.systemSessionManager.deactivateAdminSession(session);
                    }
                }
            }
            TdLog.info(this.logger, messages[5], item.getObjId());
            fixProtectionAndProfileOfOverride(item);
        }
        // Reached for every item, whether or not it was remapped.
        this.ipsNewUpgradeDiffSvc.addOverrideChange(item, env);
        return UpgradeRuleAction.UPGRADE;
    }

    private void fixProtectionAndProfileOfOverride(ThreatIpsProtectionOverride override) {
        // An unknown protection ID is logged as an error and the override keeps its old protection
        // and name. It is still recorded by the caller.
        if (!this.protectionObjIds.containsKey(override.getProtectionId())) {
            TdLog.error(this.logger, messages[13], override.getProtectionId());
            return;
        }
        CPUUID protectionObjidUnderDomain = this.protectionObjIds.get(override.getProtectionId());
        TdLog.info(this.logger, messages[14], override.getProtection(), protectionObjidUnderDomain, override.getObjId());
        override.setProtection(protectionObjidUnderDomain);
        // The name is derived from profile and protection, so it must follow the new reference.
        // For example, if ID 42 maps to object X, the protection becomes X and the name becomes
        // GetKey(profile, X).
        override.setName(ThreatIpsProtectionOverride.GetKey(override.getProfile(), protectionObjidUnderDomain));
    }

    private CPUUID getProtectionObjidByProtectionId(Long protectionId) {
        if (!this.protectionObjIds.containsKey(protectionId)) {
            // Unlike fixProtectionAndProfileOfOverride, a missing ID here throws instead of being
            // logged.
            throw new CpmGeneralException(messages[6], null, String.format(messages[7], protectionId));
        }
        return this.protectionObjIds.get(protectionId);
    }

    public Class target() {
        return appliesTo();
    }

    public Class<?> appliesTo() {
        return ThreatIpsProtectionOverride.class;
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    private void initProtectionsMap() {
        List<DbIndexSdTopicPerProfileDynamic> topicAndProfileList = this.ipsProtectionsUtils.queryAllDynamicSdTopics();
        // A null or empty query result aborts the load with CpmGeneralException, which propagates
        // out of apply.
        if (topicAndProfileList == null || topicAndProfileList.isEmpty()) {
            throw new CpmGeneralException(messages[1], null, messages[2]);
        }
        TdLog.info(this.logger, messages[0], Integer.valueOf(topicAndProfileList.size()));
        for (DbIndexSdTopicPerProfileDynamic topicAndProfile : topicAndProfileList) {
            TdLog.debug(this.logger, messages[3], topicAndProfile.getProtectionId(), topicAndProfile.getObjId());
            // If two rows share a protection ID, put keeps the object ID from the later row.
            this.protectionObjIds.put(topicAndProfile.getProtectionId(), topicAndProfile.getObjId());
        }
    }

    private static char[] toXorChars(String text) {
        char[] xorChars = text.toCharArray();
        switch (xorChars.length) {
            case 1:
                // Only a one-character input is changed, by XOR with 0x75.
                xorChars[0] = (char) (xorChars[0] ^ 0x75);
                break;
        }
        return xorChars;
    }

    // Reverses the XOR masking of the encoded string constants.
    private static String fromXorChars(char[] chars) {
        char[] xorChars = chars;
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            char current = xorChars[i];
            // The key cycles through five values by i % 5, so positions 0 and 5 share a key.
            xorChars[i] = (char) (current ^ (i % 5 == 0 ? 105 : i % 5 == 1 ? 114 : i % 5 == 2 ? 36 : i % 5 == 3 ? 72 : 117));
            length = xorChars.length;
        }
        return new String(xorChars).intern();
    }
}
