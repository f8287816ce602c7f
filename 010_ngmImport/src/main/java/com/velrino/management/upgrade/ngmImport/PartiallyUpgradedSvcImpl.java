/*
 * Completes an upgrade import by turning PartiallyUpgradedObject records into real changes once a
 * domain has been imported. Each record holds an original object id, the set of domains still
 * waiting on it, and a JSON payload. Each fix method queries the records for a domain and class
 * through objectStoreUpgradeInterface. It loads the original object through objectCrudSvc or
 * rebuilds it from the payload with the shared Jackson mapper, saves the result, and then shrinks
 * or deletes the record. Several lookups switch the store to the system domain and switch back in
 * a finally block. Template and global-assignment fixes install an alternative audit source on
 * configurableOperationContext before saving and reset it afterwards.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.blades_common.objects.GlobalDomainAssignmentTemplate;
import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.AdminsMgmtSvc;
import com.velrino.management.coresvc.AuditLogInternalSvc;
import com.velrino.management.coresvc.ConfigurableOperationContext;
import com.velrino.management.coresvc.DleQueryRequest;
import com.velrino.management.coresvc.GlobalDomainAssignmentSvc;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectDeletionException;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.PartiallyUpgradedObjectCondition;
import com.velrino.management.coresvc.PartiallyUpgradedSvc;
import com.velrino.management.coresvc.QuerySvc;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.coresvc.SystemSessionManager;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.coresvc.ngm_api.ValidationsSvc;
import com.velrino.management.dle.queries.CpuuidQueryParam;
import com.velrino.management.dle.queries.CpuuidSetQueryParam;
import com.velrino.management.dle.queries.DleQueryParamBase;
import com.velrino.management.dle.queries.StringQueryParam;
import com.velrino.management.dlecommon.ngm_api.AbstractConfigChangeAuditLog;
import com.velrino.management.dlecommon.ngm_api.CheckPointObject;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.dlecommon.ngm_api.WorkSession;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.mgmt_blade.coresvc.DomainManagementSvc;
import com.velrino.management.mgmt_blade.objects.CpNetworkObject;
import com.velrino.management.mgmt_blade.objects.DomainAssignmentStatus;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.mgmt_blade.objects.GlobalDomainAssignment;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.common.impl.Utils;
import com.velrino.management.upgrade.common.itf.ObjectStoreUpgradeInterface;
import com.velrino.management.upgrade.itf.ReplaceObjIdManagerSvc;
import com.velrino.management.upgrade.objects.PartiallyUpgradedObject;
import com.velrino.objects.AdGroup;
import com.velrino.objects.Admin;
import com.velrino.objects.Folder;
import com.velrino.objects.FolderMirror;
import com.velrino.objects.IdpGroup;
import com.velrino.objects.RoleToFolderAssignment;
import com.velrino.objects.UserBase;
import com.velrino.objects.audit_logs.UpdateObjectAuditLog;
import com.velrino.objects.mdsclasses.dummy.CpmiMds;
import com.velrino.objects.mdsclasses.dummy.TrustedClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;

/**
 * Collaborators are injected through the setters at the end of the class.
 * objectStoreUpgradeInterface is the exception: it is resolved by a field initializer through
 * Utils.unwrapBean, so it exists before any setter runs.
 */
public class PartiallyUpgradedSvcImpl implements PartiallyUpgradedSvc {

	private static final CPLogger logger = new CPLogger(PartiallyUpgradedSvcImpl.class);

	private ObjectCrudSvc objectCrudSvc;
	/**
	 * Resolved when the instance is built. Record queries, folder lookups and domain switches in
	 * this class go through it.
	 */
	private ObjectStoreUpgradeInterface objectStoreUpgradeInterface = (ObjectStoreUpgradeInterface)Utils.unwrapBean(ObjectStoreUpgradeInterface.class, stringTable[71]);
	private SystemSessionManager systemSessionManager;
	private AuditLogInternalSvc auditLogInternalSvc;
	private AdminsMgmtSvc adminsMgmtSvc;
	private ServerConfiguration serverConfiguration;
	ValidationsSvc validationsSvc;
	private ConfigurableOperationContext configurableOperationContext;
	private GlobalDomainAssignmentSvc globalDomainAssignmentSvc;
	private DomainManagementSvc domainManagementSvc;
	private QuerySvc querySvc;
	private ReplaceObjIdManagerSvc replaceObjIdManagerSvc;

