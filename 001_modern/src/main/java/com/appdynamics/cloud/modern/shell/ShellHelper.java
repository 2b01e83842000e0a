package com.appdynamics.cloud.modern.shell;

import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceBlockDeviceMapping;
import com.amazonaws.services.ec2.model.ModifyVolumeRequest;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.util.EC2MetadataUtils;
import com.appdynamics.cloud.modern.ADWorkshopUtils;
import com.appdynamics.cloud.modern.WorkshopUtilsHelper;
import com.appdynamics.cloud.modern.config.IControllerConfiguration;
import com.appdynamics.cloud.modern.config.SetupConfig;
import com.appdynamics.cloud.modern.controller.ControllerTaskResults;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Runs the shell side of the setup: scripts, and the download, unpacking and launch of the agents.
 * Each method reports success as its result and logs what failed.
 */
public class ShellHelper {

	/**
	 * These names are used both for the downloaded file and for the unpack step, so the two must
	 * agree.
	 */
	private static final String DB_AGENT_ZIP = "db-agent.zip";
	private static final String SIM_AGENT_ZIP = "machineagent.zip";
	private static final String JAVA_AGENT_ZIP = "javaagent.zip";
	private static final String AGENT_CONSOLE_FILE = "agent-console.log";

	/**
	 * Runs the script with bash and its arguments, and waits for it. Its output goes to the console
	 * only when inheritIO is true. True only when it exits with status 0.
	 */
	public static boolean executeShellScript(SetupConfig setupConfig, String shellFile, String[] shellArgs, ShellTaskResults shellResults, boolean inheritIO) {
		try {
			List<String> cmd = new ArrayList<String>();
			cmd.add("bash");
			cmd.add(shellFile);
			// Null arguments run the script with none.
			if (shellArgs != null) {
				for (String arg : shellArgs) {
					cmd.add(arg);
				}
			}
			ProcessBuilder pb = new ProcessBuilder(cmd);
			if (inheritIO) {
				pb.inheritIO();
			} else {
				// Output is dropped rather than left in an unread pipe, which could fill up and
				// stall the script.
				pb.redirectErrorStream(true);
				pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
			}
			// This blocks with no timeout until the script exits.
			int exitCode = pb.start().waitFor();
			if (exitCode != 0) {
				ADWorkshopUtils.logr.error("Shell script " + shellFile + " ended with exit status " + exitCode);
			}
			return exitCode == 0;
		} catch (Throwable ex) {
			ADWorkshopUtils.logr.error("Shell script " + shellFile + " could not be run", new Exception(ex));
			return false;
		}
	}

	public static boolean downloadDBAgentDirect(SetupConfig setupConfig, String dbAgentHomeDir, String dbAgentZipUrl) {
		// This only downloads the zip. launchDBAgent unpacks it.
		return download(dbAgentZipUrl, dbAgentHomeDir, DB_AGENT_ZIP);
	}

	public static boolean downloadSIMAgentDirect(SetupConfig setupConfig, String simAgentHomeDir, String simAgentZipUrl) {
		// This only downloads the zip. unzipSIMAgent unpacks it.
		return download(simAgentZipUrl, simAgentHomeDir, SIM_AGENT_ZIP);
	}

	/**
	 * The Java agent is also unpacked here, since no later task unpacks it.
	 */
	public static boolean downloadJavaAgentDirect(SetupConfig setupConfig, String javaAgentHomeDir, String javaAgentZipUrl) {
		// The && means the unpack runs only when the download succeeded.
		return download(javaAgentZipUrl, javaAgentHomeDir, JAVA_AGENT_ZIP) && unzip(javaAgentHomeDir, JAVA_AGENT_ZIP);
	}

	/**
	 * Unpacks the DB agent and starts it in the background in its home folder, with the controller
	 * settings, the access key, the host id and the agent name as system properties.
	 */
	public static boolean launchDBAgent(String dbAgentHostname, IControllerConfiguration controllerConf, String dbAgentHomeDir, String dbAgentName, ControllerTaskResults connResults, ShellTaskResults shellResults) {
		try {
			// The zip is unpacked again on every launch, replacing files already unpacked.
			if (!unzip(dbAgentHomeDir, DB_AGENT_ZIP)) {
				return false;
			}
			List<String> cmd = agentCommand(controllerConf, connResults);
			cmd.add("-Dappdynamics.agent.uniqueHostId=" + dbAgentHostname);
			cmd.add("-Ddbagent.name=" + dbAgentName);
			// System properties must come before -jar, because anything after the jar name goes to
			// the agent as an argument.
			cmd.add("-jar");
			cmd.add("db-agent.jar");
			// This does not wait, so true means the process started, not that the agent reached
			// the controller.
			startInBackground(cmd, dbAgentHomeDir);
			// This is recorded only after the process has started.
			shellResults.dbAgentName = dbAgentName;
			return true;
		} catch (Throwable ex) {
			ADWorkshopUtils.logr.error("The DB agent could not be launched", new Exception(ex));
			return false;
		}
	}

	public static boolean unzipSIMAgent(IControllerConfiguration controllerConf, String simAgentHomeDir, ControllerTaskResults connResults, ShellTaskResults shellResults) {
		return unzip(simAgentHomeDir, SIM_AGENT_ZIP);
	}

