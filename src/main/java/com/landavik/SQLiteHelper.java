/*
 * Opens the database by name and version with the default cursor factory; onCreate creates
 * nothing, and onUpgrade throws.
 */
package com.landavik;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.apache.commons.lang.NotImplementedException;

public  class SQLiteHelper extends SQLiteOpenHelper {
	
	/**
	 * Static, so every instance returns the context passed to the most recently constructed
	 * helper.
	 */
	private static Context context;
	public SQLiteHelper(Context ctx, String dbName, int dbVersion) {
		super(ctx, dbName, null,  dbVersion);
		context = ctx;
		 
	}

	
	
	public Context getContext() {
		return context;
	}



	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		 throw new NotImplementedException();
	}
	 
}
