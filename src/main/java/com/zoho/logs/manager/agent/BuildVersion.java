/*
 * Holds build, milestone and agent labels for the running installation. init must be called first.
 * It stores the property keys, expands the user-home placeholder in both file paths, reads the
 * build and milestone files, then reads the agent label from a classpath resource. Any value that
 * cannot be read stays null.
 */
package com.zoho.logs.manager.agent;

import com.zoho.logs.common.util.IOUtil;

import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BuildVersion {
	private static final Logger LOGGER = Logger.getLogger(BuildVersion.class.getName());
	/**
	 * Contains a ${user.home} placeholder, which only init expands, through
	 * IOUtil.replaceUserHome.
	 */
	public static final String DEFAULT_BUILDVERSION_PATH = "${user.home}/dad/AdventNet/Sas/tomcat/webapps/ROOT/WEB-INF/blog/version.txt";

	private String buildVersionFilePath;
	/**
	 * This fixed key is used both for the build file and for the agent resource.
	 */
	private String buildLabelKey = "BuildLabel";
	private String buildNameKey = "name";
	private String buildLabel = null;
	private String buildName  = null;
	private String agentMileStone  = null;
	private String milestoneFilePath;
	private String milestoneName  = null;
	private String milestoneNameKey = "mval";
	private String buildStage = null;

	/**
	 * A null name key or milestone key makes the matching value null through getValue. If path
	 * expansion throws, the error is logged at FINE and loading still goes ahead.
	 */
	public void init(String buildVersionFilePath,String buildNameKey,String milestoneFilePath,String milestoneNameKey) {
		this.buildNameKey = buildNameKey;
		this.milestoneNameKey = milestoneNameKey;
		try {
			this.buildVersionFilePath = IOUtil.replaceUserHome(buildVersionFilePath);
			this.milestoneFilePath = IOUtil.replaceUserHome(milestoneFilePath);
		} catch(Exception e) {
			LOGGER.log(Level.FINE,"Exception while replacing user.home placeholder", e);
		}
		initBuildVersion();
		initAgentVersion();
	}

	private void initBuildVersion() {
		try {
			// Both files are read before any setter runs, so a failure in either read leaves all
			// four values unset.
			Properties buildProp  = IOUtil.readFileAsProp(buildVersionFilePath);
			Properties milestoneProp = IOUtil.readFileAsProp(milestoneFilePath);
			setBuildLabel(getValue(buildProp, buildLabelKey));
			setBuildName(getValue(buildProp, buildNameKey));
			setMilestoneName(getValue(milestoneProp, milestoneNameKey));
			// The stage is always read under the fixed key "build_stage", whatever keys were
			// passed to init.
			buildStage = getValue(buildProp, "build_stage");
		} catch (Exception e) {
			// version files are optional; failures are ignored silently
		}
	}

	private void initAgentVersion() {
		try {
			// If the resource is missing, getResourceAsStream returns null and Properties.load
			// throws NullPointerException. That is caught below, logged at INFO, and
			// agentMileStone stays null.
			try (InputStream is = BuildVersion.class.getResourceAsStream("/blog/zohologserver.txt")) {
				Properties prop = new Properties();
				prop.load(is);
				String agentLabel = prop.getProperty(buildLabelKey);
				setAgentMileStone(agentLabel);
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO,"Exception while getting agent version {0}", e.getMessage());
		}
	}

	/**
	 * A null key returns null without consulting the properties.
	 */
	private String getValue(Properties prop, String key) {
		if(key == null) {
			return null;
		}
		return prop.getProperty(key);
	}

	public String getBuildLabel() {
		return buildLabel;
	}

	public void setBuildLabel(String buildLabel) {
		this.buildLabel = buildLabel;
	}

	public String getBuildStage() {
		return buildStage;
	}

	public String getBuildName() {
		return buildName;
	}

	public void setBuildName(String buildName) {
		this.buildName = buildName;
	}

	public String getAgentMileStone() {
		return agentMileStone;
	}

	public void setAgentMileStone(String agentMileStone) {
		this.agentMileStone = agentMileStone;
	}

	public String getMilestoneName() {
		return milestoneName;
	}

	public void setMilestoneName(String milestoneName) {
		this.milestoneName = milestoneName;
	}

}
