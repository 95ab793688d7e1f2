/*
 * Launches MainActivity under Robolectric and lets pending work run. It then prints the activity
 * title and the text of every text view on the current screen, walking the view tree depth first.
 */
package com.example.notes.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the example under Robolectric (created, started and resumed) and prints what its first
 * screen shows: mvn -B -q test -Dtest=ExampleLaunch
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLaunch {
    @Test
    public void launch() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Sleeps a little past the 1000 ms period that Startup gives its periodic actions, then
        // runs the queued main-looper tasks so their view updates appear in the printout.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Title: " + activity.getTitle());
        print(activity.getCurrentUI().getView());
    }

    /**
     * Prints each TextView, which includes buttons and edit fields, and recurses into view groups
     * in child order. Other leaf views print nothing.
     */
    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println("Text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
