/*
 * Records the current time in milliseconds, as text, in the dbconf row keyed heartbeat. The first
 * run inserts that row and later runs update it.
 */
package com.example.notes.actions;

import com.landavik.NPersistence;
import com.landavik.NTransaction;
import com.landavik.SaveAction;
import com.landavik.model.DBConf;

/**
 * Always on: keeps the time of its last run in the dbconf row 'heartbeat'.
 */
public class HeartbeatAction extends SaveAction {
    @Override
    public void execute() throws Exception {
        DBConf probe = new DBConf();
        probe.setDkey("heartbeat");
        // The probe has only dkey set when it is passed to find. A null result means there is no
        // heartbeat row yet, which happens on the first run.
        DBConf beat = NPersistence.find(probe);
        NTransaction transaction = NPersistence.getTransaction();
        String now = String.valueOf(System.currentTimeMillis());
        // Updating the found row on later runs keeps a single heartbeat row, which
        // BackgroundJobsTest checks by counting rows.
        if (beat == null) {
            probe.setDvalue(now);
            transaction.persist(probe);
        } else {
            beat.setDvalue(now);
            transaction.update(beat);
        }
    }
}
