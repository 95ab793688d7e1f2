/*
 * Tests timed and threaded work in the example app. It covers the keep-alive alarm and the
 * heartbeat it drives, the service start after boot and the restart after the service ends, and
 * the note count that runs only on the visible list in the foreground. It also covers background
 * actions with their messages, errors and follow-up actions, and a picked file's address reaching
 * a stored note.
 */
package com.example.notes.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.cydetia.util.ValidationException;
import com.example.notes.model.Note;
import com.landavik.AsyncBackgroundAction;
import com.landavik.AsyncForegroundAction;
import com.landavik.FBaseAction;
import com.landavik.NPersistence;
import com.landavik.NTransaction;
import com.landavik.ServiceToKeepPeriodicActionsAlive;
import com.landavik.model.DBConf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Periodic actions, the keep-alive service, background actions and activity results.
 */
public class BackgroundJobsTest extends AppTestBase {

    /**
     * Stores a note in its own begun and committed transaction, outside any action.
     */
    private static void storeNote(String title) {
        NTransaction t = NPersistence.getTransaction();
        t.begin();
        Note n = new Note();
        n.setTitle(title);
        t.persist(n);
        t.commit();
    }

    /**
     * Reads the heartbeat row's value, or null before the first beat; the checked exception is
     * wrapped so this can be called inside waitFor's lambda.
     */
    private static String heartbeat() {
        DBConf probe = new DBConf();
        probe.setDkey("heartbeat");
        try {
            DBConf beat = NPersistence.find(probe);
            return beat == null ? null : beat.getDvalue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Robolectric's view of the alarm manager, used to inspect scheduled alarms.
     */
    private static ShadowAlarmManager alarms() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    @Test
    public void keepAliveAlarmStartsTheHeartbeatWhichItsFlagPauses() throws Exception {
        Startup.heartbeatEnabled.setValue(true);
        // After the launch in AppTestBase, a repeating alarm with a 60000 ms interval is
        // scheduled.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(60000, alarm.getIntervalMs());
        // Sending its PendingIntent, as the alarm would, starts the heartbeat; waitFor then needs
        // the row of the first beat.
        alarm.operation.send();
        waitFor(() -> heartbeat() != null);
        // Later beats update the same row, so exactly one exists.
        assertEquals(1, NPersistence.retrieve("SELECT * FROM dbconf WHERE dkey='heartbeat'").getRowCount());

        Startup.heartbeatEnabled.setValue(false);
        // Waits past one 1000 ms period so that a beat already underway can finish; after that, a
        // further 1500 ms must leave the value unchanged.
        Thread.sleep(1100);
        String paused = heartbeat();
        Thread.sleep(1500);
        assertEquals(paused, heartbeat());

        Startup.heartbeatEnabled.setValue(true);
        // Setting the flag again resumes the beats without registering anything again.
        waitFor(() -> !paused.equals(heartbeat()));
    }

    @Test
    public void bootStartsTheServiceWhoseAlarmAndRestartKeepActionsAlive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A boot broadcast sent to Startup starts the keep-alive service but leaves
        // periodicActionsInitialized false.
        new Startup().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, ServiceToKeepPeriodicActionsAlive.class), started.getComponent());
        java.lang.reflect.Field initialized = com.landavik.AbstractInitStartup.class.getDeclaredField("periodicActionsInitialized");
        initialized.setAccessible(true);
        assertFalse(initialized.getBoolean(null));

        // Removes the alarm so the next step shows that starting the service schedules a fresh
        // one.
        app.getSystemService(AlarmManager.class).cancel(alarms().peekNextScheduledAlarm().operation);
        assertEquals(null, alarms().peekNextScheduledAlarm());
        // startCommand with flags 0 and start id 1 runs the service's start handling, which
        // schedules the 60000 ms alarm again.
        ServiceController<ServiceToKeepPeriodicActionsAlive> service =
                Robolectric.buildService(ServiceToKeepPeriodicActionsAlive.class, started).create().startCommand(0, 1);
        assertEquals(60000, alarms().peekNextScheduledAlarm().getIntervalMs());

