/*
 * Marks cluster objects of the current domain as installed and then re-initializes their
 * interfaces from CPMI, as a post-domain upgrade step that runs after
 * DomainServerForSystemDomainUpgradeRule. apply returns SKIP for the four domains in
 * skippedDomains and otherwise calls reinitializeInterfacesFromCpmi. That method runs
 * reinitializeInterfacesBody through TransactionRetryAspect's around advice, and the body is
 * bracketed by the AnnotationTransactionAspect advice calls. The body runs one query, keeps only
 * results whose domain is the current one, updates each to INSTALLED and passes all their ids to
 * executeCommandSvc in a single call. Failures of single updates and of that call are logged, and
 * the body still returns UPGRADE.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.data_structures.Fwset;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.cdm.dle.ExecuteCommandSvc;
import com.velrino.management.cdm.utils.DBQueryProvider;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ngm_api.SerializationContext;
import com.velrino.management.dle.aspects.TransactionRetryAspect;
import com.velrino.management.dle.queries.DleQueryParamBase;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.DleObjectDeref;
import com.velrino.objects.classes.CpmiObjectCkpInt;
import com.velrino.objects.enums.EnumInstallationStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

/**
 * Re-initializes the interfaces of the queried objects of the current domain
 * from CPMI and marks those objects as installed.
 */
@RunAfter(types = {DomainServerForSystemDomainUpgradeRule.class})
@RunPost(phase = RunPost.RunPostPhase.POST_DOMAIN)
public class ClusterInitFixUpgradeRule implements UpgradeRulePrePost
{
    // Must be injected through setObjectCrudSvc before apply runs, because
    // ChangeObjectStateInstalled uses it for every matching object.
    private ObjectCrudSvc objectCrudSvc;
    private ExecuteCommandSvc executeCommandSvc;

    // An anonymous HashSet subclass whose instance initializer adds the four domain ids;
    // domainIsRelevant returns false only for these ids.
    private Set<CPUUID> skippedDomains = new HashSet<CPUUID>()
    {
        {
            add(ObjectsConstants.Domains.IPS_DOMAIN);
            add(ObjectsConstants.Domains.SYSTEM_DOMAIN);
            add(ObjectsConstants.Domains.APPI_DOMAIN);
            add(ObjectsConstants.Domains.LOG_DOMAIN);
        }
    };

    /**
     * check if we should run this upgrade rule on this domain
     */
    private boolean domainIsRelevant(CPUUID currentDomainId)
    {
        return !skippedDomains.contains(currentDomainId);
    }

    public ExecuteCommandSvc getExecuteCommandSvc()
    {
        return executeCommandSvc;
    }

