/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dleserver.coresvc.internal;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.EnvVariablesMgr;
import com.velrino.management.object_store.ObjectStoreSessionImpl;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.persistence.Query;

/**
 * Dumps the table of the domain's ROBO gateways to a file (folder "robo_gateways" of the work folder). The
 * in-memory store keeps no such table, so its query finds no rows.
 */
public class RoboGatewaysTableDumper {

    private ObjectStoreSessionImpl objectStoreSession;

    public void setObjectStoreSession(ObjectStoreSessionImpl objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    public String getPathToRoboFile(CPUUID domainId) {
        return new File(EnvVariablesMgr.workFolder("robo_gateways"), domainId + ".txt").getPath();
    }

    public Query createRoboGatewaysQuery(CPUUID domainId) {
        return objectStoreSession.createNamedQuery(null);
    }

    /** One line per row: a row's columns separated by commas. */
    public void writeRoboGatewaysToFile(String path, Query query) throws IOException {
        try (Writer out = Files.newBufferedWriter(new File(path).toPath(), StandardCharsets.UTF_8)) {
            for (Object row : query.getResultList()) {
                String line = row instanceof Object[] ? Arrays.toString((Object[]) row) : String.valueOf(row);
                out.write(line.startsWith("[") && row instanceof Object[] ? line.substring(1, line.length() - 1) : line);
                out.write('\n');
            }
        }
    }
}
