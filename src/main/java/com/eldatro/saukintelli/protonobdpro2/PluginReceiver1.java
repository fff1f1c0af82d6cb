package com.eldatro.saukintelli.protonobdpro2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives Torque's broadcasts (PID_QUERY, APP_LAUNCHED, OBD_CONNECTED), registered by
 * InitiationService.
 */
public class PluginReceiver1 extends BroadcastReceiver {

    /** Set once Torque reports that it is connected to the OBD adapter. */
    public static boolean isConnected;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("PluginReceiver1", "received " + intent.getAction());
        if ("org.prowl.torque.OBD_CONNECTED".equals(intent.getAction())) {
            isConnected = true;
        }
    }

    public static class PluginService {

        /**
         * The mode 22 (read data by identifier) request for a PID code, e.g. 88 gives "220058".
         */
        public static String toCommand(int pidCode) {
            return String.format("22%04X", pidCode);
        }
    }
}
