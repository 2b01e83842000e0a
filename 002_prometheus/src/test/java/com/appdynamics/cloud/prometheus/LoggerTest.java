/*
 * Checks the lines Logger prints to System.out by capturing them.
 */
package com.appdynamics.cloud.prometheus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class LoggerTest {

	/**
	 * Swaps System.out for a buffer and restores it in finally, even if logging throws. Platform
	 * line separators become \n, so the expected strings hold on every system.
	 */
	private static String capture(Runnable logging) {
		PrintStream original = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			logging.run();
		} finally {
			System.setOut(original);
		}
		return out.toString().replace(System.lineSeparator(), "\n");
	}

	@Test
	void linesCarryPrefixAndLevel() {
		// The name given to the constructor does not show in the lines.
		Logger logger = new Logger("Ignored");
		assertEquals("AppD-Prometheus-Service|INFO|started\nAppD-Prometheus-Service|ERROR|failed\n",
				capture(() -> { logger.info("started"); logger.error("failed", null); }));
	}

	@Test
	void debugOutputOnlyWhenEnabled() {
		assertEquals("", capture(() -> { Logger quiet = new Logger("x", false); quiet.debug("hidden"); quiet.carriageReturnDebug(); }));
		// When debug is enabled, carriageReturnDebug prints an empty line.
		assertEquals("AppD-Prometheus-Service|DEBUG|shown\n\n",
				capture(() -> { Logger loud = new Logger("x", true); loud.debug("shown"); loud.carriageReturnDebug(); }));
	}

}
