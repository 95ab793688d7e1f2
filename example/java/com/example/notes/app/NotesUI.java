/*
 * The notes list screen. setup attaches an adapter built with NoteRow and fills it, and reload
 * replaces the items with every stored note, read on the calling thread.
 */
package com.example.notes.app;

import com.example.notes.model.Note;
import com.landavik.AbstractSearchUI;
import com.landavik.NPersistence;
import com.landavik.SearchUIModel;

public class NotesUI extends AbstractSearchUI {
    public NotesUI() {
        title = "Notes";
    }

    @Override
    public void setup() {
        // The model has to exist before it becomes the RecyclerView's adapter.
        searchUIModel = new SearchUIModel(this, cardLayoutId, NoteRow.class);
        recyclerView.setAdapter(searchUIModel);
        reload();
    }

    @Override
    public void reload() {
        setItems(NPersistence.retrieveAll(Note.class));
    }
}