	// strings are kept XOR-encoded and decoded on class load
	private static final String[] stringTable = {
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")) };

	/**
	 * Restores role-to-folder assignments for admins, AD groups and IdP groups once domainUid has
	 * been imported. Three queries collect the matching records, and each payload is read as a set
	 * of assignments. Only assignments whose first folder belongs to domainUid are copied onto the
	 * user; for a FolderMirror, its original domain counts. A record whose user is missing, or
	 * whose payload is empty or unreadable, is skipped and keeps domainUid in its relevant
	 * domains.
	 */
	public void fixRelevantAdminsForDomain(CPUUID domainUid)
	{
		// The same two-slot array serves all three queries. Slot 0 keeps the domain filter, and
		// slot 1 is replaced with a different class name before each query.
		DleQueryParamBase[] params = new DleQueryParamBase[2];
		params[0] = new CpuuidQueryParam(stringTable[77], domainUid);
		params[1] = new StringQueryParam(stringTable[82], Admin.class.getName());
		// The returned list is appended to by the next two queries, so it must be mutable.
		List<PartiallyUpgradedObject> partiallyList = objectStoreUpgradeInterface.findResultsWithParamsArrayNamedQuery(
				PartiallyUpgradedObject.class, true, stringTable[76], params);
		params[1] = new StringQueryParam(stringTable[78], AdGroup.class.getName());
		partiallyList.addAll(objectStoreUpgradeInterface
				.findResultsWithParamsArrayNamedQuery(PartiallyUpgradedObject.class, stringTable[81], params));
		params[1] = new StringQueryParam(stringTable[79], IdpGroup.class.getName());
		partiallyList.addAll(objectStoreUpgradeInterface
				.findResultsWithParamsArrayNamedQuery(PartiallyUpgradedObject.class, stringTable[72], params));

		if (partiallyList == null || partiallyList.isEmpty()) {
			return;
		}

		for (PartiallyUpgradedObject partiallyUpgradedObject : partiallyList) {
			UserBase userBase; // Admin, AdGroup or IdpGroup
			try {
				// The user is loaded without relations (BASIC_ONLY). If it no longer exists, the
				// error is logged and the record is left untouched.
				userBase = objectCrudSvc.getObject(partiallyUpgradedObject.getOriginalObjId(), ObjectCrudSvc.ObjectInfo.BASIC_ONLY);
			} catch (ObjectNotFoundException ex) {
				TdLog.error(logger, stringTable[73], partiallyUpgradedObject.getOriginalObjId(), ex);
				continue;
			}

			String serializedObject = partiallyUpgradedObject.getSerializedObject();
			if (serializedObject == null || serializedObject.isEmpty()) {
				continue;
			}
			//2. parse it to Set<RoleToFolderAssignment>
			Set<RoleToFolderAssignment> adminAssignments;
			try {
				adminAssignments = JacksonContext.getObjectMapper().readValue(serializedObject, HashSet.class);
			} catch (IOException e) {
				// A payload that fails to parse is logged and its record skipped, so domainUid
				// stays in its relevant domains.
				TdLog.error(stringTable[80], partiallyUpgradedObject.getObjId(), e);
				continue;
			}
			//3.validate that the assignment should be added. Add all assignments for the domain
			boolean adminChanged = false;
			for (RoleToFolderAssignment rtfa : adminAssignments) {
				// Only the first folder of each assignment decides which domain it belongs to, so
				// the folder set must not be empty.
				CPUUID folderUid = rtfa.getFolders().iterator().next();
				Folder folder = objectStoreUpgradeInterface.getFolderById(folderUid);
				if (folder == null) {
					TdLog.error(stringTable[74], folderUid);
					continue;
				}
				// A mirror folder is judged by the domain it mirrors. Example: a mirror living in
				// domain B whose original domain is A is kept when domainUid is A and skipped when
				// domainUid is B.
				CPUUID folderDomainUid = folder instanceof FolderMirror ? ((FolderMirror) folder).getOriginalDomainId() : folder.getDomainId();
				if (!domainUid.equals(folderDomainUid)) { //The assignment don't hold for the given domain. skip it.
					continue;
				}
				//Create new assignment for the user:
				RoleToFolderAssignment rtfa2 = objectCrudSvc.create(RoleToFolderAssignment.class.getName());
				rtfa2.setFolder(userBase.getFolder());
				rtfa2.setFolders(rtfa.getFolders());
				rtfa2.setPermissionRoles(rtfa.getPermissionRoles());
				userBase.getRoleToFolderAssignments().add(rtfa2);
				adminChanged = true;
			}
			try {
				//4.if something was changed - update the user. In any case remove the domain from the partially upgraded object.
				if (adminChanged) {
					TdLog.info(logger, stringTable[83], userBase.getName());
					objectCrudSvc.update(userBase);
					// On a multi-domain server, an Admin is also pushed through
					// updatePv1Administrator. Forced system-domain audit logging is cancelled for
					// the thread during that call and re-enabled in the finally block, even if the
					// call throws.
					if (serverConfiguration.isMultiDomain() && Admin.class.isAssignableFrom(userBase.getClass())) {
						try {
							auditLogInternalSvc.cancelForceEnableDomainLogsForThread(ObjectsConstants.Domains.SYSTEM_DOMAIN);
							adminsMgmtSvc.updatePv1Administrator(userBase, false);
						} finally {
							auditLogInternalSvc.forceEnableDomainLogsForThread(ObjectsConstants.Domains.SYSTEM_DOMAIN);
						}
					}
				}
				// Example: relevant domains {A, B} with domainUid A leave {B}, and the record is
				// updated. A later call for B empties the set and deletes the record.
				partiallyUpgradedObject.getRelevantDomains().remove(domainUid);
				if (partiallyUpgradedObject.getRelevantDomains().isEmpty()) {
					objectCrudSvc.delete(partiallyUpgradedObject);
				} else {
					objectCrudSvc.update(partiallyUpgradedObject);
				}
			} catch (ObjectNotFoundException | ValidationException | EntityLockException |
					ActionCannotBeExecutedException | ObjectDeletionException e) {
				// Update and delete failures are logged per record, so the remaining records are
				// still processed.
				TdLog.error(logger, stringTable[75], partiallyUpgradedObject.getObjId(), e);
				continue;
			}
		}
	}

	/**
	 * Adds the customers of domainUid to each trusted client named by a TrustedClient record, one
	 * record at a time. Any exception from the loop, including CpmGeneralException thrown deeper
	 * down, is logged and rethrown as a CpmGeneralException that carries only the message.
	 */
	public void fixRelevantTrustedClientsForDomain(CPUUID domainUid) {
		try {
			List<PartiallyUpgradedObject> partiallyUpgradedObjects = getPartiallyUpgradeObjectByClass(domainUid,
					TrustedClient.class);
			if (partiallyUpgradedObjects == null || partiallyUpgradedObjects.isEmpty()) {
				return;
			}

			for (PartiallyUpgradedObject partiallyUpgradedObject : partiallyUpgradedObjects) {
				fixTrustedClientObjectFromPartiallyUpgradedObject(partiallyUpgradedObject, partiallyUpgradedObjects, domainUid);
			}
		} catch (Exception e) {
			TdLog.error(stringTable[31], e.getMessage());
			throw new CpmGeneralException(null, null, e.getMessage());
		}
	}

	/**
	 * Loads the trusted client, reads the payload as a list of customer uids and hands it to
	 * fixPartiallyUpgradedObject. The client is saved and domainUid dropped from the record only
	 * when that call reports a change. A record with nothing for this domain therefore keeps
	 * domainUid.
	 */
	@SuppressWarnings("unchecked")
	private void fixTrustedClientObjectFromPartiallyUpgradedObject(PartiallyUpgradedObject partiallyUpgradedObject,
			List<PartiallyUpgradedObject> partiallyUpgradedObjects, CPUUID domainUid) {
		TrustedClient trustedClient;
		try {
			trustedClient = objectCrudSvc.getObject(partiallyUpgradedObject.getOriginalObjId(),
					ObjectCrudSvc.ObjectInfo.BASIC_ONLY);
		} catch (ObjectNotFoundException objectNotFoundException) {
			// A missing trusted client is logged and ends the call; the record stays as it is.
			TdLog.error(stringTable[58],
					partiallyUpgradedObject.getOriginalObjId(), objectNotFoundException);
			return;
		}

		// 1. read serialized object of partially upgraded object
		String serializedObject = partiallyUpgradedObject.getSerializedObject();
		if (serializedObject == null || serializedObject.isEmpty()) {
			return;
		}

		List<CPUUID> customerUids;

		try {
			customerUids = JacksonContext.getObjectMapper().readValue(serializedObject, List.class);
		} catch (IOException ioException) {
			TdLog.error(stringTable[61], partiallyUpgradedObject.getObjId(),
					ioException);
			return;
		}

		// A payload that decodes to null or an empty list counts as nothing to fix.
		if (customerUids == null || customerUids.isEmpty()) {
			return;
		}

		boolean wasFixed = false;
		wasFixed = fixPartiallyUpgradedObject(customerUids, partiallyUpgradedObject, partiallyUpgradedObjects, trustedClient,
				domainUid);
		try {
			if (wasFixed) {
				TdLog.info(stringTable[60], trustedClient.getName());
				objectCrudSvc.update(trustedClient);
				partiallyUpgradedObject.getRelevantDomains().remove(domainUid);
				if (partiallyUpgradedObject.getRelevantDomains().isEmpty()) {
					objectCrudSvc.delete(partiallyUpgradedObject);
				} else {
					objectCrudSvc.update(partiallyUpgradedObject);
				}
			}
		} catch (ObjectNotFoundException | ValidationException | EntityLockException |
				ActionCannotBeExecutedException | ObjectDeletionException e) {
			// Save and delete failures are only logged, so the caller goes on to the next record.
			TdLog.error(stringTable[59], partiallyUpgradedObject.getObjId(), e);
		}
	}

	/**
	 * Walks the customer uids, appends those that belong to domainUid to the client's customer
	 * list, and returns true if at least one uid belonged to the domain. A uid that is one of the
	 * record's relevant domains is treated as a domain. Any other uid is treated as a folder,
	 * judged by its domain or, for a mirror, its original domain. Example: with domainUid D, uid D
	 * goes through fixCustomerClient, a folder of D is added as is, and a folder of another domain
	 * is skipped.
	 */
	private boolean fixPartiallyUpgradedObject(List<CPUUID> customerUids, PartiallyUpgradedObject partiallyUpgradedObject,
			List<PartiallyUpgradedObject> partiallyUpgradedObjects, TrustedClient trustedClient, CPUUID domainUid) {

		boolean wasUpdated = false;
		// 2. add the customers of the domain to the trusted client
		for (CPUUID folderUid : customerUids) {

			boolean found = false;
			CPUUID customerDomainUid;

			if (partiallyUpgradedObject.getRelevantDomains().contains(folderUid)) {
				customerDomainUid = folderUid;
				TdLog.info(stringTable[20], folderUid);
			} else {
				TdLog.info(stringTable[18], folderUid);
				Folder folder = objectStoreUpgradeInterface.getFolderById(folderUid);
				// A folder that cannot be found is logged and skipped without counting as a
				// change.
				if (folder == null) {
					TdLog.error(stringTable[21], folderUid);
					continue;
				}
				customerDomainUid = folder instanceof FolderMirror ? ((FolderMirror) folder).getOriginalDomainId()
						: folder.getDomainId();
			}

			// This customer is not relevant for the relevant domain. Skip it
			if (!domainUid.equals(customerDomainUid)) {
				continue;
			}

			CPUUID customerClientUid = folderUid;
			// True only when the uid named a domain. Such a uid is replaced by the id of the
			// folder in that domain that carries the domain's name, if one exists.
			if (customerDomainUid.equals(folderUid)) {
				// handle domains
				try {
					customerClientUid = fixCustomerClient(customerDomainUid);
				} catch (ObjectNotFoundException e) {
					TdLog.error(stringTable[19], e.getMessage());
					// A missing domain object aborts the whole run with CpmGeneralException
					// instead of skipping just this uid.
					throw new CpmGeneralException(null, null, e.getMessage());
				}
				if (partiallyUpgradedObjects.contains(customerClientUid)) { //We are already handling in that object. skip it
					found = true;
				}
			}

			//initialize list if not exist
			ArrayList<CPUUID> clientCustomers = trustedClient.getCustomerClients();
			if (clientCustomers == null) {
				clientCustomers = new ArrayList<>();
				trustedClient.setCustomerClients(clientCustomers);
			}
			if (!found) {
				//If not found then add the client created to instead of the origin one
				clientCustomers.add(customerClientUid);
			}
			// A change is counted for every uid that belonged to the domain, whether or not it was
			// appended.
			wasUpdated = true;
		}
		return wasUpdated;
	}

	/**
	 * Runs a named query with the domain uid as its parameter and loads the domain to get its
	 * name. It returns the id of the first result whose name equals that name, or the domain uid
	 * itself when none does. Results are cast to Folder, so the query must yield folders. Example:
	 * a domain named X with results named Y and X returns the id of the X result.
	 */
	private CPUUID fixCustomerClient(CPUUID customerDomainUid) throws ObjectNotFoundException {

		DleQueryRequest request = new DleQueryRequest(stringTable[25]);

		DleQueryParamBase params[] = { new CpuuidQueryParam(stringTable[27], customerDomainUid) };

		request.setDleQueryParams(params);

		List<DleObject> result = querySvc.query(request).getResultList(); // Get all clients of the current traget
																			// domain

		DomainBase customerDomain = objectCrudSvc.getObject(DomainBase.class, customerDomainUid,
				ObjectCrudSvc.ObjectInfo.BASIC_ONLY);
		String customerDomainName = customerDomain.getName();

		for (DleObject dleObjectClient : result) {

			// check if a client with same name already exist
			if (((Folder) dleObjectClient).getName().equals(customerDomainName)) {
				TdLog.info(stringTable[26], customerDomainUid,
						((Folder) dleObjectClient).getObjId());
				return ((Folder) dleObjectClient).getObjId();
			}
		}
		// no client with the domain's name, return the domain customer uid
		return customerDomainUid;
	}

	/**
	 * Maps objUid back to its original id through replaceObjIdManagerSvc. It then finds, in the
	 * system domain, the record that matches both ids and returns the CPUUID stored as its JSON
	 * payload. No record or no payload gives null, as do logged deletion and parse failures. The
	 * caller's domain is restored in the finally block.
	 */
	public CPUUID getMirrorUidForObject(CPUUID domainUid, CPUUID objUid) {

		CPUUID activeDomain = null;
		CPUUID originalUid = replaceObjIdManagerSvc.getOriginalObjId(objUid,domainUid); //Original uid is the one that is mapped to "our" uid.
		PartiallyUpgradedObject partiallyUpgradedObject = null;
		try {
			//PartiallyUpgradedObject are located in the system domain on server. We need to switch to get the object. 
			activeDomain = objectStoreUpgradeInterface.switchDomain(ObjectsConstants.Domains.SYSTEM_DOMAIN); 
			partiallyUpgradedObject = objectStoreUpgradeInterface.// single result because we delete each partially upgraded object after we import it
					findSingleResultWithTwoParamsNamedQuery(PartiallyUpgradedObject.class, stringTable[54],
							stringTable[55], originalUid, stringTable[53], objUid);

			if (partiallyUpgradedObject == null) {
				return null;
			}
			String serializedObject = partiallyUpgradedObject.getSerializedObject();
			if (serializedObject == null) {
				return null;
			}

			CPUUID parsedUid = JacksonContext.getObjectMapper().readValue(serializedObject, CPUUID.class);
			// The payload is parsed before the delete, so an unreadable payload leaves its record
			// in place. A successful read consumes the record, and a second call for the same ids
			// returns null.
			objectCrudSvc.delete(partiallyUpgradedObject);
			return parsedUid;
		} catch (ObjectDeletionException | EntityLockException | ObjectNotFoundException | ValidationException | ActionCannotBeExecutedException e) {
			TdLog.error(logger, stringTable[56], partiallyUpgradedObject.getOriginalObjId(), e);
			return null;
		} catch (IOException e) {
			TdLog.error(logger, stringTable[57], partiallyUpgradedObject.getOriginalObjId(), e);
			return null;
		}
		finally {
			if (activeDomain != null) {
				objectStoreUpgradeInterface.switchDomain(activeDomain);
			}
		}
	}

	/**
	 * Finds the object of the given class whose partially upgraded object belongs
	 * to the domain and that satisfies the condition, either in the database or
	 * from its serialized form.
	 */
	@Override
	public <T extends DleObject, P extends PartiallyUpgradedObjectCondition> T findObjectByPartiallyUpgradedObjectAndCondition(
			CPUUID domainUid, Class<T> objCls, P condition) {
		// The store is switched to the system domain for the whole search and restored in the
		// finally block, including when the method throws.
		CPUUID activeDomain = null;
		try {
			activeDomain = objectStoreUpgradeInterface.switchDomain(ObjectsConstants.Domains.SYSTEM_DOMAIN);
			DleQueryParamBase[] params = new DleQueryParamBase[] { new CpuuidQueryParam(stringTable[92], domainUid),
					new StringQueryParam(stringTable[96], objCls.getName()) };
			List<PartiallyUpgradedObject> result = objectStoreUpgradeInterface
					.findResultsWithParamsArrayNamedQuery(PartiallyUpgradedObject.class, true, stringTable[93], params);
			// Finding no record for the class in the domain is an error rather than a null result.
			if (result == null || result.isEmpty()) {
				String message = stringTable[97] + objCls.getName()
						+ stringTable[85] + domainUid;
				TdLog.error(message);
				throw new CpmGeneralException(stringTable[86], null, message);
			}
			PartiallyUpgradedObject partiallyUpgradedObject;
			T originalObject = null;
			boolean isObject = false;
			for (Iterator<PartiallyUpgradedObject> iterator = result.iterator(); iterator.hasNext();) {
				partiallyUpgradedObject = iterator.next();
				try {
					// Records are tried in order. An original object that is still in the store is
					// tested by the condition and returned on the first match; otherwise the next
					// record is tried.
					originalObject = objectCrudSvc.getObject(partiallyUpgradedObject.getOriginalObjId(),
							ObjectCrudSvc.ObjectInfo.BASIC_ONLY);
					if (condition.isOriginalObject(originalObject)) {
						TdLog.info(stringTable[91], objCls.getName(),
								originalObject.getObjId());
						return originalObject;
					} else {
						TdLog.info(stringTable[84],
									objCls.getName(), originalObject.getObjId(), partiallyUpgradedObject.getObjId(), condition);
						continue;
					}

				} catch (ObjectNotFoundException e) {
					// When the original object is gone, the JSON payload is deserialized into
					// objCls and tested instead. An empty payload moves on to the next record,
					// while an unreadable or null payload ends the search.
					TdLog.info(stringTable[95], partiallyUpgradedObject.getOriginalObjId());
					String serializedObject = partiallyUpgradedObject.getSerializedObject();
					if (serializedObject == null || serializedObject.isEmpty()) {
						TdLog.error(stringTable[88],
								partiallyUpgradedObject.getObjId());
						continue;
					}
					try {
						originalObject = JacksonContext.getObjectMapper().readValue(serializedObject, objCls);
					} catch (IOException e1) {
						TdLog.error(stringTable[98],
								partiallyUpgradedObject.getObjId(), e1);
						break;
					}
					if (originalObject == null) {
						TdLog.error(stringTable[89],
								partiallyUpgradedObject.getObjId());
						break;
					}
					// A match from the payload stops the loop with isObject set. The rebuilt
					// object is returned without being stored here; the fixCurrent methods save it
					// through update.
					if (condition.isOriginalObject(originalObject)) {
						isObject = true;
						break;
					}
				}
			}

			// Reached when the loop ends without a match or breaks on a bad payload. Example: a
			// first record whose object exists but does not match, then a second whose object is
			// gone and whose payload does not match, ends here with isObject false.
			if (originalObject == null || !isObject) {
				String message = stringTable[90] + objCls.getName() + stringTable[87] + domainUid;
				TdLog.error(message);
				throw new CpmGeneralException(stringTable[94], null, message);
			}

			return originalObject;
		} finally {
			if (activeDomain != null) {
				objectStoreUpgradeInterface.switchDomain(activeDomain);
			}
		}
	}

	/**
	 * Fetches the CpNetworkObject of the current server from the partially
	 * upgraded objects of the system domain and saves it.
	 */
	public void fixCurrentCpNetworkObject() {
		CpNetworkObject currentCpNetworkObject;
		CPUUID activeDomainUid = null;
		try {
			// The search nests its own switch inside this one, and each restores the domain it
			// saved. The update below therefore still runs in the system domain.
			activeDomainUid = objectStoreUpgradeInterface.switchDomain(ObjectsConstants.Domains.SYSTEM_DOMAIN);
			currentCpNetworkObject = findObjectByPartiallyUpgradedObjectAndCondition(ObjectsConstants.Domains.SYSTEM_DOMAIN, CpNetworkObject.class,
					new PartiallyUpgradedSvcImpl$1());
			// The found object, whether loaded or rebuilt from its payload, is written back.
			// CpmGeneralException from the search is not caught here and propagates.
			objectCrudSvc.update(currentCpNetworkObject);
		} catch (ObjectNotFoundException | ValidationException | EntityLockException | ActionCannotBeExecutedException e) {
			// Store errors are logged and swallowed, so the caller carries on without the object
			// having been saved.
			e.printStackTrace();
			TdLog.error(stringTable[0], e);
		} finally {
			if (activeDomainUid != null) {
				objectStoreUpgradeInterface.switchDomain(activeDomainUid);
			}
		}
	}

	/**
	 * Fetches the CpmiMds object of the current server from the partially
	 * upgraded objects of the system domain and saves it.
	 */
	public void fixCurrentMdss() {
		CpmiMds currentMds;
		CPUUID activeDomainUid = null;
		try {
			// Same flow as the network-object fix, with the condition matching the MDS on the
			// local SIC name.
			activeDomainUid = objectStoreUpgradeInterface.switchDomain(ObjectsConstants.Domains.SYSTEM_DOMAIN);
			currentMds = findObjectByPartiallyUpgradedObjectAndCondition(ObjectsConstants.Domains.SYSTEM_DOMAIN, CpmiMds.class,
					new PartiallyUpgradedSvcImpl$2());
			objectCrudSvc.update(currentMds);
		} catch (ObjectNotFoundException | ValidationException | EntityLockException | ActionCannotBeExecutedException e) {
			e.printStackTrace();
			// Store errors from the update are logged and not rethrown.
			TdLog.error(stringTable[70], e);
		} finally {
			if (activeDomainUid != null) {
				objectStoreUpgradeInterface.switchDomain(activeDomainUid);
			}
		}
	}

	/**
	 * Returns the partially upgraded objects of the given class in the domain.
	 */
	private List<PartiallyUpgradedObject> getPartiallyUpgradeObjectByClass(CPUUID domainUid, Class<?> objClass) {
		// Records match only when their stored class name equals objClass.getCanonicalName().
		DleQueryParamBase[] params = new DleQueryParamBase[] { new CpuuidQueryParam(stringTable[29], domainUid),
				new StringQueryParam(stringTable[28], objClass.getCanonicalName()) };

		List<PartiallyUpgradedObject> domainConfigurationMap = objectStoreUpgradeInterface
				.findResultsWithParamsArrayNamedQuery(PartiallyUpgradedObject.class, true, stringTable[30], params);
		return domainConfigurationMap;

	}

	private List<PartiallyUpgradedObject> getPartiallyUpgradeObjectByClassForDomains(Set<CPUUID> domainsUids, Class<?> objClass) {
		// Same lookup as getPartiallyUpgradeObjectByClass, but it covers a set of domains in one
		// query.
		DleQueryParamBase[] params = new DleQueryParamBase[] { new CpuuidSetQueryParam(stringTable[23], domainsUids),
				new StringQueryParam(stringTable[24], objClass.getCanonicalName()) };

		List<PartiallyUpgradedObject> domainsConfigurationMap = objectStoreUpgradeInterface
				.findResultsWithParamsArrayNamedQuery(PartiallyUpgradedObject.class, true, stringTable[22], params);
		return domainsConfigurationMap;

	}

	/**
	 * Restores one template. If the original still exists, nothing is done and the record is kept.
	 * Otherwise the payload is deserialized into objCls and saved under audit info taken from the
	 * template's own creator and creation time, and the record is deleted. An empty, unreadable or
	 * null payload, or a failed save, throws CpmGeneralException, which stops the caller's loop.
	 */
	private void fixPartiallyUpgradeTemplateObject(PartiallyUpgradedObject partiallyUpgradeObject, Class<?> objCls) {
		try {
			GlobalDomainAssignmentTemplate template = objectCrudSvc.getObject(partiallyUpgradeObject.getOriginalObjId(),
					ObjectCrudSvc.ObjectInfo.BASIC_ONLY);
			TdLog.info(stringTable[10], template.getObjId());
			return;
		} catch (ObjectNotFoundException ex) {
			TdLog.info(stringTable[12], partiallyUpgradeObject.getOriginalObjId());
		}
		String serializedObject = partiallyUpgradeObject.getSerializedObject();
		if (serializedObject == null || serializedObject.isEmpty()) {
			String message = stringTable[9] + partiallyUpgradeObject;
			TdLog.error(message);
			throw new CpmGeneralException(stringTable[13], null, message);
		}
		GlobalDomainAssignmentTemplate template = null;
		try {
			// objCls must deserialize to a GlobalDomainAssignmentTemplate type, or the cast fails.
			template = (GlobalDomainAssignmentTemplate) JacksonContext.getObjectMapper().readValue(serializedObject, objCls);
		} catch (IOException e) {
			e.printStackTrace();
			String message = stringTable[5] + partiallyUpgradeObject + stringTable[14] + e.getMessage();
			TdLog.error(message);
			throw new CpmGeneralException(stringTable[7], null, message);
		}

		if (template == null) {
			String message = stringTable[1] + partiallyUpgradeObject.getObjId() + stringTable[8];
			TdLog.error(message);
			throw new CpmGeneralException(stringTable[4], null, message);
		}

		try {

			//Set metainfo from the source:
			setMetaInfoFromSource(template);

			objectCrudSvc.update(template);

			// Cleared before the delete, so the alternative audit source applies only to the
			// template update.
			configurableOperationContext.resetAlternativeInfoSource();

			objectCrudSvc.delete(partiallyUpgradeObject); // delete temporary object
		} catch (ObjectNotFoundException | ValidationException | EntityLockException
				| ActionCannotBeExecutedException | ObjectDeletionException e) {
			e.printStackTrace();
			String message = stringTable[2] + template.getObjId() + stringTable[11] + partiallyUpgradeObject.getObjId() + stringTable[3] + e.getMessage();
			TdLog.error(message);
			throw new CpmGeneralException(stringTable[6], null, message);
		}
	}

	/**
	 * Builds an update audit entry that carries the object's own creator and creation time, then
	 * installs it as the operation context's alternative info source for the next save. Callers
	 * reset it after saving. The object's meta info must have a creation time.
	 */
	private void setMetaInfoFromSource(CheckPointObject checkPointObject) {
		AbstractConfigChangeAuditLog updateAuditLog = new UpdateObjectAuditLog();
		updateAuditLog.setAdminName(checkPointObject.getMetaInfo().getCreator());
		updateAuditLog.setTime(checkPointObject.getMetaInfo().getCreationTime().getTime());
		TdLog.info(stringTable[35],
				checkPointObject.getObjId(), updateAuditLog.getAdminName(), updateAuditLog.getTime());
		configurableOperationContext.setAlternativeInfoSource(updateAuditLog);
	}

	/**
	 * Fixes every template record of objCls across the given domains. Each record goes through
	 * fixPartiallyUpgradeTemplateObject, and the first failure aborts the rest.
	 */
	public void fixPolicyTemplateObjectsForDomains(Set<CPUUID> domainsUids, Class<?> objCls) {
		List<PartiallyUpgradedObject> partiallyUpgradeObjects = getPartiallyUpgradeObjectByClassForDomains(domainsUids,
				objCls);
		if (partiallyUpgradeObjects == null || partiallyUpgradeObjects.isEmpty()) {
			TdLog.info(stringTable[62], domainsUids,
					objCls.getCanonicalName());
			return;
		}
		for (PartiallyUpgradedObject partiallyUpgradeObject : partiallyUpgradeObjects) {
			fixPartiallyUpgradeTemplateObject(partiallyUpgradeObject, objCls);
		}
	}

	/**
	 * Single-domain variant; it has the same stop-on-first-failure behaviour.
	 */
	public void fixPolicyTemplateObjectsForDomain(CPUUID domainUid, Class<?> objCls) {

		List<PartiallyUpgradedObject> partiallyUpgradeObjects = getPartiallyUpgradeObjectByClass(domainUid, objCls);

		if (partiallyUpgradeObjects == null || partiallyUpgradeObjects.isEmpty()) {
			TdLog.info(stringTable[52], domainUid,
					objCls.getCanonicalName());
			return;
		}

		for (PartiallyUpgradedObject partiallyUpgradeObject : partiallyUpgradeObjects) {
			fixPartiallyUpgradeTemplateObject(partiallyUpgradeObject, objCls);
		}
	}

	/**
	 * Rebuilds each global domain assignment record for domainUid and deletes the record
	 * afterwards. The delete also happens when upgradeGlobalDomainAssignmentObject returned early,
	 * either because the original already existed or because no IPS peer session was found.
	 */
	public void fixRelevantGlobalAssignmentsForDomain(CPUUID domainUid) {

		List<PartiallyUpgradedObject> partiallyUpgradeObjects = getPartiallyUpgradeObjectByClass(domainUid,
				GlobalDomainAssignment.class);

		if (partiallyUpgradeObjects == null || partiallyUpgradeObjects.isEmpty()) {
			TdLog.info(stringTable[34], domainUid);
			return;
		}

		for (PartiallyUpgradedObject partiallyUpgradeObject : partiallyUpgradeObjects) {
			try {
				upgradeGlobalDomainAssignmentObject(domainUid, partiallyUpgradeObject);

				objectCrudSvc.delete(partiallyUpgradeObject);
			} catch (ObjectDeletionException | EntityLockException | ObjectNotFoundException |
					ValidationException | ActionCannotBeExecutedException e) {
				// Any store failure aborts the remaining records with CpmGeneralException.
				e.printStackTrace();
				String message = stringTable[32] + e.getMessage();
				TdLog.error(message);
				throw new CpmGeneralException(stringTable[33], null, message);
			}
		}
	}

	/**
	 * An assignment that still exists is left alone. Otherwise it is rebuilt from the payload,
	 * given the global domain's version and the current peer session between domainUid and the
	 * global domain, and saved under the audit identity from its own meta info. Payload and save
	 * failures throw CpmGeneralException.
	 */
	private void upgradeGlobalDomainAssignmentObject(CPUUID domainUid, PartiallyUpgradedObject partiallyUpgradeObject) {
		GlobalDomainAssignment domainAssignment;
		try {
			domainAssignment = objectCrudSvc.getObject(partiallyUpgradeObject.getOriginalObjId(),
					ObjectCrudSvc.ObjectInfo.BASIC_ONLY);
			TdLog.info(stringTable[50], domainAssignment.getObjId());
			return;
		}
		catch (ObjectNotFoundException ex) {
			TdLog.info(stringTable[43], partiallyUpgradeObject.getOriginalObjId());
		}
		String serializedObject = partiallyUpgradeObject.getSerializedObject();
		if (serializedObject == null || serializedObject.isEmpty()) {
			String message = stringTable[39] + partiallyUpgradeObject;
			TdLog.error(message);
			throw new CpmGeneralException(stringTable[46], null, message);
		}
		GlobalDomainAssignment globalDomainAssignment = null;
		try {
			globalDomainAssignment =
					JacksonContext.getObjectMapper().readValue(serializedObject, GlobalDomainAssignment.class);
		}
		catch (IOException e) {
			e.printStackTrace();
			String message = stringTable[38] + partiallyUpgradeObject + stringTable[41] + e.getMessage();
			TdLog.error(message);
			throw new CpmGeneralException(stringTable[36], null, message);
		}

		if (globalDomainAssignment == null) {
			String message = stringTable[45] + partiallyUpgradeObject.getObjId() + stringTable[47];
			TdLog.error(message);
			throw new CpmGeneralException(stringTable[40], null, message);
		}

		try {
			CPUUID globalDomainUid = globalDomainAssignment.getGlobalDomain();
			int globalDomainVersion;
			// The version source depends on the global domain. For IPS_DOMAIN it comes from the
			// current peer session, and the method returns without saving when there is none. For
			// APPI_DOMAIN it is the latest domain version. For any other domain, the status is
			// recomputed inside that domain and the version is read from the stored session.
			if (globalDomainAssignment.getGlobalDomain().equals(ObjectsConstants.Domains.IPS_DOMAIN)) {
				CPUUID globalSession = globalDomainAssignmentSvc.getPeerDomainSessionId(domainUid, globalDomainUid);
				if (globalSession == null) {
					TdLog.error(stringTable[49], domainUid, globalDomainUid);
					return;
				}
				globalDomainVersion =
						globalDomainAssignmentSvc.getPeerDomainVersionPerSessionId(globalDomainUid, globalSession);
			}
			else if (globalDomainUid.equals(ObjectsConstants.Domains.APPI_DOMAIN)) {
				globalDomainVersion = domainManagementSvc.getLatestDomainVersion(ObjectsConstants.Domains.APPI_DOMAIN);
			}
			else {
				CPUUID activeDomainUid = null;
				try {
					// A failure to compute the status is only logged and the deserialized status
					// is kept; the previous domain is restored either way.
					activeDomainUid = objectStoreUpgradeInterface.switchDomain(globalDomainAssignment.getGlobalDomain());
					DomainAssignmentStatus currentAssignmentStatus = getCurrentAssignmentStatus(globalDomainAssignment);
					globalDomainAssignment.setAssignmentStatus(currentAssignmentStatus);
				}
				catch (Throwable throwable) {
					TdLog.error(stringTable[37], globalDomainAssignment.getObjId(), throwable.getMessage());
				}
				finally {
					if (activeDomainUid != null) {
						objectStoreUpgradeInterface.switchDomain(activeDomainUid);
					}
				}

				//get domain version from session
				globalDomainVersion = globalDomainAssignmentSvc.getPeerDomainVersionPerSessionId(
						globalDomainAssignment.getGlobalDomain(), globalDomainAssignment.getGlobalWorkSessionId());
			}
			// When a peer session exists, it replaces the stored session together with the
			// version. Without one, the assignment keeps its deserialized session and version id.
			CPUUID globalDomainSession = globalDomainAssignmentSvc.getPeerDomainSessionId(domainUid, globalDomainUid);
			if (globalDomainSession != null) {
				TdLog.info(stringTable[44], globalDomainSession, domainUid, globalDomainUid, globalDomainVersion);
				globalDomainAssignment.setGlobalWorkSessionId(globalDomainSession);
				globalDomainAssignment.setGlobalDomainVersionId(globalDomainVersion);
			}

			setMetaInfoFromSource(globalDomainAssignment);

			objectCrudSvc.update(globalDomainAssignment);

			configurableOperationContext.resetAlternativeInfoSource();
		}
		catch (ObjectNotFoundException | ValidationException | EntityLockException | ActionCannotBeExecutedException e) {
			e.printStackTrace();
			String message = stringTable[48] + globalDomainAssignment.getObjId() + stringTable[42] + e.getMessage();
			TdLog.error(message);
			throw new CpmGeneralException(stringTable[51], null, message);
		}
	}

	/**
	 * Compares the assignment's stored session with the first WorkSession returned by a named
	 * query for the assignment's global domain. Equal means UP_TO_DATE, and a difference means
	 * NOT_UP_TO_DATE. An empty result throws, and the caller logs it. The caller switches the
	 * store to that global domain before calling.
	 */
	@Transactional
	private DomainAssignmentStatus getCurrentAssignmentStatus(GlobalDomainAssignment domainAssignment) {
		CPUUID assignmentDomain = domainAssignment.getGlobalDomain();
		CPUUID assignmentStateUid = domainAssignment.getGlobalWorkSessionId();
		CPUUID domainLastSession = ((WorkSession) objectStoreUpgradeInterface.
				createNamedQuery(stringTable[17]).setParameter(stringTable[16], assignmentDomain)
				.getResultList().get(0)).getObjId();
		// last session wasn't published yet
		if (!domainLastSession.equals(assignmentStateUid)) {
			TdLog.info(stringTable[15]);
			return DomainAssignmentStatus.NOT_UP_TO_DATE;
		}
		return DomainAssignmentStatus.UP_TO_DATE;
	}

	/**
	 * Collaborators arrive through these setters. A method that runs before its collaborator has
	 * been set fails with a NullPointerException.
	 */
	public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
		this.objectCrudSvc = objectCrudSvc;
	}

