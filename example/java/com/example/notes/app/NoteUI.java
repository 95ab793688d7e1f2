/*
 * Fragment for editing one note; it titles itself Note and builds its view from the note layout.
 */
package com.example.notes.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.landavik.Fragmentx;

public class NoteUI extends Fragmentx {
    public NoteUI() {
        title = "Note";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's view is added to the container by the
        // fragment, not by the inflater.
        return inflater.inflate(R.layout.note, container, false);
    }
}
