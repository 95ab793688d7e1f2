package com.landavik;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.landavik.model.Identifiable;
import com.landavik.model.IdentifiablePrePId;
import com.cydetia.util.Chk;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Wraps one transaction on the shared NPersistence database. Status -1 is new, 0 is started (the
 * database transaction opens on the first write) and 1 is in progress. All writes are serialized
 * through criticalSectionLock.
 */
public class NTransaction {
    private static final String TAG = "trans";
	public static int lastTransId = -1;
	private static final int NEW = -1,STARTED=0; //states prior to calling begin() or commit()...
	private static final int IN_PROGRESS=1; 
	public static final Object idGenLock = new Object();
	public NTransaction() {
		// The counter is static and is not synchronized, so the first instance gets 0.
		this.transId = ++lastTransId;
	}
	
	
	/**
	 * The lock is taken at most once per instance, so the single unlock in commit or rollback
	 * releases it fully.
	 */
	private void  lockCodeIfNot() {
		
		if (unLocked) {
			criticalSectionLock.lock();
			unLocked = false;
		} 
	}
	

	public void begin() throws IllegalStateException { 
		Log.d(TAG, "Beginning trans: "+transId+" in thread: "+ Thread.currentThread().getId() +"------------------------------------------------------");
		SQLiteDatabase db = NPersistence.getDB();
        // Only a new transaction can begin; a second call marks it inactive and ends one database
        // transaction level before throwing.
        if (this.status < 0) {
        	this.status = IN_PROGRESS;
        	this.lockCodeIfNot();
        	db.beginTransaction();
        } else {
        	this.active = false;
            db.endTransaction();//clean potential dangling
            throw new IllegalStateException("This transaction is already active");
        }
        
	}
	
	//use case: when the transaction is created all the way up in the execution chain, but 
	//is started only after 'expensive' calculations are done.
	public void delayedBegin() throws IllegalStateException {
		// This takes no lock and opens no database transaction until executeWriteStatement first
		// runs.
		if (this.status < 0) {
        	this.status = STARTED;
        	Log.d(TAG, "delbeg trans: "+transId+" in thread: "+ Thread.currentThread().getId() +"- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - ");
        } else {
            throw new IllegalStateException("This transaction is already started");
        }
	}
	
	
	
	public void commit() {
		Log.d(TAG, "Committing trans: "+transId +" in thread: "+ Thread.currentThread().getId() +"============================================================");
		// A started transaction with no writes never opened anything, so it only becomes inactive.
		if (this.status == IN_PROGRESS) {
			SQLiteDatabase db = NPersistence.getDB();
			db.setTransactionSuccessful();
			db.endTransaction();
			criticalSectionLock.unlock();
			this.active = false;
			System.out.println("trans unlocked");
		} else if (this.status == STARTED){
			this.active = false;
			//nothing else to do
		} else {
			throw new IllegalStateException("This transaction is not in the progress state");
		}
	}
	//in some use cases, client code may not know whether the transaction has been started and
	//may only care about committing any changes if they were made. In this case, the conditional version has to be called.
	public void commitIfINProgress() {
		this.active = false;
		if (this.status == IN_PROGRESS) {
			commit();
		} 
	}

	/**
	 * Status and the lock stay unchanged; the lock is still held afterwards.
	 */
	public void commitAndBegin() {
		SQLiteDatabase db = NPersistence.getDB();
		db.setTransactionSuccessful();
		db.endTransaction();
		db.beginTransaction();
	}
	
	
	public void rollbackIfINProgress() {
		this.active = false;
		if (status == IN_PROGRESS) {
			SQLiteDatabase db = NPersistence.getDB();
			db.endTransaction();
			criticalSectionLock.unlock();
		} 
	}
	
	/**
	 * Ending without setTransactionSuccessful discards the changes. The finally block unlocks even
	 * if endTransaction throws. A transaction that opened nothing or took no lock ends nothing.
	 */
	public void rollback() {
		SQLiteDatabase db = NPersistence.getDB();
		try {
			if (status == IN_PROGRESS) {
				db.endTransaction();
			}
		} finally {
			this.active = false; 
			if (!unLocked) {
				criticalSectionLock.unlock();
			}
		}
	}

	//intentionally a no-op
	public void rollbackIfTransExist() {
	}
	
	public void executeWriteStatement(String statement) {
		if (!this.active) {
			throw new IllegalStateException("This transaction is not active");
		}
		SQLiteDatabase db =  NPersistence.getDB();
		try (SQLiteStatement compiled = db.compileStatement(statement)) {
			// The statement is compiled before the lock is taken, so a compile error leaves the
			// status at STARTED.
			if (this.status == STARTED) {
				this.lockCodeIfNot();
				db.beginTransaction();
				this.status = IN_PROGRESS;
			}
			if (this.status == IN_PROGRESS) {
				compiled.execute();
			}
		}
	}
	
	public boolean isActive() {
		return active;
	}
	
	//i allow clients to use transaction apis directly...
	public void persist(Identifiable e) {
		// The id is derived from max(id) while the lock is held, so concurrent persists cannot
		// compute the same id.
		if (e instanceof IdentifiablePrePId) {
			IdentifiablePrePId e1 = (IdentifiablePrePId)e;
			//lock the code for thread-safe write access
			lockCodeIfNot();
			long maxId;
			Cursor c = NPersistence.executeReadStatement("SELECT max(id) FROM "+e1.getClass().getSimpleName());
			while (c.moveToNext()) {
				maxId = c.getLong(0);
				e1.setId(e1.calculateId(maxId));
			}
			c.close();
		}
		this.executeWriteStatement(NPersistence.getSqlInsert(e));
	}
	
	public void update(Identifiable e) {
		this.executeWriteStatement(NPersistence.getSqlUpdate(e));
	}
	
	public void updateIgnoreNulls(Identifiable e) {
		this.executeWriteStatement(NPersistence.getSqlUpdateIgnoreNulls(e));
	}
	
	public void remove(Identifiable e) {
		// The entity must already have an id.
		Chk.notNul(new NullPointerException("Entity has no PK"), e.getId());
		StringBuilder   toDelete = new StringBuilder("DELETE FROM ");
		toDelete.append(e.getClass().getSimpleName());
		toDelete.append(" WHERE id="+e.getId()+";");
		this.executeWriteStatement(toDelete.toString());
	}
	
	
	
 /**
 * Single, process-wide lock that serializes database writes across transactions.
 */
 public static final ReentrantLock criticalSectionLock = new ReentrantLock();
 public int transId; 
 private boolean unLocked = true;
 public boolean active = true;
 
 public int status = NEW;
}
