/*
 * Builds SQL SELECT and INSERT text from chained calls, joining the given strings and values as
 * they are, with no escaping. A select starts from select or selectAs and gains conditions through
 * where, and or or, each finished by a WhereBuilder comparison, plus joins, a group by and order
 * bys; getStatement then assembles them. The state field guards the chain: opening a condition
 * sets WHERE, the comparison sets RUNNABLE again, and while a condition is open the other builder
 * steps and the statement getters throw IllegalStateException. insert returns a ValueBuilder that
 * collects column and value pairs in insertion order.
 */
package com.landavik;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

//a version of {@link SQLiteQueryBuilder} that can actually be used...
public class SQLBuilder {
	/**
	 * Only this value gives descending order; any other direction is rendered with no keyword,
	 * which SQL reads as ascending.
	 */
	public static final int DESC = 0;
	private static final int ASC = 1;
	
	
	public enum StatementType {
		SELECT,INSERT;
	}
	public enum StatementState{
		RUNNABLE,WHERE;
	}
	
	
	/**
	 * Only where increments this, so a second where throws, while and and or need it to be at
	 * least one.
	 */
	public int whereCount = 0;

	public StatementType type;
	private StringBuilder nonRunnableSql;
	public StringBuilder basicStatement;
	private List<String> froms;
	public List<String> conditions = new ArrayList<String>();
	/**
	 * Holds the left side of the pending condition, with any AND or OR prefix, until WhereBuilder
	 * appends the operator and value; join also overwrites it, and error messages quote it.
	 */
	public String lastCondtionField;
	public List<String> orderBys = new ArrayList<String>();
	/**
	 * Runs parallel to orderBys: entry i is the direction for orderBys entry i.
	 */
	public List<Integer> orders = new ArrayList<Integer>();
	public String groupBys = null;
	public StatementState state;
	public List<String> joins = new ArrayList<String>();
	public Map<String, Object> colAndValues = new LinkedHashMap<String, Object>();
	
