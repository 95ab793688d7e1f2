/*
 * Runs an action in two transaction phases: execute, then postExecute in a transaction fetched
 * again, each committed only if a write actually began it. Any exception rolls back the current
 * transaction and is rethrown.
 */
package com.landavik;

public abstract class SaveAction extends FBaseAction{
	private NTransaction nt;
	
	
	public SaveAction() {
		super();
	}
	
	@Override
    public void startExeSequence() throws Exception {
        nt = NPersistence.getTransaction();
    	try {
    	  this.preExecute();
    	  // The delayed begin takes no lock and opens no database transaction until the first
    	  // write, so preExecute and execute run without holding them.
    	  nt.delayedBegin();
    	  this.execute();
    	  nt.commitIfINProgress();
    	  nt = NPersistence.getTransaction();
    	  nt.delayedBegin(); 
    	  this.postExecute();
    	  nt.commitIfINProgress();
    		  this.updateView();
    	  if (this.errors.size() > 0) {
    		  AbstractMainActivity.showErrs(this.errors);
    	  }
    	  if (this.messages.size() > 0) {
    		  AbstractMainActivity.showMsgs(this.messages);
    	  }
    	  this.completed = true;
      } catch (Exception e) {
    	  nt.rollbackIfINProgress();
    	  throw(e);
      }
    }
	

	
    
    
    
    
}
