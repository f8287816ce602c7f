/*
 * Marks whether a verification action belongs to export or import.
 */
package com.velrino.management.upgrade.common.verify;

public enum UpgradeVerificationActionPhase {
	
	 EXPORT_ACTION,
     IMPORT_ACTION;
}
