/*
 * Declares a plugin manifest whose Spring configuration is one XML file loaded from the classpath.
 */
package com.velrino.management.access.upgrade_import.manifest;

import com.velrino.management.plugins_manager.PluginManifestBase;

public class AccessUpgradeImportManifest extends PluginManifestBase {

    private static final String[] springConfigurationFiles = new String[]{
            "classpath:com/velrino/management/access/upgrade_import/access-upgrade-import-config.xml"
    };

    public String[] getSpringConfigurationFiles() {
        // Each call returns the same static array instance, not a fresh copy.
        return springConfigurationFiles;
    }
}
