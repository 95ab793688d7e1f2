/*
 * Maps Identifiable model objects to and from SQLite rows by reflection. It builds SELECT, DELETE,
 * INSERT and UPDATE text from the property map MdlSerDes returns and runs it on one shared
 * writable database. New instances are filled from cursor columns or from JSON. All state is
 * static: setup must run with a helper before getDB opens the database lazily, field arrays are
 * cached per class, and transactions are kept per thread id. createDBIfNotExist bootstraps the
 * schema by reading the version row of DBConf, or by importing an SQL file when that read fails
 * with an SQLiteException.
 */
package com.landavik;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.landavik.model.DBConf;
import com.landavik.model.Identifiable;
import com.cydetia.util.MdlSerDes;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * A simple layer over Android database provinding quasi-ORM like convenience
 * without using annotations.
 *
 */
public class NPersistence {

	private static Context context;
	private static SQLiteDatabase db;

	private static SQLiteHelper helper;

	/**
	 * Reflected field arrays per class, filled lazily by getAllFields and never cleared.
	 */
	private static Map<Class, Field[]> fieldsCache = new HashMap<>(100);


	private static final String TAG = NPersistence.class.getSimpleName();

	public static final String VERSION = "version";

	/**
	 * Keyed by the calling thread's id: a missing or inactive transaction is replaced by a new
	 * one, so each thread sees at most one live transaction. The method is synchronized on the
	 * class because the map is shared by all threads.
	 */
	public static synchronized NTransaction getTransaction() {
		long threadId = Thread.currentThread().getId();
		NTransaction transaction = transactions.get(threadId);
		if (transaction == null || !transaction.isActive()) {
			transaction = new NTransaction();
			transactions.put(threadId, transaction);
		}
		return transaction;
	}

	/**
	 * Must be called before getDB. The helper's context is also what importDB uses to read the SQL
	 * file.
	 */
	public static void setup(SQLiteHelper helperIn) {
		helper = helperIn;
		context = helper.getContext();
	}

	/**
	 * Opens the database on the first call and returns the same instance afterwards. A null
	 * context means setup was never called.
	 */
	public static SQLiteDatabase getDB() {
		if (db == null) {
			if (context == null) {
				throw new IllegalStateException("NPersistence not initialized");
			}
			db = helper.getWritableDatabase();
		}
		return db;
	}

	/**
	 * The table name is the lowercased simple class name and the id is appended as a literal. A
	 * null id throws NullPointerException at toString. Only the first mapped row is returned, or
	 * null when there are none, and the cursor is closed on both paths.
	 */
	public static <T extends Identifiable> T  find(Class<T> clazz, Long id) throws SQLException {
		StringBuilder sql = new StringBuilder("SELECT * FROM ");
		sql.append(NPersistence.getTableName(clazz.getSimpleName())).append(" WHERE id=").append(id.toString()).append(";");
		Cursor resultSet = getDB().rawQuery(sql.toString(), null);
		if (resultSet.getCount() > 0) {
			T retrieved = (T) cursorToObjList(resultSet, clazz).get(0); 
			resultSet.close();
			return retrieved;
		}
		resultSet.close();
		return null;
	}

	public static <T extends Identifiable> T  findById(T identifiable) throws SQLException {
		// Uses the runtime class of the argument, so a subclass instance is looked up in the
		// subclass's table.
		return (T) find(identifiable.getClass(), identifiable.getId());
	}

	public static <T extends Identifiable> T  find(T identifiable) throws SQLException {
		// Query by example: every non-null property becomes an equality condition, and at most one
		// row is fetched.
		String sql = NPersistence.getSqlSelectLimit(identifiable, 1);
		Cursor resultSet = getDB().rawQuery(sql, null);
		T retrieved = null;
		if (resultSet.getCount() > 0) {
			retrieved = (T) cursorToObjList(resultSet, identifiable.getClass()).get(0);
		}
		resultSet.close();
		return retrieved;
	}

	public static <T extends Identifiable> List<T> findAll(T identifiable) throws SQLException {
		String sql = getSqlSelect(identifiable);
		Cursor resultSet = NPersistence.getDB().rawQuery(sql, null);
		List<T> retrievedList = cursorToObjList(resultSet, identifiable.getClass());
		resultSet.close();
		return retrievedList;
	}
	
