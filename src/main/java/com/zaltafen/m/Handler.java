/*
 * Serves one client connection: it polls the socket until the received text ends with the closing
 * Device tag or two seconds pass, then walks the XML with a StAX event reader. Device, Modul and
 * Part attributes and the latest text are kept in fields, and each closing Part hands them to
 * SQL_Handler.putValues. getValues for the device then forms the reply, and the finally block
 * appends any error level, sends one line and closes the database connection and the socket.
 */
package com.zaltafen.m;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.Socket;
import java.util.Iterator;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class Handler implements Runnable {
	private final Socket client;
	private long start = 0;
	private long work = 0;
	private String device = "";
	private String modul = "";
	private String sensor = "";
	private String type = "";
	private String value = "";
	private String errorLevel = "";
	private String db_ret = "";
	private String nachricht = "";
	private boolean disconnect = false;

	// Constructor
	public Handler(Socket client) {
		this.client = client;
	}

	// Interface Method from Runnable
	public void run() {

		StringBuffer sb = new StringBuffer();
		PrintWriter out = null;
		SQL_Handler sqlh = null;
		

		// Timer falls bei der Uebertragung Probleme auftreten
		// z.B. ich lese nichts bzw. es kommt nichts.
		start = System.currentTimeMillis();

		try {
			
			System.out.println();
			System.out.println("##########################################");
			System.out.println("running service, " + Thread.currentThread() );
			
			// OutputStream Verbindung zum Client
			out = new PrintWriter(client.getOutputStream(), true);

			// Opened before anything is read, so a failed connection sends the client only that
			// error level.
			sqlh = new SQL_Handler("localhost","3306","homeautomation","root","");

			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(client.getInputStream()));
			
			char[] buffer = new char[10240];
		    
			while (true) {
				// Reading only when ready() reports data keeps read from blocking, so the loop
				// keeps checking the clock.
				int anzahlZeichen = bufferedReader.ready() ? bufferedReader.read(buffer, 0, buffer.length) : 0;
				if (anzahlZeichen > 0) 
					nachricht += new String(buffer, 0, anzahlZeichen);
				
				
				// Ok oder Fehlerabbruch nach 2 Sekunden
				if( ( System.currentTimeMillis() - start)>2000){
					// After 2000 ms from start the loop gives up; a partial message is discarded
					// and the reply is just this level.
					errorLevel = "ErrorLevel 1000";
					disconnect = true;
					}
				
				// Completion is detected only by the suffix, so a trailing newline after the
				// closing tag keeps polling until the timeout.
				if (nachricht.endsWith("</Device>") || disconnect)
					break;

			}
			


			System.out.println();
			System.out.println("--------------------------------------------");
			System.out.println("Empfangen [ms] : " + (System.currentTimeMillis() - start));
			System.out.println("Nachricht: " + nachricht);
			work = System.currentTimeMillis();
			
			
			
			

			if (!disconnect) {

				XMLEventReader parser;
								
					StringReader reader = new StringReader(nachricht);

					XMLInputFactory factory = XMLInputFactory.newInstance();
					// Keine DTDs und externen Entities aus Netzwerkdaten verarbeiten
					factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
					factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

					parser = factory.createXMLEventReader(reader);

					
					while (parser.hasNext()) {
						XMLEvent event = parser.nextEvent();

						switch (event.getEventType()) {

						case XMLStreamConstants.START_ELEMENT:

							StartElement startElement = event.asStartElement();

							Iterator<Attribute> attributes = startElement.getAttributes();

							// Fields are overwritten, not reset, so each Part is stored with the
							// most recently seen Device name and Modul name and typ.
							while (attributes.hasNext()) {
								Attribute attribute = attributes.next();

								if (("Device".equals(startElement.getName().toString()))
										&& ("name".equals(attribute.getName().toString()))) {
									device = attribute.getValue();
								}

								if (("Modul".equals(startElement.getName().toString()))
										&& ("name".equals(attribute.getName().toString()))) {
									modul = attribute.getValue();
								}

								if (("Modul".equals(startElement.getName().toString()))
										&& ("typ".equals(attribute.getName().toString()))) {
									type = attribute.getValue();
								}

								if (("Part".equals(startElement.getName().toString()))
										&& ("name".equals(attribute.getName().toString()))) {
									sensor = attribute.getValue();
								}

							}

							break;

						case XMLStreamConstants.CHARACTERS:

							// hole characters, also data die zwischen Tags steht
							Characters characters = event.asCharacters();
							if (!characters.isWhiteSpace()) {
								// Whitespace-only text is ignored, so indentation between tags
								// does not overwrite the reading; a Part without text reuses the
								// previous value.
								value = characters.getData();
							}
							break;

						case XMLStreamConstants.END_ELEMENT:

							// Wenn ein Part-Knoten zu Ende ist, dann Update-Test auf Datenbank starten
							if (("Part".equals(event.asEndElement().getName().toString())) && (device != "")) {
								// Parts seen before any Device name attribute are not stored; a
								// failure in putValues aborts the whole parse via ExceptionSQL.
								sqlh.putValues(device, modul, type, sensor, value);

							}
							break;

						case XMLStreamConstants.END_DOCUMENT:

							parser.close();
							break;

						}

					}

					// Reads back the stored readings for the same device, whose formatted string
					// becomes the reply body.
					db_ret = sqlh.getValues(device);
					System.out.println("Ret: " + db_ret);
					if (db_ret != "")
						sb.append(db_ret);
					
					System.out.println("Verarbeitet [ms] : " + (System.currentTimeMillis() - work));

			}
		} catch (ExceptionSQL ex) {
			System.out.println(ex);
			// The level names the SQL_Handler step that failed, since SQL_Handler sets it before
			// each step.
			errorLevel = ex.getSQLErrorLevel();
		} catch (IOException ioex) {
			System.out.println("IOException, Handler-run");
			errorLevel = "ErrorLevel: 1001";
		} catch (Exception ex) {
			System.out.println(ex);
			errorLevel = "ErrorLevel: 1002";
		} finally {

			// Fehler durch IO,...
			if (errorLevel != "")
			{
				System.out.println(errorLevel);
				sb.append(errorLevel);
			}

			// println on the auto-flushing writer sends the reply as one line before the socket is
			// closed.
			out.println(sb);

			try {
				if (sqlh != null)
					sqlh.closeConnection();
			} catch (ExceptionSQL msae) {
				System.out.println(msae.getSQLErrorLevel());
			}

			if (client.isClosed() == false) {
				System.out.println("****** Handler:Client close");
				System.out.println();
				System.out.println("##########################################");
				try {
					// Set before close so a failed close prints this level; the client has already
					// received its reply.
					errorLevel = "ErrorLevel 1003";
					client.close();
					System.out.println("Ges.: [ms] : " + (System.currentTimeMillis() - start));
				} catch (IOException ioex) {
					System.out.println(errorLevel);
				}
			}

		}

	}
}