	public static SQLBuilder select(String from, String fields) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");
		sb.append(fields);
		sb.append(" FROM ");
		sb.append(from);
		SQLBuilder b = new SQLBuilder();
		b.basicStatement = sb;
		b.state = StatementState.RUNNABLE;
		b.type = StatementType.SELECT;
		return b;
	}
	
  public static SQLBuilder select(String from) {
	  return select(from,"*");
  }
  
  
    /**
     * The alias comes right after the FROM table and before any join text, e.g. selectAs("Item",
     * "i", "*") gives "SELECT * FROM Item AS i".
     */
    public static SQLBuilder selectAs(String from, String as, String fields) {
    	SQLBuilder b = select(from,  fields);
    	b.basicStatement.append(" AS ");
    	b.basicStatement.append(as);
    	b.state = StatementState.RUNNABLE;
    	b.type = StatementType.SELECT;
    	return b;
    }
  
    
    public static ValueBuilder insert(String table) {
    	StringBuilder sb = new StringBuilder();
    	sb.append("INSERT INTO ");
    	sb.append(table);
    	sb.append(" (");
    	SQLBuilder b = new SQLBuilder();
    	b.basicStatement = sb;
    	b.state = StatementState.RUNNABLE;
    	b.type = StatementType.INSERT;
    	return new ValueBuilder(b);
    }
    
    private String getSelectStatement() {
    	StringBuilder sb = new StringBuilder();
		sb.append(basicStatement);
		// Joins always come right after the FROM part, whatever order they were added in relative
		// to conditions.
		for (String s : joins) {
			sb.append(s);
		}
		int i = 0;
		// Example: where("id").eq(5).and("name").like("'a%'") gives the conditions "id=5" and "AND
		// name LIKE 'a%'", rendered as " WHERE id=5 AND name LIKE 'a%'"; later conditions are
		// separated by a space because they carry their own AND or OR.
		for (String s : conditions) {
			if (i== 0) {
				sb.append(" WHERE ");
			} else {
				sb.append(" ");
			}
			sb.append(s);
			i++;
		}
		if (groupBys != null) {
			sb.append(" GROUP BY ");
			sb.append(groupBys);
		}
		i = 0;
		for (String s : orderBys) {
			if (i==0) {
				sb.append(" ORDER BY ");
			} else {
				sb.append(", ");
			}
			// Example: orderBy("name", DESC) then orderBy("id") renders " ORDER BY name DESC ,
			// id".
			if (orders.get(i) == DESC) {
				sb.append(s+" DESC ");
			} else {
				sb.append(s);
			}
			
			i++;
		}
    	sb.append(";");
    	// The text is built before the check so that the exception message shows what was
    	// assembled so far.
    	if (this.state == StatementState.RUNNABLE) {
    		return sb.toString();
    	} else {
    		throw new IllegalStateException("incomplete statement: "+sb.toString());
    	}
    }
    
    private String getInsertStatement() {
    	StringBuilder sb = new StringBuilder();
    	sb.append(this.basicStatement);
    	
    	StringBuilder valSb = new StringBuilder("VALUES (");
    	int i = 0;
    	int numOfCols = this.colAndValues.size();
    	// Example: value("a", 1) then value("b", "'x'") on table T gives "INSERT INTO T (a, b)
    	// VALUES (1, 'x');"; the values list is closed only after the last column.
    	for (String col : colAndValues.keySet()) {
    		sb.append(col);
    		valSb.append(colAndValues.get(col));
    		i++;
    		if (i < numOfCols) {
    			sb.append(", ");
    			valSb.append(", ");
    		} else { //trailing commas are not tolerated in sqlite
    			valSb.append(");");
    		}
    	}
    	sb.append(") ");
    	sb.append(valSb);
    	if (this.state == StatementState.RUNNABLE) {
    		return sb.toString();
    	} else {
    		throw new IllegalStateException("incomplete statement: "+sb.toString());
    	}
    }
    
    
    
    
  public WhereBuilder where(String field) {
	  if (this.state == StatementState.RUNNABLE) {
		  if (this.whereCount <= 0) {
			  WhereBuilder w = new WhereBuilder();
			  w.sqlBuilder = this;
			  this.state = StatementState.WHERE;
			  this.lastCondtionField = field;
			  this.whereCount++;
			  return w;
		  } else {
			  throw new IllegalStateException("mutltiple where clasues not supported: "+this.lastCondtionField);
		  }
	  } else {
		  throw new IllegalStateException("incomplete condition: "+this.lastCondtionField);
	  }
  }
  public WhereBuilder and(String field) {
	  if (this.state == StatementState.RUNNABLE) {
		  if (this.whereCount >= 1) {
			  WhereBuilder w = new WhereBuilder();
			  w.sqlBuilder = this;
			  this.state = StatementState.WHERE;
			  this.lastCondtionField = "AND "+field;
			  return w;
		  } else {
			  throw new IllegalStateException("where clause is missing: "+this.lastCondtionField);
		  }
	  } else {
		  throw new IllegalStateException("incomplete condition: "+this.lastCondtionField);
	  }
  }
  public WhereBuilder or(String field) {
	  if (this.state == StatementState.RUNNABLE) {
		  if (this.whereCount >= 1) {
			  WhereBuilder w = new WhereBuilder();
			  w.sqlBuilder = this;
			  this.state = StatementState.WHERE;
			  this.lastCondtionField = "OR "+field;
			  return w;
		  } else {
			  throw new IllegalStateException("where clause is missing: "+this.lastCondtionField);
		  }
	  } else {
		  throw new IllegalStateException("incomplete condition: "+this.lastCondtionField);
	  }
  }
  
  public SQLBuilder orderBy(String orderBy,int dir) {
	  if (this.state == StatementState.RUNNABLE) {
		  this.orderBys.add(orderBy);
		  this.orders.add(dir);
		  this.state = StatementState.RUNNABLE;
	} else {
		throw new IllegalStateException("incomplete statement ");
	}
	  return this;
  }
  
  public SQLBuilder orderBy(String orderBy) {
	 this.orderBy(orderBy,ASC);
	return this;
  }
  
  public SQLBuilder groupBy(String groupBys) {
	  if (this.state == StatementState.RUNNABLE) {
		  // A later call replaces the earlier group by text instead of adding to it.
		  this.groupBys= groupBys;
		  this.state = StatementState.RUNNABLE;
	  } else {
		throw new IllegalStateException("incomplete statement ");
	}
	  return this;
  }
  
  public SQLBuilder join(String joinTable, String onField, String joinField) {
	  if (this.state == StatementState.RUNNABLE) {
			  this.state = StatementState.RUNNABLE;
			  // Renders " join <joinTable> AS <onField> ON <joinField>", so the second argument
			  // becomes the alias and the third is everything after ON.
			  this.lastCondtionField = " join "+joinTable+
			   " AS "+onField+" ON "+joinField;
			  this.joins.add(this.lastCondtionField);
	  } else {
		  throw new IllegalStateException("incomplete condition: "+this.lastCondtionField);
	  }
	  return this;
  }
  
  public String getStatement() {
	  // Any type other than SELECT, including an unset one, is rendered as an insert.
	  if (this.type == StatementType.SELECT) {
		  return this.getSelectStatement();
	  } else {
		  return this.getInsertStatement();
	  }
  }

  /**
   * Completes the condition started by where, and or or with a comparison. The value is appended
   * as given, so a string must already be quoted.
   */
  public static class WhereBuilder {
	  public SQLBuilder sqlBuilder;

	  private SQLBuilder compare(String operator, Object value) {
		  // The field and the operator are joined with no space, so eq(5) on "id" gives "id=5",
		  // while like supplies its own surrounding spaces.
		  sqlBuilder.conditions.add(sqlBuilder.lastCondtionField + operator + value);
		  sqlBuilder.state = StatementState.RUNNABLE;
		  return sqlBuilder;
	  }

	  public SQLBuilder eq(Object value) {
		  return compare("=", value);
	  }

	  public SQLBuilder lt(Object value) {
		  return compare("<", value);
	  }

	  public SQLBuilder gt(Object value) {
		  return compare(">", value);
	  }

	  public SQLBuilder like(Object value) {
		  return compare(" LIKE ", value);
	  }
  }

  /**
   * Collects the columns of an insert with their values, appended as given.
   */
  public static class ValueBuilder {
	  private final SQLBuilder sqlBuilder;

	  public ValueBuilder(SQLBuilder sqlBuilder) {
		  this.sqlBuilder = sqlBuilder;
	  }

	  public ValueBuilder value(String column, Object value) {
		  sqlBuilder.colAndValues.put(column, value);
		  return this;
	  }

	  public String getStatement() {
		  return sqlBuilder.getStatement();
	  }
  }
}
