/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.plugins_manager;

/** What a plug-in tells the host to load: its Spring files, web-service files and object packages. */
public abstract class PluginManifestBase {

    public String[] getSpringConfigurationFiles() {
        return new String[0];
    }

    public String[] getWebServiceConfigurationFiles() {
        return new String[0];
    }

    public String[] getObjectsPackages() {
        return new String[0];
    }

    public String[] getFixtureLoaders() {
        return new String[0];
    }
}
