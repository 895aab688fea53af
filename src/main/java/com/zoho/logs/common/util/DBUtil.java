/*
 * Null-tolerant helpers that close JDBC statements, result sets and connections, logging close
 * failures instead of throwing them.
 */
package com.zoho.logs.common.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBUtil 
{
	private static final Logger LOGGER = Logger.getLogger(DBUtil.class.getName());
	public static void closeAllResources(Statement stat) throws Exception
	{
		try
		{
			if(stat == null)
			{
				return;
			}
			// The connection is fetched before the statement is closed, because JDBC drivers may
			// reject getConnection on a closed statement; a failure here propagates and nothing
			// gets closed.
			Connection conn = stat.getConnection();
			DBUtil.close(stat);
			DBUtil.close(conn);
		}
		catch(Exception e)
		{
			throw e;
		}
	}
	
	public static void close(Statement stat)
	{
		try 
		{
			if(stat == null)
			{
				return;
			}
			stat.close();
		}
		catch (Exception se) 
		{
			LOGGER.log(Level.SEVERE,"Exception occured while closing the statement" , se);
		}
	}
	
	public static void close(ResultSet rs)
	{
		try
		{
			if(rs == null)
			{
				return;
			}
			rs.close();
		}
		catch(Exception se)
		{
			LOGGER.log(Level.SEVERE,"Exception occured while closing the ResultSet" , se);
		}
	}
	
	public static void close(Connection con)
	{
		try 
		{
			if(con == null)
			{
				return;
			}
			con.close();
		}
		catch (Exception se) 
		{
			LOGGER.log(Level.SEVERE,"Exception occured while closing the Connection" , se);
		}
	}
	
	public static void close(ResultSet rs, Statement st,Connection con)
	{
		// Closes in reverse order of use, and each step swallows its own failure, so a failing
		// result set close still lets the statement and connection close.
		close(rs);
		close(st);
		close(con);
	}
}
