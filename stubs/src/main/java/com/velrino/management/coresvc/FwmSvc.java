/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.infrastructure.data_structures.Fwset;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The legacy management process's tables: each table holds objects in their legacy set form (see {@link Fwset}).
 * The tables are the bean property {@code cpmiTables} (table name to set strings).
 */
public class FwmSvc {

    private final Map<String, List<String>> cpmiTables = new LinkedHashMap<>();

    public synchronized void setCpmiTables(Map<String, List<String>> tables) {
        cpmiTables.clear();
        for (Map.Entry<String, List<String>> e : tables.entrySet()) {
            cpmiTables.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
    }

    /**
     * The objects of the table, from {@code offset} on and at most {@code limit} of them (negative: all); the
     * filter, field and order arguments (null from the plug-ins) are not used.
     */
    public synchronized List<String> queryCpmiTable(String table, Object filter, Object fields, Object order, boolean ascending,
            int offset, int limit) {
        List<String> rows = cpmiTables.containsKey(table) ? cpmiTables.get(table) : new ArrayList<String>();
        int from = Math.min(Math.max(offset, 0), rows.size());
        int to = limit < 0 ? rows.size() : Math.min(rows.size(), from + limit);
        return new ArrayList<>(rows.subList(from, to));
    }

    public synchronized void deleteObject(String table, String name) throws ObjectNotFoundException, ValidationException,
            EntityLockException, ActionCannotBeExecutedException, ObjectDeletionException {
        List<String> rows = cpmiTables.get(table);
        if (rows != null) {
            for (String row : rows) {
                if (name != null && name.equals(Fwset.fromString(row).getName())) {
                    rows.remove(row);
                    return;
                }
            }
        }
        throw new ObjectNotFoundException("no object " + name + " in table " + table);
    }
}
