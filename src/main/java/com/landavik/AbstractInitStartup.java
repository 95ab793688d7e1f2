/*
 * Starts the keep-alive service on boot and, on the first other broadcast received while not yet
 * initialized, runs the app's setup and schedules the periodic actions registered in
 * AppController. Always-active actions each get their own Timer at once. Foreground-only ones are
 * recorded in parallel lists. Screens start their timers through startForeGroundPeriodicActions,
 * which tracks each Timer so AbstractMainActivity.onPause can cancel them all. Each tick creates a
 * fresh action instance by reflection and runs it only while its MutableBool flag is true.
 */
package com.landavik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This abstract class represents the parent class of the startup service initializer.
 * It starts the keep-alive service when the device boots and sets up the periodic actions
 * registered in the AppController along with their intervals.
 */
public abstract class AbstractInitStartup extends BroadcastReceiver {

    private Handler handler = null;
    private Class<FBaseAction> fba = null;
    private boolean lastVisibilityState = false;

    /**
     * Every constructor sets this to the runtime subclass, so it holds the class of the most
     * recently constructed initializer.
     */
    public static Class implementingClass = null;
    /**
     * Static and written by preSetup through an instance, so it is shared by all instances.
     */
    public static Context context;
    
    //BEGIN: These are the lookups used for periodic actions and timers
    private static ArrayList<Timer> foregroundActionTimers = new ArrayList();
    /**
     * Indices line up with foregroundActionPeriods: entry i of each list describes the same
     * action, so both must be appended together.
     */
    private static ArrayList<Class<FBaseAction>> foregroundPeriodicActions = new ArrayList();
    private static ArrayList<Integer> foregroundActionPeriods = new ArrayList();
    // END: These are the lookups used for periodic actions and timers
    
    private static boolean periodicActionsInitialized = false;
    
    public AbstractInitStartup(){
        implementingClass = this.getClass();        
    }
    
    /**
     * Cancels every tracked foreground timer and forgets them. A timer already cancelled by
     * startForeGroundPeriodicActions is still in the list and is cancelled again, which Timer
     * ignores.
     */
    public static void cancelForeGroundPeriodicActions(){
        for(Timer t : foregroundActionTimers){
            cancelForeGroundPeriodicActions(t);
        }
        foregroundActionTimers.clear();
    }

    public static void cancelForeGroundPeriodicActions(Timer t) {
        t.cancel();
    }

    /**
     * Replaces the screen's timer with one that runs fbac every interval milliseconds. The
     * interval is looked up by the id of the fragment's root view; a missing entry unboxes null
     * and throws NullPointerException.
     */
    public static void startForeGroundPeriodicActions(Class<FBaseAction> fbac, Fragmentx actionsFragment) {
        // A screen runs one timer: both onStart and onShow start it on the first show.
        if (actionsFragment.periodicActionTimer != null) {
            cancelForeGroundPeriodicActions(actionsFragment.periodicActionTimer);
        }
        Timer timer = new Timer();
        
        actionsFragment.periodicActionTimer = timer;
        Integer interval = AppController.periodicActionInterval.get( actionsFragment.getView().getId() );
        // The initial delay is 0, so the first tick fires immediately on the timer thread.
        // Example: interval 5000 gives runs at 0, 5000 and 10000 ms.
        timer.scheduleAtFixedRate(new PeriodicForegroundTask(fbac, new MutableBool(true), actionsFragment), 0, interval);
        // Tracked so that cancelForeGroundPeriodicActions() can stop it when the activity pauses.
        foregroundActionTimers.add(timer);
    }

    /**
     * Implemented by the application to perform its own startup setup.
     * @param intent
     */
    public abstract void setup(Intent intent);

    
    /**
     * Must run before setup so the subclass and FBaseAction see the context; onReceive and
     * AbstractMainActivity.onCreate both call it first.
     */
    public void preSetup(Context context){
        this.context = context;
        FBaseAction.context = context;
    }

    /**
     * Foreground variant: binds each action to a screen and posts its view update to that screen's
     * UI thread.
     */
    public static class PeriodicForegroundTask extends TimerTask {
        private static int instanceCount = 0;

