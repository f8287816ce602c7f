/*
 * Accept-all object filter: every object passes both the export check and the import check,
 * whatever its type.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.management.upgrade.itf.ObjectFilter;

public class DefaultDomainClassesFilter implements ObjectFilter {
	public boolean shouldBeExported(Object obj) {
		return true;
	}
	
	@Override
	public boolean shouldBeImported(Object obj) {
		return true;
	}
}
