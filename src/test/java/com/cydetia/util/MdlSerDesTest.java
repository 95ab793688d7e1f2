/*
 * Tests turning maps of field values into model objects and typed values, and the errors raised
 * for bad dates and unknown fields.
 */
package com.cydetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.example.notes.model.Note;
import com.landavik.U;

import org.junit.Before;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/**
 * Field values named model_field become models of the app, as an action's init builds them.
 */
public class MdlSerDesTest {
    @Before
    public void asTheAppSetsIt() {
        // Runs before each test; the application name and the separator are static settings, set
        // here as the app sets them.
        MdlSerDes.setApplication("com.example.notes");
        MdlSerDes.setSeparator(MdlSerDes.Separator.UNDERSOCRE);
    }

    /**
     * Turns arguments given as name, value, name, value into a map; with an odd count the last
     * name has no value and the lookup throws.
     */
    private static Map<String, Object> fields(String... namesAndValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            m.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return m;
    }

    @Test
    public void fieldsBecomeModelsAndTypedValues() {
        // One map can fill a model and plain values at once: the Note_ fields go into one Note,
        // and the other keys become typed values stored under their full key.
        Map<String, Object> models = MdlSerDes.mapToObjs(fields("Note_title", " Milk ", "Note_created", "2026-12-01",
                "Note_id", "", "String_count", " ", "Integer_age", "42", "Boolean_done", "true", "Float_rate", "1.5"));
        Note note = (Note) models.get("Note");
        // Spaces around the value are trimmed.
        assertEquals("Milk", note.getTitle());
        assertEquals("2026-12-01", U.dateToISOString(note.getCreated()));
        // Empty text becomes null, so the note keeps a null id and counts as new.
        assertNull(note.getId());
        assertTrue(models.containsKey("String_count"));
        // Blank text for a plain String still produces the key, with a null value.
        assertNull(models.get("String_count"));
        assertEquals(42, models.get("Integer_age"));
        assertEquals(true, models.get("Boolean_done"));
        assertEquals(1.5f, models.get("Float_rate"));
        // An empty map yields null, not an empty map.
        assertNull(MdlSerDes.mapToObjs(new HashMap<>()));
    }

    @Test
    public void badDatesAndUnknownFieldsAreRefused() {
        // A date not in yyyy-MM-dd form is refused with this message.
        assertEquals("Date must be in yyyy-MM-dd format", assertThrows(UnsupportedOperationException.class,
                () -> MdlSerDes.mapToObjs(fields("Note_created", "1 Dec"))).getMessage());
        // An unknown field is refused, and the message names only the field part, colour.
        assertEquals("Naming format violation of field: colour", assertThrows(InvalidNameException.class,
                () -> MdlSerDes.mapToObjs(fields("Note_colour", "red"))).getMessage());
    }
}
