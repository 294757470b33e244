/*
 * Runs a NetworkService on a free port in a background thread with a cached pool, sends XML device
 * reports over plain sockets and checks each one-line reply, reading the stored values back from a
 * local MySQL database over JDBC. The static fields are set once in start and shared by all tests.
 * Device names carry System.nanoTime so each run writes fresh rows.
 */
package com.zaltafen.m;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NetworkServiceTest {
	private static final String REPORT = "<Device name=\"%s\"><Modul name=\"temp\" typ=\"ai\"><Part name=\"t1\">%s</Part></Modul>"
			+ "<Modul name=\"R\" typ=\"do\"><Part name=\"r1\">%s</Part><Part name=\"r2\">%s</Part></Modul></Device>";
	private static ExecutorService pool;
	private static ServerSocket serverSocket;
	private static Connection db;

	@BeforeAll
	static void start() throws Exception {
		pool = Executors.newCachedThreadPool();
		// Port 0 lets the system pick a free port, and send reads it back with getLocalPort.
		serverSocket = new ServerSocket(0);
		new Thread(new NetworkService(pool, serverSocket)).start();
		db = DriverManager.getConnection("jdbc:mysql://localhost:3306/homeautomation", "root", "");
	}

	@AfterAll
	static void stop() throws Exception {
		// Closing the socket makes accept throw IOException, which ends the accept loop in
		// NetworkService.run.
		serverSocket.close();
		pool.shutdown();
		db.close();
	}

	// sendet die Nachricht, laesst die Verbindung offen und liest die Antwort
	private static String send(String nachricht) throws IOException {
		try (Socket device = new Socket("localhost", serverSocket.getLocalPort())) {
			// With this 5 second timeout, readLine throws instead of hanging when no reply comes.
			device.setSoTimeout(5000);
			device.getOutputStream().write(nachricht.getBytes());
			// Only the first line counts; an expected "" means the server sent an empty line,
			// since readLine returns null at end of stream.
			return new BufferedReader(new InputStreamReader(device.getInputStream())).readLine();
		}
	}

	private static String readings(String device) throws Exception {
		// Joins all readings of the device in senid order, separated by spaces, e.g. "21.60 1.00
		// 0.00" for t1, r1, r2.
		ResultSet rs = db.createStatement().executeQuery("select group_concat(reareading order by senid separator ' ')"
				+ " from devices join modules on moddevid = devid join sensors on senmodid = modid"
				+ " join readings on reasenid = senid where devno = '" + device + "'");
		rs.next();
		return rs.getString(1);
	}

	@Test
	void deviceReportStoresPartsAndRepliesStoredOutputs() throws Exception {
		String device = "D" + System.nanoTime();
		// The reply is the do module name followed by its stored values, here R, 1 and 0.
		assertEquals("R10", send(String.format(REPORT, device, "21.6", "1", "0")));
		assertEquals("21.60 1.00 0.00", readings(device));

		// ai wird ersetzt, die gespeicherten do-Werte bleiben und kommen zurueck
		assertEquals("R10", send(String.format(REPORT, device, "22.4", "0", "1")));
		assertEquals("22.40 1.00 0.00", readings(device));
		// Sets the stored r2 to 1 directly, so the reply R11 to a report with r1=0 and r2=0 shows
		// the outputs come from the database.
		db.createStatement().executeUpdate("update readings join sensors on reasenid = senid join modules on senmodid = modid"
				+ " join devices on moddevid = devid set reareading = 1 where devno = '" + device + "' and sendesc = 'r2'");
		assertEquals("R11", send(String.format(REPORT, device, "22.4", "0", "0")));

		// A device with only an ai module gets an empty reply line.
		assertEquals("", send("<Device name=\"E" + System.nanoTime()
				+ "\"><Modul name=\"temp\" typ=\"ai\"><Part name=\"t1\">20</Part></Modul></Device>"));
	}

	@Test
	void malformedMessageGetsErrorLevel1002() throws Exception {
		assertEquals("ErrorLevel: 1002", send("<Device name=\"D1\"><Modul name=\"R\" typ=\"do\"><Part name=\"r1\">1</Modul></Device>"));
	}

	@Test
	void stalledDeviceGetsErrorLevel1000() throws Exception {
		// The message stops inside a tag and is never finished.
		assertEquals("ErrorLevel 1000", send("<Device name=\"D1\"><Modul"));
	}
}
