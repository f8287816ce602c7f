package com.velrino.management.upgrade.itf;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;
import com.velrino.management.upgrade.objects.ExtraDataObject;

/**
 * Writes and reads one custom extra data item. Implementations are Spring beans, found by the class
 * named in the item's configuration.
 */
public interface ExtraDataCustomHandler {

    /**
     * Writes the item to {@code path}.
     */
    <T extends ExtraDataInputObject> void exportHandler(String path, CPUUID domainId, T input);

    /**
     * Reads the item from {@code path}.
     */
    <T extends ExtraDataObject> T importHandler(String path, CPUUID domainId);
}
