package com.test.gmsprobe;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts PK Probe under Robolectric, the Android host here, as the launcher starts it, and prints
 * the finished screen. Run with: mvn -q test -Dtest=Launch -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** Launches MainActivity, waits for its "pkprobe" scan thread and returns the screen's text. */
    static String launch() throws InterruptedException {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("pkprobe")) t.join();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = a.findViewById(android.R.id.content);
        ScrollView sv = (ScrollView) content.getChildAt(0);
        return String.valueOf(((TextView) sv.getChildAt(0)).getText());
    }

    @Test public void run() throws InterruptedException {
        System.out.println(launch());
    }
}
