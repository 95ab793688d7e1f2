/*
 * Copies a cursor's rows into memory as lists of values converted by SQLite column type. The
 * column-name map is registered in a static map under a rotating mapping id, and each
 * NResultSetRow resolves names through that map. Ids wrap at MAPPING_ID_MAX, so a later result set
 * replaces an earlier entry. Rows already built keep the map they captured.
 */
package com.landavik;

import android.database.Cursor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NResultSet {

	private static final Map<Integer, Map<String, Integer>> colTypeMap = new HashMap<Integer, Map<String, Integer>>();

	private static int mappingId = -1;

	public static final Map<Integer, Map<String, Integer>> colNameMap = new HashMap<Integer, Map<String, Integer>>();

	public static final int MAPPING_ID_MAX = 1000;

	private List<NResultSetRow> rows;
	private Cursor cursor;
	
	private int rowCount;

	private Map<String, Integer> colTypes = new HashMap<>(10); // not used for now

	private Map<String, Integer> colNames = new HashMap<>(10);
	
	public NResultSet(Cursor resultSet) {
		this.cursor = resultSet;
		// The id counts up from -1 to 0, 1, … 999, then back to 0.
		mappingId = ++mappingId % MAPPING_ID_MAX;
		this.rowCount = resultSet.getCount();
		this.rows = new ArrayList<NResultSetRow>(this.rowCount);
		this.cursorToRsModel(resultSet);
	}

	private void cursorToRsModel(Cursor resultSet) {
		boolean firstRow = true;
		int colsCount = cursor.getColumnCount();
		// Registered before any row is built, because the NResultSetRow constructor looks its map
		// up by mapping id.
		colTypeMap.put(mappingId, this.colTypes);
		colNameMap.put(mappingId, this.colNames);
		while (resultSet.moveToNext()) {
			// Names are read once, on the first row. An empty cursor leaves colNames empty, so
			// getColumnCount returns 0.
			if (firstRow) {
				for (int i = 0; i < colsCount; i++) {
					String colName = cursor.getColumnName(i);
					this.colNames.put(colName, i);
					this.colTypes.put(colName, cursor.getType(i));
				}
				firstRow = false;
			}
			List<Object> rowLst = new ArrayList<Object>(colsCount); 
			for (int i = 0; i < colsCount; i++) {
				int type = cursor.getType(i);
				Object val;
				if (type == Cursor.FIELD_TYPE_INTEGER) {
					val = resultSet.getLong(i);
				}
				else if (type == Cursor.FIELD_TYPE_FLOAT) {
		            	val = new BigDecimal(resultSet.getString(i));
				}
				else if (type == Cursor.FIELD_TYPE_BLOB) {
		            	val = resultSet.getBlob(i);
		        }
				else {
					// TEXT and NULL columns take this branch.
					val = resultSet.getString(i);
				}
				rowLst.add(val);
			}
			this.rows.add(new NResultSetRow(rowLst, mappingId));
		}
	}
	
	public Object getValue(int row, String col) {
		return this.rows.get(row).getValue(col);
	}
	
	public Object getValue(int row, int col) {
		return this.rows.get(row).getValue(col);
	}
	
	/**
	 * The count is taken from getCount at construction.
	 */
	public int getRowCount() {
		return this.rowCount;
	}
	
	public List<NResultSetRow> getRows() {
		return this.rows;
	}
	
	public int getColumnCount() {
		return this.colNames.size();
	}
	
	public Set<String> getColumnNames() {
		return this.colNames.keySet();
	}
	
}
