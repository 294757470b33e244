package com.zaltafen.m;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;

public class NetworkService implements Runnable {
	private final ServerSocket serverSocket;
	private final ExecutorService pool;

	public NetworkService(ExecutorService pool, ServerSocket serverSocket) {
		this.serverSocket = serverSocket;
		this.pool = pool;
	}

	// Nimmt jeden Client an und uebergibt ihn einem Handler im Pool,
	// bis der ServerSocket geschlossen wird (Strg+C)
	public void run() {
		try {
			// Only an IOException from accept, such as after the socket is closed, ends this loop;
			// the pool is never shut down here.
			while (true)
				pool.execute(new Handler(serverSocket.accept()));
		} catch (IOException ex) {
			System.out.println("--- Ende NetworkService-run");
		}
	}
}
