/*
 * Post-upgrade rule that gives the current MDS's CP network object a CP version UID found by a
 * native query, but only when no domain migration is in progress. apply puts its arguments into a
 * CPNetworkVerUpgradeRule$AjcClosure1 and hands it to TransactionRetryAspect. The body,
 * apply_aroundBody0, calls the Spring transaction aspect's before, after-returning or
 * after-throwing, and after hooks around the work. Inside, it opens an admin session on the system
 * domain and forces audit logging. setCpVersion then reads, changes and saves the object, and a
 * finally block undoes the session and logging steps.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.AuditLogInternalSvc;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.SystemSessionManager;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.dle.aspects.CPJpaExceptionTranslatorAspect;
import com.velrino.management.dle.aspects.TransactionRetryAspect;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.mgmt_blade.coresvc.DomainManagementSvc;
import com.velrino.management.mgmt_blade.objects.CpNetworkObject;
import com.velrino.management.object_store.itf.ObjectStoreSession;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.base.itf.DomainMigrateSvcEx;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

import java.util.Arrays;
import java.util.List;

import javax.persistence.Query;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.orm.jpa.aspectj.JpaExceptionTranslatorAspect;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AbstractTransactionAspect;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

/*
 * Sets the CP version of the CP network object of the current MDS.
 */
@RunPost(phase = RunPost.RunPostPhase.POST_UPGRADE )
public class CPNetworkVerUpgradeRule implements UpgradeRulePrePost {

    private static final CPLogger s_logger;

    /**
     * All six collaborators are set only through the setters below and are used without null
     * checks along the apply path.
     */
    private DomainManagementSvc domainManagementSvc;

    private ObjectStoreSession objectStoreSession;
    private ObjectCrudSvc objectCrudSvc;
    private SystemSessionManager systemSessionManager;
    private AuditLogInternalSvc auditLogInternalSvc;
    private DomainMigrateSvcEx domainMigrateSvcEx;

    /**
     * Static description of the apply join point, built once by ajc$preClinit and joined with this
     * instance and the argument on each apply call.
     */
    private static JoinPoint.StaticPart applyStaticPart;

