/*
 * Maps the delete button to DeleteNoteAction. It also registers the notes list under the key
 * notes, with its layouts, menu, search and row ids, NoteRow and the NoteUI edit screen.
 */
package com.example.notes.app;

import com.example.notes.actions.DeleteNoteAction;
import com.landavik.AbstractRegistration;
import com.landavik.AbstractSearchUI;
import com.landavik.AppController;

public class Registration extends AbstractRegistration {
    @Override
    public void registerActions() {
        AppController.registerAction(R.id.delete, DeleteNoteAction.class);
    }

    @Override
    public void registerSearchUIs() {
        // MainActivity.onPostCreate navigates with this key, so any change to it has to be made
        // there too.
        AbstractSearchUI.registerSearchUI("notes", R.layout.notes, R.menu.notes_menu, R.id.search, R.id.rows,
                R.layout.note_row, NoteRow.class, NoteUI.class, 1);
    }
}
