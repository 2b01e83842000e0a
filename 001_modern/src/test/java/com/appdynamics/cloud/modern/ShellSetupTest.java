package com.appdynamics.cloud.modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ShellSetupTest {

	@Test
	void exampleSetupRunsShellTasksAndSavesState() throws Exception {
		Lab lab = new Lab();
		assertEquals(0, lab.runSetup());

		assertEquals("prepared with access key example-account-access-key\n", lab.read("prepared.txt"));
		String agentConf = lab.read("agent.properties");
		assertTrue(agentConf.contains("account.name=customer1\n"), agentConf);
		assertTrue(agentConf.contains("db.agent.name=lab1-dbagent\n"), agentConf);
		assertTrue(lab.read("env.sh").contains("export APM_APP_NAME=@[ADWRKSHP_APM_APP_NAME]"), "unresolved tags stay");

		Properties db = lab.agentStarted("dbagent");
		assertEquals("db-agent.jar", db.getProperty("agent.command"));
		assertEquals("lab1-dbagent", db.getProperty("dbagent.name"));
		assertEquals("lab1-dbagentHost", db.getProperty("appdynamics.agent.uniqueHostId"));
		assertEquals("" + lab.controllerPort, db.getProperty("appdynamics.controller.port"));
		assertEquals("example-account-access-key", db.getProperty("appdynamics.agent.accountAccessKey"));
		Properties sim = lab.agentStarted("machineagent");
		assertEquals("machineagent.jar", sim.getProperty("agent.command"));
		assertEquals("true", sim.getProperty("appdynamics.sim.enabled"));
		assertTrue(Files.isRegularFile(lab.dir.resolve("javaagent/javaagent.jar")), "java agent unpacked");

		assertEquals("6", lab.read("state/lastSetupStepCompleted.txt"));
		assertTrue(Files.isRegularFile(lab.dir.resolve("state/setupStepsState.ser")));
		assertTrue(lab.read("teardown.yaml").contains("apmAppIds: []"));
	}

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

}