        private Class<FBaseAction> innerFbac = null;
        private Integer taskId = null;
        private long lastTaskTime = 0;
        private MutableBool enabled;
        private Fragmentx fragmentx;

        public PeriodicForegroundTask(Class<FBaseAction> fbac, MutableBool enabled, Fragmentx actionsFragment) {
            this.innerFbac = fbac;
            // Numbers tasks 1, 2, 3 and so on, in construction order across all instances.
            this.taskId = ++instanceCount;
            this.enabled = enabled;
            this.fragmentx = actionsFragment;
        }

        @Override
        public void run() {
            lastTaskTime = System.currentTimeMillis();
            try {
                // A new action is built on each tick, so no state carries over between runs. This
                // requires an accessible no-argument constructor.
                FBaseAction action = innerFbac.newInstance();
                action.setFragmentx(fragmentx);
                if(enabled.isTrue()){                   
                    // Runs on the Timer thread, not the UI thread.
                    action.execute();

                    // The view update has to run on the UI thread
                    fragmentx.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                action.updateView();
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }

                        }
                    });
                }                
            } catch (Exception e) {
                e.printStackTrace();
                // An exception escaping run ends this Timer's thread, so no later tick of this
                // task runs.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The setup path runs once per process. The static flag is set only after scheduling, and boot
     * broadcasts return before reaching it, so the next non-boot broadcast still initializes.
     */
    public void onReceive(Context context, Intent intent) {
        if(periodicActionsInitialized == false){
            String action = intent.getAction();
            // On device boot only the keep-alive service is started
            if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_REBOOT.equals(action)) {
                // From API 26 (O), starting the service from a broadcast needs
                // startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(new Intent(context, ServiceToKeepPeriodicActionsAlive.class));
                } else {
                    context.startService(new Intent(context, ServiceToKeepPeriodicActionsAlive.class));
                }
                return;
            }
            
            preSetup(context);

            setup(intent);
            
            // Example: an action registered with interval 60000 and ACTIVE_ALWAYS runs
            // immediately, then every 60 seconds. Its Timer is not stored, so
            // cancelForeGroundPeriodicActions never stops it.
            for (Integer periodicActionId : AppController.periodicActionMap.keySet()) {
                // Unboxing: an id without an interval or activation entry throws
                // NullPointerException.
                int period = AppController.periodicActionInterval.get(periodicActionId);
                int activateOn = AppController.periodicActionActivateOn.get(periodicActionId);
                if (activateOn == AppController.ACTIVE_ALWAYS) {
                    lastVisibilityState = AbstractMainActivity.isAppVisible();
                    fba = AppController.periodicActionMap.get(periodicActionId);
                    new Timer().scheduleAtFixedRate(new PeriodicTask(fba, AppController.periodicActionEnabled.get(periodicActionId)), 0, period);
                } else if (activateOn == AppController.ACTIVE_ON_APP_FOREGROUND) {
                    fba = AppController.periodicActionMap.get(periodicActionId);
                    // Recorded with its period at the same index; nothing is scheduled for it
                    // here.
                    this.foregroundPeriodicActions.add(fba);
                    this.foregroundActionPeriods.add(period);
                }
            }
            periodicActionsInitialized = true;
        }
    }

    /**
     * The PeriodicTask class wraps the periodic action detail as well as provides execution block that runs when the periodic
     * time interval has been elapsed
     */
    public static class PeriodicTask extends TimerTask {
        private static int instanceCount = 0;
        private Class<FBaseAction> innerFba = null;
        private Integer taskId = null;
        private long lastTaskTime = 0;
        private MutableBool enabled;

        public PeriodicTask(Class<FBaseAction> fba, MutableBool enabled) {
            innerFba = fba;
            taskId = ++instanceCount;
            this.enabled = enabled;
        }

        @Override
        public void run() {
            lastTaskTime = System.currentTimeMillis();
            try {
                // A fresh instance is made on each tick, as in PeriodicForegroundTask, but with no
                // fragment and no UI update, and it calls executeAction rather than execute.
                FBaseAction fb = innerFba.newInstance();
                if(enabled.isTrue()){
                    fb.executeAction();
                }                
            } catch (Exception e) {
                // An exception escaping here ends this action's Timer thread.
                throw new RuntimeException(e);
            }
        }
    }
}
