/*
 * Holds one row's values and resolves column names through the map that NResultSet registered
 * under its mapping id, captured at construction.
 */
package com.landavik;

import java.util.List;
import java.util.Map;

public class NResultSetRow {
	
	private List<Object> row;
	
	private Integer mappingId;
	
	private Map<String, Integer> colNames;

	public NResultSetRow(List row, Integer mappingId) {
		this.row = row;
		this.mappingId = mappingId;
		this.colNames = NResultSet.colNameMap.get(mappingId);
	}
	
	public Object getValue(String col) {
		// An unknown column name gives a null index, and unboxing it throws NullPointerException.
		return this.row.get(this.colNames.get(col));
	}
	
	public Object getValue(int col) {
		return this.row.get(col);
	}
	
	public List<Object> toList() {
		return this.row;
	}
	
	public int getColumnCount() {
		return this.colNames.size();
	}


}
