/*
 * Exports, for an upgrade, which global dynamic objects are assigned to which actual objects and
 * which class name each uses. The public method hands a closure to the transaction retry aspect.
 * The closure calls the static body, which runs inside the Spring transaction aspect's advice. The
 * body first fills the shared globalCommunities map through psqlUtils, then walks a cursor from
 * versionIndependentInterface, keeps rows whose two ids both exist, and records two id maps in the
 * returned parameter. psqlUtils and versionIndependentInterface must be set through their setters
 * before the first call.
 */
package com.velrino.management.upgrade.export.internal.assignmentProviders;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.dle.aspects.TransactionRetryAspect;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.PsqlUtils;
import com.velrino.management.upgrade.itf.ExportGlobalDomainAssignmentSvc;
import com.velrino.management.upgrade.objects.GlobalDomainAssignmentExtraDataInput;
import com.velrino.management.upgrade.objects.UpgradeAssignGlobalDomainParameter;
import com.velrino.management.upgrade.objects.UpgradeGlobalDynamicObjectsParameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AbstractTransactionAspect;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

public class ExportGlobalDynamicObjectsSvcImpl implements ExportGlobalDomainAssignmentSvc {

	private static final CPLogger logger;
	private String globalDomainAssignmentProviderClass;
	private VersionIndependentInterface versionIndependentInterface;
	private PsqlUtils psqlUtils;

	/**
	 * Replaced with a fresh map at the start of each body run, before any row is checked, and read
	 * by doesObjectExist and by the class-name fallback; it stays null until the first run.
	 */
	HashMap <CPUUID, String > globalCommunities = null;

	/**
	 * Set once by ajc$preClinit and shared by every join point built in the public method and by
	 * the transaction aspect's before advice.
	 */
	private static JoinPoint.StaticPart joinPointStaticPart;

