/*
 * Loads the note chosen in the list, or an empty one, into the edit screen. It then enables or
 * disables the delete button depending on whether that note is stored, and moves focus to the
 * title field.
 */
package com.example.notes.actions;

import com.example.notes.model.Note;
import com.landavik.AbstractMainActivity;
import com.landavik.FBaseAction;

/**
 * Shows the note picked in the list, or a new one; only a stored note can be deleted.
 */
public class NoteUIShowAction extends FBaseAction {
    @Override
    public void execute() {
        // NotesUIAddAction removes this entry before opening the screen, so the new-note branch is
        // taken after it.
        Note selected = (Note) AbstractMainActivity.getFromAppContext("NoteRowSelection");
        updateViewModel("Note", selected != null ? selected : new Note());
        if (selected != null && selected.getId() != null) {
            enable("delete");
        } else {
            disable("delete");
        }
        setNextFocus("note_title");
    }
}
