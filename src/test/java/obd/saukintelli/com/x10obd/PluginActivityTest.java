/*
 * Runs the plugin screen against a TorqueService that Host installs with a given vehicle profile
 * and an Elm327 car behind it. open() applies fullAccess and torqueConnects and may start
 * InitiationService. It launches the screen, waits for the progress bar to appear and go (or for a
 * status already shown), then returns the status text. press() clicks a button and waits for the
 * text to leave "scan button pressed". The tests cover locking Torque, scanning one or two ECUs,
 * the error texts, the free-version answers, the menu dialogs and what pausing releases.
 */
package obd.saukintelli.com.x10obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.eldatro.saukintelli.protonobdpro2.InitiationService;

import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.prowl.torque.remote.TorqueService;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import elm327.Elm327;

/** The plugin screen as Torque opens it, with the main screen's InitiationService running. */
@RunWith(RobolectricTestRunner.class)
public class PluginActivityTest {

    Host host;
    /**
     * Returned by installTorque in open(); tests read its locked flag to see whether the plugin
     * holds the OBD lock.
     */
    TorqueService torque;
    ActivityController<PluginActivity> plugin;
    /** Torque's "Allow plugins full access" setting. */
    boolean fullAccess = true;
    /** Whether Torque's remote service answers the plugin's bind. */
    boolean torqueConnects = true;

    @After
    public void stop() {
        host.stop();
    }

