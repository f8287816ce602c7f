package com.velrino.management.upgrade.ngmImport;

import com.velrino.management.upgrade.itf.ObjectFilter;

public class SystemDomainClassesFilter implements ObjectFilter {

	/**
	 * Always returns false
	 */
	public boolean shouldBeExported(Object className) {
		return false;
	}

	@Override
	public boolean shouldBeImported(Object className) {
		// By Default, everything is imported
		return true;
	}

}
