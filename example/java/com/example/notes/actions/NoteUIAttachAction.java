/*
 * Asks for a content picker that accepts any file type. When execute runs, it writes the data
 * address held by activitiesIntent into the note_attachment text field.
 */
package com.example.notes.actions;

import android.content.Intent;

import com.landavik.ActivityAction;

/**
 * Asks another app for a file, and puts its address into the note.
 */
public class NoteUIAttachAction extends ActivityAction {
    /**
     * Request code sent with the picker request, so its result can be told apart from others.
     */
    public static final int PICK_ATTACHMENT = 7;

    @Override
    public void setupActivity() {
        activitiesIntent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        requestCode = PICK_ATTACHMENT;
    }

    @Override
    public void execute() {
        // BackgroundJobsTest expects the picked file's address to arrive here after RESULT_OK.
        getFragmentx().getTxts().get("note_attachment").setText(activitiesIntent.getData().toString());
    }
}