	/**
	 * Filled at class load by passing each literal through toChars and then decode; entries are
	 * used only by index. It must stay declared above the static block, since static initializers
	 * run in textual order and ajc$preClinit reads it.
	 */
	private static final String[] STRINGS = {decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars(""))};

	static {
		ajc$preClinit();
		logger = new CPLogger(ExportGlobalDynamicObjectsSvcImpl.class);
	}

	/**
	 * Get upgradeAssignGlobalDynamicObjectsParameter
	 */
	@Transactional
	@Override
	public UpgradeAssignGlobalDomainParameter getUpgradeAssignGlobalDomainParameter(GlobalDomainAssignmentExtraDataInput globalDomainAssignmentExtraDataInput)
	{
		// Run the body through the transaction retry aspect
		JoinPoint joinPoint = Factory.makeJP(joinPointStaticPart, this, this, globalDomainAssignmentExtraDataInput);
		// The closure's state holds this, the input and the join point in the order its run method
		// reads them back, so the around advice decides when the static body runs.
		TransactionRetryAspect retryAspect = TransactionRetryAspect.aspectOf();
		Object[] closureState = new Object[3];
		closureState[0] = this;
		closureState[1] = globalDomainAssignmentExtraDataInput;
		closureState[2] = joinPoint;
		return (UpgradeAssignGlobalDomainParameter) retryAspect.aroundOperation(new ExportGlobalDynamicObjectsSvcImpl$AjcClosure1(closureState)
				.linkClosureAndJoinPoint(69648));
	}

	/**
	 * @param uuid
	 * @return true if object exists (false otherwise)
	 */
	private boolean doesObjectExist(CPUUID uuid) {

		// Ids already loaded as global communities count as existing with no lookup; the null
		// check covers calls made before the body has filled the map.
		if ((globalCommunities != null) && ((globalCommunities.containsKey(uuid))))
		{
			return true;
		}

		// Other ids are looked up through versionIndependentInterface; only
		// ObjectNotFoundException means absent, and any other exception reaches the caller.
		try {
			versionIndependentInterface.getObject(uuid);
		}

		catch (ObjectNotFoundException e) {
			TdLog.info(logger, STRINGS[18], uuid);
			return false;
		}

		return true;
	}

	/*
	 * get names and UUIDs of all community objects in global domain and store in a HashMap
	 */
	private HashMap<CPUUID, String> getAllGlobalCommunities()
	{
		HashMap <CPUUID,String> myGlobalCommunitySets = new HashMap<CPUUID, String>();

		// The query text and its two arguments all come from STRINGS; each result row must carry
		// the id as a String in column 0 and the name in column 1.
		String[] globalCommunityArgs = new String[2];

		globalCommunityArgs[0] = STRINGS[22];
		globalCommunityArgs[1] = STRINGS[19];

		String getCommunityNamesQuery = STRINGS[23];
		@SuppressWarnings("unchecked")
		List <Object[]> communityNames= psqlUtils.query(getCommunityNamesQuery, globalCommunityArgs);
		// A null or empty result only logs and returns an empty map, so the body then reports a
		// community count of zero.
		if (!CollectionUtils.isEmpty(communityNames)) {
			for (Object[] communityNameRow : communityNames) {
				CPUUID communityNameUuid = CPUUID.fromString((String) communityNameRow[0]);
				String communityName = (String) communityNameRow[1];
				TdLog.info(logger, STRINGS[20], communityNameUuid);
				myGlobalCommunitySets.put(communityNameUuid, communityName);
			}
		}
		else
		{
			TdLog.info(logger, STRINGS[21]);
		}

		return myGlobalCommunitySets;
}

	/**
	 * @return the globalDomainAssignmentProviderClass
	 */
	@Override
	public String getGlobalDomainAssignmentProviderClass() {
		return globalDomainAssignmentProviderClass;
	}
	/**
	 * @param globalDomainAssignmentProviderClass
	 *            the globalDomainAssignmentProviderClass to set
	 */
	public void setGlobalDomainAssignmentProviderClass(String globalDomainAssignmentProviderClass) {
		this.globalDomainAssignmentProviderClass = globalDomainAssignmentProviderClass;
	}

	public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface)
    {
        this.versionIndependentInterface = versionIndependentInterface;
    }


	public void setPsqlUtils(PsqlUtils psqlUtils) {
		this.psqlUtils = psqlUtils;
	}

	/*
	 * Body of getUpgradeAssignGlobalDomainParameter(), wrapped in the transaction aspect hooks
	 */
	static final UpgradeAssignGlobalDomainParameter getUpgradeAssignGlobalDomainParameter_aroundBody0(ExportGlobalDynamicObjectsSvcImpl service,
			GlobalDomainAssignmentExtraDataInput globalDomainAssignmentExtraDataInput, JoinPoint joinPoint)
	{
		// The before advice runs first. afterThrowing sees any Throwable before it is rethrown.
		// afterReturning runs only on success, and the finally block always runs the after advice.
		try {
			UpgradeGlobalDynamicObjectsParameter upgradeGlobalDynamicObjectsParameter;
			try {
				((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
						.ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(service,
						joinPointStaticPart);
				// This must finish before the cursor loop, which reads the map; any failure is
				// logged and rethrown as CpmGeneralException with the cause's message.
				try {
				service.globalCommunities = service.getAllGlobalCommunities();
				TdLog.info(logger, STRINGS[3], service.globalCommunities.size());
				}
				catch (Exception e)
				{
					TdLog.error(logger, e, STRINGS[8]);
					throw new CpmGeneralException(STRINGS[7], null,e.getMessage());
				}

				upgradeGlobalDynamicObjectsParameter = new UpgradeGlobalDynamicObjectsParameter(service.globalDomainAssignmentProviderClass);

				Iterable<?> cursorDynamicObjectsquery = null;
				Map<String, Object> queryParamsDynamicObjectsMap = new HashMap<>();
				try {
					// Query version-independent DB for the global dynamic objects assignment
					cursorDynamicObjectsquery = service.versionIndependentInterface.buildNamedQueryByDomainAndReturnCursor(Object[].class, STRINGS[10],
							queryParamsDynamicObjectsMap, true);
					// Each row is an Object[] read as [dynamic object id, assigned object id,
					// class name or null].
					while (cursorDynamicObjectsquery.iterator().hasNext()) {
						Object[] dynamicObject = (Object[]) cursorDynamicObjectsquery.iterator().next();

						// Sanity check to make sure that we have globalDomainObjectId and globalAssignedIpId fields of CPUUID type
						if (!(dynamicObject[0] instanceof CPUUID) || !(dynamicObject[1] instanceof CPUUID)) {
							TdLog.error(logger, STRINGS[1]);
							continue;
						}
						// Column 1 is checked first; a row with either id missing is logged and
						// dropped rather than ending the export.
						if (!service.doesObjectExist((CPUUID)dynamicObject[1]) || !service.doesObjectExist((CPUUID)dynamicObject[0]))
						{
							TdLog.error(logger, STRINGS[5]);
							continue;
						}

						TdLog.info(logger, STRINGS[2], (CPUUID)dynamicObject[0]);

						String calculator = null;

						// A non-null column 2 must name a class that can be loaded here, and
						// getName returns that same name. A missing class raises
						// ClassNotFoundException, which ends the whole export.
						if (dynamicObject[2] != null)
						{
							calculator = Class.forName((String)dynamicObject[2]).getName();
						}

						else if (service.globalCommunities.containsKey((CPUUID)dynamicObject[0]))
						{
							// With no class name, a dynamic object that is itself a global
							// community gets its community name; otherwise null is stored as its
							// class name.
							calculator = service.globalCommunities.get((CPUUID)dynamicObject[0]);
							TdLog.info(logger, STRINGS[9], calculator, (CPUUID)dynamicObject[0]);
						}

						TdLog.info(logger, STRINGS[6], (CPUUID)dynamicObject[0], calculator, (CPUUID)dynamicObject[1]);

						// Add all parameters to be used in import GlobalDynamicObject
						upgradeGlobalDynamicObjectsParameter.getDynamicObjToActualObj().put((CPUUID) dynamicObject[0], (CPUUID) dynamicObject[1]);
						// Both maps are keyed by column 0, so a repeated id overwrites earlier
						// entries. Example: row [A, B, null] with A a community named N adds A to
						// B and A to N.
						upgradeGlobalDynamicObjectsParameter.getDynamicObjToClassName().put((CPUUID) dynamicObject[0], /*class name*/calculator);
					}

				} catch (ClassNotFoundException e) {
					// Only ClassNotFoundException is rewrapped here; other exceptions from the
					// loop pass out unchanged to the afterThrowing handler.
					throw new CpmGeneralException(STRINGS[0], null, STRINGS[4] + e.getMessage());
				} finally {
					if (cursorDynamicObjectsquery != null) {
						service.versionIndependentInterface.closeCursor(cursorDynamicObjectsquery);
					}
				}
			} catch (Throwable e) {
				((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
						.ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(service,
						e);
				throw e;
			}
			((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
					.ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(service);
			return upgradeGlobalDynamicObjectsParameter;
		} finally {
			((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
					.ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(service);
		}
	}

	private static void ajc$preClinit() {
		Factory factory = new Factory(STRINGS[14], ExportGlobalDynamicObjectsSvcImpl.class);
		// Reads STRINGS entries 11 to 17, so those must be filled before the static block runs.
		joinPointStaticPart = factory.makeSJP(STRINGS[12], factory.makeMethodSig("", STRINGS[16], STRINGS[13], STRINGS[15], STRINGS[11], "", STRINGS[17]), 39);
	}

	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		// Only a one-character literal is changed, by XOR with 0x2a; empty and longer literals
		// pass through as plain char arrays.
		if (chars.length == 1) {
			chars[0] ^= 0x2a;
		}
		return chars;
	}

	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles with the position modulo 5. For example, index 7 gives 7 % 5 = 2 and
			// key 107. XOR with the same key twice restores the character.
			switch (i % 5) {
				case 0:
					key = 110;
					break;
				case 1:
					key = 9;
					break;
				case 2:
					key = 107;
					break;
				case 3:
					key = 35;
					break;
				default:
					key = 42;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