    /** Torque opens the plugin; returns the status text once the connection check is done. */
    String open(Elm327 car, boolean initiationRunning, String... vehicleProfile) {
        host = new Host(car);
        torque = host.installTorque(vehicleProfile);
        torque.fullAccess = fullAccess;
        // Registers a null service for Torque's service intent, so the plugin's bind gets no
        // working TorqueService.
        if (!torqueConnects) {
            Intent intent = new Intent().setClassName("org.prowl.torque", "org.prowl.torque.remote.TorqueService");
            shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), null);
        }
        // Without this, the plugin shows "start Torque from ProtonOBDPro" instead of checking the
        // connection.
        if (initiationRunning) {
            host.startInitiationService(new Intent(host.app, InitiationService.class));
        }
        plugin = host.launch(PluginActivity.class, null);
        View progress = plugin.get().findViewById(R.id.simpleProgressBar);
        // The first wait covers both outcomes: the bar shows while the check runs, or a status
        // appears at once. The second wait lets the bar go, and pump() runs whatever was posted
        // last.
        assertTrue(host.runUntil(5000, () -> progress.getVisibility() == View.VISIBLE || !status().isEmpty()));
        assertTrue(host.runUntil(5000, () -> progress.getVisibility() != View.VISIBLE));
        host.pump();
        return status();
    }

    String status() {
        return ((TextView) plugin.get().findViewById(R.id.textview2)).getText().toString();
    }

    String press(int button) {
        plugin.get().findViewById(button).performClick();
        // The wait's result is not asserted: for buttons whose answer never equals the placeholder
        // it returns at once, and press returns whatever text is then shown.
        host.runUntil(5000, () -> !status().equals("scan button pressed"));
        return status();
    }

    @Test
    public void lockedTorqueWithAnAnsweringEcuClearsTheStatusAndScansThroughTorque() {
        // An empty status means the lock was taken and the ECU answered; the scan then goes
        // through Torque's sendCommandGetResponse, and its text opens with an "Error Codes"
        // header.
        assertEquals("", open(Host.campro(), true, "PROTON CAMPRO"));
        assertTrue(torque.locked);
        assertEquals("Error Codes\nP0133  O2 Sensor Circuit Slow Response (Bank 1 Sensor 1)\nP0171  System too Lean (Bank 1)"
                + "\nP1234  custom error codes", press(R.id.scan_button));
    }

    @Test
    public void cfeProfileScansBothEcusWithTheCfeCommands() {
        Elm327 car = new Elm327("6");
        car.ecu("7E8").codes.add("P0133");
        car.ecu("7E9").codes.add("U0100");
        // With the CFE profile, each ECU's codes come under their own "Error Codes" header, 7E8's
        // first and then 7E9's.
        assertEquals("", open(car, true, "PROTON CFE"));
        assertEquals("Error Codes\nP0133  O2 Sensor Circuit Slow Response (Bank 1 Sensor 1)\n"
                + "Error Codes\nU0100  Lost Communication With ECM/PCM A", press(R.id.scan_button));
    }

    @Test
    public void saysWhenTorqueCannotBeLocked() {
        // With full access off, requestExclusiveLock answers -1, so the lock stays free.
        fullAccess = false;
        assertTrue(open(Host.campro(), true, "PROTON CAMPRO")
                .startsWith("cannot lock torque - please allow plugin to access torque"));
        assertFalse(torque.locked);
    }

    @Test
    public void saysTorqueCannotBeLockedWhileItsServiceHasNotConnected() {
        // With no connected service, the status begins with the same text as when Torque refuses
        // the lock.
        torqueConnects = false;
        assertTrue(open(Host.campro(), true, "PROTON CAMPRO").startsWith("cannot lock torque"));
    }

    @Test
    public void scanRunsOffTheScreensThreadAndListsOnlyTheCodesTheReplyCarries() {
        // A one-element array lets the anonymous subclass record which thread sent the mode 18
        // request.
        Thread[] scanner = new Thread[1];
        Elm327 car = new Elm327("5") {
            @Override
            public synchronized String answer(String command) {
                // Only mode 18 requests are intercepted; every other command gets the usual
                // answer, so the connection check runs as normal.
                if (!command.startsWith("18")) {
                    return super.answer(command);
                }
                scanner[0] = Thread.currentThread();
                return "58 03 01 33 E0"; // counts three codes, carries one
            }
        };
        // A stored reading for identifier 0x58 lets the connection check succeed; with no sensors,
        // the screen reports that it cannot talk to the ECU.
        car.ecu("7E8").sensors.put(0x58, new int[] {0x1A, 0xF8});
        assertEquals("", open(car, true, "PROTON CAMPRO"));
        assertEquals("Error Codes\nP0133  O2 Sensor Circuit Slow Response (Bank 1 Sensor 1)", press(R.id.scan_button));
        // The mode 18 request must come from a thread other than the main looper's, so the scan
        // does not block the screen.
        assertNotSame(Looper.getMainLooper().getThread(), scanner[0]);
    }

    @Test
    public void saysToStartTorqueFromTheAppWhenItsServiceIsNotRunning() {
        // InitiationService is not started here, which is what this status reports.
        assertEquals("start Torque from ProtonOBDPro", open(Host.campro(), false, "PROTON CAMPRO"));
    }

    @Test
    public void saysWhenTheEcuDoesNotAnswer() {
        // With no sensors, every mode 22 read gets the negative reply "7F 22 31".
        assertTrue(open(new Elm327("5"), true, "PROTON CAMPRO").startsWith("It seems that we cannot talk to the ECU."));
    }

    @Test
    public void fullVersionButtonsAndMenuDialogs() {
        open(Host.campro(), true, "PROTON CAMPRO");
        assertEquals("Sorry, this feature is not available in this free version of the plugin.", press(R.id.erase));
        assertEquals("Sorry this feature is only available in full version of this plugin", press(R.id.signal_status));
        assertEquals("Sorry this feature is only available in full version of this plugin", press(R.id.diagnosis_status));
        RoboMenu menu = new RoboMenu(plugin.get());
        plugin.get().onCreateOptionsMenu(menu);
        plugin.get().onOptionsItemSelected(menu.findItem(R.id.instruction));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("To run this as plugin in Torque Pro, launch Torque Pro from this app", shadowOf(dialog).getMessage().toString());
        plugin.get().onOptionsItemSelected(menu.findItem(R.id.about));
        assertEquals("OBD Gauges\n Version:1.1.6\n\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void pauseReleasesTheLockAndUnbinds() {
        open(Host.campro(), true, "PROTON CAMPRO");
        // locked turns false only through releaseExclusiveLock("OBD", false), so this shows that
        // pausing sent that call; the one unbound connection is the bind made in open().
        plugin.pause();
        assertFalse(torque.locked);
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
    }
}
