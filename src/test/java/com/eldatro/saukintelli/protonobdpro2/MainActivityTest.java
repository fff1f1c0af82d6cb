/*
 * Drives MainActivity through Host: a simulated ELM327 adapter behind shadowed Bluetooth, the
 * app's services started as Android would start them, and a running clock. Each test gets a fresh
 * Host with the Campro car, or swaps in another car through drive, and opens the screen. It then
 * uses runUntil to pump started services and the main looper until the screen shows the expected
 * text or value; the test fails if the timeout passes first. The tests cover the default setup
 * line, live gauges and stored codes, connection failure and retry, adapter, model and gauge
 * picks, the Torque hand-over, the Bluetooth prompt and permission requests.
 */
package com.eldatro.saukintelli.protonobdpro2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.widget.Spinner;
import android.widget.TextView;

import de.nitri.gauge.Gauge;

import host.AdapterSocketShadow;
import host.Host;

import obd.saukintelli.com.x10obd.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Timer;

import elm327.Elm327;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A field initializer, so the new instance JUnit makes for each test gets its own Host and
     * car.
     */
    Host host = new Host(Host.campro());

    @After
    public void stop() {
        // Closes screens and services and stops the clock thread, so none of them carries into the
        // next test.
        host.stop();
    }

    /** Puts the car in place of the Campro one. */
    void drive(Elm327 car) {
        // The old Host stops first, since the new one replaces the static adapter that the socket
        // shadow hands out and starts its own clock.
        host.stop();
        host = new Host(car);
    }

    MainActivity open() {
        return host.launch(MainActivity.class, null).get();
    }

    MainActivity openConnected() {
        MainActivity main = open();
        // Allows up to 15 s of real time for the search and the ECU handshake.
        assertTrue(host.runUntil(15000, () -> text(main, R.id.status).equals("ECU connected")));
        return main;
    }

    /** Picks the named entry of the list dialog that is showing. */
    void pick(String item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // An item missing from the dialog gives -1 here.
        int which = Arrays.asList(shadowOf(dialog).getItems()).indexOf(item);
        shadowOf(dialog).clickOnItem(which);
    }

    String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    String setupLine() throws IOException {
        // The first line of the app's private setup.txt: the adapter address, the model index, the
        // model name, then numbers that gauge picks change.
        return new BufferedReader(new InputStreamReader(host.app.openFileInput("setup.txt"))).readLine();
    }

    @Test
    public void opensWithGaugesVehicleListAndDefaultSetup() throws IOException {
        MainActivity main = open();
        Spinner models = main.findViewById(R.id.vehicellist);
        assertEquals(3, models.getCount());
        assertEquals("Campro", models.getItemAtPosition(0));
        assertEquals("Wira VDO", models.getItemAtPosition(1));
        assertEquals("Campro CFE", models.getItemAtPosition(2));
        for (int id : new int[] {R.id.gauge, R.id.gaugeleft, R.id.gaugecenter, R.id.gaugeright}) {
            assertTrue(main.findViewById(id) instanceof Gauge);
        }
        assertEquals("00:0D:18:00:00:01,0,Campro,1,2,3,4,1,2,3,4", setupLine());
        // Opening the screen only requests InitiationService; pump hands it its start command.
        host.pump();
        assertTrue(host.initiationService.get() != null);
        assertTrue(main.serviceBound);
    }

    @Test
    public void connectsAndShowsLiveGaugesAndEngineHealth() {
        MainActivity main = openConnected();
        Gauge speed = main.findViewById(R.id.gaugeleft);
        // Sensor 0x5A holds 0x3C, which is 60, so the speed gauge must reach 60.
        assertTrue(host.runUntil(5000, () -> speed.getValue() == 60f));
        Gauge coolant = main.findViewById(R.id.gauge);
        assertEquals("Coolant temp", coolant.getUpperText());
        assertEquals("C", coolant.getLowerText());
        // Sensor 0x59 holds 0x7B (123), which this gauge must show as 83.
        assertEquals(83f, coolant.getValue(), 0.001);
        assertEquals(13.2f, ((Gauge) main.findViewById(R.id.gaugeright)).getValue(), 0.001);
        synchronized (host.adapter) {
            // 0x64 is 100, the next value the speed gauge must reach.
            host.adapter.ecu("7E8").sensors.put(0x5A, new int[] {0x64});
        }
        assertTrue(host.runUntil(5000, () -> speed.getValue() == 100f));
        // Moves the clock 10 s ahead; after that the engine-health text must leave "scanning...."
        // and list all three stored codes, one per line.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        assertTrue(host.runUntil(5000, () -> !text(main, R.id.enginehealth).equals("scanning....")));
        assertEquals("\nP0133  O2 Sensor Circuit Slow Response (Bank 1 Sensor 1)\nP0171  System too Lean (Bank 1)"
                + "\nP1234  custom error codes", text(main, R.id.enginehealth));
    }

    @Test
    public void showsConnectionErrorWhenTheEcuDoesNotAnswer() {
        // An adapter built with "6" instead of the Campro car's "5"; under the default Campro
        // model both the status and the code scan must report failure.
        drive(new Elm327("6"));
        host.adapter.ecu("7E8").codes.add("P0133");
        MainActivity main = open();
        assertTrue(host.runUntil(15000, () -> text(main, R.id.status).equals("ECU connection error")));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        assertTrue(host.runUntil(5000, () -> !text(main, R.id.enginehealth).equals("scanning....")));
        assertEquals("Error in scanning error codes. UNABLETOCONNECT", text(main, R.id.enginehealth));
    }

    @Test
    public void aDestroyedServiceStartsNoNewSearch() {
        // With no adapter in range, every socket connect throws, so the service keeps failing.
        AdapterSocketShadow.adapter = null;
        open();
        OBDadapterService service = host.adapterService.get();
        // past the start's own searches, a retried connect has failed and its retry is pending
        assertTrue(host.runUntil(15000, () -> service.retryTimer != null));
        Timer first = service.retryTimer;
        // A new timer with the connect thread finished means a retry is pending and no search is
        // running when destroy comes.
        assertTrue(host.runUntil(15000, () -> service.retryTimer != first && !service.connectThread.isAlive()));
        host.adapterService.destroy();
        Thread last = service.connectThread;
        // runUntil must time out: in the 2.5 s after destroy, no new connect thread may appear.
        assertFalse(host.runUntil(2500, () -> service.connectThread != last));
    }

    @Test
    public void pickingAnAdapterStoresItAndSearchesAgain() throws IOException {
        // A second bonded device makes the list offer a choice; neither instance has a name, so
        // each entry reads "null" above its address.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(
                ShadowBluetoothDevice.newInstance(Host.ADAPTER_ADDRESS), ShadowBluetoothDevice.newInstance("00:0D:18:00:00:02"))));
        MainActivity main = openConnected();
        main.findViewById(R.id.status).performClick();
        pick("null\n00:0D:18:00:00:02");
        // Right after the pick, the status no longer says connected.
        assertFalse(text(main, R.id.status).equals("ECU connected"));
        // Only the address field of the setup line changes.
        assertEquals("00:0D:18:00:00:02,0,Campro,1,2,3,4,1,2,3,4", setupLine());
        assertEquals("00:0D:18:00:00:02", main.mboundService.device.getAddress());
        assertTrue(host.runUntil(15000, () -> text(main, R.id.status).equals("ECU connected")));
    }

    @Test
    public void pickingTheCfeModelReconnectsWithItsProtocolAndScansBothEcus() throws IOException {
        drive(new Elm327("6"));
        host.adapter.ecu("7E8").sensors.put(0x58, new int[] {0x1A, 0xF8});
        host.adapter.ecu("7E8").sensors.put(0x59, new int[] {0x5A});
        host.adapter.ecu("7E8").codes.add("P0133");
        host.adapter.ecu("7E9").codes.add("U0100");
        MainActivity main = open();
        // The default Campro model gets no answer from this car.
        assertTrue(host.runUntil(15000, () -> text(main, R.id.status).equals("ECU connection error")));
        ((Spinner) main.findViewById(R.id.vehicellist)).setSelection(2);
        assertTrue(host.runUntil(15000, () -> text(main, R.id.status).equals("ECU connected")));
        // The model index 2 and its name are stored in the second and third fields.
        assertEquals("00:0D:18:00:00:01,2,Campro CFE,1,2,3,4,1,2,3,4", setupLine());
        assertTrue(host.runUntil(5000, () -> ((Gauge) main.findViewById(R.id.gauge)).getValue() == 50f));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        assertTrue(host.runUntil(5000, () -> !text(main, R.id.enginehealth).equals("scanning....")));
        // Codes from both ECUs are listed, 7E8's first, then 7E9's, with a blank line between
        // them.
        assertEquals("\nP0133  O2 Sensor Circuit Slow Response (Bank 1 Sensor 1)\n\nU0100  Lost Communication With ECM/PCM A",
                text(main, R.id.enginehealth));
    }

    @Test
    public void pickingAGaugePidShowsItOrLeavesTheGaugeBlank() throws IOException {
        MainActivity main = openConnected();
        main.findViewById(R.id.gauge).performClick();
        // The PID dialog offers eight entries, "none" among them.
        assertEquals(8, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        pick("none");
        main.findViewById(R.id.gaugeleft).performClick();
        pick("Engine speed");
        // By this expectation, the first number after the model holds the left gauge's pick (7,
        // Engine speed) and the second holds the first gauge's pick (0, none); the rest keep their
        // defaults.
        assertEquals("00:0D:18:00:00:01,0,Campro,7,0,3,4,1,2,3,4", setupLine());
        Gauge blank = main.findViewById(R.id.gauge);
        Gauge rpm = main.findViewById(R.id.gaugeleft);
        // Sensor 0x58's bytes 0x1A, 0xF8 form 6904, and the gauge must show a quarter of that,
        // 1726.
        assertTrue(host.runUntil(10000, () -> rpm.getValue() == 1726f));
        assertEquals("Engine RPM", rpm.getUpperText());
        assertEquals("rpm", rpm.getLowerText());
        // A gauge set to none is left blank: no texts and a value of 0.
        assertEquals("", blank.getUpperText());
        assertEquals("", blank.getLowerText());
        assertEquals(0f, blank.getValue(), 0);
    }

    @Test
    public void launchTorqueHandsTheAdapterOverOrSaysItIsMissing() {
        MainActivity main = openConnected();
        main.findViewById(R.id.torquepro).performClick();
        // Without Torque installed, the button only shows this toast.
        assertEquals("Torque not installed, please get it from Googleplay", ShadowToast.getTextOfLatestToast());
        host.installTorque();
        main.findViewById(R.id.torquepro).performClick();
        // Once Torque is installed, the button opens a screen in Torque's package.
        assertEquals("org.prowl.torque", shadowOf(host.app).getNextStartedActivity().getComponent().getPackageName());
        // The app's socket is left closed, and its worker thread must end within 5 s.
        assertFalse(main.mboundService.socket.isConnected());
        assertTrue(host.runUntil(5000, () -> !main.workerThread.isAlive()));
    }

    @Test
    public void bluetoothOffAsksToEnableAndBackTurnsItOffAgain() {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(false);
        MainActivity main = open();
        ShadowActivity screen = shadowOf(main);
        // With Bluetooth off, the screen asks Android to turn it on.
        assertTrue(host.runUntil(5000, () -> screen.peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult prompt = screen.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.getAction());
        // A refusal leaves the status asking to switch Bluetooth on; tapping the status asks
        // again.
        screen.receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
        assertEquals("bluetooth is not ON. Please switch ON bluetooth", text(main, R.id.status));
        main.findViewById(R.id.status).performClick();
        prompt = screen.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.getAction());
        bluetooth.enable();
        screen.receiveResult(prompt.intent, Activity.RESULT_OK, null);
        // Bluetooth was turned on while the app ran, so pressing back must turn it off again.
        main.onBackPressed();
        assertFalse(bluetooth.isEnabled());
    }

    @Test
    public void asksForNotificationAndBluetoothPermissionsAndTellsTheAnswer() {
        shadowOf(host.app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = open();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Request code 102 asks for notifications at start; a refusal only shows a toast, and the
        // service still binds.
        assertEquals(102, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        main.onRequestPermissionsResult(102, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("post notification Denied", ShadowToast.getTextOfLatestToast());
        assertTrue(host.runUntil(3000, () -> main.serviceBound));
        main.findViewById(R.id.status).performClick();
        request = shadowOf(main).getLastRequestedPermission();
        // Tapping the status while the Bluetooth permission is denied asks for it under request
        // code 100.
        assertEquals(100, request.requestCode);
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, request.requestedPermissions[0]);
        main.onRequestPermissionsResult(100, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Bluetooth Permission Granted", ShadowToast.getTextOfLatestToast());
    }
}