	/**
	 * The simple class name is used unchanged as the table name. SQLite matches table names
	 * case-insensitively, so this reaches the same table as the lowercased form.
	 */
	public static <T extends Identifiable> List<T> retrieveAll(Class<T> clazz) {
		String sql = "SELECT * FROM " + clazz.getSimpleName();
		Cursor resultSet = NPersistence.getDB().rawQuery(sql, null);
		List<T> retrieveList = cursorToObjList(resultSet, clazz);
		resultSet.close();
		return retrieveList;
	}
	
	public static <T extends Identifiable> List<T> retrieve(Class<T> clazz, String sql) {
		// The caller supplies the whole statement. Columns are matched to fields by name in
		// cursorToObjList.
		Cursor resultSet = NPersistence.executeReadStatement(sql);
		List<T> retrievedList = cursorToObjList(resultSet, clazz);
		resultSet.close();
		return retrievedList;
	}
	
	public static NResultSet retrieve(String sql) {
		Cursor resultSet = NPersistence.executeReadStatement(sql);
		return new NResultSet(resultSet);
	}

	public static String getSqlSelectLimit(Identifiable identifiableIn, int limit) {
		String sql = getSqlSelect(identifiableIn);
		// Puts the LIMIT in place of the closing ';', e.g. "... WHERE dkey='version';" with limit 1
		// becomes "... WHERE dkey='version' LIMIT 1;". A ';' inside a value stays as it is.
		sql = sql.replaceFirst(";$", " LIMIT " + limit + ";");
		return sql;
	}

	/**
	 * Conditions are joined with AND. Strings are quoted with embedded quotes doubled, references
	 * are written as their id, dates as ISO strings, and other values via toString. With dkey the
	 * only non-null property, a DBConf gives "SELECT * FROM DBConf WHERE dkey='version';". With no
	 * non-null property the text ends at "WHERE " with no condition and no ';'.
	 */
	public static String getSqlSelect(Identifiable identifiableIn) {
		StringBuilder sql = new StringBuilder("SELECT * FROM ");
		sql.append(identifiableIn.getClass().getSimpleName()).append(" WHERE ");
		Map<String, Object> map = MdlSerDes.itdentifieableToMap(identifiableIn);
		Set<String> propNames = map.keySet();
		// A first pass collects the names so their count is known, which lets the last condition
		// end with ';' instead of " AND ".
		ArrayList<String> propList = new ArrayList<String>(5);
		for (String propName : propNames) {
			Object val = map.get(propName);
			if (val != null && !propName.equals("class")) {
				propList.add(propName);
			}
		}
		int cntr = 0;
		int propLstSize = propList.size();
		for (String propName : propList) {
			Object val  = map.get(propName);
			if (val != null && !propName.equals("class")) {
				sql.append(propName).append("=");
				if (val instanceof String) {
					sql.append("'").append(((String) val).replace("'", "''")).append("'");
				}
				else if (val instanceof Identifiable) {
					sql.append(((Identifiable)val).getId());
				}
				else if (val instanceof Date) {
					sql.append("'" + U.dateToISOString((Date)val) + "'");
				}
				else {
					sql.append(val.toString());
				}
				cntr++;
				if (cntr < propLstSize) {
					sql.append(" AND ");
				}
				else {
					sql.append(";");
				}
			}
		}
		return sql.toString();
	}

