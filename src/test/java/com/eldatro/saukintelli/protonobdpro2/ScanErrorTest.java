/*
 * Drives the scan and extra-function screens end to end. Each test builds an Elm327 model of the
 * car and opens the main screen on it through Host. The test waits until the status reports the
 * ECU connection, presses a button, then launches whatever screen the main screen asked to start.
 * scan() presses the scan button and returns the text the screen settles on, so each scan test
 * only states the car's codes and the expected list.
 */
package com.eldatro.saukintelli.protonobdpro2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.TextView;

import host.Host;

import obd.saukintelli.com.x10obd.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import elm327.Elm327;

/** Scan, erase, signal and diagnosis screens, opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ScanErrorTest {

    Host host;

    @After
    public void stop() {
        host.stop();
    }

    /** Opens the main screen on the car, waits for the adapter, then presses the given button. */
    <T extends Activity> T openFromMain(Elm327 car, int button, Class<T> screen) {
        host = new Host(car);
        ActivityController<MainActivity> main = host.launch(MainActivity.class, null);
        TextView status = main.get().findViewById(R.id.status);
        // Polls for up to 15000 ms until the status starts with "ECU conn", so the button below is
        // pressed only once the main screen reports the connection.
        assertTrue(host.runUntil(15000, () -> status.getText().toString().startsWith("ECU conn")));
        main.get().findViewById(button).performClick();
        // The click only records a start request; the test takes that intent, pauses the main
        // screen as a real switch would, and launches the target screen through Host itself.
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        main.pause();
        return host.launch(screen, intent).get();
    }

    String scan(Elm327 car) {
        ScanError screen = openFromMain(car, R.id.scan, ScanError.class);
        TextView result = screen.findViewById(R.id.textview2);
        long pressed = SystemClock.uptimeMillis();
        screen.findViewById(R.id.scan_button).performClick();
        // the one-second wait and the scan leave the screen's thread free
        assertTrue(SystemClock.uptimeMillis() - pressed < 1000);
        // the screen's own start-up post shows the empty result first
        assertTrue(host.runUntil(10000, () -> !result.getText().toString().matches("|scan button pressed")));
        return result.getText().toString();
    }

    @Test
    public void scanListsEachCodeFamilyWithItsDescription() {
        Elm327 car = Host.campro();
        // The campro car's own codes lead the expected list; the three added here cover the C, B
        // and U families, each shown with its description.
        car.ecu("7E8").codes.add("C0035");
        car.ecu("7E8").codes.add("B0001");
        car.ecu("7E8").codes.add("U0100");
        assertEquals("\nP0133  O2 Sensor Circuit Slow Response (Bank 1 Sensor 1)\nP0171  System too Lean (Bank 1)"
                + "\nP1234  custom error codes\nC0035  Left Front Wheel Speed Sensor Circuit"
                + "\nB0001  Driver Frontal Stage 1 Deployment Control\nU0100  Lost Communication With ECM/PCM A", scan(car));
    }

    @Test
    public void scanSaysWhenThereAreNoCodes() {
        Elm327 car = new Elm327("5");
        car.ecu("7E8");
        assertEquals("No error codes exist", scan(car));
    }

    @Test
    public void scanShowsTheReplyWhenTheEcuCannotBeReached() {
        // The adapter answers "UNABLE TO CONNECT" when a protocol other than the car's "6" is
        // selected; the expected text is that reply with its spaces removed.
        Elm327 car = new Elm327("6");
        car.ecu("7E8").codes.add("P0133");
        assertEquals("Error in scanning error codes. UNABLETOCONNECT", scan(car));
    }

    @Test
    public void cfeScanReadsTheFirstCodeOfBothEcus() throws IOException {
        Elm327 car = new Elm327("6");
        car.ecu("7E8").codes.add("C0035");
        car.ecu("7E8").codes.add("P0133");
        car.ecu("7E9").codes.add("U0121");
        // Writing setup.txt into the app's private files (mode 0) picks the CFE model. The scan
        // then reads both 7E8 and 7E9, and only the first code of each appears, so P0133 on 7E8 is
        // left out.
        try (Writer setup = new OutputStreamWriter(RuntimeEnvironment.getApplication().openFileOutput("setup.txt", 0))) {
            setup.write("00:0D:18:00:00:01,2,Campro CFE,1,2,3,4,1,2,3,4");
        }
        // Each ECU's part begins with its own newline, which gives the blank line between C0035
        // and U0121.
        assertEquals("\nC0035  Left Front Wheel Speed Sensor Circuit"
                + "\n\nU0121  Lost Communication With Anti-Lock Brake System Control Module", scan(car));
    }

    @Test
    public void extraFunctionsAnswerWithTheFreeVersionTextsAndTheMenuShowsItsDialogs() {
        // For the campro car the screen's model field reads "Campro".
        extraFunction screen = openFromMain(Host.campro(), R.id.extrafuntion, extraFunction.class);
        assertEquals("Campro", screen.model);
        TextView result = screen.findViewById(R.id.textview2);
        screen.findViewById(R.id.erase).performClick();
        // host.pump() runs between each click and its check, so a result posted after the click
        // returns is in place when read.
        host.pump();
        assertEquals("Sorry, this feature is not available in this free version of the plugin.", result.getText().toString());
        screen.findViewById(R.id.signal_status).performClick();
        host.pump();
        assertEquals("sorry this feature is not available in this free version", result.getText().toString());
        // Cleared because signal and diagnosis answer with the same text; without this, the
        // diagnosis check could pass on what signal status left behind.
        result.setText("");
        screen.findViewById(R.id.diagnosis_status).performClick();
        host.pump();
        assertEquals("sorry this feature is not available in this free version", result.getText().toString());

        // RoboMenu serves as the options menu: the screen inflates into it, and each item is then
        // passed to onOptionsItemSelected as a tap would pass it.
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(R.id.instruction));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Instructions", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("'ISO 14230(fast init,10.4baud)'"));
        screen.onOptionsItemSelected(menu.findItem(R.id.about));
        assertEquals("OBD Gauges\n Version:1.1.6\n\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
