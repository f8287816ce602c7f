/*
 * Rebuilds one management domain during an upgrade from objects that earlier steps left partially
 * upgraded, then sets up the domain's server side. createDomain is the public entry point. It can
 * first restore the domain's system folders. It then calls createCpmDomain to persist the domain
 * object, sequence, audit log and domain server. On multi-domain servers, for non-global domains,
 * it then fixes the server's host object and runs an external creation command, and finally
 * records web ports and registry data. Each restored object is saved and then its tracking record
 * is deleted, while helpers switch the current domain, session or permissions and restore them in
 * finally blocks.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.cp_registry.CpRegistry;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.coresvc.AuditLogInternalSvc;
import com.velrino.management.coresvc.AuditLogSvc;
import com.velrino.management.coresvc.ConfigurableOperationContext;
import com.velrino.management.coresvc.DleQueryRequest;
import com.velrino.management.coresvc.DleQueryResponse;
import com.velrino.management.coresvc.FolderCrudSvc;
import com.velrino.management.coresvc.MgmtHaSvc;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectDeletionException;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.PartiallyUpgradedSvc;
import com.velrino.management.coresvc.QuerySvc;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.coresvc.SystemSessionManager;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.annotations.SyncWriteOperation;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.dle.queries.CpuuidQueryParam;
import com.velrino.management.dle.queries.DleQueryParamBase;
import com.velrino.management.dlecommon.CmaUtils;
import com.velrino.management.dlecommon.ngm_api.AbstractConfigChangeAuditLog;
import com.velrino.management.dlecommon.ngm_api.Color;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.mgmt_blade.coresvc.DomainManagementSvc;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.management.mgmt_blade.objects.GlobalDomain;
import com.velrino.management.mgmt_blade.objects.LocalDomain;
import com.velrino.management.mgmt_blade.objects.audit_logs.CreateDomainAuditLog;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.base.itf.DomainMigrateSvcEx;
import com.velrino.management.upgrade.common.CommandExec;
import com.velrino.management.upgrade.common.SplitSAUtils;
import com.velrino.management.upgrade.common.impl.Utils;
import com.velrino.management.upgrade.common.itf.ObjectStoreUpgradeInterface;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.ImportDomainProvider;
import com.velrino.management.upgrade.itf.UpgradeDomainSvc;
import com.velrino.management.upgrade.objects.PartiallyUpgradedObject;
import com.velrino.objects.DomainFolder;
import com.velrino.objects.Folder;
import com.velrino.objects.IdpToDomainAssignment;
import com.velrino.objects.audit_logs.UpdateObjectAuditLog;
import com.velrino.objects.classes.dummy.CpmiHostCkp;
import com.velrino.objects.mdsclasses.dummy.CpmiPv1Customer;
import com.velrino.objects.mdsclasses.dummy.CpmiPv1ExternalCaWithCert;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.transaction.annotation.Transactional;

/**
 * Fields hold only injected services and the provider registry; per-call context, such as the
 * object store's current domain, lives in the collaborators, which the methods switch and restore.
 */
