/*
 * Holds one rename entry: the name to assign, the lowercased names that trigger it, and the rule
 * instance that built it.
 */
package com.velrino.management.threat.upgrade_import.itp;

import java.util.List;

class ProfileNameChange {
	String newName;
	List<String> matchNames;
	
	final RenameThreatPreventionProfileUpgradeRule outter;
	
	public ProfileNameChange(RenameThreatPreventionProfileUpgradeRule outter, String newName, List<String> matchName)
    {
         this.outter = outter;
         this.newName=newName;
         this.matchNames=matchName;
    }

}
