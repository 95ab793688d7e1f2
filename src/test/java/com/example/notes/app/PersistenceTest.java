/*
 * Writes Note and Expense entities through NTransaction, either as begin, persist and commit or as
 * delayedBegin and a later commit or rollback, and reads them back through NPersistence by id, by
 * example, by SQL and as NResultSet values. The transaction tests also check the shared
 * NTransaction.criticalSectionLock, which has to be free when a test ends. The remaining tests
 * cover rollback inside a SaveAction, JSON mapping, copying null fields and the SQL text built
 * from an example.
 */
package com.example.notes.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cydetia.util.ValidationException;
import com.example.notes.model.Expense;
import com.example.notes.model.Note;
import com.landavik.NPersistence;
import com.landavik.NResultSet;
import com.landavik.NTransaction;
import com.landavik.SaveAction;
import com.landavik.U;
import com.landavik.model.DBConf;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Persistence on the example's database, created from notes.sql when the app started.
 */
public class PersistenceTest extends AppTestBase {

    /**
     * A null date leaves the field null, so examples built with it match any date.
     */
    private static Note note(String title, String created) throws Exception {
        Note n = new Note();
        n.setTitle(title);
        n.setCreated(created == null ? null : U.parseDate(created));
        return n;
    }

    /**
     * Every entity is cast to Identifiable, so passing any other type throws ClassCastException;
     * all of them share one commit.
     */
    private static void persist(Object... entities) {
        NTransaction t = NPersistence.getTransaction();
        t.begin();
        for (Object e : entities) {
            t.persist((com.landavik.model.Identifiable) e);
        }
        t.commit();
    }

    private static void createExpenseTable() {
        // The imported schema has no table for Expense, so each test that uses it creates one
        // first.
        NPersistence.getDB().execSQL("CREATE TABLE expense (id INTEGER PRIMARY KEY, amount REAL, spent TEXT, note_id INTEGER);");
    }

    @Test
    public void createDBIfNotExistImportsOnceAndComparesVersion() throws Exception {
        DBConf version = new DBConf();
        version.setDkey(NPersistence.VERSION);
        // The version row holds "1"; calling again with "1" returns true and adds no second DBConf
        // row, while "2" returns false.
        assertEquals("1", NPersistence.find(version).getDvalue());
        assertTrue(NPersistence.createDBIfNotExist("notes.sql", "1"));
        assertEquals(1, NPersistence.retrieveAll(DBConf.class).size());
        assertFalse(NPersistence.createDBIfNotExist("notes.sql", "2"));
    }

    @Test
    public void persistGivesPrePIdsAndReadsBackByIdExampleAndSql() throws Exception {
        persist(note("Milk", "2026-12-01"), note("Bread", null), note("Tea", "2026-12-03"));
        // Ids follow persist order, so "Bread", the second, is id 2; an unknown id such as 9 gives
        // null.
        Note bread = NPersistence.find(Note.class, 2L);
        assertEquals("Bread", bread.getTitle());
        assertNull(bread.getCreated());
        Note third = new Note();
        third.setId(3L);
        assertEquals("Tea", NPersistence.findById(third).getTitle());
        assertNull(NPersistence.find(Note.class, 9L));

        // The example's title and date must both match, so a differing date gives null.
        Note byExample = NPersistence.find(note("Milk", "2026-12-01"));
        assertEquals(Long.valueOf(1), byExample.getId());
        assertEquals("2026-12-01", U.dateToISOString(byExample.getCreated()));
        assertNull(NPersistence.find(note("Milk", "2026-12-02")));
        // Null fields of the example are left out of the match, so only the title selects here.
        assertEquals(1, NPersistence.findAll(note("Tea", null)).size());
        assertEquals(3, NPersistence.retrieveAll(Note.class).size());

        List<Note> dated = NPersistence.retrieve(Note.class, "SELECT * FROM note WHERE created IS NOT NULL ORDER BY id DESC");
        assertEquals(Arrays.asList("Tea", "Milk"), Arrays.asList(dated.get(0).getTitle(), dated.get(1).getTitle()));
    }

