/*
 * Starts REC_Server in a separate JVM with this classpath and the argument F, waits for its
 * startup line, checks that a device without modules gets an empty reply on port 11111, then sends
 * SIGTERM and checks the shutdown messages.
 */
package com.zaltafen.m;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class REC_ServerTest {

	@Test
	void startsAnswersAndShutsDownOnSigterm() throws Exception {
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "com.zaltafen.m.REC_Server", "F").redirectErrorStream(true).start();
		// Stderr is merged into stdout, so the wait loop below and the final check see all output.
		BufferedReader console = new BufferedReader(new InputStreamReader(server.getInputStream()));
		while (!console.readLine().startsWith("Start NetworkService"));

		try (Socket device = new Socket("localhost", 11111)) {
			device.setSoTimeout(5000);
			device.getOutputStream().write("<Device name=\"S1\"></Device>".getBytes());
			assertEquals("", new BufferedReader(new InputStreamReader(device.getInputStream())).readLine());
		}

		server.toHandle().destroy(); // wie Strg+C: SIGTERM, die Ausgabe bleibt lesbar
		assertTrue(server.waitFor(10, TimeUnit.SECONDS));
		// lines() reads until the stream ends, which happens once the process has exited.
		String out = console.lines().collect(Collectors.joining("\n"));
		assertTrue(out.contains("Strg+C, pool.shutdown") && out.contains("ServerSocket close"), out);
	}
}
