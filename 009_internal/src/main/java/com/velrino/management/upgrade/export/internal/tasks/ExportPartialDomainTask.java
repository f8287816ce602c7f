/*
 * Narrows the single-domain export of `ExportDomainTask` to a filtered subset. `init` first sets
 * up the base task from the nested request. It then registers filters for `Folder` and
 * `CpmiObjectCkpInt`, built from the domains to export. `exportObjects` and
 * `shouldClassBeExported` both consult this map, so only classes equal or assignable to a
 * registered key are written, each through its filter. Migrate tools and rulebase export are
 * switched off.
 */
package com.velrino.management.upgrade.export.internal.tasks;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.upgrade.export.internal.ExportFileUtils;
import com.velrino.management.upgrade.export.internal.ExportPartialDomainTaskRequest;
import com.velrino.management.upgrade.itf.ObjectFilter;
import com.velrino.objects.Folder;
import com.velrino.objects.classes.CpmiObjectCkpInt;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExportPartialDomainTask extends ExportDomainTask {

    /**
     * Lookup is by exact class first, then by `isAssignableFrom` over the keys. This is a HashMap,
     * so if several keys match, which one wins is not fixed.
     */
    private Map<Class, ObjectFilter> classToFilter;
    private List<CPUUID> domainsToExport;

    public ExportPartialDomainTask() {
        // Created here so that `init` can add the two filters.
        classToFilter = new HashMap<>();
    }

    public Runnable init(ExportPartialDomainTaskRequest exportPartialDomainTaskRequest) {
        // Must run first, because the filters below use the `versionIndependentInterface` that the
        // base `init` sets.
        super.init(exportPartialDomainTaskRequest.getExportDomainTaskRequest());
        domainsToExport = exportPartialDomainTaskRequest.getDomainsToExport();
        this.classToFilter.put(Folder.class, new ObjectRelevantDomainIdFilter(this.domainsToExport, this.versionIndependentInterface));
        this.classToFilter.put(CpmiObjectCkpInt.class, new CpmiHostCkpObjectFilter(this.domainsToExport, this.versionIndependentInterface, true));

        return this;
    }

    @Override
    protected <T> HashMap<String, Object> exportObjects(ExportFileUtils export,
                                                      Iterable<T> objects, boolean isQuery,
                                                      Class<? extends DleObject> objClass, boolean isSystemOnly, boolean addToSystem) throws IOException {
        // Exact-class fast path. The flags passed to the writer are derived from `isQuery` and its
        // negation.
        if(this.classToFilter.get(objClass) != null) {
            return export.writeFilteredExportObjects(objects, isQuery, objClass, !isQuery, isQuery, this.classToFilter.get(objClass));
        } else {
            // Falls back to the first registered superclass or interface of the object's class.
            for(Class<? extends DleObject> classToFilter : this.classToFilter.keySet()) {
                if(classToFilter.isAssignableFrom(objClass)) {
                    return export.writeFilteredExportObjects(objects, isQuery, objClass, !isQuery, isQuery, this.classToFilter.get(classToFilter));
                }
            }
        }

        // A class with no matching filter writes nothing and yields an empty result map.
        return new HashMap<>();
    }

    @Override
    protected boolean shouldClassBeExported(Class<? extends DleObject> objClass) {
        // Uses the same assignability rule as `exportObjects`. A class matching no key is skipped
        // entirely.
        for(Class<? extends DleObject> classToFilter : this.classToFilter.keySet()) {
            if(classToFilter.isAssignableFrom(objClass)) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected boolean shouldRunMigrateTools() {
        return false;
    }

    @Override
    protected boolean shouldExportRulebases() {
        return false;
    }

    public Map<Class, ObjectFilter> getClassToFilter() {
        return classToFilter;
    }

    /**
     * Replaces the whole map, so calling this after `init` discards the filters registered there.
     */
    public void setClassToFilter(Map<Class, ObjectFilter> classToFilter) {
        this.classToFilter = classToFilter;
    }
}
