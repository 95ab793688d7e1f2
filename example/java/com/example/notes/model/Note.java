/*
 * Note model with an id, title, creation date and attachment address. Its id is chosen before
 * insert as one more than the largest stored id.
 */
package com.example.notes.model;

import com.landavik.model.IdentifiablePrePId;

import java.util.Date;

public class Note implements IdentifiablePrePId {
    /**
     * Null until the note is stored; the save, show and delete actions test it to tell new notes
     * from stored ones.
     */
    private Long id;
    private String title;
    private Date created;
    private String attachment;

    /**
     * With ids 1 to 5 stored, maxId is 5 and the new note gets 6.
     */
    @Override
    public long calculateId(long maxId) {
        return maxId + 1;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }
}
