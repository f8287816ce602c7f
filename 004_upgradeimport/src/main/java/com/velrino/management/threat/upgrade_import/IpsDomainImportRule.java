/*
 * A pre-revision upgrade rule that, for an IPS-domain work session, finds the IPS package file to
 * import, has the package handler resolve a corrected path, and touches the IPS package map object
 * when the handler says protections will not be imported from that path. Other domains get SKIP,
 * and hybrid work sessions get UPGRADE with no package handling. The handler may add temporary
 * directories to a list; each is deleted whether the work succeeds or fails. A cleanup failure is
 * logged and rethrown as a RuntimeException. The DLE query and the object update happen only
 * inside touchIpsMapObject, which is why querySvc and objectCrudSvc are needed.
 */
package com.velrino.management.threat.upgrade_import;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.coresvc.DleQueryRequest;
import com.velrino.management.coresvc.DleQueryResponse;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.QuerySvc;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.dle.queries.CpuuidQueryParam;
import com.velrino.management.objects_constants.ObjectsConstants.Domains;
import com.velrino.management.threat.coresvc.IpsUpdateUtils;
import com.velrino.management.threat.upgrade_common.IpsExportPackageType;
import com.velrino.management.threat.upgrade_common.IpsRevisionDataForExport;
import com.velrino.management.upgrade.anno.RunPre;
import com.velrino.management.upgrade.base.itf.DomainMigrateSvcEx;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.management.upgrade.objects.UpgradeEnvironmentForDomain;
import com.velrino.objects.updates.IpsUpdatePackageMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

@RunPre(phase = RunPre.RunPrePhase.PRE_REVISION)
public class IpsDomainImportRule implements UpgradeRulePrePost 
{
	private static final CPLogger		        logger					= new CPLogger(IpsDomainImportRule.class);
	private ObjectCrudSvc 		     	        objectCrudSvc;
	private QuerySvc			        querySvc;
	private IpsUpdateUtils			    ipsUpdateUtils;
	private IpsDomainUpgradeEnvironment 	    ipsDomainUpgradeEnvironment;
	private DomainMigrateSvcEx                  domainMigrateSvcEx;

