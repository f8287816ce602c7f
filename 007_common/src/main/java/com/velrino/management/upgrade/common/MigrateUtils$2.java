/*
 * Runnable that drains one input stream line by line into the error log, then closes its reader.
 * It mirrors MigrateUtils$1 but logs at error level, so it is paired with a process's error stream
 * while the other thread reads standard output.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.logging.TdLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class MigrateUtils$2 implements Runnable {
    final MigrateUtils utils;
    private final InputStream stream;

    MigrateUtils$2(MigrateUtils utils, InputStream stream) {
        this.utils = utils;
        this.stream = stream;
    }

    @Override
    public void run() {
        try {
            BufferedReader opReader = new BufferedReader(new InputStreamReader(stream));
            String line = null;
            // Each line is logged as soon as it arrives, so the log keeps the order in which the
            // stream produced the lines.
            while ((line = opReader.readLine()) != null) {
                TdLog.error(line);
            }
            opReader.close();
        } catch (IOException ex) {
            // Thrown on this worker thread, so join in the starting thread still returns normally
            // and the reader stays open.
            throw new RuntimeException(ex);
        }
    }
}
