/*
 * Identifiable entity with a nullable amount, date and Note reference; it has only getters apart
 * from the id, so tests set the values through the constructor, and reading it back from the
 * database fills the fields without setters.
 */
package com.example.notes.model;

import com.landavik.model.Identifiable;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A test model with an amount, a date and a reference to a note (column note_id).
 */
public class Expense implements Identifiable {
    private Long id;
    private BigDecimal amount;
    private Date spent;
    private Note note;

    public Expense() {
    }

    public Expense(BigDecimal amount, Date spent, Note note) {
        this.amount = amount;
        this.spent = spent;
        this.note = note;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public Date getSpent() {
        return spent;
    }

    public Note getNote() {
        return note;
    }
}
