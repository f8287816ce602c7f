package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.types.CPUUID;

public interface UpgradeConstants$ObjectsUids {
	String IPS_SILENT_WORKSESSION_UID_FOR_EXPORT_STRING = "";
	CPUUID IPS_SILENT_WORKSESSION_UID_FOR_EXPORT =
			CPUUID.fromString(IPS_SILENT_WORKSESSION_UID_FOR_EXPORT_STRING);
}
