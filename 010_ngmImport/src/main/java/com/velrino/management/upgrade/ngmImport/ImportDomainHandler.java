/*
 * Base for domain import handlers: it keeps injected upgrade and domain services, looks up an
 * object store when constructed, and leaves the migrate steps to subclasses. Each of its three
 * database lookups packs the handler, a domain id and a join point into one of this package's
 * closures and hands it to TransactionRetryAspect's aroundOperation; the closure then calls the
 * matching static body method. Each body opens a transaction through AnnotationTransactionAspect,
 * runs a native query with the domain id as its only parameter, routes JPA failures through two
 * exception translators, and then commits or rethrows. Static state is built in a fixed order: the
 * string table, then the join point parts, then the logger.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.EnvVariablesMgr;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.PartiallyUpgradedSvc;
import com.velrino.management.coresvc.SystemSessionManager;
import com.velrino.management.dle.aspects.CPJpaExceptionTranslatorAspect;
import com.velrino.management.dle.aspects.TransactionRetryAspect;
import com.velrino.management.dlecommon.ngm_api.DomainWorkSession;
import com.velrino.management.dlecommon.ngm_api.WorkSession;
import com.velrino.management.mgmt_blade.coresvc.DomainManagementSvc;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.upgrade.common.FlagsFileHandler;
import com.velrino.management.upgrade.common.UpgradeStatsUtils;
import com.velrino.management.upgrade.common.impl.Utils;
import com.velrino.management.upgrade.common.itf.ObjectStoreUpgradeInterface;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.MigrateExtraDataSvc;
import com.velrino.management.upgrade.objects.DomainBackupMetaData;
import com.velrino.management.upgrade.objects.UpgradeMachineState;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.persistence.Query;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.aspectj.AbstractDependencyInjectionAspect;
import org.springframework.beans.factory.aspectj.AnnotationBeanConfigurerAspect;
import org.springframework.beans.factory.aspectj.ConfigurableObject;
import org.springframework.orm.jpa.aspectj.JpaExceptionTranslatorAspect;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AbstractTransactionAspect;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

/**
 * The constructor tests for this annotation with getClass(); Spring's Configurable is inherited,
 * so the test also finds it on concrete subclasses.
 */
