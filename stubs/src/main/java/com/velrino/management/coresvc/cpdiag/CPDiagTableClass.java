/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc.cpdiag;

/**
 * A row of a diagnostics table: the getter marked {@link TableName} names the table, the getters marked
 * {@link CPDiagColumnName} give the columns.
 */
public interface CPDiagTableClass {
}