    public void setExecuteCommandSvc(ExecuteCommandSvc executeCommandSvc)
    {
        this.executeCommandSvc = executeCommandSvc;
    }

    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc)
    {
        this.objectCrudSvc = objectCrudSvc;
    }

    @Override 
    public UpgradeRuleAction apply(UpgradeEnvironment upgradeEnv)
    {
        if(!domainIsRelevant(upgradeEnv.getCurrDomain()))
        {
            TdLog.debug(messages[0] + upgradeEnv.getCurrDomain().toString());
            return UpgradeRuleAction.SKIP;
        }
        
        return reinitializeInterfacesFromCpmi(upgradeEnv);
    }
        
    @Transactional
    private UpgradeRuleAction reinitializeInterfacesFromCpmi(final UpgradeEnvironment upgradeEnv) {
        // The join point uses this rule as both the this and the target object, with upgradeEnv as
        // its only argument; it travels in the closure state so the body receives it.
        JoinPoint thisJoinPoint = Factory.makeJP(reinitJoinPoint, this, this, upgradeEnv);
        
        // the woven body runs inside the transaction retry aspect
        return (UpgradeRuleAction) TransactionRetryAspect.aspectOf().aroundOperation(new AroundClosure(new Object[]{this, upgradeEnv, thisJoinPoint})
        {
            public Object run(Object[] args)
            {
                // state holds the constructor array in order (rule, environment, join point); the
                // args parameter is not read.
                Object[] closureState = state;
                return ClusterInitFixUpgradeRule.reinitializeInterfacesBody((ClusterInitFixUpgradeRule)closureState[0], (UpgradeEnvironment)closureState[1], (JoinPoint) closureState[2]);
            }
        }.linkClosureAndJoinPoint(0x11010));
    }

    // Failures in update are caught and logged, so one failing object does not stop the loop in
    // reinitializeInterfacesBody.
    private void ChangeObjectStateInstalled(DleObjectDeref dleObject)
    {
        TdLog.debug(messages[7]);
        // The deserialized object must be a CpmiObjectCkpInt; this line is outside the try, so an
        // exception here reaches the body's Throwable handler and is rethrown.
        CpmiObjectCkpInt cpmiObj = (CpmiObjectCkpInt) SerializationContext.fromFwset(Fwset.fromString(dleObject.getFwset()));
        cpmiObj.setCdmModule(EnumInstallationStatus.INSTALLED);

        try 
        {
            TdLog.debug(messages[8] + cpmiObj.getObjId());
            objectCrudSvc.update((DleObject) cpmiObj);
        } 
        catch (Exception e) 
        {
            TdLog.error(messages[6], e);
        }
    }
    
    // Static, so the rule instance comes in explicitly. The transaction before-advice runs first;
    // afterThrowing runs for any Throwable before it is rethrown; afterReturning runs only on
    // normal completion; the after-advice in finally runs in both cases.
    final static UpgradeRuleAction reinitializeInterfacesBody(ClusterInitFixUpgradeRule object, UpgradeEnvironment upgradeEnv, JoinPoint thisJoinPoint) 
    {
        try {
            UpgradeRuleAction action;
            try {
                AnnotationTransactionAspect.aspectOf().ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(object, reinitJoinPoint);

                TdLog.info(messages[5] + upgradeEnv.getCurrDomain().toString());
                // The query takes no parameters, and its id comes from messages[3].
                List<DleObjectDeref> dleObjects = (List<DleObjectDeref>) DBQueryProvider.runQuery(messages[3], new DleQueryParamBase[0]);

                if (dleObjects != null) {
                    List<CPUUID> clusterObjIds = new ArrayList<CPUUID>();

                    for (DleObjectDeref dleObject : dleObjects) {

                        // Results from other domains are ignored. For example, with three results
                        // of which two are in the current domain, there are two updates, and a
                        // list of two ids is passed on.
                        if (dleObject.getDomainId().equals(upgradeEnv.getCurrDomain())) {
                            clusterObjIds.add(dleObject.getObjId());
                            object.ChangeObjectStateInstalled(dleObject);
                        }  
                    }

                    try {
                        TdLog.debug(messages[2]);
                        // Called once with the whole list, even when it is empty because no result
                        // matched the current domain.
                        object.executeCommandSvc.reinitializeInterfacesFromCpmi(clusterObjIds);
                    } catch (Exception e) {
                        TdLog.error(messages[4], e);
                    }
                } else {
                    TdLog.debug(messages[1] + upgradeEnv.getCurrDomain().toString());
                }

                // Reached after a null query result and after a logged reinit failure alike.
                action = UpgradeRuleAction.UPGRADE;
            } catch (Throwable throwable) {
                AnnotationTransactionAspect.aspectOf().ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(object, throwable);
                throw throwable;
            }
            AnnotationTransactionAspect.aspectOf().ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(object);
            return action;
        } finally {
            AnnotationTransactionAspect.aspectOf().ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(object);
        }
    }

    // Reads entries of messages, so it must run after that array is built; the static block that
    // calls it comes after the messages declaration.
    private static void initJoinPoints() {
        Factory factory = new Factory(messages[11], ClusterInitFixUpgradeRule.class);

        // The signature parts are entries of messages.
        reinitJoinPoint = factory.makeSJP(messages[13], factory.makeMethodSig("", messages[15], messages[12], messages[14], messages[9], "", messages[10]), 79);
    }


    // Only a string of exactly one character is changed, by XOR with 0x40; longer or empty strings
    // come back unchanged.
    private static char[] encodeChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x40);
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        int i = 0;
        // Each character is XORed with a key chosen by its index mod 5: 50, 36, 5, 41, 64. For
        // example, index 7 gives 7 % 5 = 2 and key 5.
        for (int j = chars.length; j > i; i++) {
            char c = chars[i];
            int k;
            switch (i % 5) {
                case 0:
                    k = 50;break;
                case 1:
                    k = 36;break;
                case 2:
                    k = 5;break;
                case 3:
                    k = 41;break;
                default:
                    k = 64;
            }
            chars[i] = (char) (c ^ k);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

    // Declared without an initializer, so the value set from the static block is not overwritten;
    // all instances share it.
    private static JoinPoint.StaticPart reinitJoinPoint;

    // Each entry goes through encodeChars and then decodeString during class initialization. The
    // entries serve as log texts, the query id and the join-point signature parts.
    private static final String[] messages = {decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars(""))};

    static {
        initJoinPoints();
    }
}
