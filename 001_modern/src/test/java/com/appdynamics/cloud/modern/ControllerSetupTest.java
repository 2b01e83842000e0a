/*
 * Exercises failure paths of the controller setup against a ControllerStandIn server on
 * lab.controllerPort, seeded from controller-seed.json, created before and stopped after each
 * test. One test runs the whole setup with a wrong password. The rest run single tasks through
 * processControllerTask via runTask and check the result, the shared ControllerTaskResults and the
 * entry counts in the server's store.
 */
package com.appdynamics.cloud.modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.appdynamics.cloud.modern.cloud.CloudTaskResults;
import com.appdynamics.cloud.modern.config.FileControllerConfig;
import com.appdynamics.cloud.modern.config.SetupConfig;
import com.appdynamics.cloud.modern.config.Tag;
import com.appdynamics.cloud.modern.config.Task;
import com.appdynamics.cloud.modern.controller.AppdControllerHelper;
import com.appdynamics.cloud.modern.controller.ControllerTaskResults;
import com.appdynamics.cloud.modern.controller.RbacUser;
import com.appdynamics.cloud.modern.shell.ShellTaskResults;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.ControllerStandIn;

class ControllerSetupTest {

	private Lab lab;
	private ControllerStandIn controller;

	@BeforeEach
	void startController() throws Exception {
		lab = new Lab();
		controller = new ControllerStandIn(lab.controllerPort, "../stubs/controller-seed.json");
	}

	@AfterEach
	void stopController() {
		controller.stop();
	}

	/**
	 * Number of entries under the given key of the server's JSON store, such as users or roles.
	 */
	private int count(String kind) {
		return controller.store.getAsJsonObject(kind).size();
	}

	@Test
	void refusedLoginFailsThePhase() throws Exception {
		// Swapping the password makes the login fail: the run exits with 1, the output shows HTTP
		// 401, and the step file still names task 1 as the last one done.
		lab.write("controller.yaml", lab.read("controller.yaml").replace("welcome", "wrong"));
		assertEquals(1, lab.runSetup());
		assertTrue(lab.output.contains("HTTP 401"), lab.output);
		assertEquals("1", lab.read("state/lastSetupStepCompleted.txt"));
	}

	/**
	 * JUnit makes a new instance per test, so these start fresh for each test but are shared by
	 * every runTask call within one.
	 */
	private final SetupConfig setupConfig = new SetupConfig();
	private final ControllerTaskResults results = new ControllerTaskResults();

	/**
	 * Arguments are key, value pairs: ("A", "x", "B", "y") gives two input tags; an odd count
	 * throws on the missing value.
	 */
	private boolean runTask(String type, String... keysAndValues) throws Throwable {
		Task task = new Task();
		task.setTaskType(type);
		List<Tag> tags = new ArrayList<Tag>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			Tag tag = new Tag();
			tag.setTagKey(keysAndValues[i]);
			tag.setTagValue(keysAndValues[i + 1]);
			tags.add(tag);
		}
		task.setInputTags(tags);
		FileControllerConfig conf = new FileControllerConfig();
		conf.setControllerHostName("127.0.0.1");
		conf.setControllerPort(lab.controllerPort);
		conf.setControllerAccount("customer1");
		conf.setControllerUsername("admin");
		conf.setControllerPass("welcome");
		// Set only when absent, so a user filled in by an earlier task in the same test is kept.
		if (results.rbacUser == null) {
			results.rbacUser = new RbacUser();
			results.rbacUser.userName = "lab2";
		}
		AppdControllerHelper.initSetup(setupConfig, conf);
		return ControllerTaskProcessor.processControllerTask(setupConfig, task, conf, results, new CloudTaskResults(), new ShellTaskResults());
	}

	@Test
	void refusedLicenseRuleFailsItsTask() throws Throwable {
		assertTrue(runTask("CONTROLLER_TASK_CREATE_ABL_LICENSE_RULE", "@[ADWRKSHP_LICENSE_RULE_NAME]", "rule"));
		// Clearing the result and sending the same rule name again must fail and must leave the
		// field null.
		results.ablLicenseRule = null;
		assertFalse(runTask("CONTROLLER_TASK_CREATE_ABL_LICENSE_RULE", "@[ADWRKSHP_LICENSE_RULE_NAME]", "rule"));
		String[] ibl = {"@[ADWRKSHP_IBL_LICENSE_RULE_ACCT_ID]", "1", "@[ADWRKSHP_LICENSE_RULE_NAME]", "rule"};
		assertTrue(runTask("CONTROLLER_TASK_CREATE_IBL_LICENSE_RULE", ibl));
		results.iblLicenseRule = null;
		assertFalse(runTask("CONTROLLER_TASK_CREATE_IBL_LICENSE_RULE", ibl));
		assertEquals(null, results.ablLicenseRule);
		assertEquals(null, results.iblLicenseRule);
	}

	@Test
	void nonNumericDashboardIdFailsItsTask() throws Throwable {
		assertFalse(runTask("CONTROLLER_TASK_COPY_DASHBOARD", "@[ADWRKSHP_DASHBOARD_NAME]", "copy", "@[ADWRKSHP_DASHBOARD_ID]", "dash-101"));
		assertFalse(runTask("CONTROLLER_TASK_SET_DASHBOARD_PERMISSIONS", "@[ADWRKSHP_DASHBOARD_ID]", "dash-101"));
		// The non-numeric id fails both tasks; the store still has one dashboard and neither
		// result list gained an entry.
		assertEquals(1, count("dashboards"));
		assertTrue(results.copiedDashboards.isEmpty() && results.existingDashboards.isEmpty());
	}

	@Test
	void rbacTurnedOffCreatesNoUserOrRole() throws Throwable {
		System.setProperty("createRbacUserNRole", "false");
		try {
			assertTrue(runTask("CONTROLLER_TASK_CREATE_RBAC_USER", "@[ADWRKSHP_DEFAULT_RBAC_ROLE_IDS]", "11"));
		} finally {
			// Cleared in finally so the property cannot leak into later tests.
			System.clearProperty("createRbacUserNRole");
		}
		assertEquals(0, count("users"));
		assertEquals(2, count("roles"));
		// The task still succeeds but leaves a role with id 0, which toTeardownYaml skips.
		assertEquals(0, results.rbacRole.roleId);
	}

}
