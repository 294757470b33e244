/*
 * Holds one JDBC connection to a MySQL database, opened by either constructor, used by putValues
 * and getValues, and released by closeConnection. Before each step that can fail, errorLevel is
 * set to that step's code, so any exception is rethrown as ExceptionSQL carrying the code of the
 * failing step instead of the original cause.
 */
package com.zaltafen.m;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SQL_Handler {
    private Statement query = null;
    private Connection conn = null;
    private ResultSet rs = null;
    private String errorLevel="";


    //Verbindung mit den Standardwerten der Datenbank 
    public SQL_Handler() throws ExceptionSQL
    {
    	try
    	{
    		String dbServer="localhost";
    		String dbPort="3306";
    		String dbName="homeautomation";
    		String dbUser="root";
    		String dbPassword="";
    		
	    	// JDBC laden
			errorLevel = "ErrorLevel 2000";
			// Loading the driver class by name makes a missing MySQL driver fail here, with this
			// step's code.
			Class.forName("com.mysql.jdbc.Driver");
			
			
			// Verbindung zur Datenbank aufbauen
			errorLevel = "ErrorLevel 2001";
			conn = DriverManager.getConnection("jdbc:mysql://"+dbServer+":"+dbPort+"/"+dbName, dbUser, dbPassword);
			
			// Einen Anweisungs-(Statement) Objekt erstellen
			errorLevel = "ErrorLevel 2002";
			query = conn.createStatement();
    	}
        catch (Exception ex) {throw new ExceptionSQL(errorLevel);}
    }

    //Verbindung mit den übergebenen Werten der Datenbank 
    public SQL_Handler(String dbServer, String dbPort, String dbName, String dbUser, String dbPassword) throws ExceptionSQL
    {
    	try
    	{
	    	// JDBC laden
			errorLevel = "ErrorLevel 2100";
			Class.forName("com.mysql.jdbc.Driver");
			
			
			// Verbindung zur Datenbank aufbauen
			errorLevel = "ErrorLevel 2101";
			conn = DriverManager.getConnection("jdbc:mysql://"+dbServer+":"+dbPort+"/"+dbName, dbUser, dbPassword);
			
			// Einen Anweisungs-(Statement) Objekt erstellen
			errorLevel = "ErrorLevel 2102";
			query = conn.createStatement();
			
    	}
        catch (Exception ex) {throw new ExceptionSQL(errorLevel);}
    }
    
    
    public boolean putValues(String device, String module, String type, String sensor, String value) throws ExceptionSQL
    {
    	boolean ret = false;
    	String sql="";
    	errorLevel = "ErrorLevel 2200";
    	// Without a connection no query runs, nothing is thrown and false is returned.
    	if (conn != null) {
			try {
					errorLevel = "ErrorLevel 2201";
					// Storing is done by a database function putValues called through a SELECT;
					// its row is not read, so true only means the query ran.
					sql = "select putValues(?,?,?,?,?)"
												+ " putval from dual;";
					PreparedStatement stmt = conn.prepareStatement(sql);
					stmt.setString(1, device);
					stmt.setString(2, module);
					stmt.setString(3, type);
					stmt.setString(4, sensor);
					stmt.setString(5, value);
											
					errorLevel = "ErrorLevel 2202";
					rs = stmt.executeQuery();
					
					ret = true;
		
				//Ueber Exceptionhandling
				} catch (Exception ex) {throw new ExceptionSQL(errorLevel);} 
    	}
    	return ret;
    }
    
    public String getValues(String device) throws ExceptionSQL
	{
    	
		String ret = "";
		String sql = "";
		errorLevel = "ErrorLevel 2300";
		
		if (conn != null) {
			try 
				{
				
				errorLevel = "ErrorLevel 2301";
				// Selects the rounded readings of the device with matching devno, limited to
				// sensor types described 'do', ordered by module then sensor id so rows of one
				// module are adjacent.
				sql = "select moddesc, round(reareading,0) as wert from devices"
						+ " inner join modules on moddevid = devid"
					  	+ " inner join sensors on senmodid = modid"
					  	+ " inner join sensortypes on senstyid = styid"
					  	+ " inner join readings on reasenid = senid"
					  	+ " where devno = ? "
					  	+ "and stysdesc = 'do'"			
					  	+ "order by "
					  	+ "moddesc,"				
					  	+ "senid;";
				PreparedStatement stmt = conn.prepareStatement(sql);
				stmt.setString(1, device);
					  
				errorLevel = "ErrorLevel 2302";
				rs =  stmt.executeQuery();
				String modul="";
				
				errorLevel = "ErrorLevel 2303";
				while (rs.next()) 
					{
					// The module description is appended once at the start of each run of equal
					// moddesc, followed by its values with no separator; e.g. rows A/1, A/0, B/1
					// yield A10B1.
					if(modul.equals(rs.getString("moddesc")) == false)
					{
						//Bei neuem Modul zuerst die Modulbezeichnung anhaengen
						ret += (rs.getString("moddesc"));
						modul = rs.getString("moddesc");
					}
					//Wert anhaengen
					ret += (rs.getString("wert"));
					}
							
				} 
			catch(Exception e) {throw  new ExceptionSQL(errorLevel);} 
    		}
		
		// Empty when there is no connection or no matching rows.
		return ret;
    
		
	}
    


    public void closeConnection() throws ExceptionSQL
	{
    	// The statement is closed before the connection; if closing it fails, the exception leaves
    	// before the connection is closed.
    	if (query != null) {
			try { errorLevel = "ErrorLevel 2400";query.close();} catch (SQLException msqle) {throw new ExceptionSQL(errorLevel);}
    	}
    	if (conn != null) {
    		try 		{errorLevel = "ErrorLevel 2401";conn.close();} catch (Exception sqle)    {throw new ExceptionSQL(errorLevel);}
    	}
	}
	
}
