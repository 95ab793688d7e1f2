/*
 * Drives the note editing screen through the running activity given by AppTestBase, using its
 * click and type helpers on view ids. Each test reads the result back two ways: stored Note rows
 * through NPersistence, and the snackbars kept in the static notificationMsg and notificationErr
 * fields of AbstractMainActivity. Several expectations, such as a first saved id of 1, hold only
 * if each test starts with no stored notes. One test binds its own FBaseAction subclass to a field
 * and must unbind it afterwards, so later tests see the default binding.
 */
package com.example.notes.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteConstraintException;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.cydetia.util.ValidationException;
import com.example.notes.model.Note;
import com.landavik.AbstractMainActivity;
import com.landavik.AppController;
import com.landavik.FBaseAction;
import com.landavik.Fragmentx;
import com.landavik.GeneralException;
import com.landavik.NPersistence;
import com.landavik.U;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.ConnectException;
import java.util.List;

public class NoteScreenTest extends AppTestBase {

    /**
     * The assertion makes a failed switch fail here, rather than later when typing finds no note
     * fields.
     */
    private void openNewNote() {
        click(R.id.add);
        assertTrue(activity.getCurrentUI() instanceof NoteUI);
    }

    /**
     * Opens the form first because the title and date fields exist only on the note screen.
     */
    private void saveNewNote(String title, String created) {
        openNewNote();
        type(R.id.note_title, title);
        type(R.id.note_created, created);
        click(R.id.save);
    }

    @Test
    public void appStartsOnTheListWithMemoryFigureInTitle() {
        assertTrue(FBaseAction.appInitialized);
        // The title must be digits followed by "MB Notes", for example "42MB Notes".
        assertTrue(activity.getTitle().toString().matches("\\d+MB Notes"));
        assertTrue(activity.getCurrentUI() instanceof NotesUI);
        // With the version the app started with, this call returns true and imports nothing again.
        assertTrue(NPersistence.createDBIfNotExist("notes.sql", "1"));
    }

    @Test
    public void saveStoresTheNoteAndShowsTopMessage() throws Exception {
        saveNewNote("Buy milk", "2026-12-01");

        List<Note> notes = NPersistence.retrieveAll(Note.class);
        assertEquals(1, notes.size());
        assertEquals("Buy milk", notes.get(0).getTitle());
        assertEquals("2026-12-01", U.dateToISOString(notes.get(0).getCreated()));
        // The form shows the generated id after saving, and the second-save test relies on that id
        // to update rather than insert.
        assertEquals("1", text(R.id.note_id));
        assertEquals("Note saved", snackText("notificationMsg"));
        assertTrue(snackbar("notificationMsg").isShownOrQueued());
        assertEquals(Gravity.TOP, ((CoordinatorLayout.LayoutParams) snackbar("notificationMsg").getView().getLayoutParams()).gravity);
    }

    @Test
    public void saveWithoutTitleShowsErrorAndStoresNothing() throws Exception {
        openNewNote();
        click(R.id.save);
        assertEquals("Title is required", snackText("notificationErr"));
        assertTrue(NPersistence.retrieveAll(Note.class).isEmpty());
        // A failed save must create no success snackbar at all, not just hide one.
        assertNull(snackbar("notificationMsg"));
    }

    @Test
    public void secondSaveUpdatesTheSameNote() throws Exception {
        saveNewNote("Buy milk", "2026-12-01");
        // The form still holds id 1 from the first save, so this save must rewrite that row and
        // leave the date as stored.
        type(R.id.note_title, "Buy oat milk");
        click(R.id.save);

        List<Note> notes = NPersistence.retrieveAll(Note.class);
        assertEquals(1, notes.size());
        assertEquals("Buy oat milk", notes.get(0).getTitle());
        assertEquals("2026-12-01", U.dateToISOString(notes.get(0).getCreated()));
    }

    /** Reports a missing title, else the title. */
    public static class TitleCheck extends FBaseAction {
        @Override
        public void execute() {
            // An untouched title field gives null here, as the first click in the test below
            // shows.
            String title = ((Note) getViewModel("Note")).getTitle();
            if (title == null) {
                addError("title", "Title is required");
            } else {
                addMessage("title", title);
            }
        }
    }

    @Test
    public void textFieldRunsAFreshActionOnEachClick() throws Exception {
        // Binding an action to a field's id makes a click on that field run it; the finally block
        // unbinds it with null.
        AppController.registerAction(R.id.note_title, TitleCheck.class);
        try {
            openNewNote();
            click(R.id.note_title);
            assertEquals("Title is required", snackText("notificationErr"));
            // Clears the earlier error so that the null check below proves the second run reported
            // no error, that is, it did not reuse the first action's state.
            setStatic(AbstractMainActivity.class, "notificationErr", null);
            type(R.id.note_title, "Milk");
            click(R.id.note_title);
            assertEquals("Milk", snackText("notificationMsg"));
            assertNull(snackbar("notificationErr"));
        } finally {
            AppController.registerAction(R.id.note_title, null);
        }
    }

    @Test
    public void viewsWithoutIdAreLeftUnbound() throws Exception {
        openNewNote();
        Fragmentx note = activity.getCurrentUI();
        LinearLayout extra = new LinearLayout(activity);
        extra.addView(new TextView(activity));
        extra.addView(new Button(activity));
        // Neither added view has an id, so binding must skip them instead of keying them under
        // null.
        note.setup(extra);
        assertFalse(note.getTxts().containsKey(null));
        click(R.id.save);
        assertEquals("Title is required", snackText("notificationErr"));
    }

    @Test
    public void dateFieldOpensPickerThatWritesIsoDate() {
        openNewNote();
        click(R.id.note_created);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based here, so (2026, 0, 5) must appear as "2026-01-05".
        picker.updateDate(2026, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the dialog's button run before the field is read.
        idle();
        assertEquals("2026-01-05", text(R.id.note_created));
    }

    @Test
    public void deleteRemovesTheShownNote() throws Exception {
        // An empty date is saved as no date, and delete must then clear the form.
        saveNewNote("Old", "");
        click(R.id.delete);
        assertTrue(NPersistence.retrieveAll(Note.class).isEmpty());
        assertEquals("", text(R.id.note_title));
        assertEquals("Note deleted", snackText("notificationMsg"));
    }

    @Test
    public void processExceptionReportsEachKind() throws Exception {
        // Validation and constraint errors show their own message; a connection failure, found as
        // the cause, and any other exception show fixed texts.
        activity.processException(new ValidationException("Amount too high"));
        assertEquals("Amount too high", snackText("notificationErr"));
        activity.processException(new SQLiteConstraintException("UNIQUE constraint failed"));
        assertEquals("UNIQUE constraint failed", snackText("notificationErr"));
        activity.processException(new RuntimeException(new ConnectException()));
        assertEquals("Unable to connect. Please check your internet connection.", snackText("notificationErr"));
        activity.processException(new IllegalStateException("boom"));
        assertEquals("Fatal error has occurred conduct the application vendor", snackText("notificationErr"));

        // A GeneralException is shown in an alert dialog with its message, not in a snackbar.
        activity.processException(new GeneralException(GeneralException.BAD_REQUEST, "Server said no"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Server said no", ((ShadowAlertDialog) org.robolectric.Shadows.shadowOf(alert)).getMessage().toString());
    }
}
