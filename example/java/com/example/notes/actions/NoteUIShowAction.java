package com.example.notes.actions;

import com.example.notes.model.Note;
import com.landavik.AbstractMainActivity;
import com.landavik.FBaseAction;

/**
 * Shows the note picked in the list, or a new one.
 */
public class NoteUIShowAction extends FBaseAction {
    @Override
    public void execute() {
        Note selected = (Note) AbstractMainActivity.getFromAppContext("NoteRowSelection");
        updateViewModel("Note", selected != null ? selected : new Note());
    }
}
