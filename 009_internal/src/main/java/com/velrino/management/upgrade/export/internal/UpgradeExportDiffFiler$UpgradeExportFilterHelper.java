/*
 * Removes audit-log records that are not relevant to a delta export from a copy of the diff input
 * and hands back that copy. UpgradeExportDiffFiler deep-clones the input and wraps the clone in
 * UpgradeExportFilterHelper, which pulls out its record list by the concrete input type. The
 * filter then walks that list and removes records in place, reading each record's displayed class
 * name and application name through the helper. Records arrive either as PartialObject field maps
 * or as AbstractConfigChangeAuditLog objects, so the helper answers both ways and returns null for
 * any other type.
 */
package com.velrino.management.upgrade.export.internal;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.coresvc.diff.AuditLogDiffData;
import com.velrino.management.coresvc.diff.DiffInputData;
import com.velrino.management.coresvc.diff.PartialAuditLogData;
import com.velrino.management.coresvc.diff.PartialObject;
import com.velrino.management.dlecommon.ngm_api.AbstractConfigChangeAuditLog;

import java.util.List;

class UpgradeExportFilterHelper{
	/**
	 * The live list held by the input object, not a copy, so removals made through it change the
	 * input that the helper wraps.
	 */
	private List<? extends Object> auditLogs;
	
	/**
	 * Only two input kinds carry records; any other kind is logged and leaves auditLogs null,
	 * which filterData treats as having nothing to filter.
	 */
	UpgradeExportFilterHelper(DiffInputData diffInputData){
		if(diffInputData instanceof PartialAuditLogData) {
			this.auditLogs = (((PartialAuditLogData) diffInputData).getPartialAuditLogs());
		} else if(diffInputData instanceof AuditLogDiffData){
			this.auditLogs = (((AuditLogDiffData) diffInputData).getAuditLogs());
		} else {
			TdLog.error(messages[0], diffInputData.getClass().getName());
		}
	}
	
	public List<? extends Object> getListOfAuditLogDiffData(){
		return auditLogs;
	}
	
	/**
	 * PartialObject records expose the class name only as a generic field that is cast to String;
	 * full audit-log objects have a typed getter.
	 */
	public String getDisplayedObjClassName(Object dci){
		if (dci instanceof PartialObject){
			return (String)((PartialObject) dci).getField(messages[2]);
		}else if (dci instanceof AbstractConfigChangeAuditLog){
			return ((AbstractConfigChangeAuditLog) dci).getDisplayedObjClassName();
		}else{
			return null;
		}
	}
	
	/**
	 * Same dispatch as getDisplayedObjClassName, but it reads the application-name field; a null
	 * result means the record is never excluded by application.
	 */
	public String getApplicationName(Object dci){
		if (dci instanceof PartialObject){
			return (String)((PartialObject) dci).getField(messages[1]);
		}else if (dci instanceof AbstractConfigChangeAuditLog){
			return ((AbstractConfigChangeAuditLog) dci).getApplicationName();
		}else{
			return null;
		}
	}
	
	/**
	 * Built once at class load by passing each literal through toXorChars and then xorDecode.
	 */
	private static final String[] messages = new String[]{
			xorDecode(toXorChars(""))
			, xorDecode(toXorChars(""))
			, xorDecode(toXorChars(""))
	};

	/**
	 * Only a one-character input is changed here, by XORing it with a fixed constant; longer
	 * inputs are returned unchanged.
	 */
	private static char[] toXorChars(String str) {
		char[] xorChars = str.toCharArray();
		if (xorChars.length == 1) {
			xorChars[0] ^= 0x40;
		}
		return xorChars;
	}

	/**
	 * XORs each char with the key char at index i modulo the key length, then interns the result.
	 */
	private static String xorDecode(char[] xorChars) {
		String xorKey = "DGw.@";
		for (int i = 0, encodedChars = xorChars.length; i < encodedChars; i++) {
			xorChars[i] ^= xorKey.charAt(i % xorKey.length());
		}
		return new String(xorChars).intern();
	}
	

}
