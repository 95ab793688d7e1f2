package com.cydetia.util;

import com.landavik.U;
import com.landavik.model.Identifiable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class provides set of utility methods around name value pair and it serializing/desirialize values<br>
 * to useful object types
 * 
 *
 */
public class MdlSerDes {
	public static enum Separator {
		DOT, UNDERSOCRE
	}

	/**
	 * regSep is the regex form of sep used with split. setSeparator changes both together.
	 */
	private static String regSep = "\\.";
	private static String sep = ".";
	/**
	 * A key such as Address0 names another Address instance. Text from the first "0" on is cut
	 * before class lookup, so a model class name cannot contain 0.
	 */
	private static String indexSep = "0";
	
	private static Map<String, Map<String, Field>> fieldCache = new HashMap<String, Map<String, Field>>();
	
	/**
	 * Root package prefix of model classes
	 */
	public static String app = "";
	public static String modelsPackage = "model";
	public static final Map<String, String> commonTypes = new HashMap<String, String>() {
		{
			put("String", "java.lang.String");
			put("Boolean", "java.lang.Boolean");
			put("Character", "java.lang.Character");
			put("Byte", "java.lang.Byte");
			put("Short","java.lang.Short");
			put("Integer", "java.lang.Integer");
			put("Long", "java.lang.Long");
			put("Float", "java.lang.Float");
			put("BigDecimal",  "java.math.BigDecimal");
			put("Date",  "java.sql.Date");
			put("Time",  "java.sql.Time");
		}
	};

	/**
	 * Set fully formattable name separators such as underscores or dots<br>
	 * Key format is modelName_fieldname or modelName.fieldname
	 * 
	 * @param separator
	 *            DOT for dots, anything else for underscores
	 */
	public static void setSeparator(Separator separator) {
		if (separator == Separator.DOT) {
			regSep = "\\.";
			sep = ".";
		} else {
			regSep = "_";
			sep = "_";
		}
	}
	
	
	/**
	 * Sets the root package of all model classes
	 * @param app
	 */
	public static void setApplication(String app){
		// A non-empty root gets a trailing dot, so "com.x" leads to lookups in "com.x.model". An
		// empty root gives "model".
		if(app.equals("")){
			MdlSerDes.app = "";
		}else{
			MdlSerDes.app = app+".";
		}
	}

