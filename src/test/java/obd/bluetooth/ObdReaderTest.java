package obd.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import elm327.Elm327;

@RunWith(RobolectricTestRunner.class)
public class ObdReaderTest {

    /** Rows 0 to 2 of the result for the PID table indices: names, values and units. */
    @Test
    public void computesEachValueFromItsBytesAndLeavesMissingOnesAtZero() throws IOException {
        Elm327 car = new Elm327("5");
        car.ecu("7E8").sensors.put(0x58, new int[] {0x1A, 0xF8});
        car.ecu("7E8").sensors.put(0x59, new int[] {0x7B});
        car.ecu("7E8").sensors.put(0x5C, new int[] {0x33, 0x90});
        car.ecu("7E8").sensors.put(0x5D, new int[] {});
        // 0: engine speed, 1: coolant, 4: battery, 5: intake air (a reply without data bytes),
        // 6: engine load (no sensor), 7: "none"
        String[][] result = new ObdReader().queryPids(RuntimeEnvironment.getApplication(), new int[] {0, 1, 4, 5, 6, 7},
                car.commands, car.replies);
        assertArrayEquals(new String[] {"Engine RPM", "Coolant temp", "Battery", "Intake air", "Load", ""}, Arrays.copyOf(result[0], 6));
        assertArrayEquals(new String[] {"1726.0", "83.0", "13.200001", "0.0", "0.0", "0.0"}, Arrays.copyOf(result[1], 6));
        assertArrayEquals(new String[] {"rpm", "C", "V", "C", "%", ""}, Arrays.copyOf(result[2], 6));
    }

    /** The poll thread's stop: an interrupted query ends at once, though the adapter stays silent. */
    @Test
    public void anInterruptedQueryEndsWithoutWaitingForTheAdapter() throws InterruptedException {
        Thread poll = new Thread(() -> {
            try {
                new ObdReader().queryPids(RuntimeEnvironment.getApplication(), new int[] {0, 1, 2, 3},
                        new ByteArrayOutputStream(), new ByteArrayInputStream(new byte[0]));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        poll.setDaemon(true);
        poll.start();
        Thread.sleep(200);
        poll.interrupt();
        poll.join(3000);
        assertFalse(poll.isAlive());
    }
}
