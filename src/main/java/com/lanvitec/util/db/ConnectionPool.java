/*
 * Keeps one Pool of JDBC connections per database URL. getConnection takes a connection from the
 * named pool and release hands it back. prepare borrows a connection only for as long as it takes
 * to prepare a statement. query and update run a statement and always close it afterwards.
 */
package com.lanvitec.util.db;

import com.lanvitec.util.BlockingQueue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

public class ConnectionPool {

	/**
	 * Maps each URL string, the same string callers pass as the pool name, to its Pool.
	 */
	protected Hashtable pools = new Hashtable();
	protected boolean enabled = true;

	public void addPool(final String driver, final String url, final String user, final String pass) throws Exception {
		// Adding a URL a second time is ignored, so the first driver and credentials given for
		// that URL stay in use.
		if (pools.get(url) == null) {
			pools.put(url, new Pool(driver, url, user, pass));
		}
	}

	/**
	 * Holds idle connections in a BlockingQueue and counts how many it has opened, limited by
	 * maxConnections.
	 */
	class Pool {

		protected int maxConnections;
		protected BlockingQueue pool;
		protected int openCount;
		protected String driverClass;
		protected String url;
		protected String user;
		protected String password;

		Pool(final String className, final String dbUrl, final String dbUser, final String dbPassword) throws Exception {
			driverClass = className;
			url = dbUrl;
			user = dbUser;
			password = dbPassword;

			if (System.getProperty("groopz.maxdbconnections") != null) {
				try {
					maxConnections = Integer.parseInt(System.getProperty("groopz.maxdbconnections"));
				} catch (final NumberFormatException nfe) {
					// The assignment inside the message sets the fallback of 10 when the property
					// is set but is not a number.
					System.err.println("Error: Unable to parse groopz.maxdbconnections, defaulting to " + (maxConnections = 10));
				}
			} else {
				maxConnections = 10;
			}

			pool = new BlockingQueue();
			Class.forName(className);

			// One connection is opened at once, so a bad driver class or URL makes addPool throw
			// rather than a later getConnection.
			pool.enqueue(DriverManager.getConnection(dbUrl, dbUser, dbPassword));
			openCount++;
		}

		public void returnConnection(final Connection c) {
			pool.enqueue(c);
		}

		/**
		 * Loops until it has an open connection. An open failure, a closed or untestable pooled
		 * connection, or an interrupt each leave c null and try again.
		 */
		public synchronized Connection takeConnection() throws Exception {
			Connection c = null;

			while (c == null) {
				try {
					// A new connection is opened only when none is idle and the limit is not
					// reached. Otherwise dequeue blocks until release returns one.
					// returnConnection is not synchronized on the Pool, so it can still run while
					// this method holds that lock.
					if (pool.isEmpty() && openCount < maxConnections) {
						try {
							c = DriverManager.getConnection(url, user, password);
							openCount++;
						} catch (final SQLException se) {
							c = null;

							System.err.println("Error opening connection to SQL database: " + se.getMessage());
						}
					} else {
						c = (Connection) pool.dequeue();

						try {
							// a closed connection no longer counts against the limit
							if (c.isClosed()) {
								c = null;

								// For example, with a limit of 10 and 10 open, finding one closed
								// drops the count to 9, so the next pass may open a new one.
								openCount--;
							}
						} catch (final SQLException se) {
							c = null;

							System.err.println("Error testing connection to SQL database: " + se.getMessage());
						}
					}
				} catch (final InterruptedException ie) {
					c = null;
				}
			}

			return c;
		}
	}

	/**
	 * The connection goes back to the pool in the finally block, whether or not preparing the
	 * statement throws.
	 */
	public PreparedStatement prepare(final String query, final String pool) throws Exception {
		PreparedStatement result = null;

		final Connection c = getConnection(pool);
		try {
			result = c.prepareStatement(query);
		} finally {
			release(c, pool);
		}

		return result;
	}

	/**
	 * QueryResult copies every row before the result set and statement are closed, so the returned
	 * object no longer needs either.
	 */
	public QueryResult query(final PreparedStatement prep, final String pool) throws Exception {
		try {
			final ResultSet rs = prep.executeQuery();
			try {
				return new QueryResult(rs);
			} finally {
				rs.close();
			}
		} finally {
			prep.close();
		}
	}

	public void update(final PreparedStatement prep, final String pool) throws Exception {
		try {
			prep.executeUpdate();
		} finally {
			prep.close();
		}
	}

	/**
	 * A name never passed to addPool yields null from the table and makes this throw
	 * NullPointerException. getConnection behaves the same way.
	 */
	public void release(final Connection c, final String pool) {
		((Pool) pools.get(pool)).returnConnection(c);
	}

	public Connection getConnection(final String pool) throws Exception {
		return ((Pool) pools.get(pool)).takeConnection();
	}
}