	/**
	 * Standard de-serialization. From name value pairs such as {name:"Mike",addr_id:"343"} will produce map of field<br>
	 * names, values where values are extracted from modelname_fieldname <br> pair creating relationships.
	 * 
	 * Rules: <br>
	 * 1. Nested name value pairs must be named as modelName_fieldName<br>
	 * 2. Model classes are looked up in app + modelsPackage<br>
	 * 3. And modelName must be camel case<br>
	 * 
	 */
	public static Map<String, Object> mapToObjs(Map<String,Object> nameVals){
		try{
			if (nameVals.size()>0){
				Map<String, Object> modelFields = new HashMap();
				// Keys are copied because entries are removed from nameVals inside the loop. The
				// caller's map loses every key handled here.
				Set<String> keySet = new HashSet(nameVals.keySet());
				Map<String, Object> unpackedNameVals = new HashMap();
				for (String classAndField : keySet) {
					// a key without separator is treated as a plain String field
					String[] nameBreakdown = classAndField.split(regSep);
					// With DOT, "name" becomes "String.name", while "addr.id" gives class Addr and
					// field id.
					if (nameBreakdown.length==1){
						nameBreakdown = new String[]{"String", nameBreakdown[0]};
					}
					
					String className = toSentenceCase(nameBreakdown[0]);
					
					String commType = commonTypes.get(className);
					Object fieldValue = nameVals.remove(classAndField);
					if (commType == null) {
						// means we have model name
						String fieldName = nameBreakdown[1];
						// create class map.
						Map<String, Object> modelClassAndField2Val = (Map<String, Object>) unpackedNameVals.get(className);
						if (modelClassAndField2Val == null) {
							modelClassAndField2Val = new HashMap<String, Object>();
						}
						// All fields of one model collect in one inner map, so addr_street and
						// addr_zip give Addr -> {street, zip}.
						modelClassAndField2Val.put(fieldName, fieldValue);
						unpackedNameVals.put(className, modelClassAndField2Val);
					} else {
						// Common types keep class and field in the key, so "integer.age" is stored
						// as "Integer.age".
						unpackedNameVals.put(new StringBuilder(className).append(sep).append(nameBreakdown[1]).toString(), fieldValue);
					}
				}

				// Now models have each field/value pair separated based on its
				// type
				// Loop through each set of field/value pairs using simple
				// iteration
				keySet = new HashSet<String>(unpackedNameVals.keySet());
				for (String classAndField : keySet) {
					String[] splitted = classAndField.split(regSep);
					String typeClassStr = commonTypes.get(splitted[0]);

					// A String key: the value is trimmed, and blank text becomes null.
					if (splitted[0].equals("String")) {
						String sval = (String) unpackedNameVals.get(classAndField);
						sval = sval.trim();
						if (sval.equals(""))
							sval = null;
						modelFields.put(classAndField, sval);
					} else {
						if (typeClassStr != null) {
							// This is standatd object types such as Integer
							// String, date, etc
							Object val = unpackedNameVals.get(classAndField);
							// Only String values are converted. Other values are stored unchanged.
							if (val instanceof String) {
								val = convert(Class.forName(typeClassStr), (String) val);
							}
							modelFields.put(classAndField, val);
						} else {
							// the key names a model class; an index suffix is cut off
							Object model;
							String modelName = classAndField;
							
							
							if (classAndField.indexOf(indexSep) > 0) {
								modelName = classAndField.substring(0, classAndField.indexOf(indexSep));
							}
							Class modelClass = Class.forName(app + modelsPackage + "." + modelName);
							
							// Model classes need a public no-argument constructor.
							model = modelClass.getConstructor().newInstance();

							model = populateModel(model, (Map) unpackedNameVals.get(classAndField));
							modelFields.put(classAndField, model);
						}
					}
				}
				return modelFields;
			}else{
				// Empty input gives null, not an empty map.
				return null;
			}
		}catch(ReflectiveOperationException rex){
			throw new RuntimeException(rex);
		}	
	}

	private static String getClassName(String nvpair){
		String className=nvpair.split(regSep)[0];
		return toSentenceCase(className);
	}
	
	private static String getFieldName(String nvpair){
		return nvpair.split(regSep)[1];
	}

	/**
	 * 
	 * @param nvpair
	 * @return	array of className, fieldName
	 */
	public static String[] breakFormattedName(String nvpair){
		String nvs[]=  nvpair.split(regSep);
		nvs[0] = toSentenceCase(nvs[0]);
		return nvs;
	}	
	/**
	 * Transforms word to sentence case
	 * @param word
	 * @return
	 */
	public static String toSentenceCase(String word){
		// Throws on an empty word.
		return word.substring(0, 1).toUpperCase() + word.substring(1);
	}
	
