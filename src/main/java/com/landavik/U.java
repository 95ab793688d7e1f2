/*
 * Static helpers: heap use in megabytes, an error dialog with only an OK button, building dates,
 * formatting and parsing ISO dates, and reading an asset as UTF-8 text.
 */
package com.landavik;

import android.app.AlertDialog;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Small helpers shared by the framework: memory figure, fatal alert, dates and asset text.
 */
public class U {
    private static final String ISO_DATE = "yyyy-MM-dd";

    /**
     * Memory of this process in MB: used, then the most it may take.
     */
    public static String[] getAppMemUsage() {
        Runtime rt = Runtime.getRuntime();
        long mb = 1024 * 1024;
        // Integer division drops fractions: 3,670,016 bytes in use, which is 3.5 MB, prints as
        // "3MB".
        return new String[]{(rt.totalMemory() - rt.freeMemory()) / mb + "MB", rt.maxMemory() / mb + "MB"};
    }

    public static void alertFatalError(String msg, AbstractMainActivity activity) {
        // The null listener means OK only closes the dialog.
        new AlertDialog.Builder(activity).setTitle("Fatal error").setMessage(msg)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * The month is 0-based, as DatePicker gives it.
     */
    public static Date getDate(int day, int month, int year) {
        Calendar c = Calendar.getInstance();
        // clear zeroes every field, including the time, so the Date is midnight local time;
        // getDate(1, 11, 2026) gives 1 December 2026.
        c.clear();
        c.set(year, month, day);
        return c.getTime();
    }

    /**
     * SimpleDateFormat instances are not meant to be shared between threads, so each call builds
     * its own, using the default time zone.
     */
    public static String dateToISOString(Date date) {
        return new SimpleDateFormat(ISO_DATE).format(date);
    }

    public static Date parseDate(String date) throws ParseException {
        // Parsing starts at the beginning of the text and throws ParseException if no date is
        // found there; any text after a valid date is ignored.
        return new SimpleDateFormat(ISO_DATE).parse(date);
    }

    /**
     * The whole text of one of the app's asset files.
     */
    public static String readTextFile(Context context, String assetName) throws IOException {
        // try-with-resources closes the asset stream even when reading fails.
        try (InputStream in = context.getAssets().open(assetName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream and 0 only for an empty buffer, so the > 0
            // test ends the loop at end of file.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
