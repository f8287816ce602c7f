/*
 * Exports, for a null or system domain id, a map from network object names to their legacy id and
 * IP address, appended as one JSON line to the file at path; import reads the first record back.
 * exportHandler does not run the body itself. It builds a join point and a closure and hands them
 * to TransactionRetryAspect, and the closure later calls exportHandler_aroundBody0. That method
 * brackets the body with the AnnotationTransactionAspect before, afterThrowing, afterReturning and
 * after calls. The static join point must exist before any export, which is why the static block
 * builds it at class load.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dle.aspects.TransactionRetryAspect;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.mgmt_blade.objects.CpNetworkObject;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.itf.ExtraDataCustomHandler;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;
import com.velrino.management.upgrade.objects.JsonUtils;
import com.velrino.management.upgrade.objects.MultiSiteEnvData;
import com.velrino.management.upgrade.objects.UpgradeMachineData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

public class ExtraDataMultiSiteEnvHandler implements ExtraDataCustomHandler
{
	private VersionIndependentInterface versionIndependentInterface;
	private static final CPLogger logger = new CPLogger(ExtraDataMultiSiteEnvHandler.class);
	/**
	 * Built once by ajc$preClinit; used both to create each call's join point and by the
	 * transaction before-advice.
	 */
	private static JoinPoint.StaticPart exportHandlerJoinPoint;
	private static final String[] messages = {decodeString(stringToCharArray("")), decodeString(stringToCharArray("")),decodeString(stringToCharArray("")), decodeString(stringToCharArray("")), decodeString(stringToCharArray("")), decodeString(stringToCharArray("")), decodeString(stringToCharArray("")), decodeString(stringToCharArray("")), decodeString(stringToCharArray("")), decodeString(stringToCharArray("")), decodeString(stringToCharArray("")), decodeString(stringToCharArray("")), decodeString(stringToCharArray("")), decodeString(stringToCharArray("")), decodeString(stringToCharArray("")), decodeString(stringToCharArray("")), decodeString(stringToCharArray("")), decodeString(stringToCharArray("")), decodeString(stringToCharArray("")), decodeString(stringToCharArray(""))};

	/**
	 * Static initializers run in source order, so messages is already filled when ajc$preClinit
	 * reads indexes 13 to 19.
	 */
	static
	{
		// build the static join point used by the woven transaction advice
		ajc$preClinit();
	}

	@Override
	@Transactional
	public <T extends ExtraDataInputObject> void exportHandler(String path, CPUUID cpuuid, T inputObject)
	{
		// run the export body through the transaction retry aspect
		JoinPoint joinPoint = Factory.makeJP(exportHandlerJoinPoint, this, this, new Object[] { path, cpuuid, inputObject });
		// The closure's state order (this, path, cpuuid, inputObject, joinPoint) must match the
		// casts in the closure's run method.
		TransactionRetryAspect.aspectOf().aroundOperation(new ExtraDataMultiSiteEnvHandler$AjcClosure1(new Object[] { this, path, cpuuid, inputObject, joinPoint }).linkClosureAndJoinPoint(69648));
	}

	private HashMap<String, UpgradeMachineData> getMultiSiteEnvDetails()
	{
		// Keyed by object name, so a later object with the same name replaces the earlier entry.
		HashMap<String, UpgradeMachineData> namesAndMachines = new HashMap<String, UpgradeMachineData>();
		Iterable<CpNetworkObject> cursor = null;
		try
		{
			// The cursor is opened here and released in the finally block, whether the loop ends
			// normally or throws.
			cursor = versionIndependentInterface.<CpNetworkObject>buildNamedQueryByDomainAndReturnCursor(CpNetworkObject.class, messages[8], new HashMap<String, Object>(), true);
			CPUUID oldCpm = versionIndependentInterface.getCurrentLegacyMdsId();
			String cpmIp = versionIndependentInterface.getDomainIpOnCurrentMds(ObjectsConstants.Domains.SYSTEM_DOMAIN);
			for (CpNetworkObject obj : cursor)
			{
				String gcmIp = null;
				if (versionIndependentInterface.isMultiDomain())
				{
					// In multi-domain mode, objects with no legacy id are skipped, and so are
					// those whose server type name matches messages[10].
					if (obj.getLegacyObject() == null || obj.getMdBladeSettings().getServerType().name().equals(messages[10]))
					{
						continue;
					}
					CPUUID newGCMUid = obj.getLegacyObject();
					// Skips the object whose legacy id is the current legacy MDS itself, so the
					// local server is not listed.
					if (newGCMUid != null && oldCpm.equals(newGCMUid))
					{
						TdLog.info(messages[9]);
						continue;
					}
				} else
				{
					// Without multi-domain mode, the local server is recognised by its IPv4 or
					// IPv6 address matching the system domain IP on the current MDS.
					if (cpmIp.equals(obj.getIpAddress4()) || cpmIp.equals(obj.getIpAddress6()))
					{
						TdLog.info(messages[11],oldCpm);
						continue;
					}
				}

				gcmIp = obj.getIpAddress4();

				// IPv4 is preferred and IPv6 is the fallback; if both are null, the entry is still
				// stored with a null IP.
				if (gcmIp == null)
				{
					gcmIp = obj.getIpAddress6();
				}
				namesAndMachines.put(obj.getName(), new UpgradeMachineData(obj.getLegacyObject(), gcmIp));

			}

		} catch (Exception e)
		{
			// Any failure is logged and swallowed, so the caller gets whatever entries were added
			// before it, possibly an empty map.
			TdLog.error(logger, e, messages[12], e.getMessage());
		}

		finally
		{
			if (cursor != null)
			{
				versionIndependentInterface.closeCursor(cursor);
			}
		}

		return namesAndMachines;

	}

	@Override
	public MultiSiteEnvData importHandler(String path, CPUUID cpuuid)
	{
		TdLog.info(messages[6], path);

		// Check if migration data file exists
		File dataFile = new File(path);
		if(!dataFile.exists()){

			// A missing file yields an empty MultiSiteEnvData, never null.
			TdLog.warn(messages[5],dataFile);
			MultiSiteEnvData multiSiteEnvData = new MultiSiteEnvData();
			return multiSiteEnvData;	
		}

		List<MultiSiteEnvData> multiSiteEnvDataList = JsonUtils.deserializeJsonFile(dataFile, MultiSiteEnvData.class);
		if (multiSiteEnvDataList == null || multiSiteEnvDataList.isEmpty())
		{

			TdLog.warn(messages[7]);
			return new MultiSiteEnvData();
		}
		// Only the first record is used if the file holds several appended lines.
		return multiSiteEnvDataList.get(0);
	}

	public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface)
	{
		this.versionIndependentInterface = versionIndependentInterface;
	}

	/**
	 * Order: the transaction before-advice, then the body, then afterReturning on success or
	 * afterThrowing plus rethrow on failure, and the after-advice in every case.
	 */
	static final void exportHandler_aroundBody0(ExtraDataMultiSiteEnvHandler obj, String path, CPUUID cpuuid, ExtraDataInputObject inputObject, JoinPoint joinPoint)
	{
		try
		{
			try
			{
				AnnotationTransactionAspect.aspectOf().ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(obj, exportHandlerJoinPoint);

				// perform export only when no domain is given or for SYSTEM_DOMAIN
				if (cpuuid == null || cpuuid.equals(ObjectsConstants.Domains.SYSTEM_DOMAIN))
				{
					HashMap<String, UpgradeMachineData> envNameData = obj.getMultiSiteEnvDetails();
					MultiSiteEnvData multiSiteEnvData = new MultiSiteEnvData();
					// With no remote servers found, nothing is written and the file is left
					// untouched.
					if (envNameData != null && !envNameData.isEmpty())
					{
						multiSiteEnvData.setServerNameToDataMap(envNameData);

						TdLog.info(messages[0], multiSiteEnvData.getServerNameToDataMap(), path);
						PrintWriter writer = null;
						try
						{
							try
							{
								// Append mode, so repeated exports add lines rather than
								// overwrite.
								writer = new PrintWriter(new BufferedWriter(new FileWriter(path, true)));
								String toWrite = JacksonContext.getObjectMapper().writeValueAsString(multiSiteEnvData);
								writer.println(toWrite);

								// Flush the stream.
								writer.flush();
							} catch (IOException e)
							{
								e.printStackTrace();
								throw new CpmGeneralException(messages[2], null, messages[3], e);
							}
						}
						catch (Throwable t)
						{
							// Closes the writer on any failure, including serialization errors,
							// before rethrowing into the transaction afterThrowing path.
							if (writer != null)
							{
								writer.close();
							}
							TdLog.info(messages[1], path);
							throw t;
						}
						if (writer != null)
						{
							writer.close();
						}
						TdLog.info(messages[4], path);
					}
				}
			} catch (Throwable aspectThrowable)
			{
				AnnotationTransactionAspect.aspectOf().ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(obj, aspectThrowable);
				throw aspectThrowable;
			}
			AnnotationTransactionAspect.aspectOf().ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(obj);
		} finally
		{
			AnnotationTransactionAspect.aspectOf().ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(obj);
		}
	}

	private static void ajc$preClinit()
	{
		// Builds the exportHandler method signature from messages[13] to messages[19] and stores
		// the resulting static join point.
		Factory factory = new Factory(messages[14], ExtraDataMultiSiteEnvHandler.class);
		exportHandlerJoinPoint = factory.makeSJP(messages[15], factory.makeMethodSig("", messages[19], messages[18], messages[16], messages[17], "", messages[13]), 31);
	}
	  /**
	   * Only a one-character string has its char XORed with 70; other lengths are returned as they
	   * are.
	   */
	  private static char[] stringToCharArray(String str) {
	        char[] chars = str.toCharArray();
	        if (chars.length == 1) {
	            chars[0] = (char) (chars[0] ^ 70);
	        }
	        return chars;
	    }
	   /**
	    * Each char is XORed with a key chosen by its index mod 5: 18, 43, 55, '@', 70. For
	    * example, index 7 gives 7 % 5 = 2 and uses 55. The result is interned.
	    */
	   private static String decodeString(char[] chars) {
	        int len = chars.length;
	        for (int i = 0; len > i; i++) {
	            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 18 : (i % 5 == 1 ? 43 : (i % 5 == 2 ? 55 : (i % 5 == 3 ? '@' : 70)))));
	        }
	        return new String(chars).intern();
	    }
}
