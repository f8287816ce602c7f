package com.velrino.management.upgrade.itf;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.objects.ExtraData;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;

/**
 * Exports the extra data items of one kind (named by the {@code ExtraData} annotation of their class).
 */
public interface ExportExtraDataHandler {

    /**
     * Writes {@code extraData} under the directory {@code dest}.
     */
    <T extends ExtraDataInputObject> void extraDataHandler(ExtraData extraData, String dest, CPUUID domainId, T input);
}