public class UpgradeDomainSvcImpl implements UpgradeDomainSvc {
   private static final CPLogger logger = new CPLogger(UpgradeDomainSvcImpl.class);
   private ServerConfiguration serverConfiguration;
   private SystemSessionManager systemSessionManager;
   private DomainManagementSvc domainManagementSvc;
   private FolderCrudSvc folderCrudSvc;
   private ObjectCrudSvc objectCrudSvc;
   private PartiallyUpgradedSvc partiallyUpgradedSvc;
   private AuditLogInternalSvc auditLogInternalSvc;
   private ConfigurableOperationContext configurableOperationContext;
   private DomainMigrateSvcEx domainMigrateSvcEx;
   /**
    * Resolved once per instance at construction through Utils.unwrapBean with a name from the
    * string table; this works because the static table is filled at class initialization, before
    * any instance field initializer runs.
    */
   private ObjectStoreUpgradeInterface objectStoreUpgrade = (ObjectStoreUpgradeInterface)Utils.unwrapBean(ObjectStoreUpgradeInterface.class, strings[86]);
   private static final int defaultDomainVersion = 2;
   private AuditLogSvc auditLogSvc;
   private MgmtHaSvc mgmtHaSvc;
   private QuerySvc querySvc;
   private SplitSAUtils splitSAUtils;
   private DomainMigrateSvc domainMigrateSvc;
   /**
    * Import providers keyed by provider id; registering an id again replaces the earlier provider,
    * and looking up an unregistered id returns null.
    */
   private Map<CPUUID, ImportDomainProvider> importDomainProviders = new HashMap<>();
   /**
    * Message texts, command arguments, environment names, query names and path parts used
    * throughout the class, built once at class initialization by passing each entry through
    * decodeChars and then decodeString; code refers to them only by index, so the order of entries
    * must not change.
    */
   private static final String[] strings = {decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars(""))};

   /**
    * Runs in one transaction marked to roll back on any Exception, so an exception from a later
    * step, such as a nonzero exit of the external command, rolls back the whole call.
    * recreateDomain selects the restore path that rebuilds folders and the domain object from
    * partially upgraded data. recreateDomainCmaInfo only adds an extra argument to the external
    * command. The returned DomainServer is the one createCpmDomain restored or found.
    */
   @Override
   @Transactional(
      rollbackFor = {Exception.class}
   )
   @SyncWriteOperation
   public DomainServer createDomain(DomainBase domain, CPUUID systemId, boolean recreateDomain, boolean recreateDomainCmaInfo, boolean isLastObject, boolean forceCma) throws IOException, InterruptedException, ValidationException, ObjectNotFoundException, ActionCannotBeExecutedException, EntityLockException, ObjectDeletionException {
      TdLog.info(strings[66], new Object[]{domain.getObjId(), domain.getName(), recreateDomain, recreateDomainCmaInfo, systemId});
      // Forces audit logging on for the current thread; the matching cancel in the finally block
      // runs only when this call returned false.
      boolean switchPermissions = this.auditLogInternalSvc.forceEnableLogsForThread();

      DomainServer legacyCma;
      try {
         if (recreateDomain) {
            // Folder restoration runs under the admin session, which is released in finally even
            // when restoration fails.
            String adminSession = this.systemSessionManager.activateAdminSession();

            try {
               this.createSystemDomainFolder(domain);
            } finally {
               this.systemSessionManager.deactivateAdminSession(adminSession);
            }
         }

         // Persists the domain and returns its domain server, whose legacy name, IP and server
         // type feed the external command and the ports file below.
         legacyCma = this.createCpmDomain(domain, systemId, recreateDomain, isLastObject);
         if (this.serverConfiguration.isMultiDomain() && !(domain instanceof GlobalDomain)) {
            if (recreateDomain) {
               // During an SA_TO_MDS split that already has a new host id, the host object is
               // matched by the system object id derived from that new id; otherwise it is matched
               // by the legacy server id of the returned domain server.
               if (this.splitSAUtils.getNewCpmiHostId() != null && SplitSAUtils.SaSplitOperation.SA_TO_MDS.equals(this.splitSAUtils.getSaSplitTaskOperation())) {
                  CPUUID newSystemCmaOid = CmaUtils.calcSystemObjIdFromCmaObjId(this.splitSAUtils.getNewCpmiHostId());
                  TdLog.info(strings[68], new Object[]{newSystemCmaOid});
                  this.updateCpmiHostCkp(domain, newSystemCmaOid);
               } else {
                  this.updateCpmiHostCkp(domain, legacyCma.getLegacyServer());
               }
            }

            // The external command runs only on multi-domain servers and never for the global
            // domain; it throws on any nonzero exit, so the steps below are reached only after it
            // succeeds.
            this.createCmaPhysically(domain, legacyCma.getLegacyServerName(), legacyCma.getLegacyServerIp(), recreateDomainCmaInfo, legacyCma.getServerType());
         }

         // Port setup runs for every domain type and comes after the command, so a failed command
         // leaves no new entry in the ports file.
         this.setDomainWebPorts(domain, legacyCma);
         this.domainManagementSvc.afterDomainCreatedDuringUpgrade(domain);
         CpRegistry.createDomain(legacyCma.getLegacyServerIp());
         TdLog.info(strings[67], new Object[]{legacyCma.getLegacyServerName(), domain.getObjId(), domain.getName(), recreateDomain});
      } finally {
         if (!switchPermissions) {
            this.auditLogInternalSvc.cancelForceEnableLogsForThread();
         }

      }

      // legacyCma is assigned inside the try block, so a value is returned only when every step
      // succeeded.
      return legacyCma;
   }

   /**
    * Builds and runs the external domain creation command with a copy of the process environment
    * in which one variable is replaced. Arguments are, in order, a fixed program entry, server
    * name, server IP, domain name and domain id, then an optional flag when mdsCreation is true
    * and another for CLM servers; for example a CLM server with mdsCreation false gets six
    * arguments.
    */
   private void createCmaPhysically(DomainBase domain, String smcName, String smcIp, boolean mdsCreation, DomainServer.ServerType serverType) throws InterruptedException, IOException {
      // The required environment variable is checked first, so a missing one fails through
      // CpAssert before any command is built.
      CpAssert.cpassert(System.getenv(strings[114]) != null, strings[133], new Object[0]);
      List<String> command = new ArrayList<>();
      command.add(strings[128]);
      command.add(smcName);
      command.add(smcIp);
      command.add(domain.getName());
      command.add(domain.getObjId().toString());
      if (mdsCreation) {
         command.add(strings[111]);
      }

      if (serverType.equals(DomainServer.ServerType.CLM)) {
         command.add(strings[134]);
      }

      TdLog.info(strings[136], new Object[]{Arrays.toString(command.toArray())});
      List<String> env = new ArrayList<>();

      // Every variable is copied except one key, whose value is replaced by one built from another
      // variable that is asserted to be set.
      for (Map.Entry<String, String> envEntry : System.getenv().entrySet()) {
         if (envEntry.getKey().equals(strings[112])) {
            CpAssert.cpassert(System.getenv(strings[123]) != null, strings[110], new Object[0]);
            env.add(strings[115] + System.getenv(strings[137]));
         } else {
            env.add(envEntry.getKey() + "" + envEntry.getValue());
         }
      }

      CommandExec cmaCmd = new CommandExec((String[])command.toArray(new String[command.size()]), (String[])env.toArray(new String[env.size()]));

      try {
         CommandExec.CommandExecResult result = cmaCmd.run();
         String logMsg = "";
         // Exit codes 1 through 8 map to specific messages naming the server and, for codes 2 and
         // 5, its IP; any other nonzero code leaves logMsg empty but still fails below.
         switch(result.getExitCode()) {
         case 0:
            logMsg = strings[120];
            break;
         case 1:
            logMsg = strings[132] + smcName + strings[129];
            break;
         case 2:
            logMsg = strings[117] + smcIp + strings[122] + smcName + "";
            break;
         case 3:
            logMsg = strings[125] + smcName + "";
            break;
         case 4:
            logMsg = strings[126] + smcName + "";
            break;
         case 5:
            logMsg = strings[119] + smcIp + strings[118] + smcName + "";
            break;
         case 6:
            logMsg = strings[130] + smcName + "";
            break;
         case 7:
            logMsg = strings[108] + smcName + strings[116];
            break;
         case 8:
            logMsg = strings[131] + smcName + "";
         }

         // On failure both output streams are logged at debug level and then the exception is
         // thrown carrying the chosen message; exit code 0 only logs success.
         if (result.getExitCode() != 0) {
            TdLog.debug(strings[121], new Object[]{this.copyStreamToLog(IOUtils.toInputStream(result.getOutput()))});
            TdLog.debug(strings[127], new Object[]{this.copyStreamToLog(IOUtils.toInputStream(result.getErrorOutput()))});
            throw new CpmGeneralException(strings[135], null, strings[109] + logMsg);
         }

         TdLog.info(logMsg);
      } catch (CommandExec.CommandExecException e) {
         // A failure to run the command at all is reported the same way as a nonzero exit, as a
         // CpmGeneralException carrying the underlying message.
         throw new CpmGeneralException(strings[124], null, strings[113] + e.getMessage());
      }

   }

   /**
    * Collects the stream line by line, ending every line with a newline, including the last; an
    * empty stream yields an empty buffer. Used to turn captured command output into log text.
    */
   private StringBuffer copyStreamToLog(InputStream stream) throws IOException {
      BufferedReader in = new BufferedReader(new InputStreamReader(stream));
      StringBuffer sb = new StringBuffer();

      String line;
      while((line = in.readLine()) != null) {
         sb.append(line).append("\n");
      }

      return sb;
   }

   /**
    * Persists the domain and returns its domain server. isNewCmaBase, the recreateDomain flag of
    * createDomain, chooses between restoring the domain, its customer object and its domain server
    * from partially upgraded data, and only looking up an existing server. Both paths create the
    * domain sequence, the creation audit log, read permission for the system admin and the object
    * store domain, in that order.
    */
   @Transactional
   private DomainServer createCpmDomain(DomainBase domain, CPUUID systemId, boolean isNewCmaBase, boolean isLastObject) throws ValidationException, ObjectNotFoundException, ActionCannotBeExecutedException, EntityLockException, ObjectDeletionException {
      TdLog.info(strings[93], new Object[]{domain.getName(), domain.getObjId()});
      // These flags record which temporary changes were made, so the finally block undoes only
      // those.
      boolean switchedPermissions = false;
      boolean permissionsElevated = false;
      if (domain == null) {
         throw new ValidationException(strings[99], new ArrayList<>());
      } else {
         CPUUID oldDomainId = null;
         String adminSession = null;

         try {
            switchedPermissions = this.domainManagementSvc.usePublicSession();
            permissionsElevated = this.objectStoreUpgrade.elevatePermissionsToSystemAdmin();
            this.domainManagementSvc.assignCoresForDomain(domain);
            if (isNewCmaBase) {
               TdLog.info(strings[98], new Object[]{domain.getName()});
               this.recreateDomainBase(domain);
               if (this.serverConfiguration.isMultiDomain() && !(domain instanceof GlobalDomain)) {
                  TdLog.info(strings[91], new Object[]{domain.getName(), domain.getObjId()});
                  // The customer object is matched through a condition bound to this domain; it is
                  // saved, its tracking record is deleted, and only then is the reference to it
                  // refreshed.
                  CpmiPv1Customer cpmiPv1Customer = (CpmiPv1Customer)this.partiallyUpgradedSvc.findObjectByPartiallyUpgradedObjectAndCondition(domain.getObjId(), CpmiPv1Customer.class, new CustomerUpgradeCondition(this).init(domain));
                  this.objectCrudSvc.update(cpmiPv1Customer);
                  this.deletePartiallyUpgradedObject(cpmiPv1Customer.getObjId(), cpmiPv1Customer.getClass().getCanonicalName());
                  this.SetRefernceToCpmiPv1Customer(cpmiPv1Customer);
               }
            }

            // These four steps run on both paths, before the domain server lookup.
            this.objectStoreUpgrade.createDomainSequence(domain.getObjId());
            this.createDomainAuditLog(domain.getObjId());
            this.domainManagementSvc.addDomainReadPermissionForSystemAdmin(domain.getObjId());
            TdLog.info(strings[94], new Object[]{domain.getName(), domain.getObjId()});
            this.objectStoreUpgrade.createDomain(domain.getObjId());
            // The domain server lookup and every later step run under the admin session, released
            // in finally.
            adminSession = this.systemSessionManager.activateAdminSession();
            DomainServer cma = null;

            try {
               // A lookup that throws is logged and treated like no match, leaving cma null so the
               // checks below decide the outcome.
               cma = (DomainServer)this.partiallyUpgradedSvc.findObjectByPartiallyUpgradedObjectAndCondition(domain.getObjId(), DomainServer.class, new DomainServerUpgradeCondition(this).init(systemId));
            } catch (Exception e) {
               TdLog.info(strings[101], new Object[]{domain.getObjId(), systemId});
            }

            if (isNewCmaBase) {
               // On the restore path a missing domain server is fatal; there is no fallback
               // lookup.
               if (cma == null) {
                  TdLog.error(strings[92], new Object[]{domain.getObjId(), systemId});
                  throw new CpmGeneralException(strings[88], null, strings[89]);
               }

               // Only while this same domain is being imported does the restored server get marked
               // active and pointed at systemId.
               if (this.domainMigrateSvcEx.isDuringDomainImport() && this.domainMigrateSvcEx.getDomainDuringMigrate().equals(domain.getObjId())) {
                  TdLog.info(strings[96], new Object[]{systemId, isNewCmaBase, cma.getObjId()});
                  cma.setActive(isNewCmaBase);
                  cma.setMds(systemId);
               }

               // The copy returned by updateWithReturn replaces cma, so the tracking deletion and
               // the return value use the saved object.
               cma = (DomainServer)this.objectCrudSvc.updateWithReturn(cma);
               this.deletePartiallyUpgradedObject(cma.getObjId(), cma.getClass().getCanonicalName());
               // An identity provider assignment is created only for an object whose class is
               // exactly LocalDomain, on multi-domain servers, and only when no partially upgraded
               // assignment is waiting to be restored.
               if (domain.getClass() == LocalDomain.class && this.serverConfiguration.isMultiDomain() && this.notExistAsPartiallyUpgradedObject(domain)) {
                  this.createIdpToDomainAssignment(domain.getObjId());
               }

               // The switch records the previous domain in oldDomainId, so the finally block
               // switches back after the blade domains are connected.
               oldDomainId = this.objectStoreUpgrade.switchDomain(domain.getObjId());
               this.connectBladeDomains(domain);
               TdLog.info(strings[95], new Object[]{domain.getObjId()});
               return cma;
            }

            // Lookup path: when no partially upgraded server matched, the existing server is
            // fetched from domain management; if that also yields null the call fails.
            if (cma == null) {
               TdLog.info(strings[102]);
               cma = this.domainManagementSvc.getDomainServer(domain.getObjId(), systemId);
            }

            if (cma == null) {
               TdLog.error(strings[100], new Object[]{domain.getObjId(), systemId});
               throw new CpmGeneralException(strings[90], null, strings[97]);
            }

            return cma;
         } finally {
            // Cleanup order is permission elevation, current domain, admin session, then the
            // public session switch.
            if (permissionsElevated) {
               this.objectStoreUpgrade.cancelSystemAdminPermissionsElevation();
            }

            if (oldDomainId != null) {
               this.objectStoreUpgrade.switchDomain(oldDomainId);
            }

            if (adminSession != null) {
               this.systemSessionManager.deactivateAdminSession(adminSession);
            }

            if (switchedPermissions) {
               this.domainManagementSvc.usePrivateSession();
            }

         }
      }
   }

   /**
    * Rewrites the CpmiPv1ExternalCaWithCert object that the customer's query result points to, so
    * it is stored again after the customer has been restored. Nothing happens for clone domains,
    * for SMC_TO_MDS migrations, or when the query finds no reference. A failure inside the query
    * or the updates, including an Error, is logged and swallowed, so it does not stop domain
    * creation; the cursor is closed in finally.
    */
   private void SetRefernceToCpmiPv1Customer(CpmiPv1Customer domain) {
      if (!this.domainMigrateSvc.isCloneDomain()) {
         if (DomainMigrateSvc.MigrateOperation.SMC_TO_MDS.equals(this.domainMigrateSvc.getMigrateTaskOperation())) {
            TdLog.info(strings[139]);
         } else {
            Iterable cursor = null;

            try {
               Map<String, Object> namedParameters = new HashMap<>();
               CPUUID sicRef = null;
               // The customer id is passed in upper case as the single named parameter.
               namedParameters.put(strings[141], domain.getObjId().toString().toUpperCase());
               cursor = this.querySvc.buildNamedQueryByDomainAndReturnCursor(CPUUID.class, strings[142], namedParameters, true);
               // Only the first row of the cursor is used; further rows are ignored.
               if (cursor != null && cursor.iterator().hasNext()) {
                  sicRef = (CPUUID)cursor.iterator().next();
                  TdLog.info(logger, strings[146], new Object[]{sicRef});
               }

               if (sicRef == null) {
                  TdLog.info(strings[143]);
                  return;
               }

               CpmiPv1ExternalCaWithCert pv1ExternalCaWithCert = (CpmiPv1ExternalCaWithCert)this.objectCrudSvc.getObject(sicRef, ObjectCrudSvc.ObjectInfo.BASIC_ONLY);
               // Toggle the color and restore it so that the object is written twice.
               Color color = pv1ExternalCaWithCert.getColor();
               // The temporary color always differs from the current one: BLUE becomes BLACK and
               // any other color, BLACK included, becomes BLUE, so the first update changes the
               // color and the second restores it.
               pv1ExternalCaWithCert.setColor(Color.BLUE.equals(color) ? Color.BLACK : Color.BLUE);
               this.objectCrudSvc.update(pv1ExternalCaWithCert);
               pv1ExternalCaWithCert.setColor(color);
               this.objectCrudSvc.update(pv1ExternalCaWithCert);
               TdLog.info(strings[145], new Object[]{domain.getName(), pv1ExternalCaWithCert});
            } catch (Throwable e) {
               TdLog.error(logger, e, strings[144], new Object[]{domain.getName(), e});
            } finally {
               if (cursor != null) {
                  this.querySvc.closeCursor(cursor);
               }

            }
         }

      } else {
         TdLog.info(strings[140]);
      }
   }

   /**
    * Returns false only when a partially upgraded IdpToDomainAssignment for the domain is found
    * while the system domain is current; no match or any exception gives true. The previous
    * current domain is restored in finally.
    */
   private boolean notExistAsPartiallyUpgradedObject(DomainBase domain) {
      CPUUID oldDId = null;

      try {
         oldDId = this.objectStoreUpgrade.switchDomain(ObjectsConstants.Domains.SYSTEM_DOMAIN);
         IdpToDomainAssignment comp = (IdpToDomainAssignment)this.partiallyUpgradedSvc.findObjectByPartiallyUpgradedObjectAndCondition(domain.getObjId(), IdpToDomainAssignment.class, new IdpAssignmentUpgradeCondition(this).init(domain));
         if (comp != null) {
            return false;
         }

         TdLog.info(strings[80], new Object[]{domain.getObjId()});
      } catch (Exception e) {
         TdLog.info(strings[81], new Object[]{domain.getObjId()});
         return true;
      } finally {
         if (oldDId != null) {
            this.objectStoreUpgrade.switchDomain(oldDId);
         }

      }

      return true;
   }

   /**
    * Creates an assignment only when the query for this domain returns null or no rows, so a
    * second call, once the first assignment is visible to the query, adds nothing. The new object
    * goes into a fixed folder from the string table, gets a fresh id, and uses domainID both as
    * its domain and as its assignment target.
    */
   private void createIdpToDomainAssignment(CPUUID domainID) throws ActionCannotBeExecutedException, ObjectNotFoundException, EntityLockException, ValidationException {
      IdpToDomainAssignment idpToDomainAssignment = null;
      DleQueryRequest dleQueryIdpRequest = new DleQueryRequest();
      dleQueryIdpRequest.setQueryId(strings[50]);
      dleQueryIdpRequest.addDleQueryParams(new DleQueryParamBase[]{new CpuuidQueryParam(strings[51], domainID)});
      DleQueryResponse dleQueryResponse = this.querySvc.query(dleQueryIdpRequest);
      TdLog.info(strings[52], new Object[]{domainID});
      if (dleQueryResponse.getResultList() == null || dleQueryResponse.getResultList().size() == 0) {
         TdLog.info(strings[54], new Object[]{domainID});
         idpToDomainAssignment = new IdpToDomainAssignment();
         idpToDomainAssignment.setFolder(CPUUID.fromString(strings[49]));
         idpToDomainAssignment.createUid();
         idpToDomainAssignment.setDomainId(domainID);
         idpToDomainAssignment.setDomainAssignment(domainID);
         TdLog.info(strings[53], new Object[]{idpToDomainAssignment.getObjId(), domainID});
         this.objectCrudSvc.update(idpToDomainAssignment);
      }

   }

   /**
    * Skipped entirely when audit logs are globally suppressed; otherwise the creation log for the
    * domain is written with the second argument set to true.
    */
   private void createDomainAuditLog(CPUUID domainId) {
      if (!this.auditLogSvc.isGloballySuppressAuditLogs()) {
         CreateDomainAuditLog auditLog = new CreateDomainAuditLog();
         auditLog.setCreatedDomainId(domainId);
         this.auditLogSvc.log(auditLog, true);
      }

   }

   /**
    * Builds a fresh LocalDomain or GlobalDomain in the source's folder and copies name, id, color,
    * comments, custom fields and tags from the source; any other domain type throws. The save is
    * attributed to the source's creator and creation time through the alternative info source,
    * which is set just before the update and reset just after it.
    */
   private void recreateDomainBase(DomainBase domain) throws ValidationException, ObjectNotFoundException, ActionCannotBeExecutedException, EntityLockException {
      DomainBase domainBase = null;
      switch(domain.getDomainType()) {
      case LOCALDOMAIN:
         domainBase = (DomainBase)this.objectCrudSvc.createInstance(LocalDomain.class, domain.getFolder(), false);
         break;
      case GLOBALDOMAIN:
         domainBase = (DomainBase)this.objectCrudSvc.createInstance(GlobalDomain.class, domain.getFolder(), false);
         break;
      default:
         throw new CpmGeneralException(strings[47], null, strings[48] + domain.toString());
      }

      domainBase.setName(domain.getName());
      domainBase.setObjId(domain.getObjId());
      domainBase.setColor(domain.getColor());
      domainBase.setComments(domain.getComments());
      domainBase.setCustomFields(domain.getCustomFields());
      domainBase.setTags(domain.getTags());
      this.setMetaInfoFromSource(domain);
      this.objectCrudSvc.update(domainBase);
      this.configurableOperationContext.resetAlternativeInfoSource();
   }

   /**
    * The log object is not written here; it is handed to the operation context as the alternative
    * info source, carrying the source domain's creator and creation time.
    */
   private void setMetaInfoFromSource(DomainBase domain) {
      AbstractConfigChangeAuditLog updateLog = new UpdateObjectAuditLog();
      updateLog.setAdminName(domain.getMetaInfo().getCreator());
      updateLog.setTime(domain.getMetaInfo().getCreationTime().getTime());
      TdLog.info(strings[87], new Object[]{domain.getObjId(), updateLog.getAdminName(), updateLog.getTime()});
      this.configurableOperationContext.setAlternativeInfoSource(updateLog);
   }

   /**
    * Restores the domain's folders only when no folder exists at the expected path. The path is a
    * prefix chosen by class, one each for LocalDomain, GlobalDomain and other types, followed by
    * the domain name. The system domain folder is restored first because upgradeDomainFolder
    * checks against its id. Checked failures are passed to CpAssert.fail with the domain name.
    */
   @Transactional(
      rollbackFor = {Exception.class}
   )
   private void createSystemDomainFolder(DomainBase domain) {
      try {
         String domainName = domain.getName();
         StringBuilder fullPath = new StringBuilder();
         if (domain instanceof LocalDomain) {
            TdLog.info(strings[8], new Object[]{domainName, strings[9]});
            fullPath.append(strings[10]);
         } else if (domain instanceof GlobalDomain) {
            TdLog.info(strings[15], new Object[]{domainName, strings[11]});
            fullPath.append(strings[7]);
         } else {
            TdLog.info(strings[12], new Object[]{domainName, ObjectsConstants.Folders.DOMAIN_SYSTEM_FOLDERS_OBJID});
            fullPath.append(strings[16]);
         }

         fullPath.append(domainName);
         CPUUID domainFolderId = this.folderCrudSvc.getFolderIdByPath(fullPath.toString());
         // A folder found at the path means restoration already happened, so both restore steps
         // are skipped.
         if (domainFolderId == null) {
            TdLog.info(strings[13], new Object[]{domain.getName()});
            Folder folder = this.upgradeSystemDomainFolder(domain);
            this.upgradeDomainFolder(domain, folder.getObjId());
         } else {
            TdLog.info(strings[14], new Object[]{fullPath, domain.getName()});
         }
      } catch (ObjectNotFoundException | ValidationException | EntityLockException | ActionCannotBeExecutedException | ObjectDeletionException e) {
         CpAssert.fail(e, strings[17], new Object[]{domain.getName()});
      }

   }

   /**
    * Restores the domain's DomainFolder unless the domain already has a system folder. The
    * partially upgraded folder must exist and must point at systemDomainFolderID, the folder just
    * restored by upgradeSystemDomainFolder; either failure throws before anything is saved.
    */
   private void upgradeDomainFolder(DomainBase domain, CPUUID systemDomainFolderID) throws ObjectNotFoundException, ValidationException, EntityLockException, ActionCannotBeExecutedException, ObjectDeletionException {
      if (this.domainManagementSvc.getDomainSystemFolder(domain.getObjId()) != null) {
         TdLog.info(strings[62], new Object[]{domain.getObjId()});
      } else {
         DomainFolder systemDomainFolder = (DomainFolder)this.partiallyUpgradedSvc.findObjectByPartiallyUpgradedObjectAndCondition(domain.getObjId(), DomainFolder.class, new DomainFolderUpgradeCondition(this).init(domain));
         if (systemDomainFolder == null) {
            String errMsg = strings[64] + domain.getObjId() + strings[59];
            TdLog.error(errMsg);
            throw new CpmGeneralException(strings[61], null, errMsg);
         } else if (!systemDomainFolder.getDomainSystemFolder().equals(systemDomainFolderID)) {
            String errMsg = strings[63];
            TdLog.error(errMsg);
            throw new CpmGeneralException(strings[65], null, errMsg);
         } else {
            // The folder is saved first and its tracking record deleted afterwards, the same order
            // used for the other restored objects.
            this.objectCrudSvc.update(systemDomainFolder);
            this.deletePartiallyUpgradedObject(systemDomainFolder.getObjId(), systemDomainFolder.getClass().getCanonicalName());
            // For local domains on multi-domain servers the system domain's audit log sequence is
            // fixed after the folder is saved.
            if (domain instanceof LocalDomain && this.serverConfiguration.isMultiDomain()) {
               TdLog.info(strings[60], new Object[]{domain.getDomainType(), domain.getObjId()});
               this.mgmtHaSvc.fixAuditLogSequence(ObjectsConstants.Domains.SYSTEM_DOMAIN);
            }

         }
      }
   }

   /**
    * Removes the tracking record matched by object id and class name through a two-parameter named
    * query; every caller here passes the restored object's own id. A missing record only logs a
    * warning, so a second call for the same object only warns.
    */
   private void deletePartiallyUpgradedObject(CPUUID domainId, String className) throws ObjectNotFoundException, ValidationException, EntityLockException, ActionCannotBeExecutedException, ObjectDeletionException {
      PartiallyUpgradedObject partially = (PartiallyUpgradedObject)this.objectStoreUpgrade.findSingleResultWithTwoParamsNamedQuery(PartiallyUpgradedObject.class, strings[55], strings[58], domainId, strings[57], className);
      if (partially == null) {
         TdLog.warn(strings[56], new Object[]{domainId, className});
      } else {
         this.objectCrudSvc.delete(partially);
      }

   }

   /**
    * Finds the partially upgraded Folder for the domain by full path while the system domain is
    * current, saves it through folderCrudSvc, deletes its tracking record and returns it so the
    * caller can use its id. A missing folder throws; the previous domain is restored in finally.
    */
   private Folder upgradeSystemDomainFolder(DomainBase domain) throws ObjectNotFoundException, ValidationException, EntityLockException, ActionCannotBeExecutedException, ObjectDeletionException {
      CPUUID oldDomain = null;

      try {
         oldDomain = this.objectStoreUpgrade.switchDomain(ObjectsConstants.Domains.SYSTEM_DOMAIN);
         Folder systemDomainFolder = (Folder)this.partiallyUpgradedSvc.findObjectByPartiallyUpgradedObjectAndCondition(domain.getObjId(), Folder.class, new FolderFullPathUpgradeCondition(this).init(domain));
         if (systemDomainFolder == null) {
            String errMsg = strings[106] + domain.getName() + strings[104];
            TdLog.error(errMsg);
            throw new CpmGeneralException(strings[105], null, errMsg);
         }

         TdLog.info(strings[103], new Object[]{systemDomainFolder.getFullPath()});
         this.folderCrudSvc.updateFolder(systemDomainFolder);
         this.deletePartiallyUpgradedObject(systemDomainFolder.getObjId(), systemDomainFolder.getClass().getCanonicalName());
         return systemDomainFolder;
      } finally {
         if (oldDomain != null) {
            this.objectStoreUpgrade.switchDomain(oldDomain);
         }

      }
   }

   /**
    * Two independent checks: a LocalDomain that is not the default domain gets an entry in the
    * ports file, and the global domain or the log domain gets a fixed fwm port, 6667 on
    * multi-domain servers and 6666 otherwise.
    */
   private void setDomainWebPorts(DomainBase domain, DomainServer legacyCma) throws IOException {
      if (domain instanceof LocalDomain && !this.domainManagementSvc.isDefaultDomain(domain.getObjId())) {
         this.addCmaToCmaPortsFile(domain, legacyCma);
      }

      if (domain instanceof GlobalDomain || ObjectsConstants.Domains.LOG_DOMAIN.equals(domain.getObjId())) {
         int fwmPort = this.serverConfiguration.isMultiDomain() ? 6667 : 6666;
         this.domainManagementSvc.setFwmPortForDomain(domain.getObjId(), fwmPort);
      }

   }

   /**
    * Adds an entry with three new ports for this domain's server to a ports file under a directory
    * taken from an environment variable, creating the file when absent. The file is scanned for
    * matching lines to find the highest port index already listed, then rewritten whole with the
    * kept lines plus the new entry.
    */
   private void addCmaToCmaPortsFile(DomainBase domain, DomainServer cma) throws IOException {
      TdLog.info(strings[1], new Object[]{domain.getObjId(), domain.getDomainType()});
      String cmaPortsFilePath = System.getenv(strings[2]) + File.separator + strings[5] + File.separator + strings[3] + File.separator + strings[6];
      File cmaPortsFile = new File(cmaPortsFilePath);
      if (!cmaPortsFile.exists()) {
         TdLog.info(strings[0]);
         cmaPortsFile.createNewFile();
      }

      int newPortsIndex = -1;
      Scanner cmaPortsScanner = new Scanner(cmaPortsFile);
      StringBuilder fullFileData = new StringBuilder();

      while (cmaPortsScanner.hasNextLine()) {
         String line = cmaPortsScanner.nextLine();
         // The loop stops before copying a line that has no further token after it, so the last
         // non-blank line and any trailing blank lines are neither scanned for an index nor kept
         // in fullFileData, and the rewrite replaces them with the new entry.
         if (!cmaPortsScanner.hasNext()) {
            break;
         }

         fullFileData.append(line).append("\n");
         // Index example: if matching lines carry 30000 and 30003, newPortsIndex ends at 30003 and
         // the port search starts at 30004; with no match it stays -1 and the search starts at
         // 30000.
         if (line.indexOf(strings[4]) != -1) {
            int legacyServerPortsIndex = Integer.parseInt(line.substring(line.indexOf("") + 1, line.indexOf("")));
            if (newPortsIndex < legacyServerPortsIndex) {
               newPortsIndex = legacyServerPortsIndex;
            }
         }
      }

      cmaPortsScanner.close();

      // Take the first three free ports after the highest one already listed in the file.
      int originalCmaMgmtPortAsStandby;
      // Each search starts one above the previous pick and skips ports in use; for example,
      // starting at 30004 with 30005 busy, the ports chosen are 30004, 30006 and 30007.
      for(originalCmaMgmtPortAsStandby = newPortsIndex == -1 ? 30000 : newPortsIndex + 1; !this.isPortAvailable(originalCmaMgmtPortAsStandby); ++originalCmaMgmtPortAsStandby) {
      }

      int secondaryPort;
      for(secondaryPort = originalCmaMgmtPortAsStandby + 1; !this.isPortAvailable(secondaryPort); ++secondaryPort) {
      }

      int pppoeServerPort;
      for(pppoeServerPort = secondaryPort + 1; !this.isPortAvailable(pppoeServerPort); ++pppoeServerPort) {
      }

      this.writeToFile(fullFileData, cmaPortsFile, this.createCmaPortString(domain, cma, originalCmaMgmtPortAsStandby, secondaryPort, pppoeServerPort));
   }

   /**
    * Rewrites the file from the start rather than appending; when no lines were kept, a header
    * from the string table is written first, then the kept lines and the new entry.
    */
   private void writeToFile(StringBuilder fullFileData, File cmaPortsFile, String content) throws IOException {
      if (StringUtils.isEmpty(fullFileData.toString())) {
         fullFileData.append(strings[138]);
      }

      fullFileData.append(content).append("");
      BufferedWriter writer = new BufferedWriter(new FileWriter(cmaPortsFile));
      writer.write(fullFileData.toString());
      writer.close();
   }

   // A port counts as available when nothing accepts a connection on it.
   private boolean isPortAvailable(int publicPort) {
      Socket socket = null;

      // A connection that fails with IOException means the port is available; a successful connect
      // means it is in use, and the socket is closed before returning false. Other throwables are
      // rethrown after the same close attempt, and close failures are only logged.
      try {
         socket = new Socket(strings[82], publicPort);
      } catch (IOException e) {
         if (socket != null) {
            try {
               socket.close();
            } catch (IOException closeError) {
               TdLog.error(strings[85], new Object[]{closeError.getMessage()});
            }
         }

         return true;
      } catch (Throwable e) {
         if (socket != null) {
            try {
               socket.close();
            } catch (IOException closeError) {
               TdLog.error(strings[83], new Object[]{closeError.getMessage()});
            }
         }

         throw e;
      }

      if (socket != null) {
         try {
            socket.close();
         } catch (IOException closeError) {
            TdLog.error(strings[84], new Object[]{closeError.getMessage()});
         }
      }

      return false;
   }

   /**
    * Builds the entry from fixed table texts placed around the server name, the three ports in the
    * order passed and the server IP.
    */
   private String createCmaPortString(DomainBase domain, DomainServer cma, int originalCmaMgmtPortAsStandby, int secondaryPort, int pppoeServerPort) {
      StringBuilder portsString = new StringBuilder();
      TdLog.info(strings[79], new Object[]{domain, domain.getObjId()});
      portsString.append(strings[72]).append(cma.getLegacyServerName()).append("\n");
      portsString.append(strings[77]).append(originalCmaMgmtPortAsStandby).append(strings[78]);
      portsString.append(strings[74]).append(secondaryPort).append(strings[70]);
      portsString.append(strings[73]).append(pppoeServerPort).append(strings[69]);
      portsString.append(strings[71]).append(cma.getLegacyServerIp()).append(strings[76]);
      portsString.append(strings[75]);
      return portsString.toString();
   }

   /**
    * Restores the domain server's host object from partially upgraded data while the system domain
    * is current, matching it through a condition bound to both the domain and cmaId. Before
    * saving, the object is moved into the domain's system folder when it sits elsewhere; the
    * previous domain is restored in finally.
    */
   @Transactional
   private void updateCpmiHostCkp(DomainBase domain, CPUUID cmaId) throws ValidationException, ObjectNotFoundException, ActionCannotBeExecutedException, EntityLockException {
      CPUUID domainId = null;

      try {
         domainId = this.objectStoreUpgrade.switchDomain(ObjectsConstants.Domains.SYSTEM_DOMAIN);
         CpmiHostCkp cma = (CpmiHostCkp)this.partiallyUpgradedSvc.findObjectByPartiallyUpgradedObjectAndCondition(domain.getObjId(), CpmiHostCkp.class, ((HostCkpUpgradeCondition) new HostCkpUpgradeCondition(this).init(domain)).init(cmaId));
         // Relies on getDomainSystemFolder returning a folder; in createDomain this call runs only
         // on the recreate path, after createSystemDomainFolder.
         this.fixFolderOfCpmiHostCkp(cma, domain);
         this.objectCrudSvc.update(cma);
      } finally {
         if (domainId != null) {
            this.objectStoreUpgrade.switchDomain(domainId);
         }

      }

   }

   /**
    * Changes the folder only when its id differs from the domain's system folder; saving is left
    * to the caller.
    */
   private void fixFolderOfCpmiHostCkp(CpmiHostCkp cmaCkp, DomainBase domain) {
      CPUUID domainSystemFolderId = this.domainManagementSvc.getDomainSystemFolder(domain.getObjId()).getObjId();
      if (!cmaCkp.getFolder().equals(domainSystemFolderId)) {
         TdLog.info(strings[107], new Object[]{cmaCkp.getName(), cmaCkp.getFolder(), domainSystemFolderId});
         cmaCkp.setFolder(domainSystemFolderId);
      }

   }

   /**
    * Links the new domain to the APPI domain at its latest version and to the IPS domain at fixed
    * version 2; it is called only on the restore path, while the new domain is current.
    */
   private void connectBladeDomains(DomainBase domain) {
      int latestAppiVersion = this.domainManagementSvc.getLatestDomainVersion(ObjectsConstants.Domains.APPI_DOMAIN);
      this.objectStoreUpgrade.connectDomains(ObjectsConstants.Domains.APPI_DOMAIN, domain.getObjId(), latestAppiVersion);
      int latestIpsVersion = 2;
      TdLog.info(strings[46], new Object[]{latestIpsVersion});
      this.objectStoreUpgrade.connectDomains(ObjectsConstants.Domains.IPS_DOMAIN, domain.getObjId(), latestIpsVersion);
   }

   public void setServerConfiguration(ServerConfiguration serverConfiguration) {
      this.serverConfiguration = serverConfiguration;
   }

   public void setSystemSessionManager(SystemSessionManager systemSessionManager) {
      this.systemSessionManager = systemSessionManager;
   }

   public void setDomainManagementSvc(DomainManagementSvc domainManagementSvc) {
      this.domainManagementSvc = domainManagementSvc;
   }

   public void setSplitSAUtils(SplitSAUtils splitSAUtils) {
      this.splitSAUtils = splitSAUtils;
   }

   public void setFolderCrudSvc(FolderCrudSvc folderCrudSvc) {
      this.folderCrudSvc = folderCrudSvc;
   }

   public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
      this.objectCrudSvc = objectCrudSvc;
   }

   public void setMgmtHaSvc(MgmtHaSvc mgmtHaSvc) {
      this.mgmtHaSvc = mgmtHaSvc;
   }

   public void setPartiallyUpgradedSvc(PartiallyUpgradedSvc partiallyUpgradedSvc) {
      this.partiallyUpgradedSvc = partiallyUpgradedSvc;
   }

   public void setAuditLogInternalSvc(AuditLogInternalSvc auditLogInternalSvc) {
      this.auditLogInternalSvc = auditLogInternalSvc;
   }

   public void setAuditLogSvc(AuditLogSvc auditLogSvc) {
      this.auditLogSvc = auditLogSvc;
   }

   public void setConfigurableOperationContext(ConfigurableOperationContext configurableOperationContext) {
      this.configurableOperationContext = configurableOperationContext;
   }

   public void setDomainMigrateSvcEx(DomainMigrateSvcEx domainMigrateSvcEx) {
      this.domainMigrateSvcEx = domainMigrateSvcEx;
   }

   public void registerImportDomainProvider(CPUUID providerId, ImportDomainProvider provider) {
      this.importDomainProviders.put(providerId, provider);
   }

   @Override
   public ImportDomainProvider getImportDomainProvider(CPUUID providerId) {
      return this.importDomainProviders.get(providerId);
   }

   public QuerySvc getQuerySvc() {
      return this.querySvc;
   }

   public void setQuerySvc(QuerySvc querySvc) {
      this.querySvc = querySvc;
   }

   public void setDomainMigrateSvc(DomainMigrateSvc domainMigrateSvc) {
      this.domainMigrateSvc = domainMigrateSvc;
   }

   // Decodes one entry of the string table.
   private static char[] decodeChars(String value) {
      char[] chars = value.toCharArray();
      // Only a one-character entry is changed here, XORed with 0x65; empty and longer entries pass
      // through unchanged and are transformed by decodeString alone.
      if (chars.length == 1) {
         chars[0] ^= 0x65;
      }

      return chars;
   }

   /**
    * XORs each character in place with a key chosen by its position modulo 5, cycling through 96,
    * 81, 84, 94 and 101; for example position 7 uses 7 % 5 = 2, key 84. The result is interned, so
    * equal table entries share one String instance.
    */
   private static String decodeString(char[] chars) {
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
         case 0:
            key = 96;
            break;
         case 1:
            key = 81;
            break;
         case 2:
            key = 84;
            break;
         case 3:
            key = 94;
            break;
         default:
            key = 101;
            break;
         }

         chars[i] = (char)(chars[i] ^ key);
      }

      return new String(chars).intern();
   }

   // Selects a partially upgraded object by the ids it refers to.
   private abstract class PartiallyUpgradedCondition implements PartiallyUpgradedFilter {
      /**
       * Object id the condition compares against, set through init(CPUUID).
       */
      protected CPUUID id;
      /**
       * Domain the condition compares against, set through init(DomainBase).
       */
      protected DomainBase domain;

      /**
       * Both init methods return this, so one condition can be bound to a domain and an id in a
       * single chain, as updateCpmiHostCkp does.
       */
      PartiallyUpgradedCondition init(CPUUID id) {
         this.id = id;
         return this;
      }

      PartiallyUpgradedCondition init(DomainBase domain) {
         this.domain = domain;
         return this;
      }

      /**
       * A plain substring test: true only when neither argument is null and the text contains
       * value's toString(), so an id appearing anywhere in the text, in any field, matches.
       */
      protected boolean refersTo(String xml, Object value) {
         return xml != null && value != null && xml.contains(value.toString());
      }
   }
}
