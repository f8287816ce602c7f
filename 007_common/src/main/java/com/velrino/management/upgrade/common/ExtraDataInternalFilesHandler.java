/*
 * Exports and imports the files of the internal file table for an upgrade. exportHandler does no
 * work itself: it hands a closure to TransactionRetryAspect, and that closure calls
 * exportHandler_aroundBody0. That body is bracketed by the Spring transaction advice and downloads
 * each InternalFile of the domain, or of all domains when domainId is null, through
 * versionIndependentInterface. In hybrid mode it also downloads the objects found by a psql query.
 * Import maps the files of a directory by name and caches the result until clearCache runs, which
 * init arranges on every ImportDomainNotification; the setters must be called before init and the
 * handlers.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.coresvc.ImportDomainNotification;
import com.velrino.management.coresvc.InterBeanNotificationSvc;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.dle.aspects.TransactionRetryAspect;
import com.velrino.management.dlecommon.ngm_api.InternalFile;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.itf.ExtraDataCustomHandler;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;
import com.velrino.management.upgrade.objects.UpgradeInternalFilesData;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

/**
 * Custom extra data handler that exports and imports the objects of the internal file table.
 * The files are exported one by one through the VersionIndependentInterface.
 */
public class ExtraDataInternalFilesHandler implements ExtraDataCustomHandler {

    /**
     * Export backend: builds the named InternalFile queries, returns their cursors, closes them
     * and downloads each file.
     */
    private VersionIndependentInterface versionIndependentInterface;
    /**
     * Cached import result shared by every importHandler call; null means not loaded yet, and
     * clearCache resets it to null.
     */
    private UpgradeInternalFilesData upgradeInternalFilesData;
    private InterBeanNotificationSvc interBeanNotificationSvc;
    /**
     * Used only by the hybrid lookup, together with objectCrudSvc.
     */
    private PsqlUtils psqlUtils;
    private ObjectCrudSvc objectCrudSvc;
    /**
     * Asked once per export whether the hybrid pass should run.
     */
    private IpsFlowManager ipsFlowManager;

    /**
     * Set in ajc$preClinit at class load; both the join point built in exportHandler and the
     * transaction before advice use it.
     */
    private static JoinPoint.StaticPart exportStaticPart;
    /**
     * Log texts and query names, addressed by index and each passed through xorToChars and then
     * xorToString when the class loads.
     */
    private static final String[] messages = {
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
    };

    static {
        // Static initializers run in textual order, so messages is already filled here;
        // ajc$preClinit reads entries 15 to 21 and would fail with a null array if this block came
        // first.
        ajc$preClinit();
    }

    /**
     * Registers a subscriber for ImportDomainNotification that is delivered right away without
     * making the publisher wait. A single notification and a batch both clear the import cache.
     */
    public void init() {
        try {
            interBeanNotificationSvc.subscribe(ImportDomainNotification.class, InterBeanNotificationSvc.When.RIGHT_AWAY, InterBeanNotificationSvc.PublisherWait.PUBLISHER_DOESNT_WAIT, new InterBeanNotificationSvc.NotificationSubscriber() {
                @Override
                public void onNotification(InterBeanNotificationSvc.Notification notification) {
                    clearCache();
                }

                @Override
                public void onNotification(List<InterBeanNotificationSvc.Notification> notifications) {
                    clearCache();
                }

                @Override
                public boolean isInterested(InterBeanNotificationSvc.Notification notification) {
                    // Accepts every notification of the subscribed type, so no domain is filtered
                    // out.
                    return true;
                }
            });
        } catch (java.lang.NoClassDefFoundError e) {
            // When a class needed for the subscription is absent at runtime, the handler only logs
            // and carries on; cached import data then stays until clearCache is called directly.
            TdLog.info(messages[8]);
        }
    }