    // String constants are stored encoded and decoded on class load
    private static final String[] STRINGS = {decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars(""))};

    static {
        // ajc$preClinit reads STRINGS, which is ready by this point because static initializers
        // run in textual order and the STRINGS field comes before this block.
        ajc$preClinit();
        s_logger = new CPLogger( CPNetworkVerUpgradeRule.class );
    }

    /**
     * The annotation is paired with explicit calls to the transaction aspect's hooks in
     * apply_aroundBody0, which bracket the rule body.
     */
    @Transactional
    @Override
    public UpgradeRuleAction apply(UpgradeEnvironment upgradeEnvironment) {
        // The rule body runs in apply_aroundBody0 under the transaction retry aspect
        JoinPoint joinPoint = Factory.makeJP(applyStaticPart, this, this, upgradeEnvironment);
        TransactionRetryAspect retryAspect = TransactionRetryAspect.aspectOf();
        // The slot order (rule, environment, join point) must match the casts in
        // CPNetworkVerUpgradeRule$AjcClosure1.run, or run fails with a ClassCastException.
        Object[] closureState = new Object[3];
        closureState[0] = this;
        closureState[1] = upgradeEnvironment;
        closureState[2] = joinPoint;
        // The closure is linked to its join point before the retry aspect receives it, and
        // whatever aroundOperation returns is cast back to UpgradeRuleAction.
        return (UpgradeRuleAction) retryAspect.aroundOperation(((AroundClosure) new CPNetworkVerUpgradeRule$AjcClosure1(closureState))
                .linkClosureAndJoinPoint(69648));
    }

    /**
     * Starts with SKIP and switches to UPGRADE only after setCpVersion returns normally. An
     * Exception from the session, logging or update steps is caught inside, so the result stays
     * SKIP. A Throwable that escapes, such as one from the migration check, fires the
     * after-throwing hook and is rethrown. The after hook in the outer finally runs on every exit.
     */
    static final UpgradeRuleAction apply_aroundBody0(CPNetworkVerUpgradeRule rule, UpgradeEnvironment upgradeEnvironment,
            JoinPoint joinPoint) {
        try {
            UpgradeRuleAction result = UpgradeRuleAction.SKIP;
            try {
                ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                        .ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(rule,
                        applyStaticPart);

                // Nothing is done while a domain migration is in progress
                if (rule.domainMigrateSvcEx.
                        getDomainDuringMigrate() == null) {

                    // Both start as null so the finally block can tell which steps ran. If
                    // activation throws, the flag stays null and forced logging is not cancelled.
                    String sessionId = null;
                    Boolean wasDebugForceEnableClosed = null;
                    try {

                        sessionId = rule.systemSessionManager.activateAdminSession(ObjectsConstants.Domains.SYSTEM_DOMAIN);
                        // Only a returned false leads to cancelForceEnableLogsForThread in the
                        // finally. A true or null result leaves logging as it is.
                        wasDebugForceEnableClosed = rule.auditLogInternalSvc.forceEnableLogsForThread();

                        rule.setCpVersion();

                        result = UpgradeRuleAction.UPGRADE;

                    }catch (Exception e){
                        // Any Exception from the three steps above ends here, including a
                        // CpmGeneralException from setCpVersion, so apply returns SKIP instead of
                        // failing.
                        TdLog.error( STRINGS[8] );
                    }
                    finally {
                        if (wasDebugForceEnableClosed != null  &&  !wasDebugForceEnableClosed) {
                            rule.auditLogInternalSvc.cancelForceEnableLogsForThread();
                        }
                        // Runs whether or not activation succeeded, so sessionId can still be null
                        // here.
                        rule.systemSessionManager.deactivateAdminSession(sessionId);
                    }
                }
            } catch (Throwable e) {
                ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                        .ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(rule,
                        e);
                // The exception is passed on unchanged after the transaction aspect has seen it.
                throw e;
            }
            ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                    .ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(rule);
            // The after-returning hook runs only on a normal exit. A result of SKIP still counts
            // as a normal return.
            return result;
        } finally {
            ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                    .ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(rule);
        }
    }


    /**
     * Looks up the object for the current MDS id, calling getObjectsByClassAndIds with false, and
     * takes the first element. It gives that object the UID that getCpVersionUid resolves for the
     * STRINGS[2] header name and saves it through objectCrudSvc. A null list is logged and turned
     * into a CpmGeneralException. An empty list makes get(0) throw IndexOutOfBoundsException,
     * which the multi-catch does not cover, so it reaches the catch in apply_aroundBody0.
     */
    private void setCpVersion(){
        CpNetworkObject cpNetworkObject = null;
        try {
            CPUUID myUid = domainManagementSvc.getCurrentMdsId();
            List<CpNetworkObject> objects = this.objectStoreSession.getObjectsByClassAndIds(CpNetworkObject.class, Arrays.asList(myUid), false);
            if(objects == null){
                TdLog.error(STRINGS[4]);
                throw new CpmGeneralException( STRINGS[6], null,  STRINGS[1] );
            }
            cpNetworkObject = objects.get(0);

            String cpVersion = STRINGS[2];

            cpNetworkObject.setCpVersion(getCpVersionUid(cpVersion));
            this.objectCrudSvc.update(cpNetworkObject);
            TdLog.info(STRINGS[7], cpNetworkObject.getObjId(), cpVersion);

        }catch (ObjectNotFoundException | ValidationException | EntityLockException | ActionCannotBeExecutedException e) {
            // The four listed service exceptions are logged with the object id and rethrown as
            // CpmGeneralException, whose message ends with that id.
            TdLog.error(STRINGS[3],  cpNetworkObject.getObjId(), e );
            throw new CpmGeneralException( STRINGS[5], null,  STRINGS[0]+cpNetworkObject.getObjId() );
        }
    }

    /**
     * Binds headerName as positional parameter 1 of the native query in STRINGS[9] and expects
     * exactly one row holding a CPUUID. Under JPA, zero rows or several rows make getSingleResult
     * throw, and a value of another type fails the cast below.
     */
    private CPUUID getCpVersionUid(String headerName){
        Query query = this.objectStoreSession.createNativeQuery(STRINGS[9]);
        // JPA exceptions are passed to the exception translator aspects
        try {
            // The inner handler reports any Throwable to CPJpaExceptionTranslatorAspect. The outer
            // handler then reports a RuntimeException to Spring's JpaExceptionTranslatorAspect. A
            // runtime failure reaches both, in that order, and each handler rethrows what it
            // caught.
            try {
                query.setParameter(1, headerName);
            } catch (Throwable e) {
                CPJpaExceptionTranslatorAspect.aspectOf().AfterThrowing(e);
                throw e;
            }
        } catch (RuntimeException e) {
            JpaExceptionTranslatorAspect.aspectOf()
                    .ajc$afterThrowing$org_springframework_orm_jpa_aspectj_JpaExceptionTranslatorAspect$1$18a1ac9(e);
            throw e;
        }
        Object singleResult;
        try {
            // Same two-level reporting as the parameter binding above, applied to running the
            // query.
            try {
                singleResult = query.getSingleResult();
            } catch (Throwable e) {
                CPJpaExceptionTranslatorAspect.aspectOf().AfterThrowing(e);
                throw e;
            }
        } catch (RuntimeException e) {
            JpaExceptionTranslatorAspect.aspectOf()
                    .ajc$afterThrowing$org_springframework_orm_jpa_aspectj_JpaExceptionTranslatorAspect$1$18a1ac9(e);
            throw e;
        }
        CPUUID cpVersionUid = (CPUUID) singleResult;

        return cpVersionUid;
    }

    public void setDomainManagementSvc(DomainManagementSvc domainManagementSvc) {
        this.domainManagementSvc = domainManagementSvc;
    }

    public void setObjectStoreSession(ObjectStoreSession objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }

    public void setSystemSessionManager(SystemSessionManager systemSessionManager) {
        this.systemSessionManager = systemSessionManager;
    }

    public void setAuditLogInternalSvc(AuditLogInternalSvc auditLogInternalSvc) {
        this.auditLogInternalSvc = auditLogInternalSvc;
    }

    public void setDomainMigrateSvcEx(DomainMigrateSvcEx domainMigrateSvcEx) {
        this.domainMigrateSvcEx = domainMigrateSvcEx;
    }

    private static void ajc$preClinit() {
        // Builds the apply join point's static part once, from STRINGS entries and this class, so
        // that each apply call only has to add the instance and argument.
        Factory factory = new Factory(STRINGS[10], CPNetworkVerUpgradeRule.class);
        applyStaticPart = factory.makeSJP(STRINGS[15],
                factory.makeMethodSig("", STRINGS[16], STRINGS[11], STRINGS[12], STRINGS[13], "", STRINGS[14]), 39);
    }

    /**
     * Copies the string into a char array and XORs the char with 4 only when there is exactly one.
     * Because decode's key at position 0 is also 4, a single-character string comes out of decode
     * unchanged.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 4;
        }
        return chars;
    }

    /**
     * Each char is XORed in place with a key picked by its position modulo 5, and positions 0 and
     * 4 share the same key. The result is interned, so equal constants share one String instance.
     */
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 108;
                    break;
                case 3:
                    key = 104;
                    break;
                default:
                    key = 4;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
