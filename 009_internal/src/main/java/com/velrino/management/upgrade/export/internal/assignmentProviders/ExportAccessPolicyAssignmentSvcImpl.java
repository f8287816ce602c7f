/*
 * Builds an UpgradeAssignPolicyParameter tagged with the configured provider class name, inside a
 * transaction wrapped by a retry aspect. It runs a domain-scoped named query over rulebase rows
 * and resolves each row's parent rule. The public method puts its arguments into a closure and
 * hands it to TransactionRetryAspect. The closure calls the static body, which surrounds the work
 * with the Spring transaction aspect's before, after-returning, after-throwing and after advice. A
 * static table, filled when the class loads, supplies the query name, the log and error texts and
 * the join-point signature strings; the static initializer then builds the join-point static part
 * that every call uses.
 */
package com.velrino.management.upgrade.export.internal.assignmentProviders;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.dle.aspects.TransactionRetryAspect;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.itf.ExportGlobalDomainAssignmentSvc;
import com.velrino.management.upgrade.objects.GlobalDomainAssignmentExtraDataInput;
import com.velrino.management.upgrade.objects.UpgradeAssignGlobalDomainParameter;
import com.velrino.management.upgrade.objects.UpgradeAssignPolicyParameter;
import com.velrino.objects.rulebase.RulebaseRule;

import java.util.HashMap;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.JoinPoint.StaticPart;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AbstractTransactionAspect;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

/**
 * Export global-domain assignment service that resolves the parent rules of access-policy rules
 * into an <code>UpgradeAssignPolicyParameter</code>.
 */
public class ExportAccessPolicyAssignmentSvcImpl implements ExportGlobalDomainAssignmentSvc
{
    /**
     * Set through the setter; it must be set before getUpgradeAssignGlobalDomainParameter runs, or
     * the query call throws NullPointerException.
     */
    private VersionIndependentInterface versionIndependentInterface;
    /**
     * Passed to each UpgradeAssignPolicyParameter the body builds; it stays null if the setter is
     * never called.
     */
    private String globalDomainAssignmentProviderClass;