    /**
     * Builds a JoinPoint for this call and passes a closure holding this and the arguments to
     * TransactionRetryAspect.aroundOperation. The real export runs in exportHandler_aroundBody0
     * when the aspect proceeds.
     */
    @Override
    @Transactional
    public <T extends ExtraDataInputObject> void exportHandler(String dirPath, CPUUID domainId, T extraDataInputObject) {
        JoinPoint joinPoint = Factory.makeJP(exportStaticPart, this, this, new Object[]{dirPath, domainId, extraDataInputObject});
        // The closure state must list handler, dirPath, domainId, input object and join point in
        // exactly the order the closure's run method casts them.
        TransactionRetryAspect.aspectOf().aroundOperation(new ExtraDataInternalFilesHandler$AjcClosure1(new Object[]{this, dirPath, domainId, extraDataInputObject, joinPoint}).linkClosureAndJoinPoint(69648));
    }

    /**
     * exports the files of internal_file table to the dir
     * @param cursor - the internal files to export
     * @param dirPath - the dir to back up to
     */
    private void exportInternalFiles(Iterator<InternalFile> cursor, String dirPath) {
        // Drains the cursor and downloads one file per InternalFile into dirPath, passing the
        // large object oid as a string. A file with a null oid throws NullPointerException at
        // toString, which ends the export.
        while (cursor.hasNext()) {
            InternalFile internalFile = cursor.next();
            CPUUID cpuid = internalFile.getObjId();
            Long largeOid = internalFile.getLargeObjOid();
            TdLog.info(messages[0], cpuid, largeOid, internalFile.getDomainId());
            versionIndependentInterface.downloadFile(cpuid, dirPath, largeOid.toString());
        }
    }

    /**
     * Hybrid lookup: runs the query held in messages[14] to get object ids, then loads those
     * objects with basic info only. It returns null, never an empty list, when no ids come back or
     * when getObjects throws ObjectNotFoundException; the caller then skips the hybrid pass
     * entirely.
     */
    private List<InternalFile> GetAllInternalFilesForHybridExport(){
        try {
            TdLog.info(messages[10]);
            String query = messages[14];
            List<CPUUID> list = psqlUtils.getDleObjectIdsByQuery(query);
            // CollectionUtils.isEmpty treats a null id list the same as an empty one.
            if (CollectionUtils.isEmpty(list)) {
                TdLog.error(messages[13]);
                return null;
            }
            TdLog.info(messages[11], list.size());
            return objectCrudSvc.getObjects(list, true, ObjectCrudSvc.ObjectInfo.BASIC_ONLY);
        }
        catch (ObjectNotFoundException oe) {
            TdLog.error(messages[12], oe);
            return null;
        }
    }

