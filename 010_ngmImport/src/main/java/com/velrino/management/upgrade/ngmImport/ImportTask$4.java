package com.velrino.management.upgrade.ngmImport;

import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.objects.Folder;

import java.util.Comparator;

class ImportTask$4 implements Comparator<DleObject> {
    final ImportTask importTask;

    ImportTask$4(ImportTask importTask) {
        this.importTask = importTask;
    }

    // sorts folders by full path, so that a parent folder comes before its children
    @Override
    public int compare(DleObject dleObject1, DleObject dleObject2) {
        return ((Folder) dleObject1).getFullPath().compareTo(((Folder) dleObject2).getFullPath());
    }


}
