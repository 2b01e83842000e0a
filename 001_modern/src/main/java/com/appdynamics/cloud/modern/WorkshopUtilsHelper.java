/*
 * Builds the configuration objects the workshop utilities start from. Setup and teardown settings
 * come from YAML files named by the workshopUtilsConf system property. Controller settings come
 * either from a YAML file named by the controllerConf property or from two vault entries. The
 * vault needs a SetupConfig, and initControllerConfig reads that vault when no controller file is
 * given, so the usual order is setup config, then vault, then controller config. getAccessKey then
 * picks an access key from controller task results, falling back to the controller configuration.
 */
package com.appdynamics.cloud.modern;

import com.appdynamics.cloud.modern.config.FileControllerConfig;
import com.appdynamics.cloud.modern.config.IControllerConfiguration;
import com.appdynamics.cloud.modern.config.SetupConfig;
import com.appdynamics.cloud.modern.config.TeardownConfig;
import com.appdynamics.cloud.modern.config.VaultControllerConfig;
import com.appdynamics.cloud.modern.controller.ControllerTaskResults;
import com.appdynamics.cloud.modern.utils.StringUtils;
import com.appdynamics.cloud.modern.vault.ControllerConfig;
import com.appdynamics.cloud.modern.vault.ControllerLoginConfig;
import com.appdynamics.cloud.modern.vault.WorkshopVault;
import com.google.gson.Gson;

import java.io.InputStream;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public class WorkshopUtilsHelper implements ApplicationConstants {

	private static final long serialVersionUID = 7455331556431871724L;
	
	/**
	 * Logger with an empty name, used to print the error banner shown just before the process
	 * exits on a missing property.
	 */
	protected static final Logger bannerlgr = new Logger("");

	/**
	 * Returns the first non-null key in this order: the ibl license rule's key, then the abl
	 * license rule's key, then the configured controller access key. A rule that is present but
	 * has a null key is skipped; for example, an iblLicenseRule with licenseKey null and an
	 * ablLicenseRule key of "k" yields "k". connResults must not be null.
	 */
	public static String getAccessKey( IControllerConfiguration controllerConf, ControllerTaskResults connResults) throws Throwable {
		if( (connResults.iblLicenseRule != null) && (connResults.iblLicenseRule.licenseKey != null)) {
			return connResults.iblLicenseRule.licenseKey;
		} else if( (connResults.ablLicenseRule != null) && (connResults.ablLicenseRule.licenseKey != null)) {
			return connResults.ablLicenseRule.licenseKey;
		} else {
			return controllerConf.getControllerAccessKey();
		}
	}

	/**
	 * Returns null when the WorkshopVault constructor throws, so callers get either a built vault
	 * or null and must check for it.
	 */
	public static WorkshopVault initVault(SetupConfig setupConf) {
		WorkshopVault vault = null;
		try {
			vault = new WorkshopVault(setupConf.getVaultInfo());
		} catch(Throwable ex) {
		}
		return vault;
	}
	
	public static IControllerConfiguration initControllerConfig( WorkshopVault vault) throws Throwable {

		IControllerConfiguration controllerConf = null;

		String confPath = System.getProperty("controllerConf");
		// With the controllerConf property absent, both the "controller-info" and
		// "controller-login-info" entries are read from the vault, so vault must be non-null on
		// this path.
		if( confPath == null ) {
			// No config file given, read the controller settings from the vault
			Gson gson = new Gson();
			// Round-trips each vault entry through JSON so that Gson can map whatever object the
			// vault returns onto the config fields by name.
			ControllerConfig controllerConfig = gson.fromJson(gson.toJson( vault.getVaultSecret( null, "controller-info")), ControllerConfig.class);
			ControllerLoginConfig loginConfig = gson.fromJson(gson.toJson( vault.getVaultSecret( null, "controller-login-info")), ControllerLoginConfig.class);
			controllerConf = new VaultControllerConfig( controllerConfig, loginConfig);
		} else {
			// SnakeYAML's Constructor binds the loaded document to FileControllerConfig through
			// its setters.
			Yaml yaml = new Yaml(new Constructor(FileControllerConfig.class));
			// try-with-resources closes the stream even when parsing throws.
			try (InputStream inputStream = StringUtils.getFileAsStream( confPath)) {
				controllerConf = yaml.load(inputStream);
			}
		}

		return controllerConf;
	}

	/**
	 * With failIfNotFound true, a missing workshopUtilsConf property prints the banner and ends
	 * the JVM with status 1; with false it returns null. Otherwise the named file is parsed as a
	 * SetupConfig.
	 */
	public static SetupConfig initSetupConfig( boolean failIfNotFound) throws Throwable {

		String confPath = System.getProperty("workshopUtilsConf");
		if( confPath == null ) {
			if(failIfNotFound) {
				bannerlgr.error("Missing startup property -DworkshopUtilsConf");
				bannerlgr.error("Please set this property -DworkshopUtilsConf=<path-to-setup-config-file>");
				bannerlgr.carriageReturn();
				bannerlgr.log("##########################################################################################    FINISHED APPDYNAMICS CLOUD WORKSHOP UTILITIES    ################################################################################");
				System.exit(1);
			} else {
				return null;
			}
		}

		Yaml yaml = new Yaml(new Constructor(SetupConfig.class));
		try (InputStream inputStream = StringUtils.getFileAsStream( confPath)) {
			return yaml.load(inputStream);
		}
	}
	
	/**
	 * Reads the same property as initSetupConfig, but as a TeardownConfig, and a missing property
	 * always exits with status 1.
	 */
	public static TeardownConfig initTeardownConfig( ) throws Throwable {
		String confPath = System.getProperty("workshopUtilsConf");
		if( confPath == null ) {
			bannerlgr.error("Missing startup property -DworkshopUtilsConf");
			bannerlgr.error("Please set this property -DworkshopUtilsConf=<path-to-teardown-config-file>");
			bannerlgr.carriageReturn();
			bannerlgr.log("##########################################################################################    FINISHED APPDYNAMICS CLOUD WORKSHOP UTILITIES    ################################################################################");
			System.exit(1);
		}

		Yaml yaml = new Yaml(new Constructor(TeardownConfig.class));
		try (InputStream inputStream = StringUtils.getFileAsStream( confPath )) {
			return yaml.load(inputStream);
		}
	}
	
	/**
	 * Parses the given path directly, with no property lookup and no exit path.
	 */
	public static TeardownConfig initTeardownConfig( String teardownFilePath) throws Throwable {
		Yaml yaml = new Yaml(new Constructor(TeardownConfig.class));
		try (InputStream inputStream = StringUtils.getFileAsStream( teardownFilePath)) {
			return yaml.load(inputStream);
		}
	}
	
}
