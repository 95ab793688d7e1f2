/*
 * Checks the note in the view model and stores it, inserting a new note or updating a stored one,
 * then reports the save.
 */
package com.example.notes.actions;

import com.cydetia.util.Chk;
import com.example.notes.model.Note;
import com.landavik.NPersistence;
import com.landavik.NTransaction;
import com.landavik.SaveAction;

public class NoteUISaveAction extends SaveAction {
    @Override
    public void execute() throws Exception {
        Note note = (Note) getViewModel("Note");
        // A null title throws a ValidationException carrying this message, so nothing below runs.
        Chk.notNul("Title is required", note.getTitle());
        NTransaction transaction = NPersistence.getTransaction();
        // A null id means the note was never stored. An empty id field reaches the model as null,
        // as MdlSerDesTest shows, so a new note takes the persist branch.
        if (note.getId() == null) {
            transaction.persist(note);
        } else {
            transaction.update(note);
        }
        addMessage("saved", "Note saved");
    }
}
