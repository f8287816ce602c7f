package com.velrino.management.upgrade.itf;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.objects.ExtraData;
import com.velrino.management.upgrade.objects.ExtraDataObject;

import java.io.File;

/**
 * An import handler that first extracts its file from the export archive.
 */
public interface ImportFromTgzExtenderExtraDataHandler extends ImportExtraDataHandler {

    /**
     * Extracts the item's file from {@code source} (at {@code fileOffset} when known, else -1) and reads it.
     */
    <T extends ExtraDataObject> T importHandler(ExtraData extraData, File source, String src, CPUUID domainId, int fileOffset);
}
