package com.appdynamics.cloud.modern;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.AgentStandIn;

/**
 * Test helper: a lab folder holding the shipped example (paths pointed into the folder), the agent
 * zips made from the agent stand-in, and runs of the program's start in its own JVM.
 */
class Lab {

	/**
	 * Resolved against the working folder, so tests must run from the module folder.
	 */
	static final Path EXAMPLE = Paths.get("example").toAbsolutePath();

	final Path dir;
	final int controllerPort = freePort();
	final int vaultPort = freePort();
	final int cloudPort = freePort();
	String output;

	Lab() throws Exception {
		dir = Files.createTempDirectory("lab");
		Files.createDirectories(dir.resolve("dist"));
		for (String agent : new String[] {"db-agent", "machineagent", "javaagent"}) {
			makeAgentZip(agent);
		}
		copy(EXAMPLE.resolve("setup.yaml"));
		copy(EXAMPLE.resolve("controller.yaml"));
		copy(Paths.get("../stubs/vault-secrets.json"));
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Copies a shipped file into the lab with /tmp/lab, the example folder and the ports pointed here. */
	private void copy(Path source) throws Exception {
		String text = new String(Files.readAllBytes(source), StandardCharsets.UTF_8)
				.replace("/tmp/lab", dir.toString())
				.replace("001_modern/example/", EXAMPLE + "/")
				.replace("8090", "" + controllerPort)
				.replace("8200", "" + vaultPort)
				.replace("8300", "" + cloudPort);
		write(source.getFileName().toString(), text);
	}

	void write(String name, String text) throws Exception {
		Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
	}

	String read(String name) throws Exception {
		return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
	}

	/** Runs the start with these system properties and returns its exit status. */
	int run(String... props) throws Exception {
		List<String> cmd = new ArrayList<String>();
		// The child uses the same java binary and class path as the test, so it sees the stubs and
		// test classes.
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		// The properties go before the main class name, so they become system properties, not
		// program arguments.
		cmd.addAll(Arrays.asList(props));
		cmd.add(ADWorkshopUtils.class.getName());
		Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Output is read to the end before waiting. Otherwise a child that fills its pipe would
		// block, and readAllBytes returns only once the child closes its output.
		output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor(120, TimeUnit.SECONDS);
		System.out.println(output);
		// exitValue throws IllegalThreadStateException if the child is still running after the
		// 120-second wait.
		return process.exitValue();
	}

	/** A setup run of the lab's setup file with the controller settings file. */
	int runSetup() throws Exception {
		return run("-DworkshopUtilsConf=" + dir.resolve("setup.yaml"), "-DcontrollerConf=" + dir.resolve("controller.yaml"), "-DlabUserKey=lab1");
	}

	/** The properties an agent stand-in was started with, waiting for it to write them. */
	Properties agentStarted(String agentFolder) throws Exception {
		File started = dir.resolve(agentFolder).resolve(AgentStandIn.STARTED_FILE).toFile();
		// This polls for up to 100 × 100 ms = 10 s. If the file never appears, newInputStream
		// throws NoSuchFileException.
		for (int i = 0; i < 100 && !started.isFile(); i++) {
			Thread.sleep(100);
		}
		Properties props = new Properties();
		try (InputStream in = Files.newInputStream(started.toPath())) {
			props.load(in);
		}
		return props;
	}

	private void makeAgentZip(String agent) throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, AgentStandIn.class.getName());
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("dist").resolve(agent + ".zip")))) {
			zip.putNextEntry(new ZipEntry(agent + ".jar"));
			// The jar stream is finished, not closed: closing it would also close the zip, whose
			// entry is still open.
			JarOutputStream jar = new JarOutputStream(zip, manifest);
			jar.putNextEntry(new JarEntry("stubs/AgentStandIn.class"));
			// The class bytes are stored under their package path so the Main-Class entry
			// resolves.
			jar.write(AgentStandIn.class.getResourceAsStream("AgentStandIn.class").readAllBytes());
			jar.finish();
			zip.closeEntry();
		}
	}

}
