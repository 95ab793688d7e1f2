/*
 * Counts every stored note and writes the total, followed by the word "notes", into the view model
 * under String_count.
 */
package com.example.notes.actions;

import com.example.notes.model.Note;
import com.landavik.FBaseAction;
import com.landavik.NPersistence;

/**
 * Runs every second while the list shows, writing the number of notes into string_count.
 */
public class CountNotesAction extends FBaseAction {
    @Override
    public void execute() {
        // Loads every note only to take the size of the list, so an empty database gives "0
        // notes", as BackgroundJobsTest expects.
        updateViewModel("String_count", NPersistence.retrieveAll(Note.class).size() + " notes");
    }
}
