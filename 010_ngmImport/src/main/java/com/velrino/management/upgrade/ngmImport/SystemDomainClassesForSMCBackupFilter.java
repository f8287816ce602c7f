package com.velrino.management.upgrade.ngmImport;

import com.velrino.management.mgmt_blade.objects.CpNetworkObject;
import com.velrino.objects.mdsclasses.dummy.CpmiMds;

import org.apache.commons.lang.StringUtils;

/**
 * @see SystemDomainClassesFilter
 */
public class SystemDomainClassesForSMCBackupFilter extends SystemDomainClassesFilter {

    /**
     * Classes accepted during import
     * @param className
     * @return accepted classes
     */
	@Override
	public boolean shouldBeImported(Object className) {
		try {
			String simpleClassName = (String) className;

			if (StringUtils.isEmpty(simpleClassName)) {
				return false;
			}

			// check if the default system objects should be imported:
			if (super.shouldBeImported(className)) {
				return true;
			}

			// allow also import of CpNetworkObject
			if (simpleClassName.contains(CpNetworkObject.class.getCanonicalName())) {
				return true;
			}

			// allow also import of CpmiMds
			if (simpleClassName.contains(CpmiMds.class.getCanonicalName())) {
				return true;
			}

		} catch (ClassCastException e) {
			// in case an exception occurs we won't import the object
			return false;
		}

		return false;
	}
}
