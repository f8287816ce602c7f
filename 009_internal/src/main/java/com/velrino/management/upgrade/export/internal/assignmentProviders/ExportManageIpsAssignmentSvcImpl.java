/*
 * Builds the parameter that carries the manage-IPs provider class for the global domain export.
 * The public method hands a closure to the transaction retry aspect. The closure calls the static
 * body, which runs between the Spring transaction aspect's before and after advice and returns a
 * new UpgradeAssignManageIpsParameter. STRINGS must be filled before the static block, which
 * builds the join-point static part from it.
 */
package com.velrino.management.upgrade.export.internal.assignmentProviders;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.dle.aspects.TransactionRetryAspect;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.itf.ExportGlobalDomainAssignmentSvc;
import com.velrino.management.upgrade.objects.GlobalDomainAssignmentExtraDataInput;
import com.velrino.management.upgrade.objects.UpgradeAssignGlobalDomainParameter;
import com.velrino.management.upgrade.objects.UpgradeAssignManageIpsParameter;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AbstractTransactionAspect;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

public class ExportManageIpsAssignmentSvcImpl implements ExportGlobalDomainAssignmentSvc
{
    private VersionIndependentInterface versionIndependentInterface;
    private String globalDomainAssignmentProviderClass;

    /**
     * Set once by ajc$preClinit and shared by each join point and by the transaction aspect's
     * before advice.
     */
    private static JoinPoint.StaticPart joinPointStaticPart;

    /**
     * Filled at class load by passing each literal through toChars and then decode. Entries are
     * used only by index: one for a log message, the rest for join-point signature parts.
     */
    private static final String[] STRINGS = {decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};

    static
    {
        // Runs after STRINGS is set, because ajc$preClinit reads entries 1 to 7 and static
        // initializers run in textual order.
        ajc$preClinit();
    }

    /**
     * Get upgradeAssignManageIpsParameter
     */
    @Transactional
    @Override
    public UpgradeAssignGlobalDomainParameter getUpgradeAssignGlobalDomainParameter(
            GlobalDomainAssignmentExtraDataInput globalDomainAssignmentExtraDataInput)
    {
        // Run the body through the transaction retry aspect
        JoinPoint joinPoint = Factory.makeJP(joinPointStaticPart, this, this, globalDomainAssignmentExtraDataInput);
        // The closure state holds this, the input and the join point in the order the closure's
        // run method reads them back; the around advice decides when the body runs.
        TransactionRetryAspect retryAspect = TransactionRetryAspect.aspectOf();
        Object[] closureState = new Object[3];
        closureState[0] = this;
        closureState[1] = globalDomainAssignmentExtraDataInput;
        closureState[2] = joinPoint;
        return (UpgradeAssignGlobalDomainParameter) retryAspect.aroundOperation(
                new ExportManageIpsAssignmentSvcImpl$AjcClosure1(closureState).linkClosureAndJoinPoint(69648));
    }

    /**
     * @return the globalDomainAssignmentProviderClass
     */
    @Override
    public String getGlobalDomainAssignmentProviderClass()
    {
        return globalDomainAssignmentProviderClass;
    }

    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface)
    {
        this.versionIndependentInterface = versionIndependentInterface;
    }

    /**
     * @param globalDomainAssignmentProviderClass the globalDomainAssignmentProviderClass to set
     */
    public void setGlobalDomainAssignmentProviderClass(String globalDomainAssignmentProviderClass)
    {
        this.globalDomainAssignmentProviderClass = globalDomainAssignmentProviderClass;
    }

    /*
     * Body of getUpgradeAssignGlobalDomainParameter(), wrapped in the transaction aspect hooks.
     * No query is made; the parameter only carries the provider class.
     */
    static final UpgradeAssignGlobalDomainParameter getUpgradeAssignGlobalDomainParameter_aroundBody0(
            ExportManageIpsAssignmentSvcImpl service,
            GlobalDomainAssignmentExtraDataInput globalDomainAssignmentExtraDataInput, JoinPoint joinPoint)
    {
        // The before advice runs first. afterThrowing sees any Throwable before it is rethrown.
        // afterReturning runs only on success, and the finally block always runs the after advice.
        try
        {
            UpgradeAssignManageIpsParameter upgradeAssignManageIpsParameter;
            try
            {
                ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                        .ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(service,
                        joinPointStaticPart);
                // A null input fails here with NullPointerException, which then passes through
                // afterThrowing.
                globalDomainAssignmentExtraDataInput.getLocalDomainId();
                globalDomainAssignmentExtraDataInput.getLocalWorkSession();
                TdLog.info(STRINGS[0]);

                // The provider class is whatever the setter last stored, or null if it was never
                // called.
                upgradeAssignManageIpsParameter = new UpgradeAssignManageIpsParameter(
                        service.globalDomainAssignmentProviderClass);
            }
            catch (Throwable e)
            {
                ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                        .ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(service,
                        e);
                throw e;
            }
            ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                    .ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(service);
            return upgradeAssignManageIpsParameter;
        }
        finally
        {
            ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                    .ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(service);
        }
    }

    private static void ajc$preClinit()
    {
        Factory factory = new Factory(STRINGS[1], ExportManageIpsAssignmentSvcImpl.class);
        // Passes STRINGS entries 1 to 7 into the factory and signature, so all of them must be set
        // by then.
        joinPointStaticPart = factory.makeSJP(STRINGS[6],
                factory.makeMethodSig("", STRINGS[2], STRINGS[4], STRINGS[5], STRINGS[7], "", STRINGS[3]), 42);
    }

    private static char[] toChars(String s)
    {
        char[] chars = s.toCharArray();
        // Only a one-character literal changes, by XOR with 0x5d; other lengths pass through as
        // plain char arrays.
        if (chars.length == 1)
        {
            chars[0] ^= 0x5d;
        }
        return chars;
    }

    private static String decode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            // The key repeats with the position modulo 5. For example, index 6 gives 6 % 5 = 1 and
            // key 62. XOR with the same key again restores the character.
            switch (i % 5)
            {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 62;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 93;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }
}
