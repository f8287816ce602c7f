/*
 * Records which kind of management machine is being upgraded, and reads that record back on the
 * other side of the upgrade. Export runs only for the system domain. It collects the standalone
 * flag, the legacy server id when standalone, the machine type and the primary flag, and appends
 * them as one JSON line to the file at path. Import reads that file and returns its first record,
 * or a fresh empty MachineTypeData when there is none. The three setters must be called before
 * export, which uses all three collaborators; import uses none of them.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.CmaUtils;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.itf.ExtraDataCustomHandler;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;
import com.velrino.management.upgrade.objects.JsonUtils;
import com.velrino.management.upgrade.objects.MachineTypeData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

public class ExtraDataMachineTypeHandler implements ExtraDataCustomHandler
{
	private static final CPLogger logger = new CPLogger(ExtraDataMachineTypeHandler.class);
	private VersionIndependentInterface versionIndependentInterface;
	private UpgradeStatsUtils upgradeStatsUtils;
	private MigrateUtils migrateUtils;
	/**
	 * Log message texts, built once at class load by passing each literal through
	 * stringToCharArray and then decodeString; each log call below picks its text by index.
	 */
	private static final String[] messages = {decodeString(stringToCharArray("")), decodeString(stringToCharArray("")),decodeString(stringToCharArray("")), decodeString(stringToCharArray("")),decodeString(stringToCharArray("")), decodeString(stringToCharArray("")),decodeString(stringToCharArray("")),decodeString(stringToCharArray("")),decodeString(stringToCharArray("")),decodeString(stringToCharArray("")) };

	@Override
	public <T extends ExtraDataInputObject> void exportHandler(String path, CPUUID transactionId,T inputObject)
	{
		// perform export only for SYSTEM_DOMAIN
		if (!transactionId.equals(ObjectsConstants.Domains.SYSTEM_DOMAIN))
		{
			return;
		}
		MachineTypeData machineTypeData = new MachineTypeData();
		boolean standalone = versionIndependentInterface.isStandalone();
		machineTypeData.setSa(standalone);
		// The stats are updated before anything is written, so they keep the standalone flag even
		// if the file write later fails.
		updateUpgradeStats(standalone);
		CPUUID legacySA = null;
		if (standalone)
		{
			// get the domain server of the SMC user domain on the current MDS
			DomainServer dmsDomain = versionIndependentInterface.getDomainServerByMdsAndDomain(ObjectsConstants.Domains.SMC_USER_DOMAIN, versionIndependentInterface.getCurrentMdsId());
			// With no domain server or no legacy server, the original SA id stays unset and
			// legacySA is logged as null.
			if (dmsDomain == null || dmsDomain.getLegacyServer() == null)
			{
				TdLog.info(logger,messages[5]);
			}else
			{
				// set SA original CMA id
				legacySA = CmaUtils.calcCmaObjIdFromSystemaObjId(dmsDomain.getLegacyServer());
				machineTypeData.setOriginalSaId(legacySA);
			}
		}
		// set machine type to data object
		machineTypeData.setMachineType(migrateUtils.getMachineType());
		machineTypeData.setPrimary(versionIndependentInterface.isPrimaryManagement(ObjectsConstants.Domains.SYSTEM_DOMAIN));
		TdLog.info(logger,messages[0],standalone,legacySA,machineTypeData.getMachineType(),machineTypeData.isPrimary(), path);
		PrintWriter writer = null;
		try
		{
			try
			{
				// FileWriter opens in append mode, so each export adds one more line to the file
				// instead of replacing it.
				writer = new PrintWriter(new BufferedWriter(new FileWriter(path, true)));
				String toWrite = JacksonContext.getObjectMapper().writeValueAsString(machineTypeData);
				writer.println(toWrite);
				// Flush the stream.
				writer.flush();

			} catch (IOException e)
			{
				e.printStackTrace();
				// The IOException is wrapped in a CpmGeneralException; the outer catch then closes
				// the writer, logs and rethrows.
				throw new CpmGeneralException(messages[1], null, messages[3], e);
			}
		}
		catch (Throwable t)
		{
			// This catch takes any Throwable, including runtime errors from JSON serialization, so
			// the writer is closed on every failure path before the error is rethrown.
			if (writer != null)
			{
				writer.close();
			}
			TdLog.info(logger, messages[4], path);
			throw t;
		}
		if (writer != null)
		{
			writer.close();
		}
		TdLog.info(logger, messages[2], path);
	}

	@Override
	public MachineTypeData importHandler(String path, CPUUID transactionId)
	{
		TdLog.info(logger, messages[8], path);

		// Check if migration data file exists
		File dataFile = new File(path);
		// A missing file is not an error: the caller gets a non-null default object.
		if(!dataFile.exists()){

			TdLog.warn(logger,messages[6], dataFile);
			return new MachineTypeData();
		}

		List<MachineTypeData> machineTypeDataList = JsonUtils.deserializeJsonFile(dataFile, MachineTypeData.class);
		if (machineTypeDataList == null || machineTypeDataList.isEmpty())
		{
			TdLog.warn(logger,messages[7]);
			return new MachineTypeData();
		}
		// When the file holds several records, for example after repeated appending exports, only
		// the first one is returned.
		return machineTypeDataList.get(0);
	}

	private void updateUpgradeStats(boolean standAlone)
	{
		// If the stats object is null, the standalone flag is only exported and not recorded.
		if (upgradeStatsUtils.getUpgradeStatsAllDomains() != null)
		{
			TdLog.info(logger,messages[9], standAlone);
			upgradeStatsUtils.getUpgradeStatsAllDomains().setStandAlone(standAlone);
		}
	}
	
	public void setUpgradeStatsUtils(UpgradeStatsUtils upgradeStatsUtils)
	{
		this.upgradeStatsUtils = upgradeStatsUtils;
	}
	public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface)
	{
		this.versionIndependentInterface = versionIndependentInterface;
	}
	public void setMigrateUtils(MigrateUtils migrateUtils)
	{
		this.migrateUtils = migrateUtils;
	}
    /**
     * Only a one-character string has its char XORed with 119; empty and longer strings are
     * returned unchanged.
     */
    private static char[] stringToCharArray(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 119);
        }
        return chars;
    }
    /**
     * Each char is XORed with a key chosen by its index mod 5: 121, ' ', ',', 'g', 'w'. For
     * example, index 6 gives 6 % 5 = 1 and uses ' '. The result is interned.
     */
    private static String decodeString(char[] chars) {
        int len = chars.length;
        for (int i = 0; len > i; i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 121 : (i % 5 == 1 ? ' ' : (i % 5 == 2 ? ',' : (i % 5 == 3 ? 'g' : 'w')))));
        }
        return new String(chars).intern();
    }
}
