/*
 * Starts an activity for a result from the action's fragment in place of the usual stage sequence.
 * Subclasses fill activitiesIntent and requestCode in setupActivity, which the constructor calls
 * before any subclass field initializers have run.
 */
package com.landavik;

import android.content.Intent;

/**
 * A common activity execution base action.
 */
public abstract class ActivityAction extends FBaseAction{

    public Intent activitiesIntent;
    
    public int requestCode;

    public ActivityAction() {
        setupActivity();
    }
 
    public abstract void setupActivity();

    /**
     * Replaces executeAction as a whole, so no appInitialized check, stage sequence or
     * elapsed-time log runs.
     */
    public void executeAction() {
        startActivity();
    }
    
    private void startActivity(){
        getFragmentx().startActivityForResult(activitiesIntent, requestCode);
    }

    /**
     * Final and throwing, so subclasses cannot hook these stages.
     */
    @Override
    public final void preExecute() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void postExecute() {
        throw new UnsupportedOperationException();
    }

}
