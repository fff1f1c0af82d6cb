package host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import elm327.Elm327;

/**
 * The host's Bluetooth: with Bluetooth on, every RFCOMM socket the app opens reaches the ELM327
 * stand-in, through streams that any thread may use in turn. A closed socket may connect again, as a new one would.
 */
@Implements(BluetoothSocket.class)
public class AdapterSocketShadow {

    /** The adapter in range, or null when none answers. */
    public static volatile Elm327 adapter;

    private volatile boolean connected;

    @Implementation
    protected void connect() throws IOException {
        if (adapter == null || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            throw new IOException("read failed, socket might closed or timeout");
        }
        connected = true;
    }

    @Implementation
    protected boolean isConnected() {
        return connected;
    }

    @Implementation
    protected void close() {
        connected = false;
    }

    @Implementation
    protected InputStream getInputStream() {
        return adapter.replies;
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return adapter.commands;
    }
}
