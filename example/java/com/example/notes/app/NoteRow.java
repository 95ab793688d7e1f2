/*
 * Binds one list row to a note's title and decides whether a note matches the search text.
 */
package com.example.notes.app;

import android.view.View;
import android.widget.TextView;

import com.example.notes.model.Note;
import com.landavik.AbstractSearchUIRow;

import java.util.List;

public class NoteRow extends AbstractSearchUIRow {
    private TextView title;

    public NoteRow(View itemView) {
        super(itemView);
    }

    @Override
    public void makeRowView(View view) {
        title = view.findViewById(R.id.row_title);
    }

    @Override
    public boolean match(Object rowData, String text) {
        String noteTitle = ((Note) rowData).getTitle();
        // Case-insensitive substring test: the title "Milk" matches "mIL". A note with no title
        // never matches, and empty search text matches every titled note.
        return noteTitle != null && noteTitle.toLowerCase().contains(text.toLowerCase());
    }

    /**
     * The title field is set only by makeRowView, so makeRowView must already have run on the row
     * passed in.
     */
    @Override
    public AbstractSearchUIRow bindRowView(AbstractSearchUIRow row, int position, List rowData) {
        ((NoteRow) row).title.setText(((Note) rowData.get(position)).getTitle());
        return row;
    }
}
