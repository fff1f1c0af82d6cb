/*
 * Defines a Binder interface for asking a remote service about its ECU connection, version and
 * vehicle profile, registering PID definitions, sending a command for a response, and taking or
 * releasing a named lock. Stub.asInterface turns an IBinder into this interface: an object in the
 * same process is used directly, otherwise a Proxy wraps the binder. Each Proxy method obtains two
 * Parcels, writes the interface descriptor and then its arguments in a fixed order, and makes a
 * blocking transact with its own code. It then rethrows any exception the remote side reported,
 * reads the result and recycles both Parcels.
 */
package org.prowl.torque.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method can throw RemoteException because a call may cross a process boundary, and the
 * remote process can die or fail mid-call.
 */
public interface ITorqueService extends IInterface {

    boolean isConnectedToECU() throws RemoteException;

    int getVersion() throws RemoteException;

    String[] getVehicleProfileInformation() throws RemoteException;

    boolean sendPIDData(String pluginName, String[] names, String[] shortNames, String[] modeAndPids, String[] equations, float[] minValues, float[] maxValues, String[] units, String[] headers)
            throws RemoteException;

    int requestExclusiveLock(String lockName) throws RemoteException;

    String[] sendCommandGetResponse(String header, String command) throws RemoteException;

    boolean releaseExclusiveLock(String lockName, boolean enabled) throws RemoteException;

    /**
     * Stub is a Binder, so a concrete subclass can serve as the service's binder, while clients
     * reach the interface through asInterface.
     */
    public static abstract class Stub extends Binder implements ITorqueService {

        public static ITorqueService asInterface(IBinder obj) {

            // A null binder gives a null interface, so callers must check the result before use.
            if (obj == null) {
                return null;
            }

            // The descriptor must be the same string the Proxy writes with writeInterfaceToken;
            // queryLocalInterface finds an object only when the binder lives in this process with
            // that descriptor attached.
            IInterface iin = obj.queryLocalInterface("org.prowl.torque.remote.ITorqueService");

            if (iin != null && iin instanceof ITorqueService) {
                // In the same process, calls go straight to the object with no parceling.
                return (ITorqueService) iin;
            }

            // Across processes, a new Proxy is built on each call and marshals every method
            // through transact.
            return new ITorqueService.Stub.Proxy(obj);
        }

        private static class Proxy implements ITorqueService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean isConnectedToECU() throws RemoteException {
                // Both Parcels come from a pool; the finally block returns them even when transact
                // or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("org.prowl.torque.remote.ITorqueService");
                    // The code must match the one the receiving side dispatches on; flag 0 makes
                    // the call wait for the reply.
                    this.remote.transact(15, data, reply, 0);
                    // The reply begins with an exception header, so this must run before the
                    // result is read; a remote failure is rethrown here.
                    reply.readException();
                    // Booleans travel as ints: 0 is false and any other value, such as 1, is true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("org.prowl.torque.remote.ITorqueService");
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String[] getVehicleProfileInformation() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("org.prowl.torque.remote.ITorqueService");
                    this.remote.transact(17, data, reply, 0);
                    reply.readException();
                    // createStringArray gives null if the remote side wrote a null array.
                    return reply.createStringArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Writes nine values in order: a string, four string arrays, two float arrays and two
             * string arrays.
             */
            @Override
            public boolean sendPIDData(String pluginName, String[] names, String[] shortNames, String[] modeAndPids, String[] equations, float[] minValues, float[] maxValues, String[] units, String[] headers)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The remote side reads these values in this same order, so swapping two
                    // arrays of the same type, such as names and shortNames, would raise no error
                    // but mislabel the data.
                    data.writeInterfaceToken("org.prowl.torque.remote.ITorqueService");
                    data.writeString(pluginName);
                    data.writeStringArray(names);
                    data.writeStringArray(shortNames);
                    data.writeStringArray(modeAndPids);
                    data.writeStringArray(equations);
                    data.writeFloatArray(minValues);
                    data.writeFloatArray(maxValues);
                    data.writeStringArray(units);
                    data.writeStringArray(headers);
                    this.remote.transact(29, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int requestExclusiveLock(String lockName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("org.prowl.torque.remote.ITorqueService");
                    data.writeString(lockName);
                    this.remote.transact(39, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String[] sendCommandGetResponse(String header, String command) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("org.prowl.torque.remote.ITorqueService");
                    data.writeString(header);
                    data.writeString(command);
                    this.remote.transact(12, data, reply, 0);
                    reply.readException();
                    return reply.createStringArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean releaseExclusiveLock(String lockName, boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("org.prowl.torque.remote.ITorqueService");
                    data.writeString(lockName);
                    // The flag is sent as an int: true becomes 1, false becomes 0.
                    data.writeInt(enabled ? 1 : 0);
                    remote.transact(40, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

}
