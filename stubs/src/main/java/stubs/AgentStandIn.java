/*
 * STAND-IN, not the real agent: a plain replacement for the DB agent, machine agent and Java agent
 * downloads, which are outside programs. Packed as db-agent.jar, machineagent.jar or javaagent.jar
 * (see the README), it writes the system properties it was started with to agent-started.properties
 * in its working folder, and ends.
 */
package stubs;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

public class AgentStandIn {

	public static final String STARTED_FILE = "agent-started.properties";

	public static void main(String[] args) throws Exception {
		Properties started = new Properties();
		for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if (arg.startsWith("-D")) {
				String name = arg.substring(2).split("=", 2)[0];
				started.setProperty(name, System.getProperty(name, ""));
			}
		}
		started.setProperty("agent.command", System.getProperty("sun.java.command", ""));
		// Written under another name first, so a reader never sees a half-written file.
		try (OutputStream out = new FileOutputStream(STARTED_FILE + ".tmp")) {
			started.store(out, "system properties the agent stand-in was started with");
		}
		Files.move(Paths.get(STARTED_FILE + ".tmp"), Paths.get(STARTED_FILE), StandardCopyOption.ATOMIC_MOVE);
		System.out.println("[agent stand-in] started with " + started);
	}

}
