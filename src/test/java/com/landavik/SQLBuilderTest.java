/*
 * Checks the exact SQL text that chained SQLBuilder calls produce, spacing included, and the
 * IllegalStateException raised for a condition with no operator, a second where or an and with no
 * where before it.
 */
package com.landavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class SQLBuilderTest {

    @Test
    public void selectWithJoinConditionsGroupAndOrder() {
        // Values are inserted verbatim, so string values bring their own quotes, as in "'M%'".
        String sql = SQLBuilder.select("note", "note.title, count(e.id)")
                .join("expense", "e", "note.id=e.note_id")
                .where("note.title").like("'M%'")
                .and("e.amount").gt(5)
                .or("note.id").eq(1)
                .groupBy("note.title")
                .orderBy("note.title", SQLBuilder.DESC)
                .orderBy("note.id")
                .getStatement();
        assertEquals("SELECT note.title, count(e.id) FROM note join expense AS e ON note.id=e.note_id"
                + " WHERE note.title LIKE 'M%' AND e.amount>5 OR note.id=1"
                + " GROUP BY note.title ORDER BY note.title DESC , note.id;", sql);
    }

    @Test
    public void selectAsAndInsertValues() {
        assertEquals("SELECT n.title FROM note AS n WHERE n.id<3;",
                SQLBuilder.selectAs("note", "n", "n.title").where("n.id").lt(3).getStatement());
        // Columns and values appear in the order of the value calls.
        assertEquals("INSERT INTO note (title, id) VALUES ('Milk', 1);",
                SQLBuilder.insert("note").value("title", "'Milk'").value("id", 1).getStatement());
    }

    @Test
    public void incompleteOrRepeatedConditionsAreRefused() {
        SQLBuilder open = SQLBuilder.select("note");
        open.where("id");
        // A where with no operator makes getStatement throw, naming the statement built so far,
        // and it also blocks orderBy.
        assertEquals("incomplete statement: SELECT * FROM note;",
                assertThrows(IllegalStateException.class, open::getStatement).getMessage());
        assertThrows(IllegalStateException.class, () -> open.orderBy("id"));

        SQLBuilder twice = SQLBuilder.select("note");
        twice.where("id").eq(1);
        assertEquals("mutltiple where clasues not supported: id",
                assertThrows(IllegalStateException.class, () -> twice.where("title")).getMessage());
        assertThrows(IllegalStateException.class, () -> SQLBuilder.select("note").and("id"));
    }
}
