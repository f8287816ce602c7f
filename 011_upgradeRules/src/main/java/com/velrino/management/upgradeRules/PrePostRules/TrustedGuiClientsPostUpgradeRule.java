/*
 * Post-upgrade rule that adds customer-client ids to TrustedClient objects, driven by
 * PartiallyUpgradedObject records. applyAction takes the active domains and drops those whose
 * server type is CLM. It then runs a named query for records matching the remaining domain set and
 * the TrustedClient class name. For each record, fixTrustedClientObjectFromPartiallyUpgradedObject
 * loads the original client and parses the record's serialized domain list. It then lets
 * fixPartiallyUpgradedObject decide which ids to add, resolving some domains through
 * fixCustomerClient. When any domain qualified, the client is saved and the processed domains are
 * removed from the record. The record is deleted once its relevant domains are empty.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.CpprodUtilsSvc;
import com.velrino.management.coresvc.DleQueryRequest;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectDeletionException;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.QuerySvc;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.dle.queries.CpuuidQueryParam;
import com.velrino.management.dle.queries.CpuuidSetQueryParam;
import com.velrino.management.dle.queries.DleQueryParamBase;
import com.velrino.management.dle.queries.StringQueryParam;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.management.object_store.itf.ObjectStoreSession;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.ngmImport.UpgradeSystemPostDomainRule;
import com.velrino.management.upgrade.objects.PartiallyUpgradedObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.Folder;
import com.velrino.objects.FolderMirror;
import com.velrino.objects.mdsclasses.dummy.TrustedClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunPost(phase = RunPost.RunPostPhase.POST_UPGRADE)
public class TrustedGuiClientsPostUpgradeRule extends UpgradeSystemPostDomainRule {

    private QuerySvc querySvc;

    private static final CPLogger logger = new CPLogger(TrustedGuiClientsPostUpgradeRule.class);
    private ObjectStoreSession objectStoreSession;

    private CpprodUtilsSvc cpprodUtilsSvc;

    /**
     * Entries 4, 5, 7, 8 and 10 are query or parameter names used with QuerySvc and
     * ObjectStoreSession. The remaining entries are log messages.
     */
    private static final String[] strings = new String[]{prepareString(""),
            prepareString(""),
            prepareString(""),
            prepareString(""),
            prepareString(""),
            prepareString(""),
            prepareString(""),
            prepareString(""),
            prepareString(""),
            prepareString(""),
            prepareString(""),
            prepareString(""),
            prepareString(""),
            prepareString(""),
            prepareString(""),
    };

    public void setQuerySvc(QuerySvc querySvc) {
        this.querySvc = querySvc;
    }

    public void setObjectStoreSession(ObjectStoreSession objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    public void setCpprodUtilsSvc(CpprodUtilsSvc cpprodUtilsSvc) {
        this.cpprodUtilsSvc = cpprodUtilsSvc;
    }

    @Override
    public UpgradeRuleAction applyAction(UpgradeEnvironment upgradeEnvironment) {

        Map<CPUUID, DomainServer.ServerType> domainUids = upgradeEnvironment.getActiveDomains();
        // Copies the keys so that CLM domains can be removed below without altering the map from
        // getActiveDomains, which is still read for each id's server type.
        Set<CPUUID> domainUidsSet = new HashSet<>(domainUids.keySet());

        // An environment with no active domains ends the rule here with UPGRADE.
        if (domainUidsSet == null || domainUidsSet.isEmpty()) {
            return UpgradeRuleAction.UPGRADE;
        }
        Iterator<CPUUID> iter = domainUidsSet.iterator();
        CPUUID theUid;
        // Removal goes through the iterator, so entries can be dropped mid-loop without
        // ConcurrentModificationException. Example: {A: CLM, B: other} leaves {B}.
        while (iter.hasNext()) {
            theUid = iter.next();
            DomainServer.ServerType sType = domainUids.get(theUid);
            if (DomainServer.ServerType.CLM.equals(sType)) {
                iter.remove();
            }
        }

        // If every active domain was CLM, no query is run.
        if (domainUidsSet.isEmpty()) {
            return UpgradeRuleAction.UPGRADE;
        }

        // Two query parameters: the remaining domain ids as a set, and the fully qualified
        // TrustedClient class name.
        DleQueryParamBase params[] = new DleQueryParamBase[2];
        params[0] = new CpuuidSetQueryParam(strings[10], domainUidsSet);
        params[1] = new StringQueryParam(strings[7], TrustedClient.class.getName());
        List<PartiallyUpgradedObject> relevantObjects = objectStoreSession.findResultsWithParamsArrayNamedQuery(
                PartiallyUpgradedObject.class, true, strings[8], params);
        if (relevantObjects == null || relevantObjects.isEmpty()) {
            TdLog.info(logger, strings[9]);
            return UpgradeRuleAction.UPGRADE;
        }
        // Each record is handled with the full result list, which fixPartiallyUpgradedObject
        // consults. Load, parse and save failures are logged per record and the loop continues. A
        // CpmGeneralException from fixPartiallyUpgradedObject, however, stops the whole rule.
        for (PartiallyUpgradedObject p : relevantObjects) {
            fixTrustedClientObjectFromPartiallyUpgradedObject(p, relevantObjects, domainUidsSet);
        }

        return UpgradeRuleAction.UPGRADE;
    }

    /**
     * Returns early, with no change and nothing saved, in four cases: the original client is not
     * found, the serialized text is null or empty, the text fails to parse as JSON, or the parsed
     * list is empty.
     */
    private void fixTrustedClientObjectFromPartiallyUpgradedObject(PartiallyUpgradedObject p,
            List<PartiallyUpgradedObject> relevantObjects, Set<CPUUID> domainUids) {
        TrustedClient origTcObj;
        try {
            // The loaded object is cast to TrustedClient, so an original of any other type throws
            // ClassCastException out of this method.
            origTcObj = (TrustedClient) objectCrudSvc.getObject(p.getOriginalObjId(),
                    ObjectCrudSvc.ObjectInfo.BASIC_ONLY);
        }
        catch (ObjectNotFoundException e) {
            TdLog.error(strings[14], p.getOriginalObjId(), e);
            return;
        }
        String str2des = p.getSerializedObject();
        if (str2des == null || str2des.isEmpty()) {
            return;
        }
        List<CPUUID> domainsToProcessForthisRelevantObject;
        try {
            domainsToProcessForthisRelevantObject = JacksonContext.getObjectMapper().readValue(str2des, List.class);
        }
        catch (IOException e) {
            TdLog.error(strings[11], p.getObjId(), e);
            return;
        }
        if (domainsToProcessForthisRelevantObject == null ||
                domainsToProcessForthisRelevantObject.isEmpty()) {
            return;
        }

        boolean fixWasMade = fixPartiallyUpgradedObject(domainsToProcessForthisRelevantObject, p,
                relevantObjects, origTcObj, domainUids);

        try {
            // Nothing is written unless fixPartiallyUpgradedObject returned true. The client
            // update is attempted before the record is changed.
            if (fixWasMade) {
                TdLog.info(strings[13], origTcObj.getName());
                objectCrudSvc.update(origTcObj);
                // Removes every domain handled in this run from the record. Example: relevant {A,
                // B} with run set {A} leaves {B} and the record is updated, while relevant {A}
                // becomes empty and the record is deleted.
                p.getRelevantDomains().removeAll(domainUids);
                if (p.getRelevantDomains().isEmpty()) {
                    objectCrudSvc.delete(p);
                }
                else {
                    objectCrudSvc.update(p);
                }
            }
        }
        catch (ObjectNotFoundException | ValidationException | EntityLockException | ActionCannotBeExecutedException |
               ObjectDeletionException e) {
            // Save and delete failures are logged with the record id and swallowed. If the record
            // update fails, the client update above may already have been applied.
            TdLog.error(strings[12],
                    p.getObjId(), e);
        }
    }

    /**
     * For each listed domain, it first works out an owning domain id. If the record's
     * getRelevantDomains contains the entry, the entry itself is the owner. Otherwise the owner is
     * the folder's original domain id for a FolderMirror, or its domain id for any other Folder.
     * Entries whose folder is missing, or whose owner is outside domainUids, are skipped. Returns
     * true if any entry passed those checks.
     */
    private boolean fixPartiallyUpgradedObject(List<CPUUID> domainsToProcessForthisRelevantObject,
            PartiallyUpgradedObject p, List<PartiallyUpgradedObject> relevantObjects, TrustedClient origTcObj2upgrade,
            Set<CPUUID>domainUids) {

        //        fix / re create origObj
        boolean thereWasDomainsWithScr = false;
        for (CPUUID relevantDomain : domainsToProcessForthisRelevantObject) {
            boolean objAlreadyScrewedAndExist = false;
            CPUUID domainUidOfOrignalObj;
            if (p.getRelevantDomains().contains(relevantDomain)) {
                domainUidOfOrignalObj = relevantDomain;
                TdLog.info(strings[0], relevantDomain);
            }
            else {
                TdLog.info(strings[1], relevantDomain);
                Folder domainObj = objectStoreSession.getFolderById(relevantDomain);
                if (domainObj == null) {
                    TdLog.error(strings[3], relevantDomain);
                    continue;
                }
                domainUidOfOrignalObj = domainObj instanceof FolderMirror ? ((FolderMirror)domainObj).getOriginalDomainId() : domainObj.getDomainId();
            }

            if (!domainUids.contains(domainUidOfOrignalObj)) {
                continue;
            }

            // Only when the entry is its own owner is it replaced by fixCustomerClient's result. A
            // domain that cannot be found aborts the rule with CpmGeneralException.
            if (domainUidOfOrignalObj.equals(relevantDomain)) {
                try {
                    relevantDomain = fixCustomerClient(domainUidOfOrignalObj);
                }
                catch (ObjectNotFoundException e) {
                    TdLog.error(strings[2], e.getMessage());
                    throw new CpmGeneralException(null, null, e.getMessage());
                }
                objAlreadyScrewedAndExist = relevantObjects.contains(relevantDomain);
            }

            // Creates and attaches an empty customer-client list when the client has none, so the
            // add below always has a target.
            ArrayList<CPUUID> custClAddIdsList = origTcObj2upgrade.getCustomerClients();
            if (custClAddIdsList == null) {
                custClAddIdsList = new ArrayList<>();
                origTcObj2upgrade.setCustomerClients(custClAddIdsList);
            }
            if (!objAlreadyScrewedAndExist) {
                custClAddIdsList.add(relevantDomain);
            }

            // Set for every entry that passes the owner check, even one whose id was not added, so
            // the caller still saves the client.
            thereWasDomainsWithScr = true;
        }
        return thereWasDomainsWithScr;
    }

    /**
     * Runs the query strings[5] with the domain id as parameter strings[4], and loads the domain
     * to get its name. Returns the id of the first result folder whose name equals that name,
     * otherwise the given id. Example: domain D named X, results [F1 named Y, F2 named X], returns
     * F2's id.
     */
    private CPUUID fixCustomerClient(CPUUID domienDomUid) throws ObjectNotFoundException {

        DleQueryRequest request = new DleQueryRequest(strings[5]);
        CpuuidQueryParam param = new CpuuidQueryParam(strings[4], domienDomUid);
        request.setDleQueryParams(new DleQueryParamBase[]{param});
        List resultList = querySvc.query(request).getResultList();
        // Throws ObjectNotFoundException when the domain does not exist;
        // fixPartiallyUpgradedObject rethrows it as CpmGeneralException.
        DomainBase domainObj = objectCrudSvc.getObject(DomainBase.class, domienDomUid,
                ObjectCrudSvc.ObjectInfo.BASIC_ONLY);
        String domainDomName = domainObj.getName();
        for (Object obj : resultList) {
            // Each result is cast to Folder, so a result of another type throws
            // ClassCastException.
            Folder domainDomObj = (Folder) ((DleObject) obj);
            if (domainDomObj.getName().equals(domainDomName)) {
                TdLog.info(strings[6], domienDomUid, domainDomObj.getObjId());
                return domainDomObj.getObjId();
            }
        }

        return domienDomUid;
    }

    private static String prepareString(String inputChars) {
        return decodeString(prepareChars(inputChars));
    }

    /**
     * Changes only a one-character input, with one XOR before decodeString runs. Inputs of any
     * other length pass through unchanged.
     */
    private static char[] prepareChars(String in){
        char[] ret = in.toCharArray();
        if (ret.length == 1) {
            ret[0] ^= 0x15;
        }
        return ret;
    }

    /**
     * XORs each character in place with one of five values picked by index modulo 5, then returns
     * the interned string.
     */
    private static String decodeString(char[] in) {
        int pos1 = 0;
        for (int ii = 0, len = in.length; len > ii; ++ii) {
            pos1 = ii % 5;
            char inChar = in[ii];
            int H = 0;
            switch (pos1) {
                case 0: H = 0x2D; break;
                case 1: H = 0x31; break;
                case 2: H = 0x2E; break;
                case 3: H = 0x05; break;
                default: H = 0x15; break;
            }
            inChar ^= H;
            in[ii] = inChar;
        }
        return (new String(in)).intern();
    }

}