    @Test
    public void resultSetGivesValuesByRowAndColumn() throws Exception {
        persist(note("Milk", "2026-12-01"), note("Bread", null));
        // Rows are numbered from 0, and a column is chosen by name or by its place in the SELECT,
        // so column 1 is the title.
        NResultSet rs = NPersistence.retrieve("SELECT id, title, created FROM note ORDER BY id");
        assertEquals(2, rs.getRowCount());
        assertEquals(new HashSet<>(Arrays.asList("id", "title", "created")), rs.getColumnNames());
        assertEquals(3, rs.getColumnCount());
        assertEquals(1L, rs.getValue(0, "id"));
        assertEquals("Bread", rs.getValue(1, 1));
        // Dates come back from a raw query as ISO text, and a null stays null.
        assertEquals("2026-12-01", rs.getValue(0, "created"));
        assertNull(rs.getValue(1, "created"));
        // A query with no rows reports 0 columns, not the 3 that were selected.
        assertEquals(0, NPersistence.retrieve("SELECT * FROM note WHERE id < 0").getColumnCount());
    }

    @Test
    public void decimalsDatesAndReferencesComeBack() throws Exception {
        createExpenseTable();
        Note milk = note("Milk", null);
        persist(milk);
        Expense expense = new Expense(new BigDecimal("12.5"), U.parseDate("2026-12-02"), milk);
        persist(expense);
        Expense back = NPersistence.retrieve(Expense.class, "SELECT * FROM expense").get(0);
        // compareTo is used because BigDecimal equals also compares scale, as 12.5 and 12.50 would
        // differ.
        assertEquals(0, new BigDecimal("12.5").compareTo(back.getAmount()));
        assertEquals("2026-12-02", U.dateToISOString(back.getSpent()));
        // The reference is stored as note_id and read back as a Note that carries that id.
        assertEquals(milk.getId(), back.getNote().getId());
        // A raw query also returns the REAL column as a BigDecimal, equal with scale to 12.5.
        assertEquals(new BigDecimal("12.5"), NPersistence.retrieve("SELECT amount FROM expense").getValue(0, 0));

        Expense unpriced = new Expense(null, null, null);
        unpriced.setId(2L);
        persist(unpriced);
        Expense blank = NPersistence.find(Expense.class, 2L);
        assertNull(blank.getAmount());
        // A null reference reads back as null, not as an empty Note.
        assertNull(blank.getNote());
        // A column that no field takes, before one that a field does
        Note titled = NPersistence.retrieve(Note.class, "SELECT id, length(title) AS size, title FROM note").get(0);
        assertEquals("Milk", titled.getTitle());
    }

    @Test
    public void updateWritesEveryColumnWhateverTheOrder() throws Exception {
        createExpenseTable();
        Note milk = note("Milk", "2026-12-01");
        persist(milk);
        Expense expense = new Expense(BigDecimal.ONE, U.parseDate("2026-12-02"), milk);
        expense.setId(1L);
        persist(expense);

        NTransaction t = NPersistence.getTransaction();
        t.begin();
        Expense change = new Expense(BigDecimal.TEN, null, milk);
        change.setId(1L);
        // update writes every column, null included, so the stored date is cleared.
        t.update(change);
        milk.setTitle("Oat milk");
        milk.setCreated(null);
        t.update(milk);
        t.commit();

        Expense back = NPersistence.find(Expense.class, 1L);
        assertEquals(0, BigDecimal.TEN.compareTo(back.getAmount()));
        assertNull(back.getSpent());
        Note note = NPersistence.find(Note.class, milk.getId());
        assertEquals("Oat milk", note.getTitle());
        assertNull(note.getCreated());
    }

    @Test
    public void updateIgnoreNullsKeepsStoredValues() throws Exception {
        persist(note("Milk", "2026-12-01"));
        Note change = note("Oat milk", "2026-12-05");
        change.setId(1L);
        NTransaction t = NPersistence.getTransaction();
        t.begin();
        t.updateIgnoreNulls(change);
        change.setCreated(null);
        change.setTitle("Soy milk");
        // The first call stores "Oat milk" and 2026-12-05; this one writes only the title, so the
        // date stays 2026-12-05.
        t.updateIgnoreNulls(change);
        t.commit();
        Note back = NPersistence.find(Note.class, 1L);
        assertEquals("Soy milk", back.getTitle());
        assertEquals("2026-12-05", U.dateToISOString(back.getCreated()));
    }

