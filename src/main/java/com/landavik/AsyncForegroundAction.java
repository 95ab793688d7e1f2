/*
 * Adds a progress dialog to the background action. The dialog is built before the task starts,
 * shown from preExecute on the UI thread, and dismissed first when the task ends, whether or not
 * it failed.
 */
package com.landavik;

import android.app.ProgressDialog;
import android.view.Gravity;

/**
 * A common foreground async action.
 */
public abstract class AsyncForegroundAction extends AsyncBackgroundAction{

    public ProgressDialog progressDialog;

    @Override
    public void preExecute() {
        progressDialog.show();
    }
    
    @Override
    public void startExeSequence() throws Exception {
        // Needs getView to be non-null, so the fragment must be set and its view created before
        // the action starts.
        progressDialog = new ProgressDialog(getView().getContext());   
        progressDialog.getWindow().setGravity(Gravity.TOP);
        progressDialog.setMessage("Wait...");
        super.startExeSequence(); 
    }

    @Override
    public void onPostExecuteOfAsyncTask1() {
        progressDialog.dismiss();
        NTransaction transaction = null;
        try{
            if(backThreadException == null){
                transaction = NPersistence.getTransaction();
                transaction.delayedBegin();
                postExecute();
                transaction.commitIfINProgress();
                updateView();
                // Unlike the base version, this one also applies enable, disable and focus
                // changes, but writes no elapsed-time log.
                enableUIElements();
                finishPostExecute();
            } else
                throw backThreadException;
        }
        catch (Exception ex) {
            if(transaction != null)
                transaction.rollbackIfINProgress();
            AbstractMainActivity.mainActivity.processException(ex);
        }
    }

}
