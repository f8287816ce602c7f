/*
 * Declares, as fixed class-wide string arrays, the object packages, Spring XML files, web-service
 * XML files, business-logic packages, query files and fixture loaders for upgrade handling, and
 * exposes each through a getter that returns its array as it stands, for whatever reads a
 * PluginManifestBase.
 */
package com.velrino.management.upgrade.common.manifest;

import com.velrino.management.plugins_manager.PluginManifestBase;

public class UpgradePackageManifest extends PluginManifestBase {
    private static final String[] objectsPackages = {
            "com.velrino.management.upgrade.objects"
    };
    /**
     * Classpath locations for upgrade export and restart, upgrade import, common upgrade restart,
     * and threat upgrade export and common configuration.
     */
    private static final String[] springConfigurationFiles = {
            "classpath:com/velrino/management/upgrade/export/upgrade-export-restart-config.xml",
            "classpath:com/velrino/management/upgrade/ngmImport/upgrade-import-config.xml",
            "classpath:com/velrino/management/upgrade/export/conf/upgrade-common-restart-config.xml",
            "classpath:com/velrino/management/threat/upgrade_export/threat-upgrade-export-restart-config.xml",
            "classpath:com/velrino/management/threat/upgrade_common/threat-upgrade-common-config.xml",
    };
    /**
     * A public and an internal XML file for the upgrade service, then the same pair for the
     * upgrade export service.
     */
    private static final String[] wsConfigurationFiles = {
            "classpath:com/velrino/management/upgrade/web_services/upgrade-web-services-config.xml",
            "classpath:com/velrino/management/upgrade/web_services/internal/upgrade-web-service-internal.xml",
            "classpath:com/velrino/management/upgrade/web_services/upgrade-export-web-services-config.xml",
            "classpath:com/velrino/management/upgrade/web_services/internal/upgrade-export-web-service-internal.xml",
    };
    /**
     * Holds a single package name; the trailing comma and blank line add no element.
     */
    private static final String[] businessLogicPackages = {
            "com.velrino.blades_common.dle.internal.expressions",

    };
    /**
     * A single query definition file, used for upgrade export.
     */
    private static final String[] queryFiles = {
            "classpath:com/velrino/management/upgrade/conf/export/upgrade-export-queries.xml",
    };

    /**
     * Empty, so getFixtureLoaders yields a zero-length array rather than null.
     */
    private static final String[] fixtureLoaders = {
    };

    @Override
    public String[] getWebServiceConfigurationFiles() {
        return wsConfigurationFiles;
    }

    @Override
    public String[] getObjectsPackages() {
        return objectsPackages;
    }

    @Override
    public String[] getSpringConfigurationFiles() {
        return springConfigurationFiles;
    }

    public String[] getBusinessLogicPackages() {
        return businessLogicPackages;
    }

    public String[] getQueryFiles() {
        return queryFiles;
    }

    @Override
    public String[] getFixtureLoaders() { return fixtureLoaders; }

}
