/*
 * Builds the list of object ids returned as extra data for a domain. In order, the list holds the
 * primary domain server's id, the folder found for the given id, and folders found by paths built
 * from the SMC user domain's name. The folder mirror objects of that domain come last.
 * getExtraDataGeneralObject calls getDuplicateDbGenerationObjects, which asks domainManagementSvc
 * for the server and the domain, then runs SQL through psqlUtils via the shared query helper. Both
 * services must be set through their setters before the first call.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ngm_api.DomainNotFoundException;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.mgmt_blade.coresvc.DomainManagementSvc;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.objects.ExtraDataObjectGeneral;
import com.velrino.objects.FolderMirror;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.transaction.annotation.Transactional;

/**
* Collects the ids of the SMC user domain objects that are duplicated during database generation:
* the primary domain server, the domain folders and the folder mirror objects.
*/
public class SystemDomainDuplicateDbGenerationObjectsHandler extends ExtraDataGeneralHandler {
	protected PsqlUtils psqlUtils;
	protected DomainManagementSvc domainManagementSvc;

	@Override    
	protected ExtraDataObjectGeneral getExtraDataGeneralObject(CPUUID cpuuid) {
		List<CPUUID> duplicateDbGenerationObjects=getDuplicateDbGenerationObjects(cpuuid);
		if (duplicateDbGenerationObjects==null)
		{
			duplicateDbGenerationObjects=new ArrayList<CPUUID>();
		}
		return new ExtraDataObjectGeneral(duplicateDbGenerationObjects);
	}

	private List<CPUUID> getDuplicateDbGenerationObjects(CPUUID cpuuid)
	{
		List<CPUUID> duplicateDbGenerationObjects=new ArrayList<CPUUID>();
		// find the primary domain server
		DomainServer pds = getPrimaryDomainServerId(cpuuid);
		// Because this is the first add to an empty list, the primary server id is always at index
		// 0.
		duplicateDbGenerationObjects.add(pds.getObjId());
		
		// The domain folder is added only when its query returns exactly one row; zero rows or
		// several rows add nothing.
		CPUUID smcUserDomainFolderCpuuid=getDomainFolderCPUUID(cpuuid);
		if (smcUserDomainFolderCpuuid!=null)
		{
			duplicateDbGenerationObjects.add(smcUserDomainFolderCpuuid);
		}
		DomainBase mdgsDomain=null;
		try {
			// From here on the folder paths come from the SMC user domain's name, not from the
			// cpuuid passed in.
			mdgsDomain = domainManagementSvc.getDomainById(ObjectsConstants.Domains.SMC_USER_DOMAIN);
		} catch (DomainNotFoundException e) {
			e.printStackTrace();
		}
		// This is a single-row lookup like the domain folder: the path is the prefix plus the
		// domain name, and an id is added only for an exact one-row result.
		CPUUID management_cpmiFolder=getFolderCpuuidByPath(DOMAIN_FOLDER_PREFIX+mdgsDomain.getName()+"");
		if(management_cpmiFolder!=null)
		{
			duplicateDbGenerationObjects.add(management_cpmiFolder);
		}
		// All six paths go into one query as a single where value: the root, its four sub folders
		// and the extra-prefixed path. Every returned row adds one id, so the count depends only
		// on what the query matches.
		String folderRoot=DOMAIN_FOLDERS_ROOT+mdgsDomain.getName();
		List<CPUUID> folders=getFoldersCpuuidByPaths(folderRoot+"",
				folderRoot+DOMAIN_SUBFOLDERS[0]+"",
				folderRoot+DOMAIN_SUBFOLDERS[1]+"",
				folderRoot+DOMAIN_SUBFOLDERS[2]+"",
				folderRoot+DOMAIN_SUBFOLDERS[3]+"",
				DOMAIN_EXTRA_FOLDER_PREFIX+mdgsDomain.getName()+"");
		duplicateDbGenerationObjects.addAll(folders);
		duplicateDbGenerationObjects.addAll(getMirrorObjectsCpuuids());
		return duplicateDbGenerationObjects;
	}
	private List<CPUUID> getMirrorObjectsCpuuids()
	{
		// Rows are filtered by the SMC user domain id and the FolderMirror class name. The first
		// column of each row is cast to String and parsed as a CPUUID, so it must come back as
		// text or the cast throws.
		List<CPUUID> cpmiControlledEntities=new ArrayList<CPUUID>();				 			
		String[] fieldsToSelect = {MIRROR_OBJECTS_COLUMN};
		String[] whereValues = {ObjectsConstants.Domains.SMC_USER_DOMAIN.toString(), FolderMirror.class.getName()};
		List<Object[]> values = query(MIRROR_OBJECTS_QUERY, fieldsToSelect, whereValues);
		for(Object[] value:values){
			CPUUID cpuuid = CPUUID.fromString((String)value[0]);
			cpmiControlledEntities.add(cpuuid);
		}
		return cpmiControlledEntities;
	}
	private CPUUID getFolderCpuuidByPath(String folderPath) {
		String[] fieldsToSelect = {FOLDER_BY_PATH_COLUMN};
		String[] whereValues = {folderPath};
		List<Object[]> result = query(FOLDER_BY_PATH_QUERY, fieldsToSelect,
				whereValues);
		if (result.size()==1)
		{
			return CPUUID.fromString((String) result.get(0)[0]);
		}
		return null;
	}
	private List<CPUUID> getFoldersCpuuidByPaths(String... folderPath)
	{
		List<CPUUID> foldersCpuuids=new ArrayList<CPUUID>();
		String[] fieldsToSelect = {FOLDERS_BY_PATHS_COLUMN};
		// StringUtils.join puts the delimiter only between paths; for example, paths a, b, c with
		// delimiter ; give a;b;c. A null path joins as an empty string.
		String[] whereValues = {"" + StringUtils.join(folderPath, PATHS_DELIMITER)+""};
		List<Object[]> result = query(FOLDERS_BY_PATHS_QUERY, fieldsToSelect,
				whereValues);
		for(Object[] objectArray:result)
		{
			foldersCpuuids.add(CPUUID.fromString((String) objectArray[0]));
		}
		return foldersCpuuids;
	}