	/**
	 * 
	 * @param identifiable
	 * @return String SQL delete statement
	 */
	public static String getSqlDelete(Identifiable identifiable) {
		// Uses the same conditions as getSqlSelect, so it deletes every row that matches all
		// non-null properties, not only the row with this id.
		StringBuilder sql = new StringBuilder("DELETE FROM ");
		sql.append(identifiable.getClass().getSimpleName()).append(" WHERE ");
		Map<String, Object> map = MdlSerDes.itdentifieableToMap(identifiable);
		Set<String> propNames = map.keySet();
		ArrayList<String> propList = new ArrayList<String>(5);
		for (String propName : propNames) {
			Object val = map.get(propName);
			if (val != null && !propName.equals("class") ) {
				propList.add(propName);
			}
		}
		int cntr = 0;
		int propLstSize = propList.size();
		for (String propName : propList) {
			Object val  = map.get(propName);
			if (val != null && !propName.equals("class") ) {
				sql.append(propName).append("=");
				if (val instanceof String) {
					sql.append("'").append(((String) val).replace("'", "''")).append("'");
				}
				else if (val instanceof Date) {
					sql.append("'");
					sql.append(U.dateToISOString((Date)val));
					sql.append("'");
				}
				else if (val instanceof Identifiable) {
					sql.append(((Identifiable)val).getId());
				}
				else {
					sql.append(val.toString());
				}
				cntr++;
				if (cntr < propLstSize) {
					sql.append(" AND ");
				}
				else {
					sql.append(";");
				}
			}
		}
		return sql.toString();
	}

	/**
	 * Column and value lists are built in one loop, so their order always matches. Null properties
	 * are left out, so SQLite fills those columns with their defaults. For example, with only dkey
	 * "version" and dvalue "1" set, a DBConf gives "INSERT INTO dbconf (dkey, dvalue)  VALUES
	 * ('version', '1');".
	 */
	public static String getSqlInsert(Identifiable identifiable) {
		StringBuilder sql = new StringBuilder("INSERT INTO ");
		sql.append(identifiable.getClass().getSimpleName().toLowerCase()).append(" (");
		Map<String, Object> map = MdlSerDes.itdentifieableToMap(identifiable);
		StringBuilder fields = new StringBuilder("(");
		Set<String> propNames = map.keySet();
		ArrayList<String> propList = new ArrayList<String>(5);
		for (String propName : propNames) {
			Object val = map.get(propName);
			if (val != null && !propName.equals("class")) {
				propList.add(propName);
			}
		}
		int cntr = 0;
		int propLstSize = propList.size();
		for (String propName : propList) {
			Object val  = map.get(propName);
			sql.append(propName);
			if (val instanceof String) {
				fields.append("'").append(((String) val).replace("'", "''")).append("'");
			}
			else if (val instanceof Identifiable) {
				Identifiable idObj =(Identifiable)val;
				// A reference without an id is stored as NULL rather than being left out of the
				// column list.
				if (idObj.getId() == null) {
					fields.append("NULL");
				}
				else {
					fields.append(idObj.getId());
				}
			}
			else if (val instanceof Date) {
				fields.append("'");
				fields.append(U.dateToISOString((Date)val));
				fields.append("'");
			}
			else {
				fields.append(val.toString());
			}
			cntr++;
			if (cntr < propLstSize) {
				sql.append(", ");
				fields.append(", ");
			}
			else {
				sql.append(") ");
				fields.append(");");
			}
		}
		sql.append(" VALUES ").append(fields);
		return sql.toString();
	}


	/**
	 * Null properties are written as NULL, so every column of the row is overwritten. The id is
	 * kept out of SET; it only appears in the closing WHERE clause.
	 */
	public static String getSqlUpdate(Identifiable identifiable) {
		StringBuilder sql = new StringBuilder("UPDATE ");
		sql.append(identifiable.getClass().getSimpleName().toLowerCase()).append(" SET ");
		Map<String, Object> map = MdlSerDes.itdentifieableToMap(identifiable);
		Set<String> propNames = map.keySet();
		// The id must be present and non-null, or id.toString throws NullPointerException. For
		// example, id 7, dkey "version" and a null dvalue give "UPDATE dbconf SET dkey='version',
		// dvalue=NULL WHERE id=7;".
		Long id = null;
		for (String propName : propNames) {
			Object val  = map.get(propName);
			if (propName.equals("class")) {
				continue;
			}
			if (propName.equals("id")) {
				id = (Long) val;
				continue;
			}
			else if (val instanceof Identifiable) {
				sql.append(propName).append("=");
				// A reference with a null id is appended as the text null, which SQLite reads as
				// NULL.
				sql.append(((Identifiable)val).getId());
			}
			else if (val == null) {
				sql.append(propName).append("=");
				sql.append("NULL");
			}
			else if (val instanceof String) {
				sql.append(propName).append("=");
				sql.append("'").append(((String) val).replace("'", "''")).append("'");
			}
			else if (val instanceof Date) {
				sql.append(propName).append("=");
				sql.append("'");
				sql.append(U.dateToISOString((Date)val));
				sql.append("'");
			}
			else {
				sql.append(propName).append("=");
				sql.append(val.toString());
			}
			sql.append(", ");
		}
		// The last ", " gives way to the WHERE clause, wherever the id came in the iteration.
		sql.setLength(sql.length() - 2);
		sql.append(" WHERE id=");
		sql.append(id.toString());
		sql.append(";");
		return sql.toString();
	}