    public String getGlobalDomainAssignmentProviderClass()
    {
        return globalDomainAssignmentProviderClass;
    }

    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface)
    {
        this.versionIndependentInterface = versionIndependentInterface;
    }

    public void setGlobalDomainAssignmentProviderClass(String globalDomainAssignmentProviderClass)
    {
        this.globalDomainAssignmentProviderClass = globalDomainAssignmentProviderClass;
    }

    /**
     * Field initializers and static blocks run in textual order, so this table is filled before
     * ajc$preClinit reads it. joinPointStaticPart is declared further down with no initializer, so
     * the value set in ajc$preClinit is kept.
     */
    private static final String[] encodedStrings={
        decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars(""))};static{ajc$preClinit();}

    // Single-character strings get an extra XOR on their only character
    private static char[] toXorChars(String encodedString)
    {
        // toCharArray returns a new array, so the in-place changes here and in decodeString leave
        // the input string unchanged.
        char[] encodedToChars = encodedString.toCharArray();
        // decodeString later applies its cyclic key to this array as well, so the only character
        // of a length-one string is XORed twice.
        if (encodedToChars.length == 1)
            encodedToChars[0] = (char) (encodedToChars[0] ^ '$');
        return encodedToChars;
    }

    // XORs each character with a key cycling over five values
    private static String decodeString(char[] toDecodeChars)
    {
        for (int i = 0, n = toDecodeChars.length; i < n; i++)
        {
            // Every case overwrites this starting value, because i % 5 is always between 0 and 4
            // for non-negative i.
            int xorVal = '$';
            switch (i % 5)
            {
                case 0:
                    xorVal = '$' ^ 34;
                    break;
                case 1:
                    xorVal = '$' ^ 34;
                    break;
                case 2:
                    xorVal = '$' ^ 27;
                    break;
                case 3:
                    xorVal = '$' ^ 76;
                    break;
                case 4:
                    xorVal = '$';
                    break;
            }
            // Each character is changed in place; for example, index 7 uses the case 2 key,
            // because 7 % 5 is 2.
            toDecodeChars[i] = (char)(toDecodeChars[i] ^ xorVal);
        }

        // intern returns the pooled instance, so equal decoded strings share one object.
        String toDecode = new String(toDecodeChars).intern();
        return toDecode;
    }

    /**
     * The outer finally runs the after advice whether the body returns or throws.
     */
    static final /* synthetic */ UpgradeAssignGlobalDomainParameter getUpgradeAssignGlobalDomainParameter_aroundBody0(
            ExportAccessPolicyAssignmentSvcImpl ajc$this, GlobalDomainAssignmentExtraDataInput extraSnapshotData, JoinPoint ajc$tjp_2) {
        try{
            UpgradeAssignPolicyParameter parameter;
            try{
                ((AbstractTransactionAspect)AnnotationTransactionAspect.aspectOf()).ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(ajc$this,joinPointStaticPart);
                parameter = new UpgradeAssignPolicyParameter(ajc$this.globalDomainAssignmentProviderClass);
                Iterable rulebaseSelectCursor=null;
                try{
                    // The named query gets an empty parameter map.
                    HashMap params=new HashMap();
                    rulebaseSelectCursor=(Iterable<Object[]>) ajc$this.versionIndependentInterface.buildNamedQueryByDomainAndReturnCursor(Object[].class,encodedStrings[2],params,true);
                    for(;rulebaseSelectCursor.iterator().hasNext();){
                        Object[] row=(Object[])rulebaseSelectCursor.iterator().next();
                        // Each row holds, in order, the rule UID, section UID, parent rule UID and
                        // rulebase UID.
                        CPUUID ruleUid=(CPUUID)row[0];
                        CPUUID sectionUid=(CPUUID)row[1];
                        CPUUID parentRuleUid=(CPUUID)row[2];
                        CPUUID rulebaseUid=(CPUUID)row[3];
                        RulebaseRule parent=null;
                        try{
                            // The parent is looked up inside its own rulebase. A missing parent
                            // stops the whole export instead of skipping the row.
                            parent=(RulebaseRule)ajc$this.versionIndependentInterface.getRulebaseEntity(rulebaseUid,parentRuleUid);
                        } catch(ObjectNotFoundException e){
                            TdLog.error(encodedStrings[3],parentRuleUid,e);
                            // This exception reaches the catch of Throwable below, which runs the
                            // transaction aspect's after-throwing advice.
                            throw new CpmGeneralException(encodedStrings[0],null,encodedStrings[1]);
                        }
                        parameter.addResolvedParentRule(ruleUid,sectionUid,parent);
                    }
                }finally{
                    // The cursor is still null if the query call itself threw, so there is nothing
                    // to close.
                    if(rulebaseSelectCursor!=null){
                        ajc$this.versionIndependentInterface.closeCursor(rulebaseSelectCursor);
                    }
                }
            } catch(Throwable throwable){
                ((AbstractTransactionAspect)AnnotationTransactionAspect.aspectOf()).ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(ajc$this,throwable);
                // The same exception is rethrown after the advice, so callers see the original
                // failure.
                throw throwable;
            }
            ((AbstractTransactionAspect)AnnotationTransactionAspect.aspectOf()).ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(ajc$this);
            return parameter;
        }finally{
            ((AbstractTransactionAspect)AnnotationTransactionAspect.aspectOf()).ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(ajc$this);
        }
    }

    private static /* synthetic */    void ajc$preClinit(){
        // The string arguments that describe the method signature come from the decoded table.
        Factory factory=new Factory(encodedStrings[6],ExportAccessPolicyAssignmentSvcImpl.class);
        joinPointStaticPart=
        factory.makeSJP(encodedStrings[10],factory.makeMethodSig("",encodedStrings[4],encodedStrings[9],encodedStrings[7],encodedStrings[5],"",encodedStrings[8]),37);
    }

    /**
     * Set once during static initialization and shared by every call when it builds its join
     * point.
     */
    private static StaticPart joinPointStaticPart;

    @Transactional
    public UpgradeAssignGlobalDomainParameter getUpgradeAssignGlobalDomainParameter(GlobalDomainAssignmentExtraDataInput extraSnapshotData) {
        // The order here must match what the closure's run method reads back: instance, input,
        // join point.
        Object[] arrayOfObject=new Object[3];
        arrayOfObject[0]=this;
        arrayOfObject[1]=extraSnapshotData;
        JoinPoint joinPoint=Factory.makeJP(joinPointStaticPart,this,this,extraSnapshotData);
        arrayOfObject[2]=joinPoint;
        // The retry aspect's around advice receives the closure and runs the transactional body
        // through it; its result is cast back to the interface return type.
        return (UpgradeAssignGlobalDomainParameter)(((TransactionRetryAspect)TransactionRetryAspect.aspectOf()).aroundOperation(new ExportAccessPolicyAssignmentSvcImpl$AjcClosure1(arrayOfObject).linkClosureAndJoinPoint(69648)));
    }
}
