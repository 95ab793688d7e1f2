/*
 * Tests splitting strings into maps and arrays, writing and reading object files, host
 * reachability, OS detection and a delay helper.
 */
package com.cydetia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CommonUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void stringsToMapsAndArrays() {
        Map<String, String> expected = new HashMap<>();
        expected.put("a", "1");
        expected.put("b", "2");
        // Pairs are split on commas, and each pair into key and value on a colon.
        assertEquals(expected, CommonUtils.strToMap("a:1,b:2"));
        // A pair without a colon fails, and the message quotes the whole input.
        assertEquals("Ill formatted string: a:1,b",
                assertThrows(IllegalArgumentException.class, () -> CommonUtils.strToMap("a:1,b")).getMessage());
        assertThrows(IllegalArgumentException.class, () -> CommonUtils.strToLinkedHashMap("a:"));
        // The linked form keeps input order, z then a then m, which a HashMap does not promise.
        assertEquals(Arrays.asList("z", "a", "m"), new ArrayList<>(CommonUtils.strToLinkedHashMap("z:1,a:2,m:3").keySet()));
        assertArrayEquals(new String[]{"a", "b", "c"}, CommonUtils.strToArray("a,b,c"));
    }

    @Test
    public void objectFilesRoundTripAndMissingFileGivesNull() throws Exception {
        String path = new File(folder.getRoot(), "obj").getPath();
        CommonUtils.writeObj(new ArrayList<>(Arrays.asList("x", "y")), path);
        // The written list reads back equal to a list of the same elements.
        assertEquals(Arrays.asList("x", "y"), CommonUtils.readObj(path));
        assertTrue(CommonUtils.readFile(path).ready());
        // A path with no file gives null instead of an exception.
        assertNull(CommonUtils.readObj(new File(folder.getRoot(), "none").getPath()));
    }

    @Test
    public void hostOsAndDelays() throws Exception {
        // Needs localhost to be reachable on the machine that runs the test.
        assertTrue(CommonUtils.isHostAlive("localhost"));
        assertEquals(System.getProperty("os.name").toLowerCase().contains("linux"), CommonUtils.isLinux());
        // The gap is 5,999,999 and yields 5, not 6, so the fraction is dropped, not rounded.
        assertEquals(5, CommonUtils.delayInMs(1_000_000, 6_999_999));
    }
}
