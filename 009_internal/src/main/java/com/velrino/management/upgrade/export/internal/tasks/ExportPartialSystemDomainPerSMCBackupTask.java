/*
 * Narrows the system-domain export for restoring domains from an SMC backup. init keeps the
 * parent's class-to-filter map and loads two lookup maps from the backup domain's domain servers,
 * each inside the transaction retry aspect and Spring transaction advice. It then swaps in filters
 * that read those maps. cpNetworkObjects holds the network object of each MDS that hosts a server,
 * and mdsToCma holds the object derived from each MDS's legacy server id. exportObjects and
 * shouldClassBeExported then consult classToFilter, so init must run before any export.
 */
package com.velrino.management.upgrade.export.internal.tasks;

import com.velrino.blades_common.objects.GlobalDomainAssignmentTemplate;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.dle.aspects.TransactionRetryAspect;
import com.velrino.management.dlecommon.CmaUtils;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.mgmt_blade.objects.CpNetworkObject;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.management.mgmt_blade.objects.GlobalDomainAssignment;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.common.impl.Utils;
import com.velrino.management.upgrade.common.itf.ObjectStoreUpgradeInterface;
import com.velrino.management.upgrade.export.internal.ExportFileUtils;
import com.velrino.management.upgrade.export.internal.ExportPartialDomainTaskRequest;
import com.velrino.management.upgrade.itf.ObjectFilter;
import com.velrino.objects.classes.CpmiObjectCkpInt;
import com.velrino.objects.mdsclasses.dummy.CpmiMds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AbstractTransactionAspect;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

/**
 * Export all objects that are required to export domains from smc backup
 */
public class ExportPartialSystemDomainPerSMCBackupTask extends ExportPartialSystemDomainTask {