        // Ending the service sends a broadcast addressed to Startup as the last one sent.
        service.destroy();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(Startup.class.getName(), broadcasts.get(broadcasts.size() - 1).getComponent().getClassName());
    }

    @Test
    public void countRunsOnlyWhileTheListShowsAndTheAppIsInFront() throws Exception {
        // On the fresh database the first count shows 0.
        waitFor(() -> "0 notes".equals(text(R.id.string_count)));
        NotesUI list = (NotesUI) activity.getCurrentUI();
        storeNote("Milk");
        waitFor(() -> "1 notes".equals(text(R.id.string_count)));

        // With the note screen in front, storing Bread must leave the list's count alone: after
        // 1.5 s, more than one period, it still reads 1.
        activity.navigate(NoteUI.class);
        storeNote("Bread");
        Thread.sleep(1500);
        idle();
        // Reads the list fragment held in list directly, because the current screen is now NoteUI.
        assertEquals("1 notes", ((android.widget.TextView) list.getView().findViewById(R.id.string_count)).getText().toString());

        // Going back brings the list to the front, and the count catches up to 2.
        activity.onBackPressed();
        waitFor(() -> "2 notes".equals(text(R.id.string_count)));

        // The activity ends up paused, so the count, which runs only in the foreground, stops and
        // Tea is not counted.
        controller.pause().resume().pause();
        storeNote("Tea");
        Thread.sleep(1500);
        idle();
        assertEquals("2 notes", text(R.id.string_count));
    }

    @Test
    public void refreshReadsInTheBackgroundBehindAProgressDialog() throws Exception {
        storeNote("Milk");
        // The click starts NotesUIRefreshAction, and its ProgressDialog is at once the latest
        // dialog.
        click(R.id.refresh);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // postExecute's message "1 notes" appears once the read is done, and by then the dialog is
        // closed.
        waitFor(() -> "1 notes".equals(snackTextOrNull("notificationMsg")));
        assertFalse(progress.isShowing());
        assertEquals(1, ((NotesUI) activity.getCurrentUI()).searchUIModel.getItemCount());
    }

    /** A background read that fails. */
    public static class FailingRefresh extends AsyncForegroundAction {
        @Override
        public void execute() throws Exception {
            // The error thrown here shows up in the error snackbar with its message, as
            // backgroundFailureReachesProcessException checks.
            throw new ValidationException("Notes are out of reach");
        }
    }

    /** Counts the notes in the background. */
    public static class CountInBackground extends AsyncBackgroundAction {
        @Override
        public void execute() {
            // Counts the notes and leaves a message that waitFor reads from the message snackbar.
            addMessage("counted", "Counted " + NPersistence.retrieveAll(Note.class).size());
        }
    }

    /** Stores a note in the background, then names the next action. */
    public static class StoreThenCount extends AsyncBackgroundAction {
        @Override
        public void execute() {
            // Naming the next action before storing is enough; CountAfter then sees the stored
            // note, as the expected "NotesUI then 2" shows.
            setNextAction(CountAfter.class.getName());
            Note n = new Note();
            n.setTitle("Bread");
            NPersistence.getTransaction().persist(n);
        }
    }

    /** Runs after StoreThenCount, on the same screen. */
    public static class CountAfter extends FBaseAction {
        @Override
        public void execute() {
            // The message names the current fragment's class and the note count; after Milk and
            // Bread it reads "NotesUI then 2".
            addMessage("after", getFragmentx().getClass().getSimpleName() + " then " + NPersistence.retrieveAll(Note.class).size());
        }
    }

    @Test
    public void backgroundActionShowsItsMessageWhenDone() throws Exception {
        storeNote("Milk");
        // Runs the given action class on the current screen.
        activity.getCurrentUI().invokeAction(CountInBackground.class);
        waitFor(() -> "Counted 1".equals(snackTextOrNull("notificationMsg")));

        activity.getCurrentUI().invokeAction(StoreThenCount.class);
        waitFor(() -> "NotesUI then 2".equals(snackTextOrNull("notificationMsg")));
    }

    @Test
    public void backgroundFailureReachesProcessException() throws Exception {
        activity.getCurrentUI().invokeAction(FailingRefresh.class);
        waitFor(() -> "Notes are out of reach".equals(snackTextOrNull("notificationErr")));
    }

    @Test
    public void attachPicksAFileWhoseAddressLandsInTheNote() {
        // Opens an empty note, types a title and then asks for an attachment, which starts an
        // activity for a result with ACTION_GET_CONTENT.
        click(R.id.add);
        type(R.id.note_title, "Receipt");
        click(R.id.attach);
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());

        // Delivering RESULT_OK with a content address fills note_attachment, and saving then
        // stores that address on the note.
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/receipt.pdf")));
        assertEquals("content://files/receipt.pdf", text(R.id.note_attachment));
        click(R.id.save);
        // On the fresh database the first stored note is the one just saved.
        assertEquals("content://files/receipt.pdf", NPersistence.retrieveAll(Note.class).get(0).getAttachment());
    }

    /**
     * Wraps snackText's checked exception so the call can be used inside waitFor's lambdas.
     */
    private static String snackTextOrNull(String field) {
        try {
            return snackText(field);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
