package com.zaltafen.m;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class REC_Server {
/**
 * main returns after starting the service thread. The JVM keeps running because that thread is not
 * a daemon.
 */
public static void main(String[] args) throws IOException {
		
		int port = 11111;
		ServerSocket serverSocket;
		ExecutorService pool;
		String zusatz="";
		String poolType = "C";
		
		// Any first argument other than "c" (any case) selects the fixed pool of four threads.
		if(args.length>0) poolType = args[0].toUpperCase();
		
		//Threadpooling-Typ wählen
		if("C".equals(poolType)) 	
		{	
			//CachedTheadPool, anfangs keine Threads, bei bedarf starten, bei 60 Sek. Inaktiv beenden
			pool =Executors.newCachedThreadPool();
			zusatz = "CachedThreadPool";
		}
		else
		{	//fester Threadpool mit festgelegter poolSize
			int poolSize = 4;
						
			pool =Executors.newFixedThreadPool(poolSize);
			zusatz = "poolsize="+poolSize;
			
		}
		
		
		//öffnet Socket dauerhaft, bis Beendigungs-Hook aufgerufen wird
		serverSocket = new ServerSocket(port); 

		
		//erzeugt neuen Dienst Thread
		Thread t1 = new Thread(new NetworkService(pool,serverSocket));

		System.out.println( "Start NetworkService(Multiplikation)" + ", " + zusatz +
				            ", Thread: " + Thread.currentThread() );
		
		
		//startet den Thread
		t1.start();
		
		
		//Hook um Strg+C abzufangen!
		Runtime.getRuntime().addShutdownHook(new Thread()
			{public void run() 
				{System.out.println( "Strg+C, pool.shutdown" );
				// shutdown() refuses new tasks. Running handlers get up to 4 seconds before the
				// server socket is closed.
				pool.shutdown(); try {
					pool.awaitTermination(4, TimeUnit.SECONDS);
					if (serverSocket.isClosed() == false) { 
						System.out.println( "ServerSocket close" );
						serverSocket.close();}
					}
				catch (IOException|InterruptedException e) {
					//Not necessary!
					}
				}
			});
	}
}
