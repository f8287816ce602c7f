/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.dlecommon.ngm_api.InternalFile;
import com.velrino.management.object_store.ObjectStoreSessionImpl;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

/** Files kept in the store (the bytes of internal files). */
public class FileSvc {

    private ObjectStoreSessionImpl objectStoreSession;

    public void setObjectStoreSession(ObjectStoreSessionImpl objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    /** Writes the stored file into the folder under the name and hands it back. */
    public DataHandler downloadFile(CPUUID fileId, String folder, String fileName) {
        DleObject o = objectStoreSession.find(fileId);
        byte[] bytes = o instanceof InternalFile ? objectStoreSession.getLargeObjBytes((InternalFile) o) : null;
        if (bytes == null) {
            throw new IllegalArgumentException("the store holds no file " + fileId);
        }
        File file = new File(folder, fileName);
        try {
            file.getAbsoluteFile().getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new DataHandler(new FileDataSource(file));
    }
}
