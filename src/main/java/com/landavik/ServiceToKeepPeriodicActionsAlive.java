/*
 * Schedules a repeating wake-up alarm that broadcasts to AbstractInitStartup.implementingClass. On
 * destroy, it broadcasts to the startup service initializer.
 */
package com.landavik;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.Nullable;

public class ServiceToKeepPeriodicActionsAlive extends Service {
	public static final int alarmIntervalMins = 1;
    private Handler handler = null;
    private Class<FBaseAction> fba = null;
    
 
    public static int setupAlarmToInitiateService(AlarmManager am,Context ctx) {
    	Intent pi = new Intent(ctx, AbstractInitStartup.implementingClass);
		// FLAG_CANCEL_CURRENT cancels any pending intent with this request code, so each call
		// replaces the earlier one. With an interval of 1 minute, the alarm repeats every 1 * 1000
		// * 60 = 60000 ms.
		PendingIntent  pendIntent = PendingIntent.getBroadcast(ctx, 100, pi, PendingIntent.FLAG_CANCEL_CURRENT);
		 // Start service every alarmIntervalMins
		 am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),  
		 		(alarmIntervalMins * 1000 * 60), pendIntent);
		 // onStartCommand returns this value as its own result.
		 return alarmIntervalMins;
    }
    
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients cannot bind to the service.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return ServiceToKeepPeriodicActionsAlive.setupAlarmToInitiateService((AlarmManager)getSystemService(ALARM_SERVICE),this);
    }

    /**
     * Broadcasts to the startup service initializer so the service gets restarted.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        sendBroadcast(new Intent(
                getApplicationContext(),
                AbstractMainActivity.getStartupServiceInitializer()));
    }
}