	/**
	 * Starts the unpacked machine agent in the background in its home folder, with server
	 * monitoring enabled.
	 */
	public static boolean launchSIMAgent(IControllerConfiguration controllerConf, String simAgentHomeDir, ControllerTaskResults connResults, ShellTaskResults shellResults) {
		try {
			List<String> cmd = agentCommand(controllerConf, connResults);
			cmd.add("-Dappdynamics.sim.enabled=true");
			cmd.add("-jar");
			// The relative jar name resolves against the home folder that startInBackground sets
			// as the working directory, so unzipSIMAgent must have run first.
			cmd.add("machineagent.jar");
			startInBackground(cmd, simAgentHomeDir);
			return true;
		} catch (Throwable ex) {
			ADWorkshopUtils.logr.error("The machine agent could not be launched", new Exception(ex));
			return false;
		}
	}

	/**
	 * Grows the EBS volumes of this instance, found through the instance metadata, to sizeGb GB.
	 * The system property ec2Endpoint, when set, points the compute client at another endpoint.
	 * True when the cloud took the change for at least one volume.
	 */
	public static boolean expandEC2InstanceVolume(SetupConfig setupConfig, int sizeGb, ShellTaskResults shellResults) {
		try {
			// The metadata lookups work only on an EC2 instance. Anywhere else the failure is
			// caught and the method returns false.
			String instanceId = EC2MetadataUtils.getInstanceId();
			String region = EC2MetadataUtils.getEC2InstanceRegion();
			AmazonEC2ClientBuilder builder = AmazonEC2ClientBuilder.standard();
			if (System.getProperty("ec2Endpoint") != null) {
				builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(System.getProperty("ec2Endpoint"), region));
			} else {
				builder.withRegion(region);
			}
			AmazonEC2 ec2 = builder.build();
			int grown = 0;
			for (Reservation reservation : ec2.describeInstances(new DescribeInstancesRequest().withInstanceIds(instanceId)).getReservations()) {
				for (Instance instance : reservation.getInstances()) {
					for (InstanceBlockDeviceMapping mapping : instance.getBlockDeviceMappings()) {
						// Mappings without an EBS volume are skipped.
						if (mapping.getEbs() != null) {
							String volumeId = mapping.getEbs().getVolumeId();
							// This only asks the cloud for the new size, and the file system is
							// not resized here. If one volume is refused, the exception ends the
							// loop and false is returned, even when earlier volumes already took
							// the change.
							ec2.modifyVolume(new ModifyVolumeRequest().withVolumeId(volumeId).withSize(sizeGb));
							ADWorkshopUtils.logr.info(" - Expanding volume " + volumeId + " of instance " + instanceId + " to " + sizeGb + " GB");
							grown++;
						}
					}
				}
			}
			return grown > 0;
		} catch (Throwable ex) {
			ADWorkshopUtils.logr.error("Could not expand the disk volume to " + sizeGb + " GB", new Exception(ex));
			return false;
		}
	}

	private static List<String> agentCommand(IControllerConfiguration controllerConf, ControllerTaskResults connResults) throws Throwable {
		List<String> cmd = new ArrayList<String>();
		// Agents run on the same Java runtime as this program, not on whatever java is first on
		// the PATH.
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		cmd.add("-Dappdynamics.controller.hostName=" + controllerConf.getControllerHostName());
		cmd.add("-Dappdynamics.controller.port=" + controllerConf.getControllerPort());
		cmd.add("-Dappdynamics.controller.ssl.enabled=" + controllerConf.getControllerSslEnabled());
		cmd.add("-Dappdynamics.agent.accountName=" + controllerConf.getControllerAccount());
		cmd.add("-Dappdynamics.agent.accountAccessKey=" + WorkshopUtilsHelper.getAccessKey(controllerConf, connResults));
		return cmd;
	}

	private static void startInBackground(List<String> cmd, String homeDir) throws Throwable {
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.directory(new File(homeDir));
		pb.redirectErrorStream(true);
		// Errors are merged into the console log, and the log is overwritten on each start.
		pb.redirectOutput(new File(homeDir, AGENT_CONSOLE_FILE));
		// The process is neither waited on nor kept, so it outlives this call.
		pb.start();
	}

	/**
	 * Fetches the zip at the URL (http, https or file) into the home folder, making the folder.
	 */
	private static boolean download(String zipUrl, String homeDir, String zipName) {
		// The URL is opened before the folder is made, so a bad URL fails without creating the
		// folder.
		try (InputStream in = new URL(zipUrl).openStream()) {
			Files.createDirectories(Paths.get(homeDir));
			// This replaces any zip left by an earlier download.
			Files.copy(in, Paths.get(homeDir, zipName), StandardCopyOption.REPLACE_EXISTING);
			ADWorkshopUtils.logr.info(" - Downloaded " + zipUrl + " to " + homeDir);
			return true;
		} catch (Throwable ex) {
			ADWorkshopUtils.logr.error("Could not download " + zipUrl + " to " + homeDir, new Exception(ex));
			return false;
		}
	}

	private static boolean unzip(String homeDir, String zipName) {
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Paths.get(homeDir, zipName)))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				Path target = Paths.get(homeDir, entry.getName());
				if (entry.isDirectory()) {
					Files.createDirectories(target);
				} else {
					// Parents are created for entries whose folders are not listed as entries of
					// their own.
					Files.createDirectories(target.getParent());
					// This copies only the current entry. Files.copy does not close zip, so the
					// loop can go on to the next entry.
					Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
			return true;
		} catch (Throwable ex) {
			ADWorkshopUtils.logr.error("Could not unpack " + zipName + " in " + homeDir, new Exception(ex));
			return false;
		}
	}

}
