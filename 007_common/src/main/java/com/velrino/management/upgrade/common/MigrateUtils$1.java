/*
 * Runnable that drains one input stream line by line into the debug log, then closes its reader.
 * It is started on its own thread alongside MigrateUtils$2 so that a process's standard output and
 * error output are read at the same time. A read failure is rethrown unchecked.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.logging.TdLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class MigrateUtils$1 implements Runnable {
    final MigrateUtils utils;
    private final InputStream stream;

    MigrateUtils$1(MigrateUtils utils, InputStream stream) {
        this.utils = utils;
        this.stream = stream;
    }

    @Override
    public void run() {
        try {
            // The reader is built on the platform default charset because no charset is passed to
            // InputStreamReader.
            BufferedReader opReader = new BufferedReader(new InputStreamReader(stream));
            String line = null;
            // Loops until readLine returns null, which happens only at end of stream, so this
            // thread blocks until the writing side closes the stream.
            while ((line = opReader.readLine()) != null) {
                TdLog.debug(line);
            }
            opReader.close();
        } catch (IOException e) {
            // The unchecked exception ends only this worker thread; it does not reach the thread
            // that started it, and the reader is not closed on this path.
            throw new RuntimeException(e);
        }
    }
}
