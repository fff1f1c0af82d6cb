/*
 * Checks InitiationService. Once started, it shows a foreground notification carrying the intent's
 * "inputExtra" text. Its receiver sets PluginReceiver1.isConnected on Torque's OBD_CONNECTED
 * broadcast but not on APP_LAUNCHED. After two starts and a destroy, no receiver is left to react.
 */
package com.eldatro.saukintelli.protonobdpro2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class InitiationServiceTest {

    @Test
    public void runsInTheForegroundAndRecordsTorquesObdConnectedBroadcast() {
        // isConnected is static, so it is reset to keep an earlier test's value from deciding this
        // one.
        PluginReceiver1.isConnected = false;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InitiationService.class)
                .putExtra("inputExtra", "Do not close this!");
        ServiceController<InitiationService> service = Robolectric.buildService(InitiationService.class, intent).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("ProtonOBDPro Service", shadowOf(notification).getContentTitle().toString());
        assertEquals("Do not close this!", shadowOf(notification).getContentText().toString());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("org.prowl.torque.APP_LAUNCHED"));
        // Broadcasts are delivered through the main looper, so it must be idled before the flag is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PluginReceiver1.isConnected);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("org.prowl.torque.OBD_CONNECTED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PluginReceiver1.isConnected);
        service.destroy();
    }

    @Test
    public void aRepeatedStartLeavesNoReceiverBehindOnceDestroyed() {
        PluginReceiver1.isConnected = false;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InitiationService.class);
        // Two start commands, then destroy: no receiver registered by either start may remain
        // afterwards.
        Robolectric.buildService(InitiationService.class, intent).create().startCommand(0, 1).startCommand(0, 2).destroy();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("org.prowl.torque.OBD_CONNECTED"));
        shadowOf(Looper.getMainLooper()).idle();
        // The flag stays false only if the broadcast found no receiver.
        assertFalse(PluginReceiver1.isConnected);
    }
}
