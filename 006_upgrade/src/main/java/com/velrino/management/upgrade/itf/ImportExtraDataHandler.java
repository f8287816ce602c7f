package com.velrino.management.upgrade.itf;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.objects.ExtraData;
import com.velrino.management.upgrade.objects.ExtraDataObject;

import java.io.File;

/**
 * Imports the extra data items of one kind (named by the {@code ExtraData} annotation of their class).
 */
public interface ImportExtraDataHandler {

    /**
     * Reads {@code extraData} from the unpacked export under {@code src}.
     */
    <T extends ExtraDataObject> T importHandler(ExtraData extraData, String src, CPUUID domainId);

    /**
     * Reads {@code extraData} for the export archive {@code source}, unpacked under {@code src}.
     */
    <T extends ExtraDataObject> T importHandler(ExtraData extraData, File source, String src, CPUUID domainId);
}