    /**
     * import internal files
     * dirPath - directory holding the exported files
     * domainId - the domain being imported
     */
    @Override
    public UpgradeInternalFilesData importHandler(String dirPath, CPUUID domainId) {
        // The data does not depend on the domain, so it is read once and cached until the cache is cleared.
        if (this.upgradeInternalFilesData != null) {
            return this.upgradeInternalFilesData;
        }
        // creates a map by file name  - the content of the map is a File
        TdLog.info(messages[4]);

        // dirPath must name an existing directory, which CpAssert checks. Because of the cache,
        // only the first call's dirPath counts until clearCache runs.
        File dir = new File(dirPath);
        CpAssert.cpassert(dir.isDirectory(), messages[1], dirPath);
        Map<String,File> map = new HashMap<>();
        // Maps every entry directly inside dir, subdirectories included. Names in one directory
        // are unique, so no entry overwrites another; a directory holding 1234 and 5678 logs a
        // size of 2. listFiles returns null on an I/O error, and the loop then throws.
        for (File file : dir.listFiles()) {
            String fileName = file.getName();
            TdLog.info(messages[3], fileName);
            map.put(fileName, file);
        }
        TdLog.info(messages[2], map.size());
        // Stored before returning so that later calls for any domain reuse this object.
        this.upgradeInternalFilesData = new UpgradeInternalFilesData();
        this.upgradeInternalFilesData.setLargeObjectsMap(map);
        return this.upgradeInternalFilesData;
    }

    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
        this.versionIndependentInterface = versionIndependentInterface;
    }

    public void setInterBeanNotificationSvc(InterBeanNotificationSvc interBeanNotificationSvc) {
        this.interBeanNotificationSvc = interBeanNotificationSvc;
    }

    public void setPsqlUtils(PsqlUtils psqlUtils) {
        this.psqlUtils = psqlUtils;
    }

    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }

    public void setIpsFlowManager(IpsFlowManager ipsFlowManager) { this.ipsFlowManager = ipsFlowManager; }

    /**
     * Called by the subscriber registered in init; the next importHandler call rebuilds the map
     * from disk.
     */
    public void clearCache() {
        TdLog.info(messages[9]);
        this.upgradeInternalFilesData = null;
    }

    /**
     * Export body, run when TransactionRetryAspect proceeds the closure. The
     * AnnotationTransactionAspect calls bracket it: before runs with exportStaticPart,
     * afterThrowing sees any Throwable, which is then rethrown, afterReturning runs only on normal
     * completion, and after runs in every case.
     */
    static final void exportHandler_aroundBody0(ExtraDataInternalFilesHandler extraDataInternalFilesHandler, String str, CPUUID cpuid, ExtraDataInputObject extraDataInputObject, JoinPoint joinPoint) {
        try {
            try {
                AnnotationTransactionAspect.aspectOf().ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(extraDataInternalFilesHandler, exportStaticPart);
                TdLog.info(messages[6]);
                Iterable<InternalFile> iterable = null;
                try {
                    // A non-null domainId selects the domain-scoped named query in messages[5];
                    // null selects messages[7], which takes no domain argument.
                    if (cpuid != null) {
                        iterable = extraDataInternalFilesHandler.versionIndependentInterface.buildNamedQueryByDomainAndReturnCursor(InternalFile.class, messages[5], new HashMap(), cpuid, true);
                    } else {
                        iterable = extraDataInternalFilesHandler.versionIndependentInterface.buildNamedQueryByDomainAndReturnCursor(InternalFile.class, messages[7], new HashMap(), true);
                    }
                    if (iterable != null) {
                        extraDataInternalFilesHandler.exportInternalFiles(iterable.iterator(), str);
                    }
                } finally {
                    // The cursor is closed even when a download throws, and this happens before
                    // the exception reaches the afterThrowing advice.
                    if (iterable != null) {
                        extraDataInternalFilesHandler.versionIndependentInterface.closeCursor(iterable);
                    }
                }
                // The hybrid pass runs after the cursor is closed and writes into the same dirPath
                // inside the same transaction bracket.
                if (extraDataInternalFilesHandler.ipsFlowManager.getIsHybrid()) {
                    List<InternalFile> GetAllInternalFilesForHybridExport = extraDataInternalFilesHandler.GetAllInternalFilesForHybridExport();
                    if (GetAllInternalFilesForHybridExport != null) {
                        extraDataInternalFilesHandler.exportInternalFiles(GetAllInternalFilesForHybridExport.iterator(), str);
                    }
                }
            } catch (Throwable th) {
                AnnotationTransactionAspect.aspectOf().ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(extraDataInternalFilesHandler, th);
                throw th;
            }
            AnnotationTransactionAspect.aspectOf().ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(extraDataInternalFilesHandler);
        } finally {
            AnnotationTransactionAspect.aspectOf().ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(extraDataInternalFilesHandler);
        }
    }

    /**
     * Only a one-character string is changed here, with a fixed key; longer strings pass through
     * unchanged to xorToString.
     */
    private static char[] xorToChars(String str) {
        char[] charArray = str.toCharArray();
        if (charArray.length == 1) {
            charArray[0] ^= 0x29;
        }
        return charArray;
    }

    /**
     * XORs each character with a key chosen by index modulo 5; index 7, for example, uses the case
     * 2 key. The result is then interned so equal texts share one instance.
     */
    private static String xorToString(char[] cArr) {
        for (int i = 0; cArr.length > i; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 42;
                    break;
                case 2:
                    key = 59;
                    break;
                case 3:
                    key = 15;
                    break;
                default:
                    key = 41;
                    break;
            }
            cArr[i] = (char) (cArr[i] ^ key);
        }
        return new String(cArr).intern();
    }

    /**
     * Builds exportStaticPart from messages 15 to 21. It must finish before any export, since
     * exportHandler and the before advice both read it.
     */
    private static void ajc$preClinit() {
        Factory factory = new Factory(messages[18], ExtraDataInternalFilesHandler.class);
        exportStaticPart = factory.makeSJP(messages[19], factory.makeMethodSig("", messages[15], messages[20], messages[16], messages[17], "", messages[21]), 75);
    }
}
