/*
 * Copies a JDBC result set into memory. Each row becomes a Hashtable keyed by lower-cased column
 * name. advance or next then steps through the rows, and getInt reads from the current row.
 */
package com.lanvitec.util.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class QueryResult {

	private Vector rows;
	private final boolean exhausted = false;
	/**
	 * Maps each 1-based column index to its name as reported by the metadata.
	 */
	private Hashtable columnNames;
	private Enumeration rowIterator = null;
	private Hashtable currentRow = null;

	public boolean next() {
		return advance();
	}

	/**
	 * Creates the enumeration on the first call. After the last row it returns false and leaves
	 * currentRow unchanged.
	 */
	public boolean advance() {
		if (rowIterator == null) {
			rowIterator = rows.elements();
		}

		if (rowIterator.hasMoreElements()) {
			currentRow = (Hashtable) rowIterator.nextElement();
		} else {
			return false;
		}

		return true;
	}

	public void load(final ResultSet rs) throws SQLException {
		int i;
		final ResultSetMetaData rsmd = rs.getMetaData();
		int r = 0;

		while (rs.next()) {
			r = addRow();

			for (i = 1; i <= rsmd.getColumnCount(); i++) {
				final Object o = rs.getObject(rsmd.getColumnName(i));

				columnNames.put(new Integer(i), rsmd.getColumnName(i));

				if (o == null) {
					// Hashtable cannot hold a null value, so SQL NULL is stored as an empty
					// string.
					setValue(r, rsmd.getColumnName(i), "");
				} else {
					setValue(r, rsmd.getColumnName(i), o);
				}
			}
		}
	}

	public synchronized int addRow() {
		rows.add(new Hashtable());
		// Returns the new size, which is the new row's 1-based number. setValue subtracts 1, so
		// the first row added is row 1 at index 0.
		return rows.size();
	}

	public void setValue(final int row, final String column, final Object value) {
		Hashtable rowValues = (Hashtable) rows.get(row - 1);

		if (rowValues == null) {
			rowValues = new Hashtable();
		}
		// Keys are lower-cased here and in getInt, so a column name matches in any case.
		rowValues.put(column.toLowerCase(), value);
		rows.set(row - 1, rowValues);
	}

	public int getInt(final String column) {
		final Object result = currentRow.get(column.toLowerCase());

		// An empty string here came from SQL NULL and reads as 0. Any other non-Number value
		// throws ClassCastException.
		if ("".equals(result)) {
			return 0;
		} else {
			return ((Number) result).intValue();
		}
	}

	public QueryResult() {
		// 11 is only the starting capacity of the row Vector. It grows as rows are added.
		this(11);
	}

	public QueryResult(final int size) {
		rows = new Vector(size);
		columnNames = new Hashtable();
	}

	public QueryResult(final ResultSet rs) throws SQLException {
		this(11);
		load(rs);
	}
}
