package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.eldatro.saukintelli.protonobdpro2.InitiationService;
import com.eldatro.saukintelli.protonobdpro2.OBDadapterService;

import org.prowl.torque.remote.TorqueService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import elm327.Elm327;

/**
 * Android's part around the app, and no more: Bluetooth on with the adapter bonded, the
 * permissions granted, the app's own services created, started and bound when the app asks,
 * Torque's remote service where Torque is installed, and the clock running.
 */
public class Host {

    /** The adapter address in the app's default setup line. */
    public static final String ADAPTER_ADDRESS = "00:0D:18:00:00:01";

    public final Application app = RuntimeEnvironment.getApplication();
    public final Elm327 adapter;
    public final ServiceController<OBDadapterService> adapterService;
    public ServiceController<InitiationService> initiationService;
    private final List<ActivityController<?>> launched = new ArrayList<>();
    private int startId;
    private volatile boolean running = true;

    public Host(Elm327 adapter) {
        this.adapter = adapter;
        AdapterSocketShadow.adapter = adapter;
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADAPTER_ADDRESS);
        shadowOf(device).setName("OBDII");
        shadowOf(bluetooth).setBondedDevices(Collections.singleton(device));
        Intent intent = new Intent(app, OBDadapterService.class);
        adapterService = Robolectric.buildService(OBDadapterService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), adapterService.get().onBind(intent));
        Thread clock = new Thread(new Runnable() {
            public void run() {
                while (running) {
                    ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                    sleep(10);
                }
            }
        });
        clock.setDaemon(true);
        clock.start();
    }

    /** The Campro car of the start command: a KWP2000 ECU with live sensors and three stored codes. */
    public static Elm327 campro() {
        Elm327 car = new Elm327("5");
        Elm327.Ecu ecu = car.ecu("7E8");
        ecu.sensors.put(0x58, new int[] {0x1A, 0xF8});
        ecu.sensors.put(0x59, new int[] {0x7B});
        ecu.sensors.put(0x5A, new int[] {0x3C});
        ecu.sensors.put(0x5B, new int[] {0x33});
        ecu.sensors.put(0x5C, new int[] {0x33, 0x90});
        ecu.codes.add("P0133");
        ecu.codes.add("P0171");
        ecu.codes.add("P1234");
        return car;
    }

    /** Installs Torque, with its launcher screen and its remote service answering on the adapter. */
    public TorqueService installTorque(String... vehicleProfile) {
        PackageInfo info = new PackageInfo();
        info.packageName = "org.prowl.torque";
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(info);
        ComponentName launcher = new ComponentName("org.prowl.torque", "org.prowl.torque.Splash");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
        TorqueService torque = new TorqueService(adapter, vehicleProfile);
        Intent intent = new Intent().setClassName("org.prowl.torque", "org.prowl.torque.remote.TorqueService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), torque);
        return torque;
    }

    /** Opens a screen as Android does for the given intent; stop() closes it. */
    public <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        launched.add(controller);
        return controller;
    }

    /** Creates and starts InitiationService, as Android does once the main screen starts it. */
    public void startInitiationService(Intent intent) {
        if (initiationService == null) {
            initiationService = Robolectric.buildService(InitiationService.class, intent).create();
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, InitiationService.class);
            shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
        }
        initiationService.withIntent(intent).startCommand(0, ++startId);
    }

    /** Hands the services the app started their start commands, then runs the main thread's due work. */
    public void pump() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(OBDadapterService.class.getName())) {
                adapterService.withIntent(intent).startCommand(0, ++startId);
            } else if (intent.getComponent().getClassName().equals(InitiationService.class.getName())) {
                startInitiationService(intent);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the app for the given real time, calling each after every pump. */
    public void run(long millis, Runnable each) {
        runUntil(millis, () -> {
            each.run();
            return false;
        });
    }

    /** Runs the app until done says so or the time is up; tells which. */
    public boolean runUntil(long millis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump();
            if (done.getAsBoolean()) {
                return true;
            }
            sleep(10);
        }
        return false;
    }

    /** Closes the screens and the app's services, then stops the clock. */
    public void stop() {
        for (ActivityController<?> controller : launched) {
            controller.close();
        }
        adapterService.destroy();
        if (initiationService != null) {
            initiationService.destroy();
        }
        running = false;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
