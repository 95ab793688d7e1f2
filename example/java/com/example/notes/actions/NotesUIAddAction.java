/*
 * Opens the note screen for a new note.
 */
package com.example.notes.actions;

import com.example.notes.app.NoteUI;
import com.landavik.AbstractMainActivity;
import com.landavik.FBaseAction;

public class NotesUIAddAction extends FBaseAction {
    @Override
    public void execute() {
        // Any earlier list selection is dropped first; otherwise NoteUIShowAction would load that
        // note instead of an empty one.
        AbstractMainActivity.removeFromAppContext("NoteRowSelection");
        getActivity().navigate(NoteUI.class);
    }
}
