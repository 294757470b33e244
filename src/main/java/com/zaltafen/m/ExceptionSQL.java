/*
 * Checked exception that also stores its message as an error-level string, empty by default.
 */
package com.zaltafen.m;

public class ExceptionSQL extends Exception
{

	private String errorLevel="";
	
	public ExceptionSQL()
	{
		
	}
	
	public ExceptionSQL(String message)
	{
		super(message);
		errorLevel = message;
	}
	
	public String getSQLErrorLevel()
	{
		return errorLevel;
	}

}
