/*
 * Runs the app in Robolectric against Host's Campro car for app.seconds of real time, 30 by
 * default, and prints each distinct screen state with its elapsed time. Without app.plugin it
 * opens the main screen; on every pump it raises the car's speed and reads the status, model, four
 * gauges and engine health. With app.plugin=true it installs Torque with a vehicle profile, starts
 * InitiationService and opens the plugin screen. It then waits for the check to begin and to end,
 * presses Scan and watches for a quarter of the time more.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldatro.saukintelli.protonobdpro2.InitiationService;
import com.eldatro.saukintelli.protonobdpro2.MainActivity;

import de.nitri.gauge.Gauge;

import obd.saukintelli.com.x10obd.PluginActivity;
import obd.saukintelli.com.x10obd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: runs the app for app.seconds against the Campro car's adapter, the car
 * speeding up, and prints what the screen shows as it changes. With app.plugin=true, Torque opens
 * the plugin screen instead, and Scan is pressed once its check is done.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    /**
     * The last printed state; show compares each new one against it, so an unchanged screen prints
     * nothing.
     */
    private String shown = "";
    /**
     * Time zero for both the printed timestamps and the speed ramp.
     */
    private final long start = System.currentTimeMillis();

    @Test
    public void run() {
        // Seconds become milliseconds, e.g. -Dapp.seconds=10 gives 10000.
        long millis = Long.getLong("app.seconds", 30) * 1000;
        Host host = new Host(Host.campro());
        if (Boolean.getBoolean("app.plugin")) {
            host.installTorque("PROTON CAMPRO", "Engine RPM", "Coolant temp");
            // The plugin screen opens without the main screen, so the service the main screen
            // would start is started here.
            host.startInitiationService(new Intent(host.app, InitiationService.class));
            final Activity plugin = host.launch(PluginActivity.class, null).get();
            final TextView status = plugin.findViewById(R.id.textview2);
            final View progress = plugin.findViewById(R.id.simpleProgressBar);
            show("action bar: " + plugin.getActionBar().getTitle());
            Runnable print = new Runnable() {
                public void run() {
                    show("status: " + status.getText());
                }
            };
            // The check has begun once the progress bar shows or the status has any text; running
            // out of time also ends the wait.
            host.runUntil(millis, () -> {
                print.run();
                return progress.getVisibility() == View.VISIBLE || status.getText().length() > 0;
            });
            // The check is over once the progress bar hides.
            host.runUntil(millis, () -> {
                print.run();
                return progress.getVisibility() != View.VISIBLE;
            });
            // Half a second more lets a last status show before Scan is pressed.
            host.run(500, print);
            show("pressing Scan");
            plugin.findViewById(R.id.scan_button).performClick();
            host.run(millis / 4, print);
        } else {
            final Activity main = host.launch(MainActivity.class, null).get();
            show("action bar: " + main.getActionBar().getTitle());
            host.run(millis, new Runnable() {
                public void run() {
                    // the car speeds up by 1 km/h a second
                    int speed = (int) Math.min(255, 40 + (System.currentTimeMillis() - start) / 1000);
                    // The tests take the same lock when they change a sensor.
                    synchronized (host.adapter) {
                        host.adapter.ecu("7E8").sensors.put(0x5A, new int[] {speed});
                    }
                    StringBuilder screen = new StringBuilder();
                    screen.append("status: ").append(((TextView) main.findViewById(R.id.status)).getText());
                    screen.append(" | model: ").append(((Spinner) main.findViewById(R.id.vehicellist)).getSelectedItem());
                    for (int id : new int[] {R.id.gauge, R.id.gaugeleft, R.id.gaugecenter, R.id.gaugeright}) {
                        Gauge gauge = main.findViewById(id);
                        screen.append(" | ").append(gauge.getUpperText()).append(' ').append(gauge.getValue())
                                .append(' ').append(gauge.getLowerText());
                    }
                    screen.append(" | engine health: ").append(((TextView) main.findViewById(R.id.enginehealth)).getText());
                    show(screen.toString());
                }
            });
        }
        // Closes the screens and services and stops Host's clock thread.
        host.stop();
    }

    private void show(String screen) {
        if (!screen.equals(shown)) {
            shown = screen;
            // Newlines become " / " so that each state prints on one line; e.g. at 7.5 s the line
            // starts with "  7.5s".
            System.out.printf("%5.1fs  %s%n", (System.currentTimeMillis() - start) / 1000.0, screen.replace("\n", " / "));
        }
    }
}
