/*
 * Orders domains for import by type: SYSTEMDOMAIN first, then DATADOMAIN, then GLOBALDOMAIN, then
 * any other type. Two domains of the same type compare as 0, so a stable sort keeps their input
 * order.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.management.mgmt_blade.objects.DomainBase;

import java.util.Comparator;

class ImportTask$2 implements Comparator<DomainBase> {
    final ImportTask importTask;

    ImportTask$2(ImportTask importTask) {
        this.importTask = importTask;
    }

    @Override
    public int compare(DomainBase domainBase, DomainBase domainBase2) {
        //make sure system domain will be imported  first before all other domains
        DomainType domainType = domainBase.getDomainType();
        DomainType domainType2 = domainBase2.getDomainType();
        if (domainType.equals(domainType2)) {
            return 0;
        }
        if (domainType.equals(DomainType.SYSTEMDOMAIN)) {
            return -1;
        }
        if (domainType2.equals(DomainType.SYSTEMDOMAIN)) {
            return 1;
        }
        if (domainType.equals(DomainType.DATADOMAIN)) {
            return -1;
        }
        if (domainType2.equals(DomainType.DATADOMAIN)) {
            return 1;
        }
        if (domainType.equals(DomainType.GLOBALDOMAIN)) {
            return -1;
        }
        if (domainType2.equals(DomainType.GLOBALDOMAIN)) {
            return 1;
        }
        // Reached only when the two types differ and neither is one of the three ranked types; the
        // first argument is then placed after the second.
        return 1;

    }
}
