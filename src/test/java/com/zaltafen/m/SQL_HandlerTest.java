/*
 * Calls SQL_Handler directly: getValues returns only do modules, sorted by module name, each as
 * its name followed by its part values.
 */
package com.zaltafen.m;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class SQL_HandlerTest {

	@Test
	void defaultConnectionStoresAndReadsOutputsPerModule() throws Exception {
		String device = "S" + System.nanoTime();
		SQL_Handler sqlh = new SQL_Handler();
		sqlh.putValues(device, "B", "do", "b1", "0");
		sqlh.putValues(device, "A", "do", "a1", "1");
		sqlh.putValues(device, "B", "do", "b2", "1");
		sqlh.putValues(device, "T", "ai", "t1", "5");
		// A1, then B with b1=0 and b2=1; T is ai and left out.
		assertEquals("A1B01", sqlh.getValues(device));
		sqlh.closeConnection();
	}

	@Test
	void unreachableDatabaseGivesErrorLevel2101() throws Exception {
		int port;
		// The port is bound and released at once, so nothing is listening on it when the handler
		// connects.
		try (ServerSocket frei = new ServerSocket(0)) {
			port = frei.getLocalPort();
		}
		ExceptionSQL ex = assertThrows(ExceptionSQL.class,
				() -> new SQL_Handler("localhost", "" + port, "homeautomation", "root", ""));
		assertEquals("ErrorLevel 2101", ex.getSQLErrorLevel());
	}
}