    /**
     * Keyed by each object's legacy object id; set by initCpNetworkObjectsList and passed to two
     * filters in init.
     */
    Map<CPUUID, CpNetworkObject> cpNetworkObjects;
    /**
     * MDS id to the object found from that MDS's server; set by getMdsToCmaByDomainServers.
     */
    Map<CPUUID, DleObject> mdsToCma;
    private ObjectStoreUpgradeInterface objectStore;
    /**
     * Built once in ajc$preClinit and reused by every call of the matching transactional method.
     */
    private static JoinPoint.StaticPart getMdsToCmaStaticPart;
    private static JoinPoint.StaticPart initCpNetworkObjectsStaticPart;
    /**
     * Static initializers run in textual order, so this table is filled before the static block
     * reads it.
     */
    private static final String[] strings = {decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars(""))};

    static {
        // Must run at class load, since both transactional methods pass these parts to
        // Factory.makeJP.
        ajc$preClinit();
    }

    /***
     * Prepare a classToFilter map, that provides which filter to use for each class
     */

    @Override
    public Runnable init(ExportPartialDomainTaskRequest request) {
        // The parent fills classToFilter with default filters and sets domainsToExport; the steps
        // below override some entries.
        super.init(request);

        objectStore = (ObjectStoreUpgradeInterface) Utils.unwrapBean(ObjectStoreUpgradeInterface.class, strings[17]);

        CpAssert.cpassert(ObjectsConstants.Domains.SYSTEM_DOMAIN.equals(request.getExportDomainTaskRequest().getDomain().getObjId()),
                (strings[15]
                        +  request.getExportDomainTaskRequest().getDomain().getObjId()));

        // we are only interested in domains that belong in one of the following domains
        List<CPUUID> allowedDomains = new ArrayList<CPUUID>(){{
            add(ObjectsConstants.Domains.IPS_DOMAIN);
            add(ObjectsConstants.Domains.APPI_DOMAIN);
            add(ObjectsConstants.Domains.LOG_DOMAIN);
            add(ObjectsConstants.Domains.GLOBAL_DOMAIN);
            add(ObjectsConstants.Domains.CHECK_POINT_DATA_DOMAIN);
            // backup domain for SMC backup is the system domain
            add(ObjectsConstants.Domains.SYSTEM_DOMAIN);
        }};

        // Only the first requested domain is used as the backup domain; an empty list fails here
        // with IndexOutOfBoundsException.
        CPUUID backupDomainUid = request.getDomainsToExport().get(0);

        final List<DomainServer> allDomainServersForDomain = versionIndependentInterface.getAllDomainServersForDomain(backupDomainUid);

        versionIndependentInterface.getDomainServerByMdsAndDomain(backupDomainUid, versionIndependentInterface.getCurrentMdsId());

        // The list keeps one MDS per domain server, duplicates included, for the DomainServer
        // filter; the set below keeps each MDS once, so each is fetched once.
        final List<CPUUID> domainServerMdsList = new ArrayList<CPUUID>() {{
           allDomainServersForDomain.forEach( domainServer -> add(domainServer.getMds()));
        }};
        // set of all mdses of the domain servers
        final Set<CPUUID> mdsSet = new HashSet<CPUUID>() {{
            allDomainServersForDomain.forEach( domainServer -> add(domainServer.getMds()));
        }};

        TdLog.trace(strings[18], allDomainServersForDomain);
        TdLog.trace(strings[16],mdsSet);

        // Initialize data for filters, that require cpNetworkObjects and/or MdsToCma
        initCpNetworkObjectsList(mdsSet);
        // Both lookups must finish before the filters are built, because each assigns a fresh map
        // to its field and the filters get whatever map the field holds then.
        getMdsToCmaByDomainServers(allDomainServersForDomain);

        allowedDomains.add(backupDomainUid);

        // Replaces the parent's DomainServer filter with one given the allowed domains and the
        // servers' MDS list.
        classToFilter.put(DomainServer.class , new DomainServerForSMCBackupObjectFilter(allowedDomains, domainServerMdsList, versionIndependentInterface));
        classToFilter.put(CpNetworkObject.class, new CpNetworkObjForSMCBackupFilter(domainsToExport, cpNetworkObjects, mdsToCma, versionIndependentInterface));
        classToFilter.put(CpmiMds.class, new CpmiMdsObjectFilter(domainsToExport, cpNetworkObjects, mdsToCma, versionIndependentInterface));
        // Replaces the parent's host filter; the third argument is true here and false in the
        // parent.
        classToFilter.put(CpmiObjectCkpInt.class, new CpmiHostCkpObjectFilter(domainsToExport, versionIndependentInterface, true));

        // remove these two classes from the default ExportPartialSystemDomainTask filter map
        classToFilter.remove(GlobalDomainAssignment.class);
        // Without these keys, assignment objects and templates are exported only if another
        // registered key is a supertype of them.
        classToFilter.remove(GlobalDomainAssignmentTemplate.class);

        return this;
    }

    /**
     * Exact-class filter first, then the first registered supertype; the writer gets
     * !isTableDependent and isTableDependent as its two flags.
     */
    @Override
    protected <T> HashMap<String, Object> exportObjects(ExportFileUtils exportFileUtils, Iterable<T> objects, boolean isTableDependent, Class<? extends DleObject> clazz, boolean isLastBatch, boolean shouldWriteControlDLE) throws IOException {
        // obtain the correct filter for the current dle class
        if (classToFilter.get(clazz) != null) {
            return exportFileUtils.writeFilteredExportObjects(objects, isTableDependent,
                    clazz, !isTableDependent, isTableDependent,  this.classToFilter.get(clazz));
        }
        // if the dle class is a subclass of a class that has an entry in classToFilter, use that filter
        for (Class key:classToFilter.keySet()
        ) {
            // For example a subclass of CpNetworkObject with no own entry uses the CpNetworkObject
            // filter; with several matching keys the choice follows HashMap iteration order.
            if (key.isAssignableFrom(clazz)) {
                return exportFileUtils.writeFilteredExportObjects(objects, isTableDependent,
                        clazz, !isTableDependent, isTableDependent,  this.classToFilter.get(key));
            }
        }
        // No matching key means nothing is written and an empty result map is returned.
        return new HashMap<String, Object>();
    }

    /***
     * find if the class has an entry in classToFilter and should therefore be exported
     */
    @Override
    protected boolean shouldClassBeExported(Class<? extends DleObject> clazz) {
        // isAssignableFrom also holds for the class itself, so an exact key counts; an empty map
        // exports nothing.
        for (Class key:classToFilter.keySet()
             ) {
            if (key.isAssignableFrom(clazz)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean shouldRunMigrateTools() {
        // Unlike the parent, migrate tools never run here, whatever isMultiDomain reports.
        return false;
    }

    @Override
    public Map<Class, ObjectFilter> getClassToFilter() {
        return classToFilter;
    }

    @Override
    public void setClassToFilter(Map<Class, ObjectFilter> classToFilter) {
        // Replaces the whole map; a map set after init drops the filters init built.
        this.classToFilter = classToFilter;
    }

    /***
     * Get mdsToCMA mapping for mdses in the provided domain servers
     */
    @Transactional
    private void getMdsToCmaByDomainServers(List<DomainServer> allDomainServers) {
        // run the body through the transaction retry aspect
        JoinPoint joinPoint = Factory.makeJP(getMdsToCmaStaticPart, this, this, allDomainServers);
        TransactionRetryAspect retryAspect = TransactionRetryAspect.aspectOf();
        // Slot order must match the casts in AjcClosure1.run: task, server list, join point.
        Object[] closureState = new Object[3];
        closureState[0] = this;
        closureState[1] = allDomainServers;
        closureState[2] = joinPoint;
        retryAspect.aroundOperation(new ExportPartialSystemDomainPerSMCBackupTask$AjcClosure1(closureState)
                .linkClosureAndJoinPoint(69648));
    }

    /***
     * Initialize map of the cpNetworkObjects of the provided mds ids, keyed by their legacy object
     */
    @Transactional
    private void initCpNetworkObjectsList(Collection<CPUUID> mdsIdList) {
        // run the body through the transaction retry aspect
        JoinPoint joinPoint = Factory.makeJP(initCpNetworkObjectsStaticPart, this, this, mdsIdList);
        TransactionRetryAspect retryAspect = TransactionRetryAspect.aspectOf();
        // Slot order must match the casts in AjcClosure3.run: task, MDS id collection, join point.
        Object[] closureState = new Object[3];
        closureState[0] = this;
        closureState[1] = mdsIdList;
        closureState[2] = joinPoint;
        retryAspect.aroundOperation(new ExportPartialSystemDomainPerSMCBackupTask$AjcClosure3(closureState)
                .linkClosureAndJoinPoint(69648));
    }

    /**
     * Body of getMdsToCmaByDomainServers inside Spring transaction advice: before starts or joins
     * a transaction, after-throwing handles a failure before it is rethrown, after-returning
     * commits, and after runs in every case.
     */
    static final void getMdsToCmaByDomainServers_aroundBody0(ExportPartialSystemDomainPerSMCBackupTask task,
            List<DomainServer> allDomainServers, JoinPoint joinPoint) {
        try {
            try {
                ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                        .ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(task,
                        getMdsToCmaStaticPart);
                // Reset on each run, so a repeated run does not reuse entries from an earlier one.
                task.mdsToCma = new HashMap<>();

                // go over domain servers and obtain mdsToCma mapping
                for (DomainServer nextDomainServer: allDomainServers) {
                    // switchDomain returns the previously current domain, which the finally block
                    // restores.
                    CPUUID currentDomainUid = task.objectStore.switchDomain(nextDomainServer.getDomain());
                    try{
                        // Only the first server of each MDS is looked up; an MDS whose lookup
                        // failed stays absent, so a later server on that MDS tries again.
                        if (task.mdsToCma.get(nextDomainServer.getMds()) == null) {
                            task.mdsToCma.put(nextDomainServer.getMds(), task.versionIndependentInterface.getObject(CmaUtils.calcCmaObjIdFromSystemaObjId(nextDomainServer.getLegacyServer())));
                        }
                    } catch (ObjectNotFoundException e) {
                        // A missing object is logged with the legacy server and domain server ids,
                        // and the loop goes on.
                        TdLog.info(strings[14], nextDomainServer.getLegacyServer(), nextDomainServer.getObjId());
                    } finally {
                        // Restoring after each server, found or not, keeps the next iteration and
                        // the caller in the original domain.
                        if (currentDomainUid != null) {
                            task.objectStore.switchDomain(currentDomainUid);
                        }
                    }
                }
            } catch (Throwable e) {
                ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                        .ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(task,
                        e);
                // After the after-throwing advice, the same throwable propagates to the caller.
                throw e;
            }
            ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                    .ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(task);
        } finally {
            ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                    .ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(task);
        }
    }

    /**
     * Body of initCpNetworkObjectsList, inside the same four transaction advice calls as the
     * MDS-to-CMA body.
     */
    static final void initCpNetworkObjectsList_aroundBody2(ExportPartialSystemDomainPerSMCBackupTask task,
            Collection<CPUUID> mdsIdList, JoinPoint joinPoint) {
        try {
            try {
                ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                        .ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(task,
                        initCpNetworkObjectsStaticPart);
                task.cpNetworkObjects = new HashMap<>(mdsIdList.size());

                // go over mds ids and obtain their network objects
                for (CPUUID nextMdsId: mdsIdList) {
                    try{
                        // A found object that is not a CpNetworkObject throws ClassCastException,
                        // which is not caught here and ends the load.
                        CpNetworkObject cpNetworkObj = (CpNetworkObject) task.versionIndependentInterface.getObject(nextMdsId);
                        // Two objects with the same legacy object id keep only the later one.
                        task.cpNetworkObjects.put(cpNetworkObj.getLegacyObject(), cpNetworkObj);
                    } catch (ObjectNotFoundException e) {
                        // An MDS with no object is logged and left out of the map.
                        TdLog.info(strings[0], nextMdsId);
                    }
                }
            } catch (Throwable e) {
                ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                        .ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(task,
                        e);
                throw e;
            }
            ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                    .ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(task);
        } finally {
            ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                    .ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(task);
        }
    }

    /**
     * Creates one Factory for this class and one static join point per transactional method,
     * taking their texts from the strings table.
     */
    private static void ajc$preClinit() {
        Factory factory = new Factory(strings[5], ExportPartialSystemDomainPerSMCBackupTask.class);
        getMdsToCmaStaticPart = factory.makeSJP(strings[3], factory.makeMethodSig("", strings[10], strings[1], strings[11], strings[12], "", strings[6]), 157);
        initCpNetworkObjectsStaticPart = factory.makeSJP(strings[9], factory.makeMethodSig("", strings[2], strings[8], strings[13], strings[7], "", strings[4]), 180);
    }

    /**
     * Flips the single char with 0x32 only for one-char input; any other length passes through.
     */
    private static char[] prepareChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x32;
        }
        return chars;
    }

    // xor each char with a key that cycles every five positions
    private static String decodeChars(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // For example index 7 gives 7 % 5 = 2, so key 126; remainder 4 takes the default key
            // 50.
            switch (i % 5) {
                case 0:
                    key = 68;
                    break;
                case 1:
                    key = 21;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 44;
                    break;
                default:
                    key = 50;
                    break;
            }
            // The array is changed in place, so a one-char input ends up xored with 0x32 and then
            // key 68.
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
