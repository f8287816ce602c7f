/*
 * After an upgrade that produced a new host id through an SA split, the rule opens an admin
 * session on the target domain and creates the NGM interfaces of that host. apply chooses the
 * domain: the SMC user domain for SA_TO_SMC, otherwise the migrate target. getInterfaces hands a
 * closure to TransactionRetryAspect, and the closure runs getInterfaces_aroundBody0, which
 * brackets the work with the Spring AnnotationTransactionAspect advice. The static initializer
 * builds the join point static part both methods use. Any exception in apply is logged and the
 * rule still returns UPGRADE.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.cdm.utils.CreateNgmInterfacesWrapper;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.SystemSessionManager;
import com.velrino.management.dle.aspects.TransactionRetryAspect;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.common.SplitSAUtils;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.dummy.CpmiHostCkp;

import java.util.ArrayList;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

@RunPost(phase = RunPost.RunPostPhase.POST_UPGRADE)
public class SaSplitPostUpgradeRule implements UpgradeRulePrePost {

    /**
     * Package-private because the static body method reads rule.objectCrudSvc directly.
     */
    ObjectCrudSvc objectCrudSvc;
    SystemSessionManager systemSessionManager;

    private SplitSAUtils splitSAUtils;
    private DomainMigrateSvc domainMigrateSvc;

    private static final CPLogger logger = new CPLogger(SaSplitPostUpgradeRule.class);

    /**
     * Assigned once by ajc$preClinit during class initialization, then used by Factory.makeJP and
     * by the transaction before advice.
     */
    private static JoinPoint.StaticPart getInterfacesStaticPart;

    /**
     * Declared before the static block. Static initializers run in textual order, so these strings
     * exist when ajc$preClinit reads them.
     */
    private static final String[] lookupStrings = {
        restoreString(prepareChars("")),
        restoreString(prepareChars("")),
        restoreString(prepareChars("")),
        restoreString(prepareChars("")), restoreString(prepareChars("")),
        restoreString(prepareChars("")),
        restoreString(prepareChars("")),
        restoreString(prepareChars("")),
        restoreString(prepareChars("")),
        restoreString(prepareChars(""))
    };

    static {
        ajc$preClinit();
    }

    @Override
    public UpgradeRuleAction apply(UpgradeEnvironment upgradeEnvironment) {
        // A null id means the split made no new host, so there is nothing to create.
        CPUUID cpmiHostNewId = splitSAUtils.getNewCpmiHostId();
        if (cpmiHostNewId == null) {
            return UpgradeRuleAction.UPGRADE;
        }

        String adminSessionId = null;
        //try to get all interfaces
        try {
            // Find the correct domain to activate admin session on
            CPUUID domainToSwitchTo;
            // The split operation selects the domain the admin session is opened on.
            if(SplitSAUtils.SaSplitOperation.SA_TO_SMC.equals(splitSAUtils.getSaSplitTaskOperation())) {
                domainToSwitchTo = ObjectsConstants.Domains.SMC_USER_DOMAIN;
            } else {
                domainToSwitchTo = domainMigrateSvc.getDomainIdMigrateTo();
            }
            //create session
            adminSessionId = systemSessionManager.activateAdminSession(domainToSwitchTo);
            //create the interfaces of the new host
            getInterfaces(cpmiHostNewId);
        } catch (Exception ex) {
            // Every failure, including session activation, is logged with message 9 and swallowed.
            TdLog.error(logger, ex, lookupStrings[9], ex.getMessage());
        } finally {
            if (adminSessionId != null) {
                systemSessionManager.deactivateAdminSession(adminSessionId);
            }
        }
        return UpgradeRuleAction.UPGRADE;
    }

    @Transactional
    private void getInterfaces(CPUUID cpmiHostNewId) {
        // Captures this call and its host id argument for the aspects.
        JoinPoint joinPoint = Factory.makeJP(getInterfacesStaticPart, this, this, cpmiHostNewId);
        TransactionRetryAspect retryAspect = TransactionRetryAspect.aspectOf();
        // The slot order must match the casts in SaSplitPostUpgradeRule$AjcClosure1.run: rule,
        // host id, join point.
        Object[] closureState = new Object[3];
        closureState[0] = this;
        closureState[1] = cpmiHostNewId;
        closureState[2] = joinPoint;
        retryAspect.aroundOperation(new SaSplitPostUpgradeRule$AjcClosure1(closureState)
                .linkClosureAndJoinPoint(69648));
    }

    static final void getInterfaces_aroundBody0(SaSplitPostUpgradeRule rule, CPUUID cpmiHostNewId, JoinPoint joinPoint) {
        try {
            try {
                // Before advice from Spring's transaction aspect; it runs before the interface
                // creation starts.
                AnnotationTransactionAspect.aspectOf()
                        .ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(rule,
                        getInterfacesStaticPart);
                try {
                    new ArrayList<>();
                    ArrayList interfacesSet = new ArrayList<>();
                    //get new sa and its interfaces
                    CpmiHostCkp newSA;
                    // The cast assumes the stored object is a CpmiHostCkp. A ClassCastException,
                    // like any other Exception here, is caught just below.
                    newSA = (CpmiHostCkp) rule.objectCrudSvc.getObject(cpmiHostNewId, ObjectCrudSvc.ObjectInfo.BASIC_ONLY);
                    TdLog.info(lookupStrings[8],newSA.getInterfaces());
                    CreateNgmInterfacesWrapper.createInterfacesForObject(newSA, interfacesSet, false, true);
                } catch (Exception ex){
                    TdLog.error(logger, ex, lookupStrings[7]);
                }
            } catch (Throwable t) {
                AnnotationTransactionAspect.aspectOf()
                        .ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(rule,
                        t);
                throw t;
            }
            AnnotationTransactionAspect.aspectOf()
                    .ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(rule);
        } finally {
            // The after advice runs on both the normal and the throwing path.
            AnnotationTransactionAspect.aspectOf()
                    .ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(rule);
        }
    }

    /**
     * Builds the static join point part from lookupStrings entries, which supply the source name,
     * kind and the method signature parts.
     */
    private static void ajc$preClinit() {
        Factory factory = new Factory(lookupStrings[2], SaSplitPostUpgradeRule.class);
        getInterfacesStaticPart = factory.makeSJP(lookupStrings[6],
                factory.makeMethodSig("", lookupStrings[5], lookupStrings[0], lookupStrings[1], lookupStrings[4], "", lookupStrings[3]), 61);
    }


    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }

    public void setSystemSessionManager(SystemSessionManager systemSessionManager) {
        this.systemSessionManager = systemSessionManager;
    }

    public void setSplitSAUtils(SplitSAUtils splitSAUtils) {
        this.splitSAUtils = splitSAUtils;
    }

    public void setDomainMigrateSvc(DomainMigrateSvc domainMigrateSvc) {
        this.domainMigrateSvc = domainMigrateSvc;
    }

    /**
     * Same scheme as in SMCBackupDomainServerUpgradeRule, but a one-character literal is XORed
     * with '/'.
     */
    private static char[] prepareChars(String s)
    {
        final char[] ret = s.toCharArray();
        if (ret.length == 1) ret[0] ^= '/';
        return ret;
    }

    private static String restoreString(final char[] savedChars)
    {
        final char[] chars = savedChars;
        for (int count = chars.length, i = 0; count > i; i++) {
            // The key cycles over five values by index modulo 5. For example, index 3 gives 3 % 5
            // = 3 and uses 123. The chars are changed in place and interned.
            chars[i] ^= (char) (i % 5 == 0 ? 113 : i % 5 == 1 ? 103 : i % 5 == 2 ? 16 : i % 5 == 3 ? 123 : 47);
        }
        return new String(chars).intern();
    }
}
