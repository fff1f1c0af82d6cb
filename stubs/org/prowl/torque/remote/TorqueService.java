/*
 * Stand-in for the host app Torque Pro's remote service (org.prowl.torque.remote.TorqueService),
 * which a plugin binds to talk to the car. It is not Torque: it answers only the four calls the
 * plugin screen makes, reading and writing the parcels in the order ITorqueService's Proxy uses,
 * and hands OBD commands to the ELM327 stand-in.
 */
package org.prowl.torque.remote;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import elm327.Elm327;

/**
 * getPidState("OBD") asks for the OBD lock: 0 when the plugin now holds it, -2 while it is still
 * held, -1 when plugins have no full access. setOption("OBD", false) releases it.
 */
public class TorqueService extends Binder {

    private static final String DESCRIPTOR = "org.prowl.torque.remote.ITorqueService";

    private final Elm327 adapter;
    private final String[] sensorNames;
    /** Torque's "Allow plugins full access" setting. */
    public volatile boolean fullAccess = true;
    /** Whether a plugin holds the OBD lock. */
    public volatile boolean locked;

    public TorqueService(Elm327 adapter, String... sensorNames) {
        this.adapter = adapter;
        this.sensorNames = sensorNames;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 39: // getPidState(String)
                data.enforceInterface(DESCRIPTOR);
                String pid = data.readString();
                reply.writeNoException();
                reply.writeInt(pidState(pid));
                return true;
            case 40: // setOption(String, boolean)
                data.enforceInterface(DESCRIPTOR);
                boolean release = "OBD".equals(data.readString()) && data.readInt() == 0;
                if (release) {
                    locked = false;
                }
                reply.writeNoException();
                reply.writeInt(release ? 1 : 0);
                return true;
            case 12: // getPidValues(String, String)
                data.enforceInterface(DESCRIPTOR);
                data.readString();
                String command = data.readString();
                reply.writeNoException();
                reply.writeStringArray(adapter.answer(command).split("\r"));
                return true;
            case 17: // getSensorNames()
                data.enforceInterface(DESCRIPTOR);
                reply.writeNoException();
                reply.writeStringArray(sensorNames);
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }

    private synchronized int pidState(String pid) {
        if (!"OBD".equals(pid) || !fullAccess) {
            return -1;
        }
        if (locked) {
            return -2;
        }
        locked = true;
        return 0;
    }
}
