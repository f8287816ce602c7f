/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc.cpdiag;

import com.velrino.management.coresvc.EnvVariablesMgr;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/** Writes diagnostics rows as XML, one file per table, into the "cpdiag" folder of the work folder. */
public class CPDiagDumperSvc {

    public synchronized void dumpObjToXml(CPDiagTableClass row) {
        String table = null;
        StringBuilder xml = new StringBuilder();
        try {
            for (Method m : row.getClass().getMethods()) {
                if (m.getAnnotation(TableName.class) != null) {
                    table = String.valueOf(m.invoke(row));
                } else if (m.getAnnotation(CPDiagColumnName.class) != null) {
                    Object value = m.invoke(row);
                    xml.append("  <column name=\"").append(escape(m.getAnnotation(CPDiagColumnName.class).name())).append("\">")
                            .append(value == null ? "" : escape(value.toString())).append("</column>\n");
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot read the diagnostics row " + row, e);
        }
        if (table == null) {
            table = row.getClass().getSimpleName();
        }
        File file = new File(EnvVariablesMgr.workFolder("cpdiag"), table + ".xml");
        try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                StandardOpenOption.APPEND)) {
            out.write("<row table=\"" + escape(table) + "\">\n" + xml + "</row>\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
