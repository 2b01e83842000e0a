package com.appdynamics.cloud.modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import stubs.VaultStandIn;

class ShellSetupTest {

	@Test
	void failedScriptEndsTheRunAndReRunResumesAfterLastCompletedTask() throws Exception {
		Lab lab = new Lab();
		lab.write("step.sh", "echo \"$2\" >> \"$1\"\n[ -z \"$3\" ] || [ -f \"$3\" ]\n");
		String task = "  - taskName: %1$s\n    taskType: SHELL_TASK_EXECUTE_SHELL_SCRIPT\n    inputTags:\n"
				+ "      - { tagKey: \"@[ADWRKSHP_SHELL_SCRIPT_FILEPATH]\", tagValue: \"" + lab.dir + "/step.sh\" }\n"
				+ "      - { tagKey: \"@[ADWRKSHP_SHELL_SCRIPT_ARGUMENTS]\", tagValue: \"" + lab.dir + "/ran.txt,%1$s%2$s\" }\n";
		lab.write("setup.yaml", "setupProgressDirectory: " + lab.dir + "/state\n"
				+ "taskExecutionOrder: [first, second, third]\nshellTasks:\n"
				+ String.format(task, "first", "") + String.format(task, "second", "," + lab.dir + "/flag") + String.format(task, "third", ""));

		assertEquals(1, lab.runSetup());
		assertTrue(lab.output.contains("Setup task 'second' failed"), lab.output);
		assertEquals("first\nsecond\n", lab.read("ran.txt"));
		assertEquals("1", lab.read("state/lastSetupStepCompleted.txt"));

		lab.write("flag", "");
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
		VaultStandIn vault = new VaultStandIn(lab.vaultPort, "workshop-role", "another-secret", lab.dir.resolve("vault-secrets.json").toString());
		try {
			assertEquals(1, lab.run("-DworkshopUtilsConf=" + lab.dir.resolve("setup.yaml"), "-DlabUserKey=lab1"));
		} finally {
			vault.stop();
		}
		assertTrue(lab.output.contains("Vault refused logging in: HTTP 400"), lab.output);
	}

}
