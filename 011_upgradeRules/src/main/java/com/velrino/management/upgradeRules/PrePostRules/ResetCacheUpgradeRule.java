/*
 * Marked for the POST_UPGRADE phase, this rule publishes one ResetCacheNotification. The
 * notification lists the LOCALDOMAIN and SYSTEMDOMAIN ids from getDomainsIdsByTypeOnCurrentMDS,
 * plus GLOBAL_DOMAIN when DomainUtils.isMultiDomain is true. apply does this inside an admin
 * session on the system domain. It hands the ids to sendResetCacheNotification, which wraps them
 * in a ResetCacheUpgradeRule$AjcClosure1 run by TransactionRetryAspect. The static join point must
 * exist before any call.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.DomainManagementIsSvc;
import com.velrino.management.coresvc.InterBeanNotificationSvc;
import com.velrino.management.coresvc.ResetCacheNotification;
import com.velrino.management.coresvc.SystemSessionManager;
import com.velrino.management.dle.aspects.TransactionRetryAspect;
import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.management.mgmt_blade.objects.DomainUtils;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

import java.util.Arrays;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AbstractTransactionAspect;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

@RunPost(phase = RunPost.RunPostPhase.POST_UPGRADE)
public class ResetCacheUpgradeRule implements UpgradeRulePrePost {

    InterBeanNotificationSvc interBeanNotificationSvc;
    SystemSessionManager systemSessionManager;
    DomainManagementIsSvc domainManagementIsSvc;

    /**
     * Static descriptor of the sendResetCacheNotification call. ajc$preClinit assigns it once and
     * every instance shares it; it stays null until the static block runs.
     */
    private static JoinPoint.StaticPart sendResetCacheNotificationJoinPoint;

    // Log messages and join point signature parts, stored scrambled
    private static final String[] STRINGS = {decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars(""))};

    static {
        // This call has to follow the STRINGS initializer, which is declared above and so runs
        // first, because ajc$preClinit reads STRINGS[3] through STRINGS[9].
        ajc$preClinit();
    }

    public UpgradeRuleAction apply(UpgradeEnvironment upgradeEnvironment) {
        // Declared outside the try so the finally block can reach it; it is still null there if
        // activateAdminSession throws.
        String sessionId = null;
        try {
            sessionId = systemSessionManager.activateAdminSession(ObjectsConstants.Domains.SYSTEM_DOMAIN);
            // The returned list must accept add, because the global domain may be appended to it
            // below.
            List<CPUUID> domainIdsList = domainManagementIsSvc.getDomainsIdsByTypeOnCurrentMDS(Arrays.asList(DomainType.LOCALDOMAIN, DomainType.SYSTEMDOMAIN));
            if (DomainUtils.isMultiDomain()){
                domainIdsList.add(ObjectsConstants.Domains.GLOBAL_DOMAIN);
            }
            sendResetCacheNotification(domainIdsList);

        }
        catch (Exception exception) {
            // Any exception from session activation, the lookup or publishing ends here. It is
            // logged without its detail, and the rule reports SKIP after the finally block
            // deactivates the session.
            TdLog.error(STRINGS[0]);
            return UpgradeRuleAction.SKIP;
        }
        finally {
            systemSessionManager.deactivateAdminSession(sessionId);

        }
        return UpgradeRuleAction.UPGRADE;
    }

    /**
     * The body is not run here. This method builds a join point and fills the state array as this,
     * list, join point, the order that ResetCacheUpgradeRule$AjcClosure1.run unpacks. It then
     * passes the closure to TransactionRetryAspect.aroundOperation.
     */
    @Transactional
    private void sendResetCacheNotification(List<CPUUID> domainIdsList)  {
        JoinPoint joinPoint = Factory.makeJP(sendResetCacheNotificationJoinPoint, this, this, domainIdsList);
        TransactionRetryAspect retryAspect = TransactionRetryAspect.aspectOf();
        Object[] closureState = new Object[3];
        closureState[0] = this;
        closureState[1] = domainIdsList;
        closureState[2] = joinPoint;
        retryAspect.aroundOperation(((AroundClosure) new ResetCacheUpgradeRule$AjcClosure1(closureState))
                .linkClosureAndJoinPoint(69648));
    }

    public void setInterBeanNotificationSvc(InterBeanNotificationSvc interBeanNotificationSvc) {
        this.interBeanNotificationSvc = interBeanNotificationSvc;
    }

    public void setSystemSessionManager(SystemSessionManager systemSessionManager) {
        this.systemSessionManager = systemSessionManager;
    }

    public void setDomainManagementIsSvc(DomainManagementIsSvc domainManagementIsSvc) {
        this.domainManagementIsSvc = domainManagementIsSvc;
    }

    // Body of sendResetCacheNotification, run inside the transaction advice
    static final void sendResetCacheNotification_aroundBody0(ResetCacheUpgradeRule rule, List domainIdsList, JoinPoint joinPoint) {
        // The inner catch reports any Throwable to the transaction aspect and rethrows it.
        // afterReturning runs only when publishing succeeds, and the after hook in the finally
        // runs on both paths.
        try {
            try {
                ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                        .ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(rule,
                        sendResetCacheNotificationJoinPoint);
                ResetCacheNotification resetCacheNotification = new ResetCacheNotification();
                resetCacheNotification.setDomainIds(domainIdsList);

                TdLog.info(STRINGS[1]);
                // If publish throws, the second info log is skipped and the exception goes through
                // the catch below.
                rule.interBeanNotificationSvc.publish(resetCacheNotification);
                TdLog.info(STRINGS[2]);
            } catch (Throwable e) {
                ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                        .ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(rule,
                        e);
                throw e;
            }
            ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                    .ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(rule);
        } finally {
            ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                    .ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(rule);
        }
    }

    private static void ajc$preClinit() {
        Factory factory = new Factory(STRINGS[9], ResetCacheUpgradeRule.class);
        sendResetCacheNotificationJoinPoint = factory.makeSJP(STRINGS[8],
                factory.makeMethodSig("", STRINGS[4], STRINGS[3], STRINGS[6], STRINGS[7], "", STRINGS[5]), 58);
    }

    /**
     * Only a value of exactly one char is changed, by XOR with 8; any other length comes back as
     * its plain char array.
     */
    private static char[] toChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 8;
        }
        return chars;
    }

    // Reverses the five-byte XOR scrambling of a stored string
    private static String decode(char[] chars) {
        // Each char is XORed with the key for its position mod 5, so position 7 uses the case 2
        // key, 114. The array is changed in place, and intern makes equal results share one
        // String.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 67;
                    break;
                default:
                    key = 8;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
