/*
 * Builds the policy assignment parameter for a global-domain export. It runs a domain-scoped named
 * query whose rows each hold a threat rule id, a domain id, a layer id and a rule id. For each row
 * it loads the rule from its layer and records it on the parameter as the threat rule's resolved
 * parent. The data-access interface and the provider class name come in through setters and must
 * be set before the method runs. The query cursor is closed in a finally block even when a lookup
 * fails.
 */
package com.velrino.management.upgrade.export.internal.assignmentProviders;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.itf.ExportGlobalDomainAssignmentSvc;
import com.velrino.management.upgrade.objects.GlobalDomainAssignmentExtraDataInput;
import com.velrino.management.upgrade.objects.UpgradeAssignGlobalDomainParameter;
import com.velrino.management.upgrade.objects.UpgradeAssignPolicyParameter;
import com.velrino.objects.rulebase.RulebaseRule;

import java.util.HashMap;
import java.util.Map;

import org.springframework.transaction.annotation.Transactional;

public class ExportThreatPolicyAssignmentSvcImpl implements ExportGlobalDomainAssignmentSvc {

    /**
     * Data access used both to open the query cursor and to load each parent rule.
     */
    private VersionIndependentInterface versionIndependentInterface;
    /**
     * Passed into every parameter this service builds; it stays null if the setter is never
     * called.
     */
    private String globalDomainAssignmentProviderClass;
    /**
     * Entries are built once at class load by toChars then decode, and are used by index as the
     * query name, log message and exception arguments.
     */
    private static final String[] STRINGS = {decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};

    /**
     * Under Spring's transaction handling, the cursor and every parent-rule lookup run inside one
     * transaction when the method is called through a Spring proxy.
     */
    @Override
	@Transactional
	public UpgradeAssignGlobalDomainParameter getUpgradeAssignGlobalDomainParameter(GlobalDomainAssignmentExtraDataInput globalDomainAssignmentExtraDataInput) {
		
    	UpgradeAssignPolicyParameter upgradeAssignPolicyParameter = new UpgradeAssignPolicyParameter(globalDomainAssignmentProviderClass);
	    
	    // Map each threat rule to its resolved parent rule
	    Map<String, Object> params = new HashMap<String, Object>();
	    // Starts as null so the finally block closes the cursor only if the query actually
	    // returned one.
	    Iterable<Object[]> objectIterator = null;
	    try {
	        // The parameter map is empty, so the named query gets no bind values beyond what the
	        // domain scoping adds.
	        objectIterator = versionIndependentInterface.buildNamedQueryByDomainAndReturnCursor(Object[].class, STRINGS[9], params, true);
	        while (objectIterator.iterator().hasNext()) {
				Object[] object = objectIterator.iterator().next();
				// Column positions 0 to 3 must match the query's select list; a column of another
				// type fails here with ClassCastException.
				CPUUID threatRuleId = (CPUUID)object[0];
				CPUUID domainId = (CPUUID)object[1];
				CPUUID layerId = (CPUUID)object[2];
				CPUUID ruleId = (CPUUID)object[3];
				
				RulebaseRule parentRule = null;
				try {
					parentRule = (RulebaseRule)versionIndependentInterface.getRulebaseEntity(ruleId, layerId);
				} catch (ObjectNotFoundException e) {
					// A missing rule is logged with its layer id and ends the whole build, so a
					// partly filled parameter is never returned.
					TdLog.error(STRINGS[7], layerId, e);
					throw new CpmGeneralException(STRINGS[10], null, STRINGS[8]);
				}
				upgradeAssignPolicyParameter.addResolvedParentRule(threatRuleId, domainId, parentRule);
	        }
		} finally {
			if (objectIterator != null) {
				versionIndependentInterface.closeCursor(objectIterator);
			}
		}
		
		return upgradeAssignPolicyParameter;
	}

    public String getGlobalDomainAssignmentProviderClass() {
        return globalDomainAssignmentProviderClass;
    }

	public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
		this.versionIndependentInterface = versionIndependentInterface;
	}

	public void setGlobalDomainAssignmentProviderClass(String globalDomainAssignmentProviderClass) {
		this.globalDomainAssignmentProviderClass = globalDomainAssignmentProviderClass;
	}

    /**
     * Only a one-character string gets this extra XOR before decode; longer and empty strings pass
     * through unchanged, and decode then rewrites the array in place.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x6b;
        }
        return chars;
    }

    // XOR-decodes the string table with a five-value rolling key
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 107;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the JVM's shared String instance for equal contents.
        return new String(chars).intern();
    }
}
