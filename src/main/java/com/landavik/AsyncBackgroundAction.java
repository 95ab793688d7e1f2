/*
 * Splits an action's stages across threads with AsyncTask. preExecute runs on the UI thread, then
 * execute runs in the background inside a transaction. Back on the UI thread, postExecute runs in
 * a second transaction, followed by the view update and the display of results. An exception from
 * the background work is kept in backThreadException and rethrown on the UI thread, so one
 * handler, processException, deals with failures from either side. This class writes its own
 * elapsed-time log when the task ends, because FBaseAction.executeAction skips that log for this
 * class and its subclasses.
 */
package com.landavik;

import android.os.AsyncTask;
import android.util.Log;

import com.cydetia.util.CommonUtils;

/**
 * A common background async action.
 */
public abstract class AsyncBackgroundAction extends FBaseAction{
    
    /**
     * Set only by doInBackground and read by onPostExecuteOfAsyncTask1, which AsyncTask calls
     * afterwards on the UI thread.
     */
    public Exception backThreadException = null;

    public AsyncBackgroundAction.AsyncTask1 asyncTask = null;
    
    
    @Override
    public void startExeSequence() throws Exception {
        // preExecute runs from onPreExecute. execute returns at once: the errors and messages are
        // shown, and completed is set, once the background work is done.
        asyncTask = new AsyncTask1();
        asyncTask.execute();
    }
    
    public class AsyncTask1 extends AsyncTask<Void, Void, Integer>{

        @Override
        protected void onPreExecute() {
            // Resets the start time, so the time logged when the task ends is measured from here.
            actionStartTime = System.nanoTime();
            super.onPreExecute();
            asyncTask1onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            NTransaction transaction = null;
            try{
                transaction = NPersistence.getTransaction();
                transaction.delayedBegin();
                // Qualified: inside AsyncTask1 a plain execute() is AsyncTask's own.
                AsyncBackgroundAction.this.execute();
                System.out.println("transaction init delay: " + CommonUtils.delayInMs(actionStartTime, System.nanoTime()));
                transaction.commitIfINProgress();
            }catch (Exception ex){
                transaction.rollbackIfINProgress();
                // The exception is stored, not thrown, and the task still returns, so
                // onPostExecute runs whether or not the work failed.
                backThreadException = ex;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            onPostExecuteOfAsyncTask1();
        }
    }
    
    /**
     * A separate hook so subclasses can change what runs before the background work;
     * AsyncForegroundAction shows its dialog through preExecute.
     */
    public void asyncTask1onPreExecute(){
        preExecute();
    }
    
    /**
     * Shows the errors and messages, marks the action completed and runs its next action, if one
     * is named, on the same screen.
     */
    void finishPostExecute() throws Exception {
        if(errors.size() > 0)
            AbstractMainActivity.showErrs(errors);
        if(messages.size() > 0)
            AbstractMainActivity.showMsgs(messages);
        completed = true;
        // nextAction must hold a fully qualified class name: Class.forName throws if no such class
        // exists, and asSubclass throws if it is not an FBaseAction.
        if(getNextAction() != null)
            getFragmentx().invokeAction(Class.forName(getNextAction()).asSubclass(FBaseAction.class));
    }

    public void onPostExecuteOfAsyncTask1(){
        NTransaction transaction = null;
        try{
            // A background failure skips every post stage and reaches the same catch block as a
            // failure in those stages.
            if(backThreadException == null){
                transaction = NPersistence.getTransaction();
                transaction.delayedBegin();
                postExecute();
                transaction.commitIfINProgress();
                updateView();
                finishPostExecute();
            } else
                throw backThreadException;
        }
        catch (Exception ex) {
            // transaction stays null when the background work failed, so only a failure after the
            // second transaction was obtained reaches this rollback.
            if(transaction != null)
                transaction.rollbackIfINProgress();
            AbstractMainActivity.mainActivity.processException(ex);
        }
        finally {
            long endTime = System.nanoTime();
            long timeElapsed = CommonUtils.delayInMs(actionStartTime, endTime);
            Log.i(TAG_ELAPSED, ":" + timeElapsed + " ms for " + this.getClass().getSimpleName());            
        }
    }
    
}