    @Test
    public void removeNeedsAnIdAndDeletesTheRow() throws Exception {
        Note milk = note("Milk", null);
        persist(milk, note("Bread", null));
        NTransaction t = NPersistence.getTransaction();
        t.delayedBegin();
        // Removing an entity without an id throws before anything is written.
        NullPointerException noPk = assertThrows(NullPointerException.class, () -> t.remove(new Note()));
        assertEquals("Entity has no PK", noPk.getMessage());
        t.remove(milk);
        // Commits the removal that delayedBegin left pending.
        t.commitIfINProgress();
        assertEquals(1, NPersistence.retrieveAll(Note.class).size());
        assertNull(NPersistence.find(Note.class, milk.getId()));
    }

    @Test
    public void transactionStatesCommitAndRollBack() throws Exception {
        NTransaction rolledBack = NPersistence.getTransaction();
        rolledBack.begin();
        // A second begin throws but leaves the lock that the first one took, so the test releases
        // it by hand before the next transaction.
        assertThrows(IllegalStateException.class, rolledBack::begin);
        NTransaction.criticalSectionLock.unlock();

        NTransaction t = NPersistence.getTransaction();
        t.begin();
        t.persist(note("Gone", null));
        t.rollback();
        assertFalse(t.isActive());
        // After rollback the transaction is inactive and refuses further writes.
        assertThrows(IllegalStateException.class, () -> t.executeWriteStatement("DELETE FROM note;"));

        NTransaction delayed = NPersistence.getTransaction();
        delayed.delayedBegin();
        // delayedBegin refuses a repeat in the same way.
        assertThrows(IllegalStateException.class, delayed::delayedBegin);
        delayed.persist(note("Also gone", null));
        delayed.rollbackIfINProgress();

        NTransaction nothing = NPersistence.getTransaction();
        nothing.delayedBegin();
        // Committing or rolling back a delayed transaction that wrote nothing is allowed, while
        // committing one never begun throws.
        nothing.commit();
        NTransaction unwritten = NPersistence.getTransaction();
        unwritten.delayedBegin();
        unwritten.rollback();
        assertFalse(unwritten.isActive());
        assertThrows(IllegalStateException.class, () -> new NTransaction().commit());

        // None of the notes written above survive their rollbacks, and no lock is left held.
        assertTrue(NPersistence.retrieveAll(Note.class).isEmpty());
        assertFalse(NTransaction.criticalSectionLock.isLocked());
    }

    /** Persists a note, then fails as a later check of the same save would. */
    public static class FailingSave extends SaveAction {
        @Override
        public void execute() throws Exception {
            // This write goes through the transaction of the running save, so the test expects it
            // undone when the exception escapes.
            NPersistence.getTransaction().persist(note("Half done", null));
            throw new ValidationException("Later check failed");
        }
    }

    @Test
    public void saveActionRollsBackWhenALaterStepThrows() throws Exception {
        // Running the action through the current screen must roll back, show the exception message
        // as an error and release the lock.
        activity.getCurrentUI().invokeAction(FailingSave.class);
        assertTrue(NPersistence.retrieveAll(Note.class).isEmpty());
        assertEquals("Later check failed", snackText("notificationErr"));
        assertFalse(NTransaction.criticalSectionLock.isLocked());
    }

    @Test
    public void jsonFillNullsAndStatementText() throws Exception {
        // The numeric id becomes a Long, the ISO date becomes a date and an explicit null becomes
        // a null field.
        Note fromJson = NPersistence.jsonToIdentifiable("{\"id\": 4, \"title\": \"Milk\", \"created\": \"2026-12-01\", \"attachment\": null}", Note.class);
        assertEquals(Long.valueOf(4), fromJson.getId());
        assertEquals("2026-12-01", U.dateToISOString(fromJson.getCreated()));
        assertNull(fromJson.getAttachment());

        Note partial = note("Tea", null);
        // Only null fields of the second argument are filled from the first, so "Tea" stays while
        // the id and date are copied.
        NPersistence.fillNullsFrom(fromJson, partial);
        assertEquals("Tea", partial.getTitle());
        assertEquals(Long.valueOf(4), partial.getId());
        assertEquals(fromJson.getCreated(), partial.getCreated());

        Note quoted = note("it's", null);
        // The table name comes from the class name, only non-null fields enter the WHERE clause
        // and a quote is doubled, so it's becomes 'it''s'.
        assertEquals("SELECT * FROM Note WHERE title='it''s' LIMIT 1;", NPersistence.getSqlSelectLimit(quoted, 1));
        assertEquals("DELETE FROM Note WHERE title='it''s';", NPersistence.getSqlDelete(quoted));
    }
}
