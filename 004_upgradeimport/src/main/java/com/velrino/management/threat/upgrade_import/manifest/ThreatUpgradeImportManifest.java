/*
 * Plugin manifest that gives the plugin manager base one classpath Spring configuration file and
 * an empty query file list, returning the shared static arrays.
 */
package com.velrino.management.threat.upgrade_import.manifest;

import com.velrino.management.plugins_manager.PluginManifestBase;

public class ThreatUpgradeImportManifest extends PluginManifestBase {
	private static final String[] springConfigurationFiles = {
		"classpath:com/velrino/management/threat/upgrade_import/threat-upgrade-import-config.xml"
	};
	private static final String[] queryFiles = {
	};

	public String[] getSpringConfigurationFiles() {
		return springConfigurationFiles;
	}
	
	public String[] getQueryFiles() {
		return queryFiles;
	}

}
