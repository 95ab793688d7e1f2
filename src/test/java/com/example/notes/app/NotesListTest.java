/*
 * Exercises the notes list screen. Notes are written directly in one transaction and the screen is
 * reloaded, and the RecyclerView is then measured and laid out by hand so that its rows exist as
 * child views whose titles can be read. On top of that the tests cover search filtering, tapping a
 * row into the note screen, back navigation through the screen history, activity recreation and
 * each form of navigate. The list field is set only by storeNotes, so tests that skip it must not
 * use it.
 */
package com.example.notes.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.notes.model.Note;
import com.landavik.AbstractMainActivity;
import com.landavik.NPersistence;
import com.landavik.NTransaction;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NotesListTest extends AppTestBase {

    private NotesUI list;

    /**
     * Persists in one transaction, so ids run 1, 2, … in argument order, which the row-tap tests
     * rely on; idle() applies the reload before rows are read.
     */
    private void storeNotes(String... titles) {
        NTransaction t = NPersistence.getTransaction();
        t.begin();
        for (String title : titles) {
            Note n = new Note();
            n.setTitle(title);
            t.persist(n);
        }
        t.commit();
        list = (NotesUI) activity.getCurrentUI();
        list.reload();
        idle();
    }

    private RecyclerView recycler() {
        RecyclerView rv = list.recyclerView;
        // RecyclerView creates child views only during layout, so without a fixed 1080 by 1920
        // pass it would have no rows to read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    /**
     * Returns only rows that fit the 1920 px layout, in display order.
     */
    private List<String> rows() {
        RecyclerView rv = recycler();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            titles.add(((TextView) rv.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private void search(String text) {
        TextView field = activity.findViewById(R.id.search_src_text);
        // Setting the text directly is expected to fire the search as typing would.
        field.setText(text);
    }

    private void tapRow(int position) {
        // This gives null, and so throws, for a position that is not laid out.
        recycler().findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    @Test
    public void listShowsTheStoredNotes() {
        storeNotes("Milk", "Bread");
        assertEquals(Arrays.asList("Milk", "Bread"), rows());
    }

    @Test
    public void searchTextNarrowsAndWidensTheRows() throws Exception {
        // Matching is by substring and ignores case: "mi" keeps "Milk", "Mint tea" and "milkshake"
        // but drops "Bread".
        storeNotes("Milk", "Mint tea", "Bread", "milkshake");
        search("mi");
        // Filtering may finish after the text change, so each check polls.
        waitFor(() -> rows().equals(Arrays.asList("Milk", "Mint tea", "milkshake")));
        search("milk");
        waitFor(() -> rows().equals(Arrays.asList("Milk", "milkshake")));
        search("milks");
        waitFor(() -> rows().equals(Arrays.asList("milkshake")));
        // Going from "milks" back to "mi" must widen again, so each search has to start from all
        // notes, not from the last result.
        search("mi");
        waitFor(() -> rows().equals(Arrays.asList("Milk", "Mint tea", "milkshake")));
        search("");
        waitFor(() -> rows().size() == 4);
        search("tea");
        waitFor(() -> rows().equals(Arrays.asList("Mint tea")));
        // Longer, but not an extension of "tea", as when pasted over it
        search("bread");
        waitFor(() -> rows().equals(Arrays.asList("Bread")));
    }

    @Test
    public void tappingARowOpensItInTheNoteScreen() {
        storeNotes("Milk", "Bread");
        tapRow(1);
        // The tapped row's Note is put in the app context under "NoteRowSelection", and the note
        // screen fills its form from it.
        Note selected = (Note) AbstractMainActivity.getFromAppContext("NoteRowSelection");
        assertEquals("Bread", selected.getTitle());
        assertTrue(activity.getCurrentUI() instanceof NoteUI);
        assertEquals("Bread", text(R.id.note_title));
        assertEquals("2", text(R.id.note_id));
    }

    @Test
    public void deleteIsEnabledOnlyForAStoredNoteAndTheTitleTakesFocus() {
        storeNotes("Milk");
        click(R.id.add);
        assertFalse(view(R.id.delete).isEnabled());
        assertTrue(view(R.id.note_title).isFocused());
        // Back returns to the list before row 0 is tapped.
        activity.onBackPressed();
        idle();
        tapRow(0);
        assertTrue(view(R.id.delete).isEnabled());
    }

    @Test
    public void savedChangeShowsInTheListAfterBack() {
        storeNotes("Milk", "Bread");
        tapRow(0);
        type(R.id.note_title, "Oat milk");
        click(R.id.save);
        activity.onBackPressed();
        idle();
        // The list is the same instance as before, reloaded with the change while id order is
        // kept.
        assertSame(list, activity.getCurrentUI());
        assertEquals(Arrays.asList("Oat milk", "Bread"), rows());
    }

    @Test
    public void backReturnsThroughTheHistory() {
        storeNotes("Milk");
        tapRow(0);
        NoteUI note = (NoteUI) activity.getCurrentUI();
        // Navigating by name creates a second NoteUI even when one is current; back then returns
        // to each earlier instance in turn.
        activity.navigate(NoteUI.class.getName());
        assertTrue(activity.getCurrentUI() instanceof NoteUI);
        assertTrue(activity.getCurrentUI() != note);

        activity.onBackPressed();
        assertSame(note, activity.getCurrentUI());
        // The title keeps the memory figure in front of the screen name, so only its ending is
        // compared.
        assertTrue(activity.getTitle().toString().endsWith(" Note"));
        activity.onBackPressed();
        assertSame(list, activity.getCurrentUI());
        assertTrue(activity.getTitle().toString().endsWith(" Notes"));
    }

    @Test
    public void recreatedActivityReopensItsScreensAndShowsMessagesOnIt() throws Exception {
        click(R.id.add);
        type(R.id.note_title, "Milk");
        click(R.id.save);
        activity.onBackPressed();
        // The recreated activity must bring back the list it last showed and attach new snackbars
        // to its own container, not to the destroyed one.
        controller.recreate();
        activity = controller.get();
        idle();
        assertTrue(activity.getCurrentUI() instanceof NotesUI);

        click(R.id.add);
        assertTrue(activity.getCurrentUI() instanceof NoteUI);
        assertTrue(activity.getCurrentUI().isVisible());
        type(R.id.note_title, "Bread");
        click(R.id.save);
        assertSame(activity.findViewById(R.id.container), snackbar("notificationMsg").getView().getParent());
        activity.onBackPressed();
        assertTrue(activity.getCurrentUI() instanceof NotesUI);
    }

    @Test
    public void navigateInEachForm() {
        storeNotes("Milk");
        activity.navigate(NoteUI.class);
        idle();
        NoteUI note = (NoteUI) activity.getCurrentUI();
        // Navigating by class shows the existing instance that getUI returns and hides the list.
        assertSame(note, activity.getUI(NoteUI.class));
        assertTrue(!note.isHidden() && list.isHidden());

        activity.navigate(NotesUI.class, "notes", true, "All notes");
        idle();
        assertSame(list, activity.getCurrentUI());
        // The last argument becomes the screen name in the title.
        assertTrue(activity.getTitle().toString().endsWith(" All notes"));
        assertTrue(note.isHidden());

        activity.navigateNoBack(NoteUI.class);
        // navigateNoBack leaves the list it replaced out of the history, so back lands on the note
        // screen again.
        activity.onBackPressed();
        assertSame(note, activity.getCurrentUI());

        // An unknown class name throws with the name appended to the message.
        RuntimeException invalid = assertThrows(RuntimeException.class, () -> activity.navigate("com.example.notes.app.NoSuchUI"));
        assertEquals("Unable to navigate. Invalid UI name:com.example.notes.app.NoSuchUI", invalid.getMessage());
    }
}
