/*
 * Resolves dynamic objects to actual objects in a local domain during an upgrade.
 * doAssignDuringUpgrade acts only in the first work session and reads two maps from the
 * dynamic-objects parameter. For each entry it maps the actual id through replaceObjIdManagerSvc
 * and asks linksManagerSvc to resolve the dynamic id, by class name when one is known. Both
 * services arrive through setters and must be set first. Reassign and remove do nothing.
 */
package com.velrino.management.upgradeRules.assignmentProviders;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.LinksManagerSvc;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.itf.ImportGlobalDomainAssignmentSvc;
import com.velrino.management.upgrade.itf.ReplaceObjIdManagerSvc;
import com.velrino.management.upgrade.objects.UpgradeAssignGlobalDomainParameter;
import com.velrino.management.upgrade.objects.UpgradeGlobalDynamicObjectsParameter;

import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class ImportGlobalDynamicObjectsSvcImpl implements ImportGlobalDomainAssignmentSvc {

    private static final CPLogger logger = new CPLogger(ImportGlobalDynamicObjectsSvcImpl.class);

    private LinksManagerSvc linksManagerSvc;


    private ReplaceObjIdManagerSvc replaceObjIdManagerSvc;



    public void setReplaceObjIdManagerSvc(ReplaceObjIdManagerSvc replaceObjIdManagerSvc) {
        this.replaceObjIdManagerSvc = replaceObjIdManagerSvc;
    }

    /**
     * Log and error texts used below by index, built once at class load through toXorChars and
     * then decodeString.
     */
    private static final String[] encodedStrings = new String[] {
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars(""))
    };

    @Override
    public boolean isRelevant(UpgradeAssignGlobalDomainParameter parameter) {
        // A null global domain throws a NullPointerException instead of returning false.
        return parameter.getGlobalDomain().equals(ObjectsConstants.Domains.GLOBAL_DOMAIN);
    }

    @Override
    public void doAssignDuringUpgrade(UpgradeAssignGlobalDomainParameter parameter) {
        // In later work sessions the method only logs and returns, so repeated calls there resolve
        // nothing.
        if (!parameter.isFirstWorkSession()) {
            TdLog.info(logger,encodedStrings[0]);
            return;
        }

        TdLog.info(logger,encodedStrings[2] );

        // The caller must pass an UpgradeGlobalDynamicObjectsParameter; any other subtype fails
        // here with a ClassCastException.
        UpgradeGlobalDynamicObjectsParameter dynamicGlobalObjectsParametr = (UpgradeGlobalDynamicObjectsParameter) parameter;

        Map<CPUUID, CPUUID> dynamicObjectsMap = dynamicGlobalObjectsParametr.getDynamicObjToActualObj();
        Map<CPUUID, String> dynamicObjectsClassName = dynamicGlobalObjectsParametr.getDynamicObjToClassName();
        // If either map is null or empty, the method returns without error; an id missing only
        // from the class-name map is still processed below.
        if (MapUtils.isEmpty(dynamicObjectsMap) || MapUtils.isEmpty(dynamicObjectsClassName)){
            return;
        }

        for (Map.Entry<CPUUID, CPUUID> entry : dynamicObjectsMap.entrySet()){

            CPUUID dynamicObjId = entry.getKey();
            // The map value is the source id of the actual object, and it is swapped for the id
            // that the service returns for the local domain before linking.
            CPUUID actualDynamicObjId = replaceObjIdManagerSvc.getReplacedObjId(parameter.getLocalDomain(),entry.getValue());

            try{

                String dynamicClassName = dynamicObjectsClassName.get(dynamicObjId);
                // A missing class name selects the id-only call. For example, with map {A→X, B→Y}
                // and class names {B→C}, A is resolved by id alone and B by id and class C.
                if (dynamicClassName == null ){
                    TdLog.info(logger, encodedStrings[5],new Object[]{dynamicObjId,actualDynamicObjId});

                    linksManagerSvc.resolveDynamicObject(dynamicObjId,actualDynamicObjId,true);
                }else{
                    TdLog.info(logger, encodedStrings[3],new Object[]{dynamicObjId,dynamicClassName, actualDynamicObjId});

                    linksManagerSvc.resolveDynamicObjectByIdAndClass(dynamicObjId,dynamicClassName,actualDynamicObjId,true );
                }


            }catch (ValidationException | ObjectNotFoundException | ActionCannotBeExecutedException | EntityLockException e){
                // The first failure stops the loop and is rethrown as a CpmGeneralException whose
                // detail ends with the failing dynamic id; entries resolved earlier are not
                // undone.
                TdLog.error(logger, encodedStrings[1],new Object[]{dynamicObjId,actualDynamicObjId});
                throw  new CpmGeneralException( encodedStrings[6], encodedStrings[4] + dynamicObjId);
            }
        }
    }

    @Override
    public void doReassignDuringUpgrade(UpgradeAssignGlobalDomainParameter parameter) {

    }

    @Override
    public void doRemoveDuringUpgrade(UpgradeAssignGlobalDomainParameter parameter) {

    }

    /**
     * This must be set before doAssignDuringUpgrade reaches a map entry, or the resolve call
     * throws a NullPointerException.
     */
    public void setLinksManagerSvc(LinksManagerSvc linksManagerSvc) {
        this.linksManagerSvc = linksManagerSvc;
    }


    // ---- Decode  ----
    private     static char[] toXorChars(String b)  { char[] b2 = b.toCharArray()  ; if (b2.length == 1) {b2[0] = (char)(((int)b2[0])^0x12); } return b2; }
    /**
     * toXorChars changes only a one-character literal, XORing it with a fixed mask; decodeString
     * then XORs each character with one of five masks chosen by its position modulo 5 and interns
     * the result.
     */
    private     static String decodeString(char[] b) { int l = b.length; for (int j=0; l > j; j++) {int aa = 0; switch (j%5) {case 0: aa = (65); break; case 1: aa = (47); break; case 2: aa = (63); break; case 3: aa = (67); break; default:aa = (18); }b[j] = (char)((int)((int)(b[j]) ^ aa));} return (new String(b)).intern(); }

}
