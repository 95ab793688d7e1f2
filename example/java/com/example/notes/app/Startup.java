/*
 * Registers two periodic actions that each run every 1000 ms. The heartbeat is active always and
 * paused through heartbeatEnabled. The note count is keyed to the list's root view and active only
 * while the app is in the foreground.
 */
package com.example.notes.app;

import android.content.Intent;

import com.example.notes.actions.CountNotesAction;
import com.example.notes.actions.HeartbeatAction;
import com.landavik.AbstractInitStartup;
import com.landavik.AppController;
import com.landavik.MutableBool;

public class Startup extends AbstractInitStartup {
    /**
     * Key for the heartbeat, used in the place where the count uses a view id.
     */
    public static final int HEARTBEAT = 1;
    /**
     * Clear it to pause the heartbeat, set it to resume.
     */
    public static final MutableBool heartbeatEnabled = new MutableBool(true);

    @Override
    public void setup(Intent intent) {
        AppController.registerPeriodicAction(HEARTBEAT, HeartbeatAction.class, 1000, AppController.ACTIVE_ALWAYS, heartbeatEnabled);
        // BackgroundJobsTest shows the count stopping while another screen shows or the activity
        // is paused.
        AppController.registerPeriodicAction(R.id.notes_root, CountNotesAction.class, 1000, AppController.ACTIVE_ON_APP_FOREGROUND);
    }
}
