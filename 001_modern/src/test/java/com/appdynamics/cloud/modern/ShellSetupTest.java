/*
 * Checks the start's task handling through runs in a separate JVM, each on a fresh Lab: a failing
 * shell script stops the run and a re-run resumes, while a missing -DlabUserKey or a refused vault
 * login ends the run with status 1. The disk test instead calls ShellTaskProcessor in this JVM, so
 * it sets the AWS system properties itself and clears them afterwards.
 */
package com.appdynamics.cloud.modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.appdynamics.cloud.modern.config.SetupConfig;
import com.appdynamics.cloud.modern.config.Task;
import com.appdynamics.cloud.modern.shell.ShellTaskResults;

import org.junit.jupiter.api.Test;

import stubs.CloudStandIn;
import stubs.VaultStandIn;

class ShellSetupTest {

	@Test
	void failedScriptEndsTheRunAndReRunResumesAfterLastCompletedTask() throws Exception {
		Lab lab = new Lab();
		// The script appends its second argument to the file named by its first, then exits 0 only
		// when the third argument is empty or names an existing file.
		lab.write("step.sh", "echo \"$2\" >> \"$1\"\n[ -z \"$3\" ] || [ -f \"$3\" ]\n");
		// The arguments tag is one comma-separated string; %1$s is the task name and %2$s an
		// optional extra argument.
		String task = "  - taskName: %1$s\n    taskType: SHELL_TASK_EXECUTE_SHELL_SCRIPT\n    inputTags:\n"
				+ "      - { tagKey: \"@[ADWRKSHP_SHELL_SCRIPT_FILEPATH]\", tagValue: \"" + lab.dir + "/step.sh\" }\n"
				+ "      - { tagKey: \"@[ADWRKSHP_SHELL_SCRIPT_ARGUMENTS]\", tagValue: \"" + lab.dir + "/ran.txt,%1$s%2$s\" }\n";
		// This setup.yaml replaces the example's copy; only the second task gets the flag file as
		// its third argument.
		lab.write("setup.yaml", "setupProgressDirectory: " + lab.dir + "/state\n"
				+ "taskExecutionOrder: [first, second, third]\nshellTasks:\n"
				+ String.format(task, "first", "") + String.format(task, "second", "," + lab.dir + "/flag") + String.format(task, "third", ""));

		// With no flag yet, the second task fails after appending its name, the third never runs,
		// and the state records 1.
		assertEquals(1, lab.runSetup());
		assertTrue(lab.output.contains("Setup task 'second' failed"), lab.output);
		assertEquals("first\nsecond\n", lab.read("ran.txt"));
		assertEquals("1", lab.read("state/lastSetupStepCompleted.txt"));

		lab.write("flag", "");
		// With the flag in place, the re-run skips the first task, repeats the second and runs the
		// third.
		assertEquals(0, lab.runSetup());
		assertEquals("first\nsecond\nsecond\nthird\n", lab.read("ran.txt"));
		assertEquals("3", lab.read("state/lastSetupStepCompleted.txt"));
	}

	@Test
	void freshSetupWithoutLabUserKeyEndsWithStatusOne() throws Exception {
		Lab lab = new Lab();
		assertEquals(1, lab.run("-DworkshopUtilsConf=" + lab.dir.resolve("setup.yaml"), "-DcontrollerConf=" + lab.dir.resolve("controller.yaml")));
		assertTrue(lab.output.contains("Missing startup property -DlabUserKey"), lab.output);
	}

	@Test
	void refusedVaultLoginLeavesTheRunWithoutControllerSettings() throws Exception {
		Lab lab = new Lab();
		// A third argument different from ExampleSetupTest's workshop-secret. The run gets no
		// -DcontrollerConf, so it depends on the vault's settings.
		VaultStandIn vault = new VaultStandIn(lab.vaultPort, "workshop-role", "another-secret", lab.dir.resolve("vault-secrets.json").toString());
		try {
			assertEquals(1, lab.run("-DworkshopUtilsConf=" + lab.dir.resolve("setup.yaml"), "-DlabUserKey=lab1"));
		} finally {
			// Stopped in finally so the port is freed even if the run throws.
			vault.stop();
		}
		assertTrue(lab.output.contains("Vault refused logging in: HTTP 400"), lab.output);
	}

	@Test
	void diskTaskGrowsTheVolumeTo80GbByDefaultAndOnlyOnAws() throws Throwable {
		Lab lab = new Lab();
		CloudStandIn cloud = new CloudStandIn(lab.cloudPort, "i-1", "eu-west-1", "vol-1", 20);
		String cloudUrl = "http://127.0.0.1:" + lab.cloudPort;
		System.setProperty("com.amazonaws.sdk.ec2MetadataServiceEndpointOverride", cloudUrl);
		System.setProperty("ec2Endpoint", cloudUrl);
		System.setProperty("aws.accessKeyId", "example");
		System.setProperty("aws.secretKey", "example");
		SetupConfig setupConfig = new SetupConfig();
		Task task = new Task();
		// The task has no input tags, so the volume grows to the default of 80 GB.
		task.setTaskType("SHELL_TASK_EXPAND_DISK_VOLUME");
		try {
			// On azure the task reports false and leaves the volume at 20 GB.
			setupConfig.setCloudProvider("azure");
			assertFalse(ShellTaskProcessor.processShellTask(null, setupConfig, task, null, null, null, new ShellTaskResults()));
			assertEquals(20, cloud.getVolumeSizeGb());
			setupConfig.setCloudProvider("aws");
			assertTrue(ShellTaskProcessor.processShellTask(null, setupConfig, task, null, null, null, new ShellTaskResults()));
			assertEquals(80, cloud.getVolumeSizeGb());
		} finally {
			cloud.stop();
			for (String prop : new String[] {"com.amazonaws.sdk.ec2MetadataServiceEndpointOverride", "ec2Endpoint", "aws.accessKeyId", "aws.secretKey"}) {
				System.clearProperty(prop);
			}
		}
	}

}
