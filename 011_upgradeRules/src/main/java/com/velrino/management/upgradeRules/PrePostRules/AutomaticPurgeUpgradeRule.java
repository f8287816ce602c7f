/*
 * Runs after each local domain is upgraded. It opens an admin session for the current domain and
 * has the revisions service check for and start an automatic purge. apply opens the session, calls
 * initAutoPurge, and closes the session in finally; any failure is logged, and the rule still
 * returns UPGRADE. initAutoPurge wraps the body in an AspectJ join point and closure, so the retry
 * aspect invokes initAutoPurge_aroundBody0, which brackets the work with the Spring transaction
 * aspect's before, after-throwing, after-returning and after advice.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.DleQueryRequest;
import com.velrino.management.coresvc.QuerySvc;
import com.velrino.management.coresvc.RevisionsSvc;
import com.velrino.management.coresvc.SystemSessionManager;
import com.velrino.management.dle.aspects.TransactionRetryAspect;
import com.velrino.management.dle.queries.DleQueryParamBase;
import com.velrino.management.dle.queries.StringQueryParam;
import com.velrino.management.dlecommon.ngm_api.CheckPointFile;
import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.management.upgrade.anno.RelevantDomainsForUpgradeRule;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AbstractTransactionAspect;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

@RunPost(phase = RunPost.RunPostPhase.POST_DOMAIN)
@RelevantDomainsForUpgradeRule(releventDomainsByType = {DomainType.LOCALDOMAIN})
public class AutomaticPurgeUpgradeRule implements UpgradeRulePrePost {
    // All four services are injected through setters and are dereferenced during apply, so each
    // must be set first.
    private RevisionsSvc  revisionsSvc;
    private SystemSessionManager systemSessionManager;
    private DomainMigrateSvc domainMigrateSvc;
    private QuerySvc querySvc;
    private static final String firstConstant;
    private static final String secondConstant;
    private static final String thirdConstant;
    // Describes initAutoPurge for the aspects. It is built once in ajc$preClinit and shared by
    // every join point and by the before advice.
    private static JoinPoint.StaticPart initAutoPurgeStaticPart;
    // Indices 0 to 4 build the join point signature, 5 to 7 are log messages, and 8 to 10 define
    // the checkpoint-file query.
    private static final String[] messages;

    static {
        String[] strings = new String[11];
        secondConstant = xorDecode(toXorChars(""));
        thirdConstant = xorDecode(toXorChars(""));
        firstConstant = xorDecode(toXorChars(""));
        strings[0] = xorDecode(toXorChars(""));
        strings[1] = xorDecode(toXorChars(""));
        strings[2] = xorDecode(toXorChars(""));
        strings[3] = xorDecode(toXorChars(""));
        strings[4] = xorDecode(toXorChars(""));
        strings[5] = xorDecode(toXorChars(""));
        strings[6] = xorDecode(toXorChars(""));
        strings[7] = xorDecode(toXorChars(""));
        strings[8] = xorDecode(toXorChars(""));
        strings[9] = xorDecode(toXorChars(""));
        strings[10] = xorDecode(toXorChars(""));
        messages = strings;
        // This must come after messages is assigned, because ajc$preClinit reads messages[0] to
        // messages[4].
        ajc$preClinit();
    }

    public void setRevisionsSvc(RevisionsSvc revisionsSvc) {
        this.revisionsSvc = revisionsSvc;
    }

    public void setSystemSessionManager(SystemSessionManager systemSessionManager) {
        this.systemSessionManager = systemSessionManager;
    }

    public void setDomainMigrateSvc(DomainMigrateSvc domainMigrateSvc) {
        this.domainMigrateSvc = domainMigrateSvc;
    }
    public void setQuerySvc(QuerySvc querySvc) {
        this.querySvc = querySvc;
    }

    public UpgradeRuleAction apply(UpgradeEnvironment env) {
        final CPUUID localDomainId = env.getCurrDomain();
        TdLog.info((String)messages[6], localDomainId);
        // The token starts as null so that finally can still pass it when activateAdminSession
        // throws before returning one.
        String adminSessionToken = null;
        try {
            adminSessionToken = systemSessionManager.activateAdminSession(localDomainId);
            initAutoPurge();
        } catch (final Exception e) {
            // Logs both the message and the throwable, including failures rethrown from the
            // transaction body.
            TdLog.error((String)messages[7], e.getMessage(), e);
            return UpgradeRuleAction.UPGRADE;
        } finally {
            // Runs on every path, including the early return in the catch block, so the admin
            // session is always released.
            systemSessionManager.deactivateAdminSession(adminSessionToken);
        }
        TdLog.info((String)messages[5], localDomainId);
        return UpgradeRuleAction.UPGRADE;
    }

    // Requests a new transaction that no Throwable rolls back. The calls in
    // initAutoPurge_aroundBody0 apply this advice, not a proxy.
    @Transactional (propagation = Propagation.REQUIRES_NEW, noRollbackFor = {Throwable.class})
    private void initAutoPurge() {
        // Binds this rule as both the executing object and the target of the join point.
        JoinPoint tmpJPObj = Factory.makeJP(initAutoPurgeStaticPart, (Object)this, (Object)this);
        TransactionRetryAspect tmpTmpInstance = TransactionRetryAspect.aspectOf();
        Object[] arrayOfObject = new Object[2];
        arrayOfObject[0] = this;
        arrayOfObject[1] = tmpJPObj;
        // Hands the closure to the retry aspect's around advice, which reaches
        // initAutoPurge_aroundBody0 only through the closure's run.
        tmpTmpInstance.aroundOperation(((AroundClosure) new AutomaticPurgeUpgradeRule$AjcClosure1(arrayOfObject))
                .linkClosureAndJoinPoint(69648));
    }

    // Runs a query of type messages[8] with one string parameter, named messages[9] with value
    // messages[10]. The result list is cast unchecked to CheckPointFile; only whether it is empty
    // matters to the caller.
    private List<CheckPointFile> getCheckPointFilesList() {
        final DleQueryRequest request = new DleQueryRequest((String)messages[8]);
        final StringQueryParam advancedFormulaParam = new StringQueryParam((String)messages[9],
                (String)messages[10]);

        request.setDleQueryParams(new DleQueryParamBase[]{advancedFormulaParam});
        return (List<CheckPointFile>) querySvc.query(request).getResultList();
    }

    // Woven body of initAutoPurge, wrapped by the transaction aspect advice
    static final void initAutoPurge_aroundBody0(AutomaticPurgeUpgradeRule rule, JoinPoint point) {
        try {
            try {
                ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                        .ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(rule,
                        initAutoPurgeStaticPart);
                // Calls the purge with (true, true) only when the migrate operation is MDS_TO_SMC
                // or SMC_TO_MDS and the checkpoint query returns rows. For example, SMC_TO_MDS
                // with two files takes the else branch, while any other operation, or no files,
                // gives (true, false). Because of short-circuiting, the query runs only for those
                // two operations.
                if (!DomainMigrateSvc.MigrateOperation.MDS_TO_SMC.equals(rule.domainMigrateSvc.getMigrateTaskOperation())
                        && !DomainMigrateSvc.MigrateOperation.SMC_TO_MDS.equals(rule.domainMigrateSvc.getMigrateTaskOperation())
                        || !CollectionUtils.isNotEmpty(rule.getCheckPointFilesList())) {
                    rule.revisionsSvc.checkAutomaticPurgeAndInitiate(true, false);
                } else {
                    rule.revisionsSvc.checkAutomaticPurgeAndInitiate(true, true);
                }
            } catch (Throwable e) {
                ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                        .ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(rule,
                        e);
                // Rethrown after the after-throwing advice so that apply's catch block logs it.
                // The finally block still runs the after advice.
                throw e;
            }
            ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                    .ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(rule);
        } finally {
            ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                    .ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(rule);
        }
    }

    private static void ajc$preClinit(){
        // Creates the join point factory for this class, with messages[1] as the source
        // identifier.
        Factory tmpTmpInstance = new Factory(messages[1], AutomaticPurgeUpgradeRule.class);

        // Following AspectJ's makeMethodSig parameter order, messages[4] is the method name,
        // messages[0] the declaring type and messages[2] the return type. Modifiers, parameters
        // and exceptions are left empty.
        initAutoPurgeStaticPart = tmpTmpInstance.makeSJP(messages[3],
                tmpTmpInstance.makeMethodSig("", messages[4], messages[0], "",
                        "", "", messages[2]), 60);
    }

    private static String xorDecode(char[] xorChars) {
        // Used cyclically by index i mod 5, so the seventh char is XORed with '('; the result is
        // interned.
        final char key[] = {'|', '(', 5, '6', 2};

        for (int i = 0; i < xorChars.length; i++) {
            xorChars[i] ^= key[i % key.length];
        }

        return new String(xorChars).intern();
    }

    private static char[] toXorChars(String str) {
        char[] result = str.toCharArray();
        // A one-char input is XORed with 2, the same value as key[4], and then with key[0] in
        // xorDecode.
        if ((result.length == 1)) {
            result[0] ^= 2;
        }
        return result;
    }
}
