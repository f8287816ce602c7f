package com.velrino.management.upgrade.itf;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;
import com.velrino.management.upgrade.objects.ExtraDataObject;

import java.io.File;

/**
 * Exports and imports the extra data items (data kept beside the objects of an export), each by the
 * handler its configuration names.
 */
public interface MigrateExtraDataSvc {

    /**
     * Writes the extra data item {@code name} under {@code localPath}.
     */
    <T extends ExtraDataInputObject> void exportExtraData(String localPath, CPUUID checkpointUUID, String name, T inputObject);

    /**
     * Reads the extra data item {@code name} from the export unpacked under {@code localPath}.
     */
    <T extends ExtraDataObject> T importExtraData(String localPath, CPUUID checkpointUUID, String name);

    /**
     * Reads the extra data item {@code name} from the export archive {@code file}.
     */
    <T extends ExtraDataObject> T importExtraData(File file, String localPath, CPUUID checkpointUUID, String name);

    /**
     * Reads the extra data item {@code name} from the export archive {@code file}, for the given configuration.
     */
    <T extends ExtraDataObject> T importExtraData(File file, String localPath, CPUUID checkpointUUID, String name, int configId);
}