	public void setSystemSessionManager(SystemSessionManager systemSessionManager) {
		this.systemSessionManager = systemSessionManager;
	}

	public void setAuditLogInternalSvc(AuditLogInternalSvc auditLogInternalSvc) {
		this.auditLogInternalSvc = auditLogInternalSvc;
	}

	public void setAdminsMgmtSvc(AdminsMgmtSvc adminsMgmtSvc) {
		this.adminsMgmtSvc = adminsMgmtSvc;
	}

	public void setServerConfiguration(ServerConfiguration serverConfiguration) {
		this.serverConfiguration = serverConfiguration;
	}

	public void setValidationsSvc(ValidationsSvc validationsSvc) {
		this.validationsSvc = validationsSvc;
	}

	public void setConfigurableOperationContext(ConfigurableOperationContext configurableOperationContext) {
		this.configurableOperationContext = configurableOperationContext;
	}

	public void setGlobalDomainAssignmentSvc(GlobalDomainAssignmentSvc globalDomainAssignmentSvc) {
		this.globalDomainAssignmentSvc = globalDomainAssignmentSvc;
	}

	public void setDomainManagementSvc(DomainManagementSvc domainManagementSvc) {
		this.domainManagementSvc = domainManagementSvc;
	}

	public void setQuerySvc(QuerySvc querySvc) {
		this.querySvc = querySvc;
	}

	public void setReplaceObjIdManagerSvc(ReplaceObjIdManagerSvc replaceObjIdManagerSvc) {
		this.replaceObjIdManagerSvc = replaceObjIdManagerSvc;
	}

	/**
	 * Only a one-character string has its character XORed with a fixed key before decoding; other
	 * strings pass through unchanged.
	 */
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x26;
		}
		return chars;
	}

	/**
	 * XORs each character with one of five keys picked by position modulo 5 and interns the
	 * result. Every entry of stringTable is built through this method.
	 */
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 44;
				break;
			case 1:
				key = 86;
				break;
			case 2:
				key = 105;
				break;
			case 3:
				key = 88;
				break;
			default:
				key = 38;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
