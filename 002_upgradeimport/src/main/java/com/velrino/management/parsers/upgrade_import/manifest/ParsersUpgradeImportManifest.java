/*
 * Plugin manifest that overrides the base-class hook to report one Spring XML configuration file,
 * loaded from the classpath.
 */
package com.velrino.management.parsers.upgrade_import.manifest;

import com.velrino.management.plugins_manager.PluginManifestBase;

public class ParsersUpgradeImportManifest extends PluginManifestBase {
	private static final String[] springConfigurationFiles = { "classpath:com/velrino/management/parsers/upgrade_import/parsers-upgrade-import-config.xml"};

	@Override
	public String[] getSpringConfigurationFiles() {
		// Every call returns the same static array instance.
		return springConfigurationFiles;
	}
}
