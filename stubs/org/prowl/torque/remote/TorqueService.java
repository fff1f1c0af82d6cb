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
 * requestExclusiveLock("OBD") asks for the OBD lock: 0 when the plugin now holds it, -2 while it
 * is still held, -1 when plugins have no full access. releaseExclusiveLock("OBD", false) releases
 * it.
 */
public class TorqueService extends Binder {

    private static final String DESCRIPTOR = "org.prowl.torque.remote.ITorqueService";

    private final Elm327 adapter;
    private final String[] vehicleProfile;
    /** Torque's "Allow plugins full access" setting. */
    public volatile boolean fullAccess = true;
    /** Whether a plugin holds the OBD lock. */
    public volatile boolean locked;

    public TorqueService(Elm327 adapter, String... vehicleProfile) {
        this.adapter = adapter;
        this.vehicleProfile = vehicleProfile;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 39: // requestExclusiveLock(String)
                data.enforceInterface(DESCRIPTOR);
                String lockName = data.readString();
                reply.writeNoException();
                reply.writeInt(lock(lockName));
                return true;
            case 40: // releaseExclusiveLock(String, boolean)
                data.enforceInterface(DESCRIPTOR);
                boolean release = "OBD".equals(data.readString()) && data.readInt() == 0;
                if (release) {
                    locked = false;
                }
                reply.writeNoException();
                reply.writeInt(release ? 1 : 0);
                return true;
            case 12: // sendCommandGetResponse(String, String)
                data.enforceInterface(DESCRIPTOR);
                data.readString();
                String command = data.readString();
                reply.writeNoException();
                reply.writeStringArray(adapter.answer(command).split("\r"));
                return true;
            case 17: // getVehicleProfileInformation()
                data.enforceInterface(DESCRIPTOR);
                reply.writeNoException();
                reply.writeStringArray(vehicleProfile);
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }

    private synchronized int lock(String lockName) {
        if (!"OBD".equals(lockName) || !fullAccess) {
            return -1;
        }
        if (locked) {
            return -2;
        }
        locked = true;
        return 0;
    }
}