	/**
	 * Only non-null properties go into SET, so columns whose fields are null keep their stored
	 * values. It needs a non-null id and at least one other non-null property, and the id is used
	 * only in the WHERE clause.
	 */
	public static String getSqlUpdateIgnoreNulls(Identifiable identifiable) {
		StringBuilder sql = new StringBuilder("UPDATE ");
		sql.append(NPersistence.getTableName(identifiable.getClass().getSimpleName())).append(" SET ");
		Map<String, Object> map = MdlSerDes.itdentifieableToMap(identifiable);
		Set<String> propNames = map.keySet();
		ArrayList<String> propList = new ArrayList<String>(5);
		for (String propName : propNames) {
			Object val = map.get(propName);
			if (val != null && !propName.equals("class")) {
				propList.add(propName);
			}
		}

		Long id = null;

		for (String propName : propList) {
			Object val  = map.get(propName);
			if (propName.equals("id")) {
				id = (Long) val;
				continue;
			}
			else if (val instanceof Identifiable) {
				sql.append(propName).append("=");
				sql.append(((Identifiable)val).getId());
			}
			else if (val instanceof String) {
				sql.append(propName).append("=");
				sql.append("'").append(((String) val).replace("'", "''")).append("'");
			}
			else if (val instanceof Date) {
				sql.append(propName).append("=");
				sql.append("'").append(U.dateToISOString((Date)val)).append("'");
			}
			else {
				sql.append(propName).append("=");
				sql.append(val.toString());
			}
			sql.append(", ");
		}
		sql.setLength(sql.length() - 2);
		sql.append(" WHERE id=");
		sql.append(id.toString());
		sql.append(";");

		return sql.toString();
	}

	/**
	 * Sets position idx, padding with nulls when the list is too short. For example, size 2 and
	 * idx 5 add nulls at 2, 3 and 4, then the value at 5.
	 */
	public static void growAndSet(List lstToGrow, int idx, Object thingToSet) {
		int lstSize = lstToGrow.size();
		
		if (lstSize <= idx) {
			int diff = idx - lstSize;
			for (int i = 0; i < diff; i++) {
				lstToGrow.add(null);
			}
			lstToGrow.add(thingToSet);
			
		} else  {
			lstToGrow.set(idx, thingToSet);
		}
		
	}

