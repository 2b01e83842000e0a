package com.appdynamics.cloud.modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.CloudStandIn;
import stubs.ControllerStandIn;
import stubs.VaultStandIn;

/**
 * The shipped example, set up once through the start against the controller and vault stand-ins,
 * with the controller settings from the vault, then torn down.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExampleSetupTest {

	private static Lab lab;
	private static ControllerStandIn controller;
	private static VaultStandIn vault;
	private static CloudStandIn cloud;

	@BeforeAll
	static void setUpExample() throws Exception {
		lab = new Lab();
		controller = new ControllerStandIn(lab.controllerPort, "../stubs/controller-seed.json");
		vault = new VaultStandIn(lab.vaultPort, "workshop-role", "workshop-secret", lab.dir.resolve("vault-secrets.json").toString());
		// One instance with a 40 GB volume; the first test expects the setup run to have grown it
		// to 100 GB.
		cloud = new CloudStandIn(lab.cloudPort, "i-0abc123", "us-west-2", "vol-0def456", 40);
		String cloudUrl = "http://127.0.0.1:" + lab.cloudPort;
		assertEquals(0, lab.run("-DworkshopUtilsConf=" + lab.dir.resolve("setup.yaml"), "-DlabUserKey=lab1",
				"-Dcom.amazonaws.sdk.ec2MetadataServiceEndpointOverride=" + cloudUrl, "-Dec2Endpoint=" + cloudUrl,
				"-Daws.accessKeyId=example", "-Daws.secretKey=example"));
	}

	/**
	 * Stops the three servers; the lab's temporary folder is left in place.
	 */
	@AfterAll
	static void stopStandIns() {
		controller.stop();
		vault.stop();
		cloud.stop();
	}

	/**
	 * Scans the store's id-to-entity map for a kind and returns the first entity whose name field
	 * matches. With no match it throws an AssertionError listing that kind's entries, so a bare
	 * call also asserts that the entity exists.
	 */
	private static JsonObject named(String kind, String name) {
		for (JsonElement entity : controller.store.getAsJsonObject(kind).asMap().values()) {
			if (entity.getAsJsonObject().get("name").getAsString().equals(name)) {
				return entity.getAsJsonObject();
			}
		}
		throw new AssertionError("no " + kind + " named " + name + " in " + controller.store.get(kind));
	}

	@Test
	@Order(1)
	void shellTasksWriteFilesStartAgentsAndSaveState() throws Exception {
		String licenseKey = named("iblAllocations", "lab1-ibl").get("licenseKey").getAsString();
		assertEquals("prepared with access key example-account-access-key\n", lab.read("prepared.txt"));
		// This uses contains, not equals, so the file may hold further lines around this block.
		assertTrue(lab.read("agent.properties").contains("account.name=customer1\naccount.access.key=" + licenseKey + "\ndb.agent.name=lab1-dbagent\n"
				+ "intersight.key.id=example-intersight-key-id\nintersight.private.key=example-intersight-private-key\n"));

		Properties db = lab.agentStarted("dbagent");
		assertEquals("db-agent.jar", db.getProperty("agent.command"));
		assertEquals("lab1-dbagent", db.getProperty("dbagent.name"));
		assertEquals("lab1-dbagentHost", db.getProperty("appdynamics.agent.uniqueHostId"));
		assertEquals("" + lab.controllerPort, db.getProperty("appdynamics.controller.port"));
		assertEquals(licenseKey, db.getProperty("appdynamics.agent.accountAccessKey"));
		Properties sim = lab.agentStarted("machineagent");
		assertEquals("machineagent.jar", sim.getProperty("agent.command"));
		assertEquals("true", sim.getProperty("appdynamics.sim.enabled"));
		// The Java agent is only checked as unpacked, not as started.
		assertTrue(Files.isRegularFile(lab.dir.resolve("javaagent/javaagent.jar")), "java agent unpacked");

		assertEquals(100, cloud.getVolumeSizeGb());
		// The file holds the position, in the task order, of the last completed task:
		// ShellSetupTest sees 1 after the first of three tasks and 3 after all of them. Here 18
		// means the example's run got through its 18th task.
		assertEquals("18", lab.read("state/lastSetupStepCompleted.txt"));
		assertTrue(Files.isRegularFile(lab.dir.resolve("state/setupStepsState.ser")));
	}

	@Test
	@Order(2)
	void controllerTasksCreateEverythingAndFeedTheTemplate() throws Exception {
		// Exactly one license rule exists, the one the setup created.
		assertEquals(1, controller.store.getAsJsonObject("ablRules").size());
		JsonObject apm = named("apps", "lab1-App");
		JsonObject brum = named("apps", "lab1-Web");
		assertEquals("1500", brum.getAsJsonObject("config").getAsJsonObject("thresholds").getAsJsonObject("slowThreshold").get("value").getAsString());
		assertEquals("lab1-dbagent", named("collectors", "lab1-orders-db").get("agentName").getAsString());
		assertEquals("[\"/checkout\",\"/cart\"]", named("healthRules", "Checkout response time").getAsJsonObject("affects")
				.getAsJsonObject("affectedBusinessTransactions").get("businessTransactions").toString());
		assertEquals(2000, named("healthRules", "Node response time").getAsJsonObject("evalCriterias").getAsJsonObject("criticalCriteria")
				.getAsJsonArray("conditions").get(0).getAsJsonObject().getAsJsonObject("evalDetail").getAsJsonObject("metricEvalDetail").get("compareValue").getAsInt());
		JsonObject copy = named("dashboards", "lab1 Overview");
		JsonObject user = named("users", "lab1");
		JsonObject role = named("roles", "lab1-Role");
		assertEquals("[{\"applicationId\":" + apm.get("id") + ",\"access\":\"FULL\"},{\"applicationId\":" + brum.get("id") + ",\"access\":\"FULL\"}]",
				role.get("applicationPermissions").toString());
		// Dashboard 101 lies below the counter's range, which starts at 1001, so it is one read
		// from the seed, and the lab role may only view it. The copy imported during setup gets
		// every right but sharing.
		assertEquals("[{\"dashboardId\":101,\"canView\":true,\"canEdit\":false,\"canDelete\":false,\"canShare\":false},"
				+ "{\"dashboardId\":" + copy.get("id") + ",\"canView\":true,\"canEdit\":true,\"canDelete\":true,\"canShare\":false}]",
				role.get("dashboardPermissions").toString());
		// Each of the three roles holds the lab user's id and no other.
		for (JsonObject r : new JsonObject[] {role, named("roles", "Applications Viewer"), named("roles", "Dashboards Viewer")}) {
			assertEquals("[" + user.get("id") + "]", r.get("userIds").toString());
		}
		// These are bare calls: each fails the test if no backend carries that name.
		named("backends", "Orders DB");
		named("backends", "Inventory DB");
		named("backends", "payments.example:443");
		assertFalse(named("backends", "HTTP backends").get("grouped").getAsBoolean());

		String env = lab.read("env.sh");
		// The template's output carries the web application's generated EUM key, the allocation's
		// license key and the user's password, all read back from the store. The whole file is the
		// failure message.
		assertTrue(env.contains("APM_APP_NAME=lab1-App\nexport EUM_APP_NAME=lab1-Web\nexport EUM_APP_KEY=" + brum.get("eumKey").getAsString()
				+ "\nexport DB_HOST=orders-db.lab.internal\nexport CONTROLLER_HOST=127.0.0.1\nexport CONTROLLER_PORT=" + lab.controllerPort
				+ "\nexport ACCESS_KEY=" + named("iblAllocations", "lab1-ibl").get("licenseKey").getAsString()
				+ "\nexport LAB_USER=lab1\nexport LAB_USER_PWD=" + user.get("password").getAsString() + "\n"), env);
	}

	@Test
	@Order(3)
	void teardownDeletesWhatTheTeardownFileLists() throws Exception {
		// teardown.yaml is not one of the files Lab copies in, so the setup run wrote it into the
		// lab folder.
		assertEquals(0, lab.run("-DworkshopUtilsAction=teardown", "-DworkshopUtilsConf=" + lab.dir.resolve("teardown.yaml")));
		for (String kind : new String[] {"ablRules", "iblAllocations", "apps", "users", "collectors", "healthRules"}) {
			assertEquals(0, controller.store.getAsJsonObject(kind).size(), kind);
		}
		// Only two roles are left after the lab role is deleted.
		assertEquals(2, controller.store.getAsJsonObject("roles").size());
		// Deleting the user took its id out of the seeded role's userIds.
		assertFalse(named("roles", "Applications Viewer").getAsJsonArray("userIds").iterator().hasNext());
		// One dashboard is left, so the copy made during setup is gone.
		assertEquals(1, controller.store.getAsJsonObject("dashboards").size());
	}

}
