/*
 * Configures the framework with this app's package, view container, Startup and Registration,
 * builds the main layout and creates notes.sql if it does not exist. Once creation is complete, it
 * opens the notes list.
 */
package com.example.notes.app;

import android.os.Bundle;

import com.landavik.AbstractMainActivity;
import com.landavik.NPersistence;

/**
 * The note-keeping example: its list of notes, a screen to edit one, and the database notes.sql.
 */
public class MainActivity extends AbstractMainActivity {
    public static final String APP = "com.example.notes";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both setup calls come before super.onCreate, so the framework is configured before the
        // base activity's own creation runs.
        setup(APP, this, R.id.container, Startup.class, R.id.class);
        setup(APP, 1, R.id.container, Startup.class, R.id.class, getApplicationContext(), Registration.class);
        super.onCreate(savedInstanceState);
        init(R.layout.main);
        NPersistence.createDBIfNotExist("notes.sql", "1");
    }

    /**
     * Runs after onStart has initialized the app, so the first screen's actions run.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The key notes is the one Registration.registerSearchUIs registers, which ties this
        // navigation to the list layout, its rows and NoteRow.
        navigate(NotesUI.class, "notes");
    }
}
