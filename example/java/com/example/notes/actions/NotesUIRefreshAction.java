/*
 * execute reads all notes, and postExecute then hands them to the list screen and reports their
 * count. The notes field carries the result from the first step to the second.
 */
package com.example.notes.actions;

import com.example.notes.app.NotesUI;
import com.example.notes.model.Note;
import com.landavik.AsyncForegroundAction;
import com.landavik.NPersistence;

import java.util.List;

/**
 * Reads the notes in the background while a progress dialog shows.
 */
public class NotesUIRefreshAction extends AsyncForegroundAction {
    private List<Note> notes;

    @Override
    public void execute() {
        notes = NPersistence.retrieveAll(Note.class);
    }

    /**
     * Relies on execute having filled notes. BackgroundJobsTest expects the progress dialog to be
     * gone and a message such as "1 notes" after this runs.
     */
    @Override
    public void postExecute() {
        ((NotesUI) getFragmentx()).setItems(notes);
        addMessage("refreshed", notes.size() + " notes");
    }
}
