/*
 * Opens the realtime list from the main screen on Host's campro car. It checks, column by column,
 * the names, values and units of the stored PIDs. It then checks that leaving the screen stops its
 * data thread and unbinds the screen. column() reads one text view from every row the adapter
 * builds, so each assertion compares a whole column in order.
 */
package com.eldatro.saukintelli.protonobdpro2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import host.Host;

import obd.saukintelli.com.x10obd.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShowDataTest {

    /**
     * JUnit makes a new instance per test, so every test runs against a fresh campro car; stop()
     * shuts it down afterwards.
     */
    Host host = new Host(Host.campro());

    @After
    public void stop() {
        host.stop();
    }

    String[] column(ListAdapter rows, int id) {
        String[] texts = new String[rows.getCount()];
        for (int i = 0; i < texts.length; i++) {
            // Passing no recycled view and no parent makes a fresh row for each index, so the
            // texts reflect the adapter's current data.
            View row = rows.getView(i, null, null);
            texts[i] = ((TextView) row.findViewById(id)).getText().toString();
        }
        return texts;
    }

    @Test
    public void realtimeListShowsTheStoredPidsAndStopsWhenLeft() {
        ActivityController<MainActivity> main = host.launch(MainActivity.class, null);
        TextView status = main.get().findViewById(R.id.status);
        assertTrue(host.runUntil(15000, () -> status.getText().toString().equals("ECU connected")));
        main.get().findViewById(R.id.listrealtime).performClick();
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        main.pause();
        ActivityController<ShowData> list = host.launch(ShowData.class, intent);
        ListView view = list.get().listView;
        // Waits up to 5 s for the list to get an adapter before any column is read.
        assertTrue(host.runUntil(5000, () -> view.getAdapter() != null));
        assertArrayEquals(new String[] {"Coolant temp", "Speed", "Throttle", "Battery"}, column(view.getAdapter(), R.id.textView));
        // The values are float strings, so 20.000006 and 13.200001 carry the rounding of the float
        // arithmetic behind them.
        assertArrayEquals(new String[] {"83.0", "60.0", "20.000006", "13.200001"}, column(view.getAdapter(), R.id.textView2));
        assertArrayEquals(new String[] {"C", "km/h", "%", "V"}, column(view.getAdapter(), R.id.textView3));
        assertTrue(ShowData.dataThread.isAlive());
        // Pausing the list and resuming the main screen mimics going back. dataThread is static,
        // so its end is checked on ShowData itself, with up to 5 s allowed for it to stop.
        list.pause();
        main.resume();
        assertTrue(host.runUntil(5000, () -> !ShowData.dataThread.isAlive()));
        assertFalse(list.get().bound);
    }
}
