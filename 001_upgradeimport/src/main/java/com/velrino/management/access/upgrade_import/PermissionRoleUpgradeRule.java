/*
 * Runs for each PermissionRole and marks itself @Infrastructure. Roles on a log server and roles
 * without a base role are left unchanged. Otherwise the VPN management primitive is added to roles
 * based on the read-write or multi-domain super user profile. The threat layers primitive is added
 * to roles based on the read-only-without-login profile. Each id is added only when
 * getPermissionRolePrimitives does not yet contain it. The ids are parsed from MESSAGES when the
 * rule is constructed, serverConfiguration must be set before apply, and the result is always
 * UPGRADE.
 */
package com.velrino.management.access.upgrade_import;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.PermissionRole;

@Infrastructure
public class PermissionRoleUpgradeRule implements UpgradeRule {

	/**
	 * These instance fields read the static MESSAGES declared further down; this works because
	 * static initialisers run when the class is initialised, before any instance exists.
	 */
	private final CPUUID vpnManagementPermissionId = CPUUID.fromString(MESSAGES[1]);
	private final CPUUID threatLayersPermissionId = CPUUID.fromString(MESSAGES[2]);
	
	private ServerConfiguration serverConfiguration;
	
    public UpgradeRuleAction apply(Object object, UpgradeEnvironment upgradeEnv) {
        // Input of another type fails here with a ClassCastException; target and appliesTo both
        // name PermissionRole.
        PermissionRole permissionRole = (PermissionRole) object;
        
		// Checked first, so no role is modified at all on a log server.
		if (serverConfiguration.isLogServer()) {
			TdLog.info(MESSAGES[4], this.getClass().getCanonicalName(), permissionRole.getName(), permissionRole.getObjId());
			return UpgradeRuleAction.UPGRADE;
		}
	
		// Both helpers call getBaseRole().equals, so a null base role must return before them.
		if (permissionRole.getBaseRole() == null) {
			TdLog.info(MESSAGES[5], permissionRole.getObjId());
			return UpgradeRuleAction.UPGRADE;
		}
		
		addGlobalVPNManagementPermission(permissionRole);
		addAllThreatLayersPermission(permissionRole);
		
        return UpgradeRuleAction.UPGRADE;
    }
    
    private void addGlobalVPNManagementPermission(PermissionRole permissionRole) {
		// The contains check keeps repeated runs from adding the id twice.
		if ((permissionRole.getBaseRole().equals(ObjectsConstants.PermissionRoles.READ_WRITE_PROFILE) ||
			permissionRole.getBaseRole().equals(ObjectsConstants.PermissionRoles.MULTI_DOMAIN_SUPER_USER)) &&
			!permissionRole.getPermissionRolePrimitives().contains(vpnManagementPermissionId)) {
			permissionRole.getPermissionRolePrimitives().add(vpnManagementPermissionId);
			TdLog.info(MESSAGES[0], vpnManagementPermissionId, permissionRole.getObjId());
		}
	}
	
	private void addAllThreatLayersPermission(PermissionRole permissionRole) {
		 // The only base role that receives the threat layers id; other roles are left unchanged.
		 if (permissionRole.getBaseRole().equals(ObjectsConstants.PermissionRoles.READ_ONLY_WITHOUT_LOGIN) &&
		 		!permissionRole.getPermissionRolePrimitives().contains(threatLayersPermissionId)) {
		 	permissionRole.getPermissionRolePrimitives().add(threatLayersPermissionId);
		 	TdLog.info(MESSAGES[3], threatLayersPermissionId, permissionRole.getObjId());
		 }
	}
	
    public Class target() {
        // Delegates to appliesTo, so the two cannot name different classes.
        return appliesTo();
    }
    
    public Class<?> appliesTo() {
        return PermissionRole.class;
    }


	/**
	 * Must be called before apply, which reads this field without a null check.
	 */
	public void setServerConfiguration(ServerConfiguration serverConfiguration) {
		this.serverConfiguration = serverConfiguration;
	}

	private static final String[] MESSAGES = { decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")) };
    private static final CPLogger LOG = new CPLogger(PermissionRoleUpgradeRule.class);
    
    /**
     * Only a one-character input is first XORed with 0x66 before decode.
     */
    private static char[] prepare(String message) {
    	char[] resArray = message.toCharArray();
    	if(resArray.length == 1)
    		resArray[0] ^= 0x66;
    
    	return resArray;
    }
    
    /**
     * XORs each char in place with a key picked by index mod 5 and interns the result; MESSAGES is
     * filled this way at class initialisation.
     */
    private static String decode(char[] resArray) {
    	 for (int i = 0, limit = resArray.length; i < limit; i++) {
             resArray[i] ^= (i % 5 == 0 ? 0x22 : 
            	 (i % 5 == 1 ? 0x67 : 
            	 (i % 5 == 2 ? 0x26 : 
            	 (i % 5 == 3 ? 0x2e : 0x66))));
         }
    	 return (new String(resArray)).intern();
    }
}
