/*
 * Foreground service that keeps a notification up and listens for plugin broadcasts. Each
 * onStartCommand creates the notification channel on API 26 and newer and posts a notification.
 * Its text comes from the "inputExtra" extra, and tapping it opens MainActivity. It then registers
 * a new PluginReceiver1 for three broadcast actions, replacing any earlier one, and restarts a
 * timer that fires every 3 seconds after a 3-second delay. onBind throws, so the service can only
 * be started; onDestroy unregisters the receiver and cancels the timer.
 */
package com.eldatro.saukintelli.protonobdpro2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

import obd.saukintelli.com.x10obd.R;

public class InitiationService extends Service {
    Timer timer;
    boolean destroyed = false;
    int counter = 0;
    BroadcastReceiver receiver;
    private void createForegroundChannel() {
        // Channels exist only from API 26; creating one whose id already exists does not add a
        // second channel, so calling this on every start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    "ForegroundServiceChannel",
                    "do not close",
                    NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed=true;
        unregisterReceiver(receiver);
        if (timer!=null) {timer.cancel();}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        destroyed = false;
        String input = intent.getStringExtra("inputExtra");
        createForegroundChannel();
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is required for pending intents from API 31 on; the intent opens
        // MainActivity when the notification is tapped.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        // Below API 26 no notification is built and startForeground is never called, so the
        // service runs as an ordinary started service there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new Notification.Builder(this, "ForegroundServiceChannel")
                    .setContentTitle("ProtonOBDPro Service")
                    .setContentText(input)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(pendingIntent)
                    .build();
            // From API 34 the foreground service type is passed explicitly, here the special-use
            // type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(1, notification,  ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            }else {
                startForeground(1, notification);
            }
        }

        // A repeated start replaces the receiver, so the earlier one is unregistered first.
        if (receiver!=null) {unregisterReceiver(receiver);}
        receiver=new PluginReceiver1();
        IntentFilter filter = new IntentFilter();
        filter.addAction("org.prowl.torque.PID_QUERY");
        filter.addAction("org.prowl.torque.APP_LAUNCHED");
        filter.addAction("org.prowl.torque.OBD_CONNECTED");
        // From API 34 a receiver for non-system broadcasts must state whether it is exported;
        // exported lets broadcasts from other apps reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(receiver,filter,RECEIVER_EXPORTED);
        }else {
            registerReceiver(receiver,filter);
        }


        // Cancelling first keeps a single timer per service across repeated starts.
        if (timer!=null) {timer.cancel();}
        if (!destroyed) {timer=new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {

                }

            },3000,3000);
        }

        //START_NOT_STICKY) Tells the system to not recreate the service after it's been killed.
        return START_NOT_STICKY;
    }


}