	/**
	 * Each field is matched to a column of the same name, or name + "_id" for reference fields. It
	 * is stored at that column's index, so a slot's position in existingFields equals the column
	 * it reads. The class needs a public no-arg constructor, and reflection failures come out as
	 * RuntimeException.
	 */
	public static <T extends Identifiable> List cursorToObjList(Cursor resultSet, Class<T> clazz) {
		try {
			Field[] fields = getAllFields(clazz);
			List<Field> existingFields = new ArrayList<Field>(10); // columns in the result set
			for (Field field : fields) {
				String colName = Identifiable.class.isAssignableFrom(field.getType()) ? field.getName() + "_id" : field.getName();
				int indx = resultSet.getColumnIndex(colName);
				if (indx > -1) {
					field.setAccessible(true);
					growAndSet(existingFields, indx, field);
				}
			}
			List objList = new ArrayList();
			T mdl = null;
			// Rows are read from the cursor's current position forward, so a fresh cursor yields
			// every row.
			while(resultSet.moveToNext()) {
		        int cntr = 0;
		        mdl = clazz.getConstructor().newInstance(); 
		        for (Field existingField : existingFields) {
		        		// A padded slot stands for a column that no field takes.
		        		if (existingField == null) {
		        			cntr++;
		        			continue;
		        		}
		        		Class fieldType = existingField.getType();
		        		if (resultSet.isNull(cntr)) {
		        			// A NULL column gives a null field, not 0 or a reference with id 0.
		        			existingField.set(mdl, null);
		        		}
		        		else if (fieldType.equals(Integer.class)) {
			        		existingField.set(mdl, resultSet.getInt(cntr));
		        		}
		        		else if (fieldType.equals(Long.class)) {
			        		existingField.set(mdl, resultSet.getLong(cntr));
		        		}
		        		else if (fieldType.equals(BigDecimal.class)) {
			        		// A decimal column is read through its text form, so the BigDecimal
			        		// keeps the digits as SQLite returns them.
			        		existingField.set(mdl, new BigDecimal(resultSet.getString(cntr)));
		        		}
		        		else if (Identifiable.class.isAssignableFrom(fieldType)) {
			        		// References are stubs that carry only the id; none of the referenced
			        		// row's other columns are loaded.
			        		Long referenceId = resultSet.getLong(cntr);
			        		Identifiable reference = (Identifiable) fieldType.getConstructor().newInstance();
			        		reference.setId(referenceId); 
			        		existingField.set(mdl, reference);
		        		}
		        		else if (fieldType.equals(Date.class)) {
		        			String xstr = resultSet.getString(cntr);
		        			Date date = null;
		                	if (xstr != null) {
		                		try {
		                			date = U.parseDate(xstr);
								} catch (ParseException e) {
									throw new RuntimeException(e);
								}
		                	}
			        		existingField.set(mdl, date);
		        		}
		        		else {
			        		existingField.set(mdl, resultSet.getString(cntr));
		        		}
	        			cntr++;
		        }
		        objList.add(mdl);
			}
			return objList;
		}
		catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		
	}

	/**
	 * Returns a Identifieable object constructed  from json string
	 * 
	 * @param jsonString the JSON string
	 * @param clazz the class to construct the identifieable of
	 * @return the constructed identifieable
	 */
	public static <T extends Identifiable> T jsonToIdentifiable(String jsonString, Class<T> clazz) {
		// Each field is read from the JSON key of the same name. Numbers are parsed from their
		// text, and a reference is built from an id value. Any parse or reflection failure is
		// rethrown as RuntimeException.
		if (jsonString == null) {
			throw new NullPointerException("jsonString = null");
		}
	  Identifiable ret = null; 
	  try {
		  
        // store fields list as value to clazz key
        Field[] fields = getAllFields(clazz);
        
        // get the constructor of the clazz and create a new instance
        ret = clazz.getConstructor().newInstance();
        
        // Each field is read as a string from the JSON. Absent keys and the text "null" in any
        // case leave the field at its default. Malformed JSON fails here, before any field.
        JSONObject json = new JSONObject(jsonString);
        for (Field f : fields) {
        	String str;
        	try {
        		str = json.getString(f.getName());
        	}
        	catch (final JSONException e) {
	        	// field absent from the JSON: skip it
	        	continue;
	        }
        	if (str.equalsIgnoreCase("null")) {
        		//ignore
        		continue;
        	}
        	f.setAccessible(true);
        	Class fieldClazz =  f.getType(); 
    		if (f.getType().equals(Integer.class)) {
    			f.set(ret, Integer.parseInt(str));
    		}
    		else if (f.getType().equals(Long.class)) {
    			f.set(ret, Long.parseLong(str));
    		}
    		else if (f.getType().equals(BigDecimal.class)) {
    			f.set(ret, new BigDecimal(str));
    		}
    		else if (Identifiable.class.isAssignableFrom(fieldClazz)) {
    			Long referenceId = Long.parseLong(str);
    			Identifiable reference = (Identifiable) f.getType().getConstructor().newInstance();
    			reference.setId(referenceId); 
    			f.set(ret, reference);
    		}
    		else if (f.getType().equals(Date.class)) {
    			Date date = null;
    			try {
    				date = U.parseDate(str);
				} catch (ParseException e) {
					throw new RuntimeException(e);
				}
	        	f.set(ret, date);
            }
    		else {
    			f.set(ret, str);
    		}
        }
	  } catch (Exception ex) {
		  throw new RuntimeException(ex);
	  }
	  return (T) ret;  
	}
	
