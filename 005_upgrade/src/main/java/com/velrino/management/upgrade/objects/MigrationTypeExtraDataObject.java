package com.velrino.management.upgrade.objects;

import com.velrino.management.upgrade.itf.MigrationType;

/**
 * The kind of export (full or migration) handed to the extra data export.
 */
public class MigrationTypeExtraDataObject implements ExtraDataInputObject {

    private MigrationType migrationType;

    public MigrationTypeExtraDataObject() {
    }

    public MigrationTypeExtraDataObject(MigrationType migrationType) {
        this.migrationType = migrationType;
    }

    public MigrationType getMigrationType() {
        return migrationType;
    }

    public void setMigrationType(MigrationType migrationType) {
        this.migrationType = migrationType;
    }
}