	/**
	 * Besides log texts, some entries act as plain strings: index 2 is the DLE query name and
	 * index 1 its parameter name in touchIpsMapObject, and indices 12 and 13 are the separators
	 * used when joining paths for cleanup errors.
	 */
	private static final String[]                      logMessages                 = {
			unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars("")),
			
	};
	
	public ObjectCrudSvc getObjectCrudSvc() {
		return objectCrudSvc;
	}

	public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
		this.objectCrudSvc = objectCrudSvc;
	}

	public QuerySvc getQuerySvc() {
		return querySvc;
	}

	public void setQuerySvc(QuerySvc querySvc) {
		this.querySvc = querySvc;
	}

	public IpsUpdateUtils getIpsUpdateUtils() {
		return ipsUpdateUtils;
	}

	public void setIpsUpdateUtils(IpsUpdateUtils ipsUpdateUtils) {
		this.ipsUpdateUtils = ipsUpdateUtils;
	}

	public IpsDomainUpgradeEnvironment getIpsDomainUpgradeEnvironment() {
		return ipsDomainUpgradeEnvironment;
	}

	public void setIpsDomainUpgradeEnvironment(IpsDomainUpgradeEnvironment ipsDomainUpgradeEnvironment) {
		this.ipsDomainUpgradeEnvironment = ipsDomainUpgradeEnvironment;
	}
	
	public void setDomainMigrateSvcEx(DomainMigrateSvcEx domainMigrateSvcEx) {
		this.domainMigrateSvcEx = domainMigrateSvcEx;
	}

	
	/**
	 * apply() performs the following operations:
	 * <li>Fetching revision and workSession data from upgrade environment
	 * <li>Finding the path of the IPS package to import
	 * <li>Touching the IPS package map object if its protections are not imported.
	 */
	@Override
	public UpgradeRuleAction apply(UpgradeEnvironment env) {

		//Check that we're working on IPS domain.
		if (!env.getCurrDomain().equals(Domains.IPS_DOMAIN)) {
			return UpgradeRuleAction.SKIP;
		}

		// The per-domain environment is looked up by the current domain and cast; a different
		// environment type throws ClassCastException here.
		UpgradeEnvironmentForDomain upgradeEnvironment = env.getUpgradeEnvironmentPerDomain().get(env.getCurrDomain());
		IpsDomainUpgradeEnvironment ipsUpgradeEnv = (IpsDomainUpgradeEnvironment) upgradeEnvironment;
		CPUUID workSession = env.getCurrWorkSession();
		
		//Do not import IPS package if we're dealing with hybrid work session
		if(ipsUpgradeEnv.isHybridWorkSession(env, workSession))
		{
			TdLog.info(logger, logMessages[4], workSession);	
			
			// A hybrid work session still answers UPGRADE so the upgrade goes on; only package
			// lookup and the map touch below are skipped.
			return UpgradeRuleAction.UPGRADE;
		}
		
		// The assertion message joins index 10 with index 7 when no environment was found, or with
		// the class name of the environment that was found.
		CpAssert.cpassert(ipsUpgradeEnv != null, logMessages[10] + (upgradeEnvironment == null ? logMessages[7] : upgradeEnvironment.getClass().getCanonicalName()), new Object[0]);
		// The full environment is given to ensureInit before revision data and the package handler
		// are read from it.
		ipsUpgradeEnv.ensureInit(env);
		
		//Fetch IPS data based on the relevant revisionID from the upgrade environment
		IpsRevisionDataForExport ipsRevisionData = ipsUpgradeEnv.getIpsRevisionDataForWorkSession(workSession);
		IpsPackageHandler ipsPackageHandler = ipsUpgradeEnv.getIpsPackageHandler();
		// A SILENT package always uses the handler's default path; any other type joins the
		// environment root path and the exported file path, with the format's middle argument
		// between them.
		String ipsPath;
		// find ips path
		if (ipsRevisionData.getIpsPackageType().equals(IpsExportPackageType.SILENT)) 
		{
			//Silent package - always take the default path
			ipsPath = IpsPackageHandler.defaultPath;
			TdLog.info(logMessages[3], ipsPath);
		} 
		else 
		{
			// build the entire path:   
			ipsPath = String.format("%s%s%s", env.getRootPath() , "" , ipsRevisionData.getFilePath());
			TdLog.info(logMessages[5], ipsPath);
		}
		
		
		// getCorrectIpsPath receives this list and may add paths to it; every entry is later
		// removed as a directory, on the success path and the failure path alike.
		List<String> pathsToDelete = new ArrayList<>();
		try 
		{
			// Checked failures from path handling or the map touch are logged with index 9, any
			// other Throwable with index 15, and both are wrapped in RuntimeException so the outer
			// catch deletes temporary paths before rethrowing.
			try 
			{
			    //Get corrected IPS path.
				String correctedIpsPath = ipsPackageHandler.getCorrectIpsPath(ipsPath, pathsToDelete, ipsUpdateUtils,domainMigrateSvcEx.isDuringDomainImport());
				TdLog.info(logMessages[11], correctedIpsPath);

				//Touch the relevant ipsPackageMap object if necessary (i.e. if we're not importing it)
				if(!ipsPackageHandler.shouldImportProtectionsFromPath(correctedIpsPath))
				{
					touchIpsMapObject(ipsPackageHandler);
				}

			}
			catch (IOException | ObjectNotFoundException | ValidationException | EntityLockException | ActionCannotBeExecutedException e) 
			{
				TdLog.error(logger, e, new String(logMessages[9]) + workSession, new Object[0]);
				throw new RuntimeException(e);
			}
			catch (Throwable t)
			{
				TdLog.error(logger, new String(logMessages[15]) + workSession);
				throw new RuntimeException(t);
			}
		}
		catch (Throwable t) 
		{
			//Remove temporary files, then rethrow
			try 
			{
				// Failure path: temporary directories are deleted before the error goes on, and a
				// failed deletion is logged and thrown as a RuntimeException instead of the
				// original error.
				for (String pathToDelete : pathsToDelete) 
				{
					FileUtils.deleteDirectory(new File(pathToDelete));
				}
			} 
			catch (IOException e) 
			{
				TdLog.error(logger, e, new String(logMessages[6]) + StringUtils.join(pathsToDelete, logMessages[12]) + String.format(""), new Object[0]);
				throw new RuntimeException(e);
			}
			// This compiles without a throws clause because the guarded block can only throw
			// unchecked exceptions, so Java's precise rethrow treats t as unchecked.
			throw t;
		}
		
		
		try 
		{
			// Success path: the same cleanup runs, and a failed deletion turns the whole rule into
			// a RuntimeException even though the import work finished.
			for (String pathToDelete : pathsToDelete) 
			{
				FileUtils.deleteDirectory(new File(pathToDelete));
			}
		} 
		catch (IOException e) 
		{
			TdLog.error(logger, e, new String(logMessages[8]) + StringUtils.join(pathsToDelete, logMessages[13]) + String.format(""), new Object[0]);
			throw new RuntimeException(e);
		}

		TdLog.info(logger, logMessages[14]);
		return UpgradeRuleAction.UPGRADE;

	}
	
	/**
	 * Queries for the package map object tied to the basic package's work session and requires
	 * exactly one result. The assertion receives the actual count, for example 2 when two objects
	 * match and 0 when the list is null. The object is then saved with one space appended to its
	 * comments, so each call lengthens the comments by one character and leaves its other fields
	 * unchanged.
	 */
	private void touchIpsMapObject(IpsPackageHandler ipsPackageHandler) throws ObjectNotFoundException, ValidationException, EntityLockException, ActionCannotBeExecutedException
	{
		//Fetch the basic package WorkSession id
		CPUUID workSession = ipsPackageHandler.getBasicPackageWorkSessionId();
		
		//Fetch relevant IPS map object
		DleQueryRequest request = new DleQueryRequest(logMessages[2]);
		List params = new ArrayList<>();
		params.add(new CpuuidQueryParam(logMessages[1], workSession));

		request.setDleQueryParams(params);
		DleQueryResponse resp = querySvc.query(request);
		CpAssert.cpassert(resp.getResultList() != null && resp.getResultList().size() == 1, logMessages[0], new Object[] { resp.getResultList() == null ? 0 : resp.getResultList().size() });
		
		//Update it (touch the comments)
		IpsUpdatePackageMap mapObject = (IpsUpdatePackageMap)resp.getResultList().get(0);
		mapObject.setComments(mapObject.getComments() + " ");
		objectCrudSvc.update(mapObject);
	}
	
	/**
	 * Only a one-character input is XORed, with 11; empty or longer inputs are returned unchanged.
	 */
	private static char[] scrambleChars(String s) {
		char[] chars = s.toCharArray();

		if (chars.length == 1) {
			chars[0] ^= (char) 11;
		}
		return chars;
	}

	/**
	 * XORs each character in place with a key picked by index modulo 5 (40, 39, 99, 90, then 11)
	 * and returns the interned String.
	 */
	private static String unscrambleString(char[] chars) {

		for (int i = 0; i < chars.length; i++) {
			switch (i % 5) {
			case 0:
				chars[i] ^= (char) 40;
				break;
			case 1:
				chars[i] ^= (char) 39;
				break;
			case 2:
				chars[i] ^= (char) 99;
				break;
			case 3:
				chars[i] ^= (char) 90;
				break;
			default:
				chars[i] ^= (char) 11;
				break;
			}
		}

		return new String(chars).intern();

	}

}
