/*
 * Shows live PID readings in a ListView. onCreate turns the "items" extra into PID table indices,
 * onResume binds OBDadapterService and starts a poll thread, and onPause ends that thread and the
 * binding, so each resume and pause pair owns one thread and one binding. In each round, while
 * bound and the service reports connected, the thread asks ObdReader for names, values and units
 * over the service's streams. It then posts a new ObdListAdapter to the UI thread and sleeps 500
 * ms.
 */
package com.eldatro.saukintelli.protonobdpro2;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.ListView;

import java.io.IOException;

import obd.bluetooth.ObdReader;
import ui.adapter.ObdListAdapter;

/**
 * Realtime list: the PIDs whose table indices come in the "items" extra, with their names, values
 * and units, polled over OBDadapterService's streams.
 */
public class ShowData extends Activity {

    /** The poll thread; it ends when interrupted. */
    public static Thread dataThread;

    private static String TAG = "Showdata";
    /**
     * One reader serves every poll round, and onPause sets its stopped flag before interrupting
     * the thread.
     */
    final ObdReader reader = new ObdReader();
    OBDadapterService service;
    /**
     * The connection and onPause set and clear this on the main thread; the poll thread skips
     * rounds while it is false.
     */
    boolean bound = false;
    int[] pidIndices;
    ListView listView;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            service = ((OBDadapterService.LocalBinder) binder).getService();
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            bound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        setContentView(listView);
        // The setup line fills only the first slots; the rest are null.
        String[] items = getIntent().getStringArrayExtra("items");
        int count = 0;
        // Counts entries up to the first null, e.g. {"3", "5", null, null} gives count 2 and
        // pidIndices {3, 5}.
        while (count < items.length && items[count] != null) {
            count++;
        }
        pidIndices = new int[count];
        for (int i = 0; i < count; i++) {
            pidIndices[i] = Integer.parseInt(items[i]);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindService(new Intent(this, OBDadapterService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        dataThread = new Thread(new Runnable() {
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    // Until the service is bound and connected, a round only sleeps, so the thread
                    // waits instead of ending.
                    if (bound && service.connected) {
                        try {
                            // rows 0, 1 and 2: names, values as text, units
                            String[][] data = reader.queryPids(ShowData.this, pidIndices, service.outStream, service.inStream);
                            final String[] names = new String[pidIndices.length];
                            final float[] values = new float[pidIndices.length];
                            final String[] units = new String[pidIndices.length];
                            for (int i = 0; i < pidIndices.length; i++) {
                                names[i] = data[0][i];
                                values[i] = Float.parseFloat(data[1][i]);
                                units[i] = data[2][i];
                            }
                            // Views may change only on the UI thread, so the new adapter is posted
                            // there; the arrays are new each round, so a later round cannot change
                            // what a pending post reads.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listView.setAdapter(new ObdListAdapter(ShowData.this, names, values, units));
                                }
                            });
                        } catch (IOException e) {
                            // A failed stream read ends this thread; polling starts again only on
                            // the next onResume.
                            Log.d(TAG, "poll stopped " + e.getMessage());
                            return;
                        }
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // An interrupt during the sleep clears the thread's interrupt flag, so the
                        // loop test would miss it; returning here ends the thread.
                        return;
                    }
                }
            }
        });
        dataThread.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        reader.stopped = true;
        dataThread.interrupt();
        // Clearing bound here means the next onResume polls only after its own connection reports.
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }
}
