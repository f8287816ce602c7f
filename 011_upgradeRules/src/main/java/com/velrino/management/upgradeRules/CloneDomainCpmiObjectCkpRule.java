/*
 * Upgrade rule for SIC objects that changes anything only during a clone-domain migration;
 * otherwise it returns UPGRADE with the object untouched. The object whose id matches the
 * system-domain id computed from the primary domain server's legacy server keeps its name, but its
 * certificates and NAT valid addresses are emptied. Objects in the target domain lose their SIC
 * name, certificates, IP addresses, interfaces and NAT valid addresses, and get a new connection
 * state; four types also get the target domain name appended to their name. setDomainMigrateSvc
 * must be called before apply, and RunBefore orders this rule ahead of
 * PartiallyUpgradedCpmiObjectCkpIntForSystemDomainRule.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.dlecommon.CmaUtils;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RunBefore;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.CpmiClusterMemberInt;
import com.velrino.objects.classes.CpmiObjectCkpInt;
import com.velrino.objects.classes.CpmiObjectWithCertificatesInt;
import com.velrino.objects.classes.CpmiObjectWithInterfacesInt;
import com.velrino.objects.classes.CpmiObjectWithIpaddrInt;
import com.velrino.objects.classes.CpmiObjectWithNatInt;
import com.velrino.objects.classes.CpmiOpsecApplicationInt;
import com.velrino.objects.classes.CpmiRoboGatewayCpClusterMemberInt;
import com.velrino.objects.classes.CpmiSicObjectInt;
import com.velrino.objects.classes.dummy.CpmiNat;
import com.google.common.base.Strings;

import java.util.ArrayList;

@Infrastructure
@RunBefore(types = PartiallyUpgradedCpmiObjectCkpIntForSystemDomainRule.class)
public class CloneDomainCpmiObjectCkpRule implements UpgradeRule {

    private static final CPLogger logger = new CPLogger(CloneDomainCpmiObjectCkpRule.class);
    /**
     * Injected through setDomainMigrateSvc; apply dereferences it on its first line, so using the
     * rule without the setter throws NullPointerException.
     */
    private DomainMigrateSvc migrateSvc;
    /**
     * Built once at class load. apply and emptyNatAddr refer to entries by index, and index 4 is
     * also stored as the connection state, so reordering entries changes both the log output and
     * the stored data.
     */
    private static final String[] messages = {
    	unmaskString(toXorChars("")),
    	unmaskString(toXorChars("")),
    	unmaskString(toXorChars("")),
    	unmaskString(toXorChars("")),
    	unmaskString(toXorChars("")),
    	unmaskString(toXorChars("")),
    	unmaskString(toXorChars("")),
    	unmaskString(toXorChars("")),
    	unmaskString(toXorChars("")),
    	unmaskString(toXorChars("")),
    };

    @Override
    public UpgradeRuleAction apply(Object obj, UpgradeEnvironment environment) {
        // Not clone domain - exiting rule
    	if(!this.migrateSvc.isCloneDomain()) {
    		// Returning UPGRADE here keeps the object as it is, without reaching any of the casts
    		// below.
    		return UpgradeRuleAction.UPGRADE;
    	}
    	
    	// Getting the primary domain server from migrate SVC
    	DomainServer primaryDomainServer = migrateSvc.getPrimaryDomainServer();

    	// Every object is cast to CpmiSicObjectInt, which matches appliesTo.
    	CpmiSicObjectInt csoi = (CpmiSicObjectInt) obj;
    	// Check if pre upgrade gw is system domain gw
    	if (CmaUtils.calcCmaObjIdFromSystemaObjId(primaryDomainServer.getLegacyServer()).equals(csoi.getObjId())){

    		// System domain
    		TdLog.info(logger, messages[3]);

    		// This second cast assumes the system-domain object is a CpmiObjectCkpInt; a SIC
    		// object of another type with the same id would throw ClassCastException.
    		CpmiObjectCkpInt cpmiObj = (CpmiObjectCkpInt) obj;

	    	// Certificates of the system domain gw are emptied
	    	cpmiObj.setCertificates(new ArrayList<>());


	    	TdLog.info(logger, messages[0], cpmiObj, environment.getCurrDomain());

    		// This call compiles only because CpmiObjectCkpInt is a CpmiObjectWithNatInt, so no
    		// instanceof check is needed here, unlike the clone branch.
    		emptyNatAddr(cpmiObj);
    		// Jumping out of the rule even though we are on system domain - 
    		// to prevent cloning of the object
	    	return UpgradeRuleAction.UPGRADE;
    	}
    		
    	
    	// Only objects whose domain id equals the target domain id are changed. For example, with
    	// target D2, an object in D1 reaches the final return with no change.
    	if(this.migrateSvc.getDomainIdMigrateTo().equals(csoi.getDomainId())){

    		/* Cloning the domain:
    		 * empty SIC name, set the connection state, suffix the name and
    		 * empty certificates, IP addresses, interfaces and NAT addresses
    		 * */
    		csoi.setSicName("");

    		// The connection state is taken from the message table.
    		csoi.setConnectionState(messages[4]);
    		TdLog.info(logger, messages[5], csoi.getObjId(),
					environment.getCurrDomain());

    		// Only these four types are renamed; other SIC objects keep their name.
    		if (obj instanceof CpmiObjectCkpInt
    				|| obj instanceof CpmiClusterMemberInt
    				|| obj instanceof CpmiRoboGatewayCpClusterMemberInt
    				|| obj instanceof CpmiOpsecApplicationInt) {

    			csoi.setName(csoi.getName() + "" + migrateSvc.getDomainNameMigrateTo());
    		}

    		// Each capability is checked on its own, so a single object can have its certificates,
    		// addresses, interfaces and NAT all emptied in one pass.
    		if (obj instanceof CpmiObjectWithCertificatesInt) {
    			CpmiObjectWithCertificatesInt cpmiObj = (CpmiObjectWithCertificatesInt) obj;
    			cpmiObj.setCertificates(new ArrayList<>());
    			TdLog.info(logger, messages[1], csoi.getObjId(),
						environment.getCurrDomain());
    		}
    		
    		if(obj instanceof CpmiObjectWithIpaddrInt) {
    			CpmiObjectWithIpaddrInt cpmiObj = (CpmiObjectWithIpaddrInt) obj;
    			// Both IPv4 and IPv6 fields are reset, so neither address family keeps a value.
    			cpmiObj.setIpaddr("");
    			cpmiObj.setIpaddr6("");

    			TdLog.info(logger, messages[6],
    					csoi.getObjId(), environment.getCurrDomain());
    		}

    		if(obj instanceof CpmiObjectWithInterfacesInt) {
    			TdLog.info(logger, messages[2],
    					csoi.getObjId(), environment.getCurrDomain());
    	
    			CpmiObjectWithInterfacesInt cpmiObj = (CpmiObjectWithInterfacesInt) obj;
    			// Sets a new empty list instead of changing the existing one.
    			cpmiObj.setInterfaces(new ArrayList<>());
    		}
    		
    		if(obj instanceof CpmiObjectWithNatInt) {
    			emptyNatAddr((CpmiObjectWithNatInt) obj);
    		}
    	
    	}
    	
    	return UpgradeRuleAction.UPGRADE;
    	
    }
    
    private void emptyNatAddr(CpmiObjectWithNatInt objectWithNatInt) {
    	// The cast through Object treats getNat's result as CpmiNat, which throws
    	// ClassCastException if the runtime class differs; a null result is logged and guarded by
    	// both checks below.
    	CpmiNat nat = (CpmiNat) (Object) objectWithNatInt.getNat();

    	TdLog.info(logger, messages[7], objectWithNatInt.getObjId(), nat);
		// Only non-empty addresses are reset and logged; a null or empty value is left as it is.
		if (nat != null && !Strings.isNullOrEmpty(nat.getValidIpaddr())) {
			TdLog.info(logger, messages[8]);
			nat.setValidIpaddr("");
		}
		
		// The IPv6 address is checked independently of IPv4, so either one can be reset alone.
		if (nat != null && !Strings.isNullOrEmpty(nat.getValidIpaddr6())) {
			TdLog.info(logger, messages[9]);
			nat.setValidIpaddr6("");
		}
    }

    public Class<?> target() {
        return appliesTo();
    }
    @Override
    public Class<?> appliesTo() {
        return CpmiSicObjectInt.class;
    }
    
    public void setDomainMigrateSvc(DomainMigrateSvc pMigrateSvc) {
    	this.migrateSvc = pMigrateSvc;
    }

        // Decoding helpers for the obfuscated string constants.
        private static char[] toXorChars(String s) {
            // Works on a fresh char array, so the argument is not changed; only one-character
            // input is XORed here.
            char[] arr = s.toCharArray();

            if (arr.length == 1) {
                arr[0] = (char) (arr[0] ^ 0x06);
            }

            return arr;
        }
        
        private static String unmaskString(char[] arr) {
            // XORs each char with one of five keys picked by index mod 5, then interns the result.
            int l = arr.length;
            for (int i = 0; i < l; i++) {
                switch (i % 5) {
                    case 0:
                        arr[i] = (char) (arr[i] ^ 67);
                        break;
                    case 1:
                        arr[i] = (char) (arr[i] ^ 64);
                        break;
                    case 2:
                        arr[i] = (char) (arr[i] ^ 42);
                        break;
                    case 3:
                        arr[i] = (char) (arr[i] ^ 115);
                        break;
                    default:
                        arr[i] = (char) (arr[i] ^ 0x06);
                }
            }
            return new String(arr).intern();
        }
         
}
