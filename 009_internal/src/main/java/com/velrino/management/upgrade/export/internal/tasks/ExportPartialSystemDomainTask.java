/*
 * Restricts a system-domain export to the requested domains. init registers one filter per object
 * class, each built from domainsToExport. exportObjects and shouldClassBeExported then let through
 * only classes that have a filter for themselves or for a supertype. The SMC backup subclass
 * starts from this map and overrides some of its entries.
 */
package com.velrino.management.upgrade.export.internal.tasks;

import com.velrino.blades_common.objects.GlobalDomainAssignmentTemplate;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.dlecommon.ngm_api.MirrorObject;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.management.mgmt_blade.objects.GlobalDomainAssignment;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.export.internal.ExportFileUtils;
import com.velrino.management.upgrade.export.internal.ExportPartialDomainTaskRequest;
import com.velrino.management.upgrade.itf.ObjectFilter;
import com.velrino.objects.DomainFolder;
import com.velrino.objects.Folder;
import com.velrino.objects.FolderMirror;
import com.velrino.objects.classes.CpmiObjectCkpInt;
import com.velrino.objects.mdsclasses.dummy.CpmiPv1Customer;
import com.velrino.objects.mdsclasses.dummy.CpmiPv1ExternalCaWithCert;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// For Domain Management System Domain should export only desired domains
public class ExportPartialSystemDomainTask extends ExportDomainTask {

    // mapping from classes to filters that will filter the objects of that class
    protected Map<Class, ObjectFilter> classToFilter = new HashMap<>();
    /**
     * Domains named by the request, set in init and handed to every filter.
     */
    protected List<CPUUID> domainsToExport;

    /**
     * Assertion message prefix, built at class load by the two masking helpers below.
     */
    private static final String domainAssertPrefix = fromMaskedChars(toMaskedChars(""));

    /***
     * Prepare a classToFilter map, that provides which filter to use for each class
     */
    public Runnable init(ExportPartialDomainTaskRequest request){
        super.init(request.getExportDomainTaskRequest());

        // Fails unless the exported domain is the system domain; the message appends the actual
        // domain id.
        CpAssert.cpassert(ObjectsConstants.Domains.SYSTEM_DOMAIN.equals(request.getExportDomainTaskRequest().getDomain().getObjId()),
                (domainAssertPrefix +  request.getExportDomainTaskRequest().getDomain().getObjId()));

        domainsToExport = request.getDomainsToExport();

        // Puts into the existing map, so one supplied through setClassToFilter before init is
        // filled too.
        classToFilter.put(DomainServer.class, new DomainServerObjectFilter(domainsToExport, versionIndependentInterface));
        classToFilter.put(MirrorObject.class, new MirrorObjectFilter(domainsToExport));
        classToFilter.put(CpmiPv1Customer.class, new CpmiPv1CustomerObjectFilter(domainsToExport));
        classToFilter.put(DomainFolder.class, new DomainFolderObjectFilter(domainsToExport));
        classToFilter.put(Folder.class, new FolderObjectFilter(domainsToExport, versionIndependentInterface));
        classToFilter.put(FolderMirror.class, new MirrorObjectFilter(domainsToExport));
        // The third argument is false here; the SMC backup subclass replaces this entry with true.
        classToFilter.put(CpmiObjectCkpInt.class, new CpmiHostCkpObjectFilter(domainsToExport, versionIndependentInterface, false));
        classToFilter.put(GlobalDomainAssignment.class, new GlobalDomainAssignmentObjectFilter(domainsToExport));
        classToFilter.put(GlobalDomainAssignmentTemplate.class, new GlobalDomainAssignmentTemplateObjectFilter(domainsToExport, versionIndependentInterface));
        classToFilter.put(CpmiPv1ExternalCaWithCert.class, new CpmiPv1ExternalCaWithCertObjectFilter(domainsToExport, versionIndependentInterface));

        // Returns the task itself as the Runnable.
        return this;
    }

    @Override
    protected <T> HashMap<String, Object> exportObjects(ExportFileUtils exportFileUtils, Iterable<T> objects, boolean isTableDependent, Class<? extends DleObject> clazz, boolean isLastBatch, boolean shouldWriteControlDLE) throws IOException {
        // use the filter registered for the dle class itself, if there is one
        if (classToFilter.get(clazz) != null) {
            // An exact class match wins over a supertype; the writer gets !isTableDependent and
            // isTableDependent as its two flags.
            return exportFileUtils.writeFilteredExportObjects(objects, isTableDependent,
                    clazz, !isTableDependent, isTableDependent,  this.classToFilter.get(clazz));
        }
        // if the dle class is a subclass of a class that has an entry in classToFilter, use that filter
        for (Class key: classToFilter.keySet()
        ) {
            // For example a Folder subclass with no own entry uses the Folder filter; with several
            // matching keys the choice follows HashMap iteration order.
            if (key.isAssignableFrom(clazz)) {
                return exportFileUtils.writeFilteredExportObjects(objects, isTableDependent,
                        clazz, !isTableDependent, isTableDependent,  this.classToFilter.get(key));
            }
        }
        // No filter means the class is skipped and an empty result map is returned.
        return new HashMap<>();
    }

    /***
     * find if the class has an entry in classToFilter and should therefore be exported
     */
    @Override
    protected boolean shouldClassBeExported(Class<? extends DleObject> clazz) {
        // True for a registered class or any subtype of one; false on an empty map.
        for (Class key: classToFilter.keySet()
        ) {
            if (key.isAssignableFrom(clazz)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    protected boolean shouldRunMigrateTools() {
        // Migrate tools run only on a single-domain server.
        if(!versionIndependentInterface.isMultiDomain()){
            return true;
        }
        
        return false;
    }

    public Map<Class, ObjectFilter> getClassToFilter() {
        // Returns the live map, so callers' changes affect later exports.
        return classToFilter;
    }

    public void setClassToFilter(Map<Class, ObjectFilter> classToFilter) {
        this.classToFilter = classToFilter;
    }

    private static char[] toMaskedChars(String param) {
        char[] p =param.toCharArray();
        // Only one-char input is flipped with 0x32 first; other lengths pass through.
        if(p.length == 1){
            p[0]^=0x32;
        }
        return p;
    }

    // xor each char with a key that cycles every five positions
    private static String fromMaskedChars(char[] param) {
        int i=0;
        while(i<param.length){
            int mask;
            // For example index 6 gives 6 % 5 = 1, so mask 37; remainder 4 takes the default 50.
            switch(i%5){
                case(0):
                    mask=61;
                    break;
                case(1):
                    mask=37;
                    break;
                case(2):
                    mask=76;
                    break;
                case(3):
                    mask=117;
                    break;
                default:
                    mask=50;
                    break;
            }
            // Overwrites the caller's array in place before the interned String is built.
            param[i]=(char)(param[i]^mask);

            i++;
        }

        return new String(param).intern();
    }
}