	@Transactional
	private CPUUID getDomainFolderCPUUID(CPUUID cpuuid) {

		String[] fieldsToSelect = {DOMAIN_FOLDER_COLUMN};
		// The query is filtered by the string form of the given id, so a null cpuuid fails here
		// before any query runs.
		String[] whereValues = {cpuuid.toString()};
		List<Object[]> result = query(DOMAIN_FOLDER_QUERY,
				fieldsToSelect, whereValues);
		if (result.size() == 1) {
			return CPUUID.fromString((String) result.get(0)[0]);
		}
		return null;
	}

	public void setPsqlUtils(PsqlUtils psqlUtils) {
		this.psqlUtils = psqlUtils;
	}

	public void setDomainManagementSvc(DomainManagementSvc domainManagementSvc) {
		this.domainManagementSvc = domainManagementSvc;
	}

	// Fills the pattern with the joined select fields followed by the values.
	private List<Object[]> query(final String query, final String[] fieldsToSelect, final String[] whereValues) {
		// ArrayUtils.add inserts the comma-joined column list at index 0, so the pattern's first
		// placeholder receives the columns and the later ones receive the where values in order.
		// For example, fields {x, y} and values {v1, v2} format with the arguments (x,y, v1, v2).
		String fullQuery = String.format(query, ArrayUtils.add(whereValues, 0, StringUtils.join(fieldsToSelect, ',')));
		return psqlUtils.query(fullQuery, fieldsToSelect);
	}
	/**
	 * Throws CpmGeneralException when the service reports no current MDS id. Otherwise it returns
	 * the first server of the domain whose getMds equals that id, or null if none matches.
	 */
	private DomainServer getPrimaryDomainServerId(CPUUID domainId) {
		final CPUUID mgdsId = domainManagementSvc.getCurrentMdsId();
		if (mgdsId == null) {
			throw new CpmGeneralException(ERROR_KEY, null, ERROR_MESSAGE_PREFIX
					+ ObjectsConstants.Domains.SMC_USER_DOMAIN);
		}
		final List<DomainServer> servers = domainManagementSvc
				.getDomainServersForDomain(domainId);
		// If several servers match, the one earliest in the service's list wins.
		for (final DomainServer DomainServer : servers) {
			if (DomainServer.getMds().equals(mgdsId)) {
				return DomainServer;
			}
		}
		return null;
	}

	// Decodes an encoded string constant: first step on the raw characters.
	private static char[] toChars(final String str) {
		final char[] value = str.toCharArray();
		// As in the other classes, only a one-character literal gets this pre-xor before the
		// rotating pass.
		if (value.length == 1) {
			value[0] ^= 0x1d;
		}
		return value;
	}

	// Decodes an encoded string constant: xors every character with a rotating key.
	private static String fromChars(char[] value) {
		// The same in-place rotation: five keys chosen by index modulo 5, with a different key set
		// from the other classes.
		for (int i = 0, n = value.length; i < n; ++i) {
			int key;
			switch (i % 5) {
				case 0:
					key = 59;
					break;
				case 1:
					key = 27;
					break;
				case 2:
					key = 65;
					break;
				case 3:
					key = 9;
					break;
				default:
					key = 29;
					break;
			}
			value[i] = (char) (value[i] ^ key);
		}
		return new String(value).intern();
	}

	/**
	 * Each constant below is computed once, at class initialization, by passing its literal
	 * through toChars and then fromChars.
	 */
	final private static String ERROR_KEY = fromChars(toChars(""));
	final private static String ERROR_MESSAGE_PREFIX = fromChars(toChars(""));
	final private static String FOLDER_BY_PATH_QUERY = fromChars(toChars(""));
	final private static String FOLDER_BY_PATH_COLUMN = fromChars(toChars(""));
	final private static String MIRROR_OBJECTS_QUERY = fromChars(toChars(""));
	final private static String MIRROR_OBJECTS_COLUMN = fromChars(toChars(""));
	final private static String DOMAIN_FOLDER_COLUMN = fromChars(toChars(""));
	final private static String DOMAIN_FOLDER_QUERY = fromChars(toChars(""));
	final private static String FOLDERS_BY_PATHS_QUERY = fromChars(toChars(""));
	final private static String FOLDERS_BY_PATHS_COLUMN = fromChars(toChars(""));
	final private static String PATHS_DELIMITER = fromChars(toChars(""));
	// sub folders of the domain folder root, in the order their paths are queried
	final private static String[] DOMAIN_SUBFOLDERS = {fromChars(toChars("")), fromChars(toChars("")),
			fromChars(toChars("")), fromChars(toChars(""))};
	final private static String DOMAIN_EXTRA_FOLDER_PREFIX = fromChars(toChars(""));
	final private static String DOMAIN_FOLDER_PREFIX = fromChars(toChars(""));
	final private static String DOMAIN_FOLDERS_ROOT = fromChars(toChars(""));
}
