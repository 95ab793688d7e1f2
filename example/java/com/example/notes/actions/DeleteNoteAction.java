/*
 * Removes the note held in the view model from the database, puts an empty note in its place and
 * reports the deletion.
 */
package com.example.notes.actions;

import com.cydetia.util.Chk;
import com.example.notes.model.Note;
import com.landavik.NPersistence;
import com.landavik.SaveAction;

/**
 * Bound to the delete button by Registration, not by its name.
 */
public class DeleteNoteAction extends SaveAction {
    @Override
    public void execute() throws Exception {
        Note note = (Note) getViewModel("Note");
        // A note that was never stored has a null id, so this throws a ValidationException with
        // the given text before anything is removed.
        Chk.notNul("Nothing to delete", note.getId());
        NPersistence.getTransaction().remove(note);
        updateViewModel("Note", new Note());
        addMessage("deleted", "Note deleted");
    }
}
