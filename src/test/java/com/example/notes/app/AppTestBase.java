/*
 * Base class for app tests. Before each test it clears the framework's static state, resets the
 * periodic-action flag and starts MainActivity through its full launch; after each test it stops
 * the timers. Helpers find, fill and click views on the current screen, wait for work done on
 * other threads and read the text of the latest snackbar.
 */
package com.example.notes.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.landavik.AbstractInitStartup;
import com.landavik.AbstractMainActivity;
import com.landavik.NPersistence;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the example app as Android would, on a fresh database. The framework keeps its screens,
 * history and database in statics that outlive one test, so they are cleared first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() throws Exception {
        // These statics are cleared before launch because setup reads them and would otherwise see
        // screens, history and messages left by an earlier test.
        reset(AbstractMainActivity.class, "createdUIs", "currentUI", "navigationHistory", "appContext",
                "notificationMsg", "notificationErr");
        reset(NPersistence.class, "db", "transactions");
        // Set back to false so that startup registers the periodic actions again for this
        // activity.
        setStatic(AbstractInitStartup.class, "periodicActionsInitialized", false);
        // setup runs create, start, post-create, resume and visible, so onPostCreate has already
        // opened the notes list.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs the main-thread tasks queued during launch.
        idle();
    }

    @After
    public void stopTimers() {
        // Pauses the always-active heartbeat and cancels the foreground actions, so their timers
        // stop once the test ends.
        Startup.heartbeatEnabled.setValue(false);
        AbstractInitStartup.cancelForeGroundPeriodicActions();
    }

    private static void reset(Class<?> clazz, String... names) throws Exception {
        for (String name : names) {
            Field f = clazz.getDeclaredField(name);
            f.setAccessible(true);
            Object value = f.get(null);
            // Collections and maps are emptied in place, which keeps the same object in the field;
            // any other field is set to null.
            if (value instanceof Collection) {
                ((Collection<?>) value).clear();
            } else if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else {
                f.set(null, null);
            }
        }
    }

    protected static void setStatic(Class<?> clazz, String name, Object value) throws Exception {
        Field f = clazz.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread's tasks until the condition holds, for work done on other threads. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds of 20 ms give the five seconds named in the failure message.
        for (int i = 0; i < 250; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in 5 s");
    }

    /**
     * Searches only the current screen's view, so after navigation the ids of other screens are
     * not found.
     */
    protected <T extends View> T view(int id) {
        return activity.getCurrentUI().getView().findViewById(id);
    }

    /**
     * Sets the text directly, without key events.
     */
    protected void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Idles after the click so that work the click queues on the main thread has run before the
     * test checks.
     */
    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    /** The text of the top Snackbar held in AbstractMainActivity's field notificationMsg or notificationErr. */
    protected static Snackbar snackbar(String field) throws Exception {
        Field f = AbstractMainActivity.class.getDeclaredField(field);
        f.setAccessible(true);
        return (Snackbar) f.get(null);
    }

    protected static String snackText(String field) throws Exception {
        Snackbar snack = snackbar(field);
        // Null when no snackbar has been stored in that field.
        return snack == null ? null : ((TextView) snack.getView().findViewById(R.id.snackbar_text)).getText().toString();
    }
}
