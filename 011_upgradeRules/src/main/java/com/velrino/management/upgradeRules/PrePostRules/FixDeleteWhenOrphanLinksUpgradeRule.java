/*
 * Post-revision rule that runs one native query bound to the current domain inside three layers of
 * AspectJ advice, which are called explicitly. apply logs a message and calls
 * fixDeleteWhenOrphanLinks, which gives a closure to the transaction retry aspect. That closure's
 * body gives a second closure to the operation sync aspect, and that closure's body opens the
 * Spring transaction and executes the query. The static join point ajc$tjp_0 is built once at
 * class load and shared by every call, and objectStoreSession must be set through its setter
 * before apply runs.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.annotations.SyncWriteOperation;
import com.velrino.management.dle.aspects.CPJpaExceptionTranslatorAspect;
import com.velrino.management.dle.aspects.OperationSyncAspect;
import com.velrino.management.dle.aspects.TransactionRetryAspect;
import com.velrino.management.object_store.itf.ObjectStoreSession;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

import javax.persistence.Query;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.orm.jpa.aspectj.JpaExceptionTranslatorAspect;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

@RunPost(phase = RunPost.RunPostPhase.POST_REVISION)
public class FixDeleteWhenOrphanLinksUpgradeRule implements UpgradeRulePrePost {

    private ObjectStoreSession objectStoreSession;

    /**
     * Static join point for fixDeleteWhenOrphanLinks, set by ajc$preClinit and passed both to
     * Factory.makeJP and to the transaction aspect's before advice.
     */
    private static JoinPoint.StaticPart ajc$tjp_0;

    /**
     * Decoded once at class load. Static initializers run in source order, so this array must stay
     * above the static block, or ajc$preClinit would read it as null.
     */
    private static final String[] encodedStrings = {xorDecodeString(xorToChars("")), xorDecodeString(xorToChars("")), xorDecodeString(xorToChars("")), xorDecodeString(xorToChars("")), xorDecodeString(xorToChars("")), xorDecodeString(xorToChars("")), xorDecodeString(xorToChars("")), xorDecodeString(xorToChars("")), xorDecodeString(xorToChars(""))};

    static {
        ajc$preClinit();
    }

    @Override
    public UpgradeRuleAction apply(UpgradeEnvironment upgradeEnvironment) {
        TdLog.info(encodedStrings[1]);
        // apply returns UPGRADE only when the whole advice chain completes; any exception from the
        // query propagates out of apply.
        fixDeleteWhenOrphanLinks(upgradeEnvironment);
        return UpgradeRuleAction.UPGRADE;
    }

    @Transactional
    @SyncWriteOperation
    private void fixDeleteWhenOrphanLinks(UpgradeEnvironment upgradeEnvironment) {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_0, this, this, upgradeEnvironment);
        // Retry advice is the outermost layer, so each retry attempt re-enters the sync and
        // transaction layers through closure 3. The order of this state array must match the casts
        // in that closure's run method.
        TransactionRetryAspect.aspectOf().aroundOperation(new FixDeleteWhenOrphanLinksUpgradeRule$AjcClosure3(new Object[]{this, upgradeEnvironment, joinPoint}).linkClosureAndJoinPoint(69648));
    }

    public void setObjectStoreSession(ObjectStoreSession objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    // Runs the native query for the current domain inside the woven transaction and JPA exception-translation advice
    static final void fixDeleteWhenOrphanLinks_aroundBody0(FixDeleteWhenOrphanLinksUpgradeRule rule, UpgradeEnvironment upgradeEnvironment, JoinPoint joinPoint) {
        try {
            try {
                // The transaction begins before the query is created, so parameter binding and
                // execution both run inside it.
                AnnotationTransactionAspect.aspectOf().ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(rule, ajc$tjp_0);
                Query query = rule.objectStoreSession.createNativeQuery(encodedStrings[0]);
                CPUUID currDomain = upgradeEnvironment.getCurrDomain();
                try {
                    try {
                        query.setParameter(1, currDomain);
                    } catch (Throwable e) {
                        // Every Throwable goes to the product translator first. A RuntimeException
                        // then also goes to Spring's translator in the outer catch before it is
                        // rethrown unchanged.
                        CPJpaExceptionTranslatorAspect.aspectOf().AfterThrowing(e);
                        throw e;
                    }
                } catch (RuntimeException e) {
                    JpaExceptionTranslatorAspect.aspectOf().ajc$afterThrowing$org_springframework_orm_jpa_aspectj_JpaExceptionTranslatorAspect$1$18a1ac9(e);
                    throw e;
                }
                try {
                    try {
                        // The result is discarded. JPA getSingleResult throws NoResultException
                        // when there is no row and NonUniqueResultException when there are
                        // several, and either one reaches the transaction's afterThrowing advice
                        // below.
                        query.getSingleResult();
                    } catch (Throwable e) {
                        CPJpaExceptionTranslatorAspect.aspectOf().AfterThrowing(e);
                        throw e;
                    }
                } catch (RuntimeException e) {
                    JpaExceptionTranslatorAspect.aspectOf().ajc$afterThrowing$org_springframework_orm_jpa_aspectj_JpaExceptionTranslatorAspect$1$18a1ac9(e);
                    throw e;
                }
            } catch (Throwable e) {
                AnnotationTransactionAspect.aspectOf().ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(rule, e);
                throw e;
            }
            AnnotationTransactionAspect.aspectOf().ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(rule);
        } finally {
            // Runs on every path, after either the returning advice or the throwing advice.
            AnnotationTransactionAspect.aspectOf().ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(rule);
        }
    }

    // Wraps the transactional body in the operation sync advice
    static final void fixDeleteWhenOrphanLinks_aroundBody2(FixDeleteWhenOrphanLinksUpgradeRule rule, UpgradeEnvironment upgradeEnvironment, JoinPoint joinPoint) {
        // Sync advice sits between retry and transaction, so it runs once per retry attempt,
        // around each new transaction.
        OperationSyncAspect.aspectOf().aroundRequiredForPublishOperation(new FixDeleteWhenOrphanLinksUpgradeRule$AjcClosure1(new Object[]{rule, upgradeEnvironment, joinPoint}).linkClosureAndJoinPoint(69648));
    }

    private static void ajc$preClinit() {
        // Called from the static block before any instance exists, so every encodedStrings entry
        // it reads must already be decoded.
        Factory factory = new Factory(encodedStrings[7], FixDeleteWhenOrphanLinksUpgradeRule.class);
        ajc$tjp_0 = factory.makeSJP(encodedStrings[5], factory.makeMethodSig("", encodedStrings[8], encodedStrings[2], encodedStrings[6], encodedStrings[4], "", encodedStrings[3]), 36);
    }

    // Strings shorter than two characters get an extra XOR on their first character
    private static char[] xorToChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x55;
        }
        return chars;
    }

    // Reverses the XOR masking with a repeating five-key cycle
    private static String xorDecodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends on the position modulo 5, so index 0 and index 5 share the first key
            // and index 7 uses the third.
            switch (i % 5) {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 98;
                    break;
                default:
                    key = 85;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
