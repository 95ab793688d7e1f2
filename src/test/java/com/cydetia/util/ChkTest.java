/*
 * Tests Chk's single-rule checks and its chained form, which collects every failed message before
 * throwing.
 */
package com.cydetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.Arrays;

public class ChkTest {

    @Test
    public void inlineRulesThrowTheirMessage() throws Exception {
        // Each rule passes when its condition holds: true, false, null and non-null, in that
        // order.
        Chk.tru("never", true);
        Chk.fals("never", false);
        Chk.nul("never", null);
        Chk.notNul("never", "x");
        // A failure throws ValidationException, whose message is the given text and whose getMsgs
        // list holds it.
        assertEquals("must hold", assertThrows(ValidationException.class, () -> Chk.tru("must hold", false)).getMessage());
        assertEquals(Arrays.asList("must not"), assertThrows(ValidationException.class, () -> Chk.fals("must not", true)).getMsgs());
        assertThrows(ValidationException.class, () -> Chk.nul("must be empty", "x"));
        assertThrows(ValidationException.class, () -> Chk.notNul("must be given", null));
        IllegalArgumentException own = new IllegalArgumentException("own");
        // When given an exception instead of text, notNul throws that same object.
        assertSame(own, assertThrows(IllegalArgumentException.class, () -> Chk.notNul(own, null)));
    }

    @Test
    public void chainReportsEveryFailedRuleAtTheEnd() throws Exception {
        // A chain whose rules all hold throws nothing.
        Chk.first("a", true).next("b", true).last("c", true);
        // Rule b passes and is left out; the failures a, c and d are all reported, in order, in
        // one exception thrown by last.
        ValidationException e = assertThrows(ValidationException.class,
                () -> Chk.first("a", false).next("b", true).next("c", false).last("d", false));
        assertEquals(Arrays.asList("a", "c", "d"), e.getMsgs());
    }
}