@Configurable
public abstract class ImportDomainHandler implements ConfigurableObject {
   /**
    * The autowired services are set by the injection calls in the constructor, not by plain
    * assignment, so they stay null if no injection runs.
    */
   @Autowired
   protected MigrateExtraDataSvc migrateExtraDataSvc;
   @Autowired
   protected EnvVariablesMgr envVariablesMgr;
   @Autowired
   protected DomainMigrateSvc domainMigrateSvc;
   @Autowired
   protected DomainManagementSvc domainManagementSvc;
   @Autowired
   protected SystemSessionManager systemSessionManager;
   @Autowired
   protected ObjectCrudSvc objectCrudSvc;
   @Autowired
   protected PartiallyUpgradedSvc partiallyUpgradedSvc;
   @Autowired
   protected UpgradeStatsUtils upgradeStatsUtils;
   /**
    * Assigned in the static block, after initJoinPointParts has run, so initJoinPointParts cannot
    * use it.
    */
   protected static final CPLogger logger;
   /**
    * Set once in the constructor from table entry 4.
    */
   protected final String handlerLabel;
   /**
    * Looked up in the constructor; every query body calls createNativeQuery on it, so it must be
    * non-null before any lookup method runs.
    */
   protected ObjectStoreUpgradeInterface objectStore;
   /**
    * These static parts are filled by initJoinPointParts and used both to build join points and as
    * the argument to the transaction before-advice in each body.
    */
   private static JoinPoint.StaticPart configurableConstructionPart;
   private static JoinPoint.StaticPart isDomainExistsInDbByIdPart;
   private static JoinPoint.StaticPart domainIdInDbPart;
   private static JoinPoint.StaticPart domainNameNotDeletedInDbPart;
   private static JoinPoint.StaticPart handlerConstructionPart;
   /**
    * Each entry is built at class initialization by toChars and then decode; because it is
    * declared above the static block, Java's textual order of static initialization fills it
    * before initJoinPointParts reads it, and every index used in this class must stay inside the
    * table.
    */
   private static final String[] strings = {decode(toChars("")),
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
         decode(toChars("")), decode(toChars("")),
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

   /**
    * Both join points are built first because the injection checks below read them.
    */
   public ImportDomainHandler() {
      JoinPoint handlerJoinPoint = Factory.makeJP(handlerConstructionPart, this, this);
      JoinPoint configurableJoinPoint = Factory.makeJP(configurableConstructionPart, this, this);
      // Before-construction injection runs only when the annotation is present and
      // AnnotationBeanConfigurerAspect's test on it passes.
      if (this != null && this.getClass().isAnnotationPresent(Configurable.class) && AnnotationBeanConfigurerAspect.ajc$if$bb0(this.getClass().getAnnotation(Configurable.class))) {
         AnnotationBeanConfigurerAspect.aspectOf().ajc$before$org_springframework_beans_factory_aspectj_AbstractDependencyInjectionAspect$1$e854fa65(this);
      }

      // The inner parenthesis reduces this to: annotation present, the same aspect test fails, and
      // the join point test passes; so this branch and the one above never both fire for one
      // object.
      if (this != null && this.getClass().isAnnotationPresent(Configurable.class) && (this == null || !this.getClass().isAnnotationPresent(Configurable.class) || !AnnotationBeanConfigurerAspect.ajc$if$bb0(this.getClass().getAnnotation(Configurable.class))) && AbstractDependencyInjectionAspect.ajc$if$6f1(configurableJoinPoint)) {
         AnnotationBeanConfigurerAspect.aspectOf().ajc$afterReturning$org_springframework_beans_factory_aspectj_AbstractDependencyInjectionAspect$2$1ea6722c(this);
      }

      // The label is fixed per object and cannot change after construction.
      this.handlerLabel = strings[4];
      // The object store is fetched by interface and by the name in table entry 5, then cast, so a
      // bean of another type would fail here with a ClassCastException.
      this.objectStore = (ObjectStoreUpgradeInterface)Utils.unwrapBean(ObjectStoreUpgradeInterface.class, strings[5]);
      // This second after-returning check uses handlerJoinPoint and runs after handlerLabel and
      // objectStore are set; unlike the first check, it does not test isAnnotationPresent first.
      if (!AnnotationBeanConfigurerAspect.ajc$if$bb0(this.getClass().getAnnotation(Configurable.class)) && AbstractDependencyInjectionAspect.ajc$if$6f1(handlerJoinPoint)) {
         AnnotationBeanConfigurerAspect.aspectOf().ajc$afterReturning$org_springframework_beans_factory_aspectj_AbstractDependencyInjectionAspect$2$1ea6722c(this);
      }

   }

   /**
    * The abstract methods from here on are supplied by subclasses; this class only provides them
    * the services, the object store and the three query helpers.
    */
   public abstract void preMigrateActions(String domainName, CPUUID sourceDomainId, String migratePath, CPUUID targetDomainId);

   public abstract void postMigrateActions(String domainName) throws IOException;

   public abstract void validateMigrate(CPUUID domainId);

   public abstract DomainMigrateSvc.MigrateOperation init(File backupFile, boolean restore) throws IOException;

   public abstract DomainBackupMetaData getBackupDomainMetaData();

   public abstract String getDomainIpsVersion(CPUUID domainId);

   public abstract CPUUID getDomainIdMigrateFrom();

   public abstract String getDomainNameMigrateFrom();

   public abstract String getDomainIpMigrateFrom();

   public abstract String getDomainServerNameMigrateFrom();

   public abstract boolean isGlobalActive(UpgradeMachineState machineState);

   public abstract boolean isGlobalPrimary(UpgradeMachineState machineState);

   public abstract String getMigratePath(CPUUID domainId, String domainName, CPUUID targetDomainId);

   public abstract void alterPartiallyUpgradedDataBeforeCreateDomain(DomainBase domain, CPUUID domainId, String domainName, String domainIp, String serverName);

   public abstract void updateWorkSession(WorkSession workSession, DomainWorkSession domainWorkSession, CPUUID domainId);

   public abstract CPUUID getDomainIdMigrateTo(CPUUID sourceDomainId, boolean clone);

   public abstract void uponFailureActions(String domainName, CPUUID domainId);

   /**
    * A null id is only logged with table entry 0 and nothing is deleted; any other id is logged
    * with entry 1 and then passed to domainManagementSvc for permanent deletion.
    */
   protected void deleteDomainPermanently(CPUUID domainId) {
      if (domainId == null) {
         TdLog.info(strings[0], new Object[]{domainId});
      } else {
         TdLog.info(strings[1], new Object[]{domainId});
         this.domainManagementSvc.runDeleteDomainPermanently(domainId);
      }
   }

   @Transactional
   protected boolean isDomainExistsInDbById(final CPUUID domainId) {
      // The state order handler, id, join point must match the casts in
      // DomainExistsInDbByIdClosure.run; swapping two entries would end in a ClassCastException
      // there.
      DomainExistsInDbByIdClosure closure = new DomainExistsInDbByIdClosure(new Object[]{this, domainId, Factory.makeJP(isDomainExistsInDbByIdPart, this, this, domainId)});
      // The around operation returns an Object, which here is the Boolean the closure boxed;
      // booleanValue turns it back into a primitive.
      return Conversions.booleanValue(TransactionRetryAspect.aspectOf().aroundOperation(closure.linkClosureAndJoinPoint(69648)));
   }

   @Transactional
   protected List<CPUUID> domainIdInDB(final CPUUID domainId) {
      // Same pattern as isDomainExistsInDbById, with state in the order DomainIdInDbClosure.run
      // casts it.
      DomainIdInDbClosure closure = new DomainIdInDbClosure(new Object[]{this, domainId, Factory.makeJP(domainIdInDbPart, this, this, domainId)});
      // The result is cast to List unchecked; the element type CPUUID is not checked here.
      return (List)TransactionRetryAspect.aspectOf().aroundOperation(closure.linkClosureAndJoinPoint(69648));
   }

   @Transactional
   protected List<String> domainNameNotDeletedInDB(final CPUUID domainId) {
      // Same pattern again; the state order must match DomainNameNotDeletedInDbClosure.run.
      DomainNameNotDeletedInDbClosure closure = new DomainNameNotDeletedInDbClosure(new Object[]{this, domainId, Factory.makeJP(domainNameNotDeletedInDbPart, this, this, domainId)});
      return (List)TransactionRetryAspect.aspectOf().aroundOperation(closure.linkClosureAndJoinPoint(69648));
   }

   public void setRestoreDomain(boolean restoreDomain) {
   }

   public abstract boolean shouldBeMarkedAsClone();

   public abstract CPUUID handleMirrorCpmiHostObjIdReplacement();

   public abstract String getFromNameForDescription();

   /**
    * Returns true only when the flag file named by table entry 3 exists, and logs table entry 2 in
    * that case; otherwise it returns false with no log.
    */
   protected boolean isForceCloneDomain() {
      if (FlagsFileHandler.exists(strings[3])) {
         TdLog.info(logger, strings[2]);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Static so the closure can call it with the handler passed explicitly; everything between the
    * transaction before-advice and the afterReturning advice runs inside one transaction.
    */
   static final boolean isDomainExistsInDbByIdBody(ImportDomainHandler handler, CPUUID domainId, JoinPoint joinPoint) {
      boolean exists;
      try {
         try {
            ((AbstractTransactionAspect)AnnotationTransactionAspect.aspectOf()).ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(handler, isDomainExistsInDbByIdPart);
            // The native query text is table entry 8, run through this handler's object store.
            Query sqlQuery = handler.objectStore.createNativeQuery(strings[8]);

            try {
               // A RuntimeException from setParameter goes to Spring's
               // JpaExceptionTranslatorAspect and is rethrown, and the outer catch then sends it
               // to CPJpaExceptionTranslatorAspect, so it passes both translators in that order;
               // any other Throwable reaches only the second.
               try {
                  // Binds the domain id to positional parameter 1, the one placeholder this query
                  // is given.
                  sqlQuery = sqlQuery.setParameter(1, domainId);
               } catch (RuntimeException ex) {
                  JpaExceptionTranslatorAspect.aspectOf().ajc$afterThrowing$org_springframework_orm_jpa_aspectj_JpaExceptionTranslatorAspect$1$18a1ac9(ex);
                  throw ex;
               }
            } catch (Throwable ex) {
               CPJpaExceptionTranslatorAspect.aspectOf().AfterThrowing(ex);
               throw ex;
            }

            List result;
            try {
               // getResultList is guarded by the same two-level translation as setParameter.
               try {
                  result = sqlQuery.getResultList();
               } catch (RuntimeException ex) {
                  JpaExceptionTranslatorAspect.aspectOf().ajc$afterThrowing$org_springframework_orm_jpa_aspectj_JpaExceptionTranslatorAspect$1$18a1ac9(ex);
                  throw ex;
               }
            } catch (Throwable ex) {
               CPJpaExceptionTranslatorAspect.aspectOf().AfterThrowing(ex);
               throw ex;
            }

            // A null or empty result means no match; for example, one returned row gives true and
            // zero rows gives false.
            if (result == null || result.isEmpty()) {
               exists = false;
            } else {
               exists = true;
            }
         } catch (Throwable ex) {
            ((AbstractTransactionAspect)AnnotationTransactionAspect.aspectOf()).ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(handler, ex);
            // After the transaction aspect's after-throwing advice has handled the exception, it
            // is rethrown unchanged, so the caller sees the original failure.
            throw ex;
         }

         ((AbstractTransactionAspect)AnnotationTransactionAspect.aspectOf()).ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(handler);
      } finally {
         ((AbstractTransactionAspect)AnnotationTransactionAspect.aspectOf()).ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(handler);
      }

      // Reached only after the afterReturning advice and the after advice in the finally block
      // have both run.
      return exists;
   }

   /**
    * Runs the query from table entry 6 the same way as isDomainExistsInDbByIdBody, but returns the
    * result list as it is, with no null or empty check.
    */
   static final List domainIdInDbBody(ImportDomainHandler handler, CPUUID domainId, JoinPoint joinPoint) {
      List resultList;
      try {
         final List result;
         try {
            ((AbstractTransactionAspect)AnnotationTransactionAspect.aspectOf()).ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(handler, domainIdInDbPart);
            Query sqlQuery = handler.objectStore.createNativeQuery(strings[6]);

            try {
               try {
                  // Position 1 again receives the domain id.
                  sqlQuery = sqlQuery.setParameter(1, domainId);
               } catch (RuntimeException ex) {
                  JpaExceptionTranslatorAspect.aspectOf().ajc$afterThrowing$org_springframework_orm_jpa_aspectj_JpaExceptionTranslatorAspect$1$18a1ac9(ex);
                  throw ex;
               }
            } catch (Throwable ex) {
               CPJpaExceptionTranslatorAspect.aspectOf().AfterThrowing(ex);
               throw ex;
            }

            try {
               try {
                  result = sqlQuery.getResultList();
               } catch (RuntimeException ex) {
                  JpaExceptionTranslatorAspect.aspectOf().ajc$afterThrowing$org_springframework_orm_jpa_aspectj_JpaExceptionTranslatorAspect$1$18a1ac9(ex);
                  throw ex;
               }
            } catch (Throwable ex) {
               CPJpaExceptionTranslatorAspect.aspectOf().AfterThrowing(ex);
               throw ex;
            }
         } catch (Throwable ex) {
            ((AbstractTransactionAspect)AnnotationTransactionAspect.aspectOf()).ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(handler, ex);
            throw ex;
         }

         ((AbstractTransactionAspect)AnnotationTransactionAspect.aspectOf()).ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(handler);
         // The result is only handed out after the afterReturning advice has run; if any step
         // throws, no list is returned.
         resultList = result;
      } finally {
         ((AbstractTransactionAspect)AnnotationTransactionAspect.aspectOf()).ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(handler);
      }

      return resultList;
   }

   /**
    * Same transaction and translation steps, with the query taken from table entry 7; the list is
    * returned without checking it.
    */
   static final List domainNameNotDeletedInDbBody(ImportDomainHandler handler, CPUUID domainId, JoinPoint joinPoint) {
      List resultList;
      try {
         List result;
         try {
            ((AbstractTransactionAspect)AnnotationTransactionAspect.aspectOf()).ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(handler, domainNameNotDeletedInDbPart);
            Query sqlQuery = handler.objectStore.createNativeQuery(strings[7]);

            try {
               try {
                  // Position 1 again receives the domain id.
                  sqlQuery = sqlQuery.setParameter(1, domainId);
               } catch (RuntimeException ex) {
                  JpaExceptionTranslatorAspect.aspectOf().ajc$afterThrowing$org_springframework_orm_jpa_aspectj_JpaExceptionTranslatorAspect$1$18a1ac9(ex);
                  throw ex;
               }
            } catch (Throwable ex) {
               CPJpaExceptionTranslatorAspect.aspectOf().AfterThrowing(ex);
               throw ex;
            }

            try {
               try {
                  result = sqlQuery.getResultList();
               } catch (RuntimeException ex) {
                  JpaExceptionTranslatorAspect.aspectOf().ajc$afterThrowing$org_springframework_orm_jpa_aspectj_JpaExceptionTranslatorAspect$1$18a1ac9(ex);
                  throw ex;
               }
            } catch (Throwable ex) {
               CPJpaExceptionTranslatorAspect.aspectOf().AfterThrowing(ex);
               throw ex;
            }
         } catch (Throwable ex) {
            ((AbstractTransactionAspect)AnnotationTransactionAspect.aspectOf()).ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(handler, ex);
            throw ex;
         }

         ((AbstractTransactionAspect)AnnotationTransactionAspect.aspectOf()).ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(handler);
         // As in domainIdInDbBody, the result is handed out only after the afterReturning advice.
         resultList = result;
      } finally {
         ((AbstractTransactionAspect)AnnotationTransactionAspect.aspectOf()).ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(handler);
      }

      return resultList;
   }

   /**
    * Builds one Factory from table entry 26 and this class, then one static part for each of the
    * two construction points and each of the three query methods, so it must run before any
    * constructor or lookup uses them.
    */
   private static void initJoinPointParts() {
      Factory factory = new Factory(strings[26], ImportDomainHandler.class);
      // Both construction parts are built through makeConstructorSig, each from its own table
      // entry.
      configurableConstructionPart = factory.makeSJP(strings[10], factory.makeConstructorSig("", strings[24], "", "", ""), 34);
      // Each method signature takes its pieces from table entries; the three method parts differ
      // only in which entries they use.
      isDomainExistsInDbByIdPart = factory.makeSJP(strings[12], factory.makeMethodSig("", strings[14], strings[30], strings[27], strings[31], "", strings[15]), 112);
      domainIdInDbPart = factory.makeSJP(strings[25], factory.makeMethodSig("", strings[13], strings[9], strings[28], strings[20], "", strings[29]), 125);
      domainNameNotDeletedInDbPart = factory.makeSJP(strings[21], factory.makeMethodSig("", strings[17], strings[22], strings[23], strings[18], "", strings[11]), 135);
      handlerConstructionPart = factory.makeSJP(strings[16], factory.makeConstructorSig("", strings[19], "", "", ""), 34);
   }

   // First step of decoding a string table entry
   private static char[] toChars(String s) {
      // toCharArray returns a new array, so the in-place changes below never touch the input
      // string.
      char[] chars = s.toCharArray();
      // Only a one-character input is changed here; any longer or empty input passes through as it
      // is.
      if (chars.length == 1) {
         chars[0] ^= 0x61;
      }
      return chars;
   }

   // Second step of decoding a string table entry: XOR with a repeating five-value key
   private static String decode(char[] chars) {
      int length = chars.length;
      // Visits every character once; an empty array gives back an empty string.
      for (int index = 0; length > index; index++) {
         char c = chars[index];
         int key;
         // The key is picked by position modulo 5: for example, index 7 gives 7 % 5 = 2 and key
         // 106, and index 9 gives 4, which falls to the default key 97.
         switch (index % 5) {
            case 0:
               key = 89;
               break;
            case 1:
               key = 86;
               break;
            case 2:
               key = 106;
               break;
            case 3:
               key = 99;
               break;
            default:
               key = 97;
               break;
         }
         // Writes back into the same array, so the array passed in is changed as well as read.
         chars[index] = (char) (c ^ key);
      }
      // Interning makes equal decoded entries share one String instance.
      return new String(chars).intern();
   }

   static {
      // Runs after the string table field initializer, because that field is declared earlier, and
      // before the logger is assigned.
      initJoinPointParts();
      logger = new CPLogger(ImportDomainHandler.class);
   }
}