	/**
	 * Lowercases the first letter of word
	 * @param word
	 * @return
	 */
	private static String toLowerCaseFirstLetter(String word){
		return word.substring(0, 1).toLowerCase() + word.substring(1);
	}	
	
	
	/**
	 * Use this method to populate model fields from a field name to string value map.
	 * @param modelToPopulate
	 * @param fieldValueMap
	 * @return
	 */
	private static Object populateModel(Object modelToPopulate, Map<String, String> fieldValueMap){
		try {
			Class clazz = modelToPopulate.getClass();
			String modelName = clazz.getSimpleName();
			
			// The cache is keyed by simple name, so same-named classes in different packages share
			// one entry.
			Map<String,Field> fm = fieldCache.get(modelName);
			if(fm==null){
				fm = new HashMap<String,Field>();
				for(Field field: getAllFields(clazz)){
					field.setAccessible(true);
					fm.put(field.getName(), field);
				}
				fieldCache.put(modelName, fm);
			}
		
			for (String fName : fieldValueMap.keySet()) {
				String sval = fieldValueMap.get(fName);
				// Null values are skipped. A name with no matching field throws
				// InvalidNameException.
				if (sval != null) {
					Field f = fm.get(fName);
					if(f!=null){
						f.set(modelToPopulate, convert(f.getType(), sval));
					}else{
						throw new InvalidNameException("Naming format violation of field: "+fName);
					}
				}
			}
			return modelToPopulate;
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
	
	private static Object convert(Class type, String sValue){
		Object val=null;
		// Null or empty text gives null for every type. Any type outside the common types throws.
		if (sValue != null && !sValue.equals("")) {
			if (type.equals(String.class)) {
				val = sValue.trim();
			} else if (type.equals(Integer.class)) {
				val = new Integer(sValue);
			} else if (type.equals(Long.class)) {
				val = new Long(sValue);
			} else if (type.equals(Boolean.class)) {
				val = Boolean.valueOf(sValue);
			} else if (type.equals(Character.class)) {
				val = sValue.charAt(0);
			} else if (type.equals(Byte.class)) {
				val = new Byte(sValue);
			} else if (type.equals(Short.class)) {
				val = new Short(sValue);
			} else if (type.equals(Float.class)) {
				val = new Float(sValue);
			} else if (type.equals(java.sql.Time.class)) {
				val = java.sql.Time.valueOf(sValue);
			} else if (type.equals(BigDecimal.class)) {
				val = new BigDecimal(sValue);
			} else if (type.equals(java.sql.Date.class) || type.equals(java.util.Date.class)) {
				try {
					val = U.parseDate(sValue);
				} catch (ParseException e) {
					throw new UnsupportedOperationException("Date must be in yyyy-MM-dd format");
				}
			} else {
				throw new UnsupportedOperationException("Unsupported data type:" + type + " for conversion");
			}
		}
		return val;
	}
	
	public static Field[] getAllFields(Class clazz) {
	    if (clazz.equals(Object.class)) {
	        return new Field[0];
	    }
	    
	    
	    Field[] local = clazz.getDeclaredFields(); 
	    // Subclass fields come first. When a name is shadowed, populateModel's map keeps the
	    // superclass field, because it is put later.
	    Field[] parent = getAllFields(clazz.getSuperclass());

	    Field[] thisAndParent = new Field[local.length + parent.length];
	    System.arraycopy(local,  0, thisAndParent, 0,            local.length);
	    System.arraycopy(parent, 0, thisAndParent, local.length, parent.length);

	    return thisAndParent;
	}	
	
	
	/**
	 * Standard serialization. Model to fieldname/value pair map.
	 * Identifiable fields get an "_id" suffix, collections are skipped.
	 * @param mdl
	 * @return
	 */
	public static Map<String, Object> itdentifieableToMap(Identifiable mdl){
		Map<String, Object> m = new HashMap<String,Object>();
		Field[] allFields = getAllFields(mdl.getClass());
		for (Field field : allFields) {
			// Final fields and itemEx are left out. An Identifiable field is stored under name +
			// "_id" with the object itself as its value. Fields that fail to read are printed and
			// skipped.
			if (!Modifier.isFinal(field.getModifiers())) {
				String name = field.getName();
				try {
					if (!name.equals("itemEx")) {
						if (Identifiable.class.isAssignableFrom(field.getType())) {
							name = name + "_id";
						} else if (Collection.class.isAssignableFrom(field.getType())) {
							continue;
						}
						field.setAccessible(true);
						m.put(name, field.get(mdl));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return m;
	}	
}
