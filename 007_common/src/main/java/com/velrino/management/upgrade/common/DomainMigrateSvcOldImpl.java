/*
 * Holds the mutable state of a domain migrate, import, export, restore or clone task in plain
 * fields that other code reads back through getters and flags. setDomainDuringMigrate sets the
 * domain and the restore flag that split isDuringDomainImport from isDuringDomainRestore, and
 * finishMigrateDomainOperation clears them afterwards. setObjidsUsedInDestinationMachineByClass
 * passes through the transaction retry advice into the static around-body, which queries the
 * object store in batches and groups the matching user-domain objects by class. At class load the
 * string table is decoded first, and the static block then builds the join point static part that
 * this lookup needs.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dle.aspects.CPJpaExceptionTranslatorAspect;
import com.velrino.management.dle.aspects.TransactionRetryAspect;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.management.upgrade.common.impl.Utils;
import com.velrino.management.upgrade.common.itf.ObjectStoreUpgradeInterface;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.objects.DomainBackupMetaData;
import com.velrino.management.upgrade.objects.UserDomainLinkToIpsParameters.IpsObject;
import com.velrino.management.upgrade.objects.UserDomainObjectsExtraDataObject;
import com.velrino.management.upgrade.objects.UserDomainObjectsExtraDataObject.UserDomainObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Query;

import org.apache.commons.lang.StringUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.JoinPoint.StaticPart;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.orm.jpa.aspectj.JpaExceptionTranslatorAspect;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

public class DomainMigrateSvcOldImpl implements DomainMigrateSvc {

     private static final CPLogger logger = new CPLogger(DomainMigrateSvcOldImpl.class);

     private CPUUID domainDuringMigrate;
     private CPUUID domainIdMigrateTo;
     private CPUUID domainIdMigrateFrom;
     private String domainNameMigrateTo;
     private String domainNameMigrateFrom;
     private String serverNameToMigrate;
     private String serverIpToMigrate;
     private boolean restoring;
     private boolean domainDuringImportToSMCBackup;
     private List<IpsObject> ipsObjectsUsedInLinksOfDomain;
     private Map<String, Map<CPUUID, UserDomainObject>> objidsUsedInDestinationMachineByClass;

     private MigrateOperation migrateTaskOperation = null;
     private DomainServer primaryDomainServer = null;

     protected ObjectStoreUpgradeInterface objectStoreSession = null;

      // metadata of the domain backup
      private DomainBackupMetaData domainBackupMetaData;
      private boolean duringExportDomainTask;
      private CPUUID localExportedDomain;
      private Set<CPUUID> domainIdsDuringMigrateOnDifferentMachine  = new HashSet<>();
      // flag that indicates that the domain task is a clone domain task
      private boolean cloneDomain = false;
      // flag that indicates that the destination machine is the same as the exported machine
      private boolean importOnExportMachine = false;

      // join point of getUsedObjidsInDestinationMachine, used by the woven aspects
      private static StaticPart usedObjidsStaticPart;

      /**
       * Each entry is built once at class load by prepareChars then decode; entries serve as the
       * native query format, the id separator, log messages, the object store bean name and the
       * join point signature parts.
       */
      private static final String[] encodedStrings = {
              decode(prepareChars("")),
              decode(prepareChars("")),
              decode(prepareChars("")),
              decode(prepareChars("")),
              decode(prepareChars("")),
              decode(prepareChars("")),
              decode(prepareChars("")),
              decode(prepareChars("")),
              decode(prepareChars("")),
              decode(prepareChars("")),
              decode(prepareChars("")),
              decode(prepareChars(""))
      };

      static {
          // Runs after encodedStrings is set because static initializers run in text order; moved
          // above the array, ajc$preClinit would read a null table and fail.
          ajc$preClinit();
      }

       /**
        * True only while a domain is set and the restore flag is false; with no domain set, both
        * this and isDuringDomainRestore return false.
        */
       public boolean isDuringDomainImport() {
           if ((domainDuringMigrate != null) && (!restoring))
           {
               return true;
           }

           return false;
       }

       @Override
       public boolean isDuringDomainImportToMds() {
           // SMC_TO_MDS counts whether or not a restore is running, while MDS_TO_MDS counts only
           // outside a restore; an unset operation reads as UNDEFINED and matches neither.
           if ((MigrateOperation.SMC_TO_MDS.equals(getMigrateTaskOperation())) ||
                   (MigrateOperation.MDS_TO_MDS.equals(getMigrateTaskOperation()) && !restoring))
           {
               return true;
           }

           return false;
       }

       // check if local domain during import operation
       public boolean isImportedUserDomain(CPUUID objId) {

           // The && runs isDuringDomainImport first, so equals is never called on a null
           // domainDuringMigrate, and a restore in progress never counts as an import.
           if (isDuringDomainImport() && domainDuringMigrate.equals(objId))
           {
               return true;
           }

           return false;
       }

       @Override
       public boolean isDomainDuringImportToSMCBackup() {
           return domainDuringImportToSMCBackup;
       }

       public void setDomainDuringImportToSMCBackup(boolean domainDuringImportToSMCBackup) {
           this.domainDuringImportToSMCBackup = domainDuringImportToSMCBackup;
       }

       // get domain during migrate
       public CPUUID getDomainDuringMigrate() {
           return domainDuringMigrate;
       }

       public boolean isDuringDomainRestore() {
           if ((domainDuringMigrate != null) && (restoring))
           {
               return true;
           }

           return false;
       }

       // set domain during migrate
       public void setDomainDuringMigrate(CPUUID domainId, boolean restore) {

           // The restore flag alone decides whether the same domain reports as an import or as a
           // restore.
           this.domainDuringMigrate = domainId;
           this.restoring = restore;
       }

       public void finishMigrateDomainOperation()
       {
           // clear the state of the finished migrate operation
           this.restoring = false;
           // Only the restore flag, the current domain and the backup metadata are reset; the
           // operation, ids, names, server, IPS objects, flags and the used-objid map keep their
           // values until set again.
           this.domainDuringMigrate = null;
           this.domainBackupMetaData = null;
       }

       // get the ips objects of the domain
       public List<IpsObject> getIpsObjectsUsedInLinksOfDomain() {

           // Returns a fresh empty list when none was set, so callers can iterate without a null
           // check, but anything added to that list is not kept.
           return ((ipsObjectsUsedInLinksOfDomain != null) ? ipsObjectsUsedInLinksOfDomain : new ArrayList<IpsObject>());
       }

       // set the ips objects of the domain
       public void setIpsObjectsUsedInLinksOfDomain(List<IpsObject> ipsObjects) {

           this.ipsObjectsUsedInLinksOfDomain = ipsObjects;
       }

       // get migrate task operation
       @Override
       public MigrateOperation getMigrateTaskOperation() {

           // Mapping null to UNDEFINED lets callers compare with equals on the constant without a
           // null check.
           return (migrateTaskOperation == null ? MigrateOperation.UNDEFINED : migrateTaskOperation);
       }

       // set migrate task operation
       public void setMigrateTaskOperation(MigrateOperation operation) {

           this.migrateTaskOperation = operation;
       }

       // get domain id that is being imported into
       @Override
       public CPUUID getDomainIdMigrateTo() {

           return domainIdMigrateTo;
       }

       // set domain id that is being imported into
       public void setDomainIdMigrateTo(CPUUID domainId) {

           this.domainIdMigrateTo = domainId;
       }

       // get domain id that is being imported from
       @Override
       public CPUUID getDomainIdMigrateFrom() {

           return domainIdMigrateFrom;
       }

       // set domain id that is being imported from
       public void setDomainIdMigrateFrom(CPUUID domainId) {

           this.domainIdMigrateFrom = domainId;
       }

       // get domain name that is being imported into
       @Override
       public String getDomainNameMigrateTo() {

           return domainNameMigrateTo;
       }

       // set domain name that is being imported into
       public void setDomainNameMigrateTo(String domainName) {

           this.domainNameMigrateTo = domainName;
       }

       @Override
       public String getDomainNameMigrateFrom() {

           return domainNameMigrateFrom;
       }

       public void setDomainNameMigrateFrom(String domainName) {

           this.domainNameMigrateFrom = domainName;
       }

       public String getServerNameToMigrate() {

           return serverNameToMigrate;
       }

       // set server name to migrate
       public void setServerNameToMigrate(String serverName) {

           this.serverNameToMigrate = serverName;
       }

       @Override
       public String getServerIpToMigrate() {
           return serverIpToMigrate;
       }

       // set server ip to migrate
       public void setServerIpToMigrate(String serverIp) {

           this.serverIpToMigrate = serverIp;
       }

       //map of objIds found in the extra data objects that already used in destination objects
       // Map<"className", Map<objId, UserDomainObject>>
       public void setObjidsUsedInDestinationMachineByClass(UserDomainObjectsExtraDataObject objectsExtraDataObject) {

           // Replaces any earlier map; the new value is null when the argument or its object list
           // is null, and an empty map when nothing matched.
           this.objidsUsedInDestinationMachineByClass = getUsedObjidsInDestinationMachine(objectsExtraDataObject);
       }

       public Map<String, Map<CPUUID, UserDomainObject>> getObjidsUsedInDestinationMachineByClass() {

           return this.objidsUsedInDestinationMachineByClass;
       }

       // get primary domain server
       public DomainServer getPrimaryDomainServer() {

           return primaryDomainServer;
       }

       // set primary domain server
       public void setPrimaryDomainServer(DomainServer primaryMds) {

           this.primaryDomainServer = primaryMds;
       }


       // search for all objects that found in extraDataObjects that are used in the destination machine when import domain.
        /**
         *
         * @param objectsExtraDataObject - the user-domain extra data objects that were imported
         * @return map of: class name -> map of: object id, user-domain object (for objects already used in the destination machine)
         */
       @Transactional
       private Map<String, Map<CPUUID, UserDomainObject>> getUsedObjidsInDestinationMachine(UserDomainObjectsExtraDataObject objectsExtraDataObject) {

           // The join point has this as both caller and target plus the one argument; the closure
           // carries service, argument and join point in that order, the order its run method
           // reads them back.
           JoinPoint joinPoint = Factory.makeJP(usedObjidsStaticPart, this, this, objectsExtraDataObject);
           // run the lookup through the transaction retry advice
           return (Map<String, Map<CPUUID, UserDomainObject>>) TransactionRetryAspect.aspectOf().aroundOperation(
                   new DomainMigrateSvcOldImpl$AjcClosure1(new Object[] {this, objectsExtraDataObject, joinPoint})
                           .linkClosureAndJoinPoint(69648));
       }

       // transactional body of getUsedObjidsInDestinationMachine
       static final Map<String, Map<CPUUID, UserDomainObject>> getUsedObjidsInDestinationMachine_aroundBody0(
               DomainMigrateSvcOldImpl migrateSvc, UserDomainObjectsExtraDataObject objectsExtraDataObject, JoinPoint joinPoint) {

           try {
               Map<String, Map<CPUUID, UserDomainObject>> result;
               try {
                   // Before-advice of the Spring transaction aspect, which begins or joins the
                   // transaction for this annotated join point before any query runs.
                   AnnotationTransactionAspect.aspectOf()
                           .ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(migrateSvc,
                                   usedObjidsStaticPart);

                   // A null argument or null object list is logged as an error and yields null,
                   // not an empty map, and still leaves through the after-returning advice.
                   if ((objectsExtraDataObject != null) && (objectsExtraDataObject.getUserDomainObjects() != null)) {
                       // Caps how many ids go into one native query. With 1,234 objects, queries
                       // run after the 500th, the 1,000th and the last object, the third with 234
                       // ids; with exactly 500 there is one query, and with none the loop never
                       // queries and an empty map returns.
                       final int BATCH_SIZE = 500;

                       Map<String, Map<CPUUID, UserDomainObject>> objidsUsedInDestinationMachineByClass = new HashMap<String, Map<CPUUID, UserDomainObject>>();
                       // Maps every id seen so far to its object and is never cleared between
                       // batches, so ids returned by any batch can be traced back to their object;
                       // a repeated id keeps the last object put.
                       Map<CPUUID, UserDomainObject> userDomainObjIds = new HashMap<CPUUID, UserDomainObject>();
                       List<CPUUID> objIds = new ArrayList<CPUUID>(BATCH_SIZE);

                       String searchQuery = encodedStrings[9];
                       // iterate on user-domain objects. search in DB only every <BATCH_SIZE> objects.
                       Iterator<UserDomainObject> iterator = objectsExtraDataObject.getUserDomainObjects().iterator();
                       while (iterator.hasNext()) {
                           UserDomainObject userDomainObject = iterator.next();
                           // add the objId of user-domain extra data object to the searched list.
                           objIds.add(userDomainObject.getObjId());
                           userDomainObjIds.put(userDomainObject.getObjId(), userDomainObject);

                           // check if BATCH_SIZE is met or this is the last object of the objects extra data list
                           if ((objIds.size() == BATCH_SIZE) || (!iterator.hasNext()))
                           {
                               // query the DB for the current batch of objIds
                               Query query = migrateSvc.getObjectStoreSession().createNativeQuery(String.format(searchQuery, StringUtils.join(objIds, encodedStrings[11])));
                               // The result list is taken as CPUUID values without a check, so
                               // each row the native query returns must be an id.
                               List<CPUUID> foundObjIds;
                               try {
                                   // A RuntimeException goes first to Spring's JPA exception
                                   // translator advice and then, as a Throwable, to
                                   // CPJpaExceptionTranslatorAspect, and is rethrown unchanged
                                   // after each.
                                   try {
                                       foundObjIds = query.getResultList();
                                   } catch (RuntimeException jpaException) {
                                       JpaExceptionTranslatorAspect.aspectOf()
                                               .ajc$afterThrowing$org_springframework_orm_jpa_aspectj_JpaExceptionTranslatorAspect$1$18a1ac9(jpaException);
                                       throw jpaException;
                                   }
                               } catch (Throwable queryException) {
                                   CPJpaExceptionTranslatorAspect.aspectOf().AfterThrowing(queryException);
                                   throw queryException;
                               }
                               TdLog.info(logger, encodedStrings[10], foundObjIds.size());
                               // insert all found objects into the result map.
                               for (CPUUID foundObjId : foundObjIds) {
                                   // The lookup relies on each returned id being one of the ids
                                   // just searched, so that it resolves to an object.
                                   UserDomainObject foundObject = userDomainObjIds.get(foundObjId);

                                   // Groups found objects by class name, creating each inner map
                                   // on first sight: found ids a and b of class X and c of class Y
                                   // give {X: {a, b}, Y: {c}}.
                                   if (!objidsUsedInDestinationMachineByClass.containsKey(foundObject.getObjClass())) {
                                       objidsUsedInDestinationMachineByClass.put(foundObject.getObjClass(), new HashMap<CPUUID, UserDomainObject>());
                                   }
                                   objidsUsedInDestinationMachineByClass.get(foundObject.getObjClass()).put(foundObject.getObjId(),
                                           foundObject);
                               }
                               // clear the list of search objIds, to make room for the next BATCH_SIZE objIds.
                               objIds.clear();
                           }
                       }
                       result = objidsUsedInDestinationMachineByClass;
                   } else {
                       TdLog.error(logger, encodedStrings[8]);
                       result = null;
                   }
               } catch (Throwable e) {
                   // Passes the failure to the transaction advice, which ends the transaction
                   // under its rollback rules, before the same exception is rethrown.
                   AnnotationTransactionAspect.aspectOf()
                           .ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(migrateSvc,
                                   e);
                   throw e;
               }
               // Reached only on normal completion, including the null result, so the transaction
               // advice finishes the transaction as a success.
               AnnotationTransactionAspect.aspectOf()
                       .ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(migrateSvc);
               return result;
           } finally {
               // The after-advice runs in finally on both outcomes, after afterReturning or
               // afterThrowing has already run.
               AnnotationTransactionAspect.aspectOf()
                       .ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(migrateSvc);
           }
       }

       private ObjectStoreUpgradeInterface getObjectStoreSession() {
            // Looked up once by bean name and then reused; a value already placed in the protected
            // field is used as is, with no lookup.
            if (objectStoreSession == null)
            {
                objectStoreSession = Utils.unwrapBean(ObjectStoreUpgradeInterface.class, encodedStrings[7]);
            }

            return objectStoreSession;
        }

        public void setDomainBackupMetaData(DomainBackupMetaData domainBackupMetaData) {
            this.domainBackupMetaData = domainBackupMetaData;
        }

        public DomainBackupMetaData getDomainBackupMetaData() {
            return domainBackupMetaData;
        }

        public void setDomainDuringMigrateOnDifferentMachine(CPUUID domainId) {
            // Unlike the single domainDuringMigrate, this set can track several domains at once;
            // adding an id already present or removing an absent one changes nothing.
            this.domainIdsDuringMigrateOnDifferentMachine.add(domainId);
        }

        public void unsetDomainDuringMigrateOnDifferentMachine(CPUUID domainId) {
            this.domainIdsDuringMigrateOnDifferentMachine.remove(domainId);
        }

        public boolean isDomainDuringMigrateOnDifferentMachine(CPUUID domainId) {
            return domainIdsDuringMigrateOnDifferentMachine.contains(domainId);
        }

       @Override
       public boolean isDuringExportDomainTask() {
           return duringExportDomainTask;
       }

       public void setDuringExportDomainTask(boolean duringExportDomainTask) {
           this.duringExportDomainTask = duringExportDomainTask;
       }

       @Override
       public CPUUID getLocalExportedDomain() {
           return localExportedDomain;
       }

       public void setLocalExportedDomain(CPUUID localExportedDomain) {
           this.localExportedDomain = localExportedDomain;
       }

       @Override
       public boolean isCloneDomain() {
           return cloneDomain;
       }

       public void setCloneDomain(boolean cloneDomain) {
           this.cloneDomain = cloneDomain;
       }

       @Override
       public boolean isImportOnExportMachine() {
           return importOnExportMachine;
       }

       public void setImportOnExportMachine(boolean importOnExportMachine) {
           this.importOnExportMachine = importOnExportMachine;
       }

       private static void ajc$preClinit() {
           // Builds the static part of the getUsedObjidsInDestinationMachine join point from the
           // decoded names, so it must run before the first call of that method.
           Factory factory = new Factory(encodedStrings[6], DomainMigrateSvcOldImpl.class);
           usedObjidsStaticPart = factory.makeSJP(encodedStrings[2], factory.makeMethodSig("", encodedStrings[3], encodedStrings[4],
                   encodedStrings[0], encodedStrings[5], "", encodedStrings[1]), 228);
       }

       /**
        * A one-character string gets its character XORed with 0x77 before decode; longer strings
        * go to decode unchanged.
        */
       private static char[] prepareChars(final String s) {
           char[] chars = s.toCharArray();
           if (chars.length == 1) {
               chars[0] = (char) (chars[0] ^ 0x77);
           }
           return chars;
       }

       /**
        * XORs each character in place with a key picked by position modulo 5, so index 7 uses key
        * 121; a one-character input ends up XORed with 0x77 then 39, net 0x50. The interned string
        * is returned.
        */
       private static String decode(final char[] chars) {
           for (int i = 0, ln = chars.length; i < ln; i++) {
               int key;
               switch (i % 5) {
                   case 0:
                       key = 39;
                       break;
                   case 1:
                       key = 1;
                       break;
                   case 2:
                       key = 121;
                       break;
                   case 3:
                       key = 57;
                       break;
                   default:
                       key = 119;
                       break;
               }
               chars[i] = (char) (chars[i] ^ key);
           }
           return new String(chars).intern();
       }
}