	/**
	 * Copies a field of frmObj into toObj only where toObj's value is null; every type branch does
	 * the same set. Fields come from toObj's class, so frmObj must have them too, or Field.get
	 * fails. Primitive fields are never null and so are never copied.
	 */
	public static <T extends Identifiable> void fillNullsFrom(T frmObj, T toObj) throws Exception {
		if (frmObj == null) {
			throw new NullPointerException("fromObj = null");
		}
		if (toObj == null) {
			throw new NullPointerException("toObj = null");
		}
		  
        // store fields list as value to clazz key
        Field[] fields = getAllFields(toObj.getClass());
        for (Field f : fields) {
        	f.setAccessible(true);
    		Object val = f.get(toObj);
    		if (val != null) {
    			continue;
    		}

    		val = f.get(frmObj);
    		Class fieldClazz =  f.getType(); 
    		if (f.getType().equals(Integer.class)) {
    			f.set(toObj, val);
    		}
    		else if (f.getType().equals(Long.class)) {
    			f.set(toObj, val);
    		}
    		else if (f.getType().equals(BigDecimal.class)) {
    			f.set(toObj, val);
    		}
    		else if (Identifiable.class.isAssignableFrom(fieldClazz)) {
    			f.set(toObj, val);
    		}
    		else if (f.getType().equals(Date.class)) {
	        	f.set(toObj, val);
            }
    		else {
    			f.set(toObj, val);
    		}

        }
	  
	}

	/**
	 * Lowercases the simple class name, for example DBConf becomes dbconf.
	 */
	public static String getTableName(String className) {
		return className.toLowerCase();
	}
	
	/**
	 * Strips "--" comments up to the end of the line and turns CRLF into LF. It then splits on ';'
	 * unless one character followed by END comes next, which keeps a trigger body's ";\nEND"
	 * together. Pieces shorter than 3 characters, such as a trailing newline, are skipped. It uses
	 * the db field directly, so the database must already be open, as the find in
	 * createDBIfNotExist makes sure.
	 */
	public static void importDB(String sqlFileName) throws IOException  {
		String str = U.readTextFile(context, sqlFileName);
		str = str.replaceAll("--.*", "");
		str = str.replace("\r\n", "\n");
		String[] stmts = str.split(";(?![\\s\\S]END)");
		for (String s : stmts) {
			if (s.length() < 3) {
				continue;
			}
			s += ";";
			Log.d(TAG, s);
			db.execSQL(s);
		}
	}
	
	public static Cursor executeReadStatement(String sql) {
        return getDB().rawQuery(sql, null);
	}

	/**
	 * Returns true when the stored version equals the argument, false when it differs. An
	 * SQLiteException, such as a missing table, makes it import the whole file and return true. If
	 * no version row exists, find returns null and the NullPointerException it causes is rethrown
	 * as RuntimeException.
	 */
	public static boolean createDBIfNotExist(String sqlFileName, String version) {
		DBConf conf = new DBConf();
		conf.setDkey(VERSION);
		try {
			conf = NPersistence.find(conf);
			String currVersion = conf.getDvalue();
			if (currVersion.equals(version)) {
				return true;
			}
			return false;
		}
		catch(SQLiteException sqle) {
			try {
				NPersistence.importDB(sqlFileName);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return true;
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

////
////	CACHE
////

	private static Field[] getAllFields(Class clazz) {
		// Reflection runs once per class; later calls return the cached array.
		Field[] fields = fieldsCache.get(clazz);
        if(fields == null) {
            fields = MdlSerDes.getAllFields(clazz);
            fieldsCache.put(clazz, fields);
        }
        return fields;
	}

////
////	TRANSACTIONS
////
    private static Map<Long, NTransaction> transactions  = new HashMap<Long, NTransaction>();
    
}
