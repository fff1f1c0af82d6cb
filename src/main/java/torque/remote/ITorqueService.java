package torque.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface. Each call writes the descriptor token first and then its arguments in declared
 * order, and the remote side must read them in that same order.
 */
public interface ITorqueService extends IInterface {

    boolean a() throws RemoteException;

    int b() throws RemoteException;

    String[] getSensorNames() throws RemoteException;

    boolean d(String drawnHeader, String[] description, String[] pidCommand, String[] pidType, String[] displayUnits, float[] multipliers, float[] gains, String[] commandPart1, String[] commandPart2)
            throws RemoteException;

    int getPidState(String PIDSPEC) throws RemoteException;

    String[] getPidValues(String name, String itemUnits) throws RemoteException;

    boolean setOption(String command, boolean enabled) throws RemoteException;

    public static abstract class Stub extends Binder implements ITorqueService {

        /**
         * Returns null for a null binder. An object in the same process that already implements
         * the interface is returned directly, and anything else is wrapped in a Proxy.
         */
        public static ITorqueService asInterface(IBinder obj) {

            if (obj == null) {
                return null;
            }

            // This descriptor must equal the token each Proxy method writes.
            IInterface iin = obj.queryLocalInterface("org.prowl.torque.remote.ITorqueService");

            if (iin != null && iin instanceof ITorqueService) {
                return (ITorqueService) iin;
            }

            return new ITorqueService.Stub.Proxy(obj);
        }

        /**
         * Holds the remote binder; asBinder returns it unchanged.
         */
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
            public boolean a() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("org.prowl.torque.remote.ITorqueService");
                    // Each method uses its own fixed transaction code, and the remote side
                    // dispatches on that code. Flag 0 makes this a two-way call that waits for the
                    // reply.
                    this.remote.transact(15, data, reply, 0);
                    // Rethrows any exception the remote side wrote before the result is read.
                    reply.readException();
                    // Booleans come back as an int, where any nonzero value is true.
                    return reply.readInt() != 0;
                } finally {
                    // Both parcels are recycled even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int b() throws RemoteException {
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
            public String[] getSensorNames() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("org.prowl.torque.remote.ITorqueService");
                    this.remote.transact(17, data, reply, 0);
                    reply.readException();
                    return reply.createStringArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Writes nine values in order: a string, four string arrays, two float arrays and two
             * string arrays. Parameter names differ from the interface, but only position matters.
             */
            @Override
            public boolean d(String logName, String[] shortNames, String[] sensorNames, String[] units, String[]itemLabels, float[] values, float[] logrArray, String[] placement, String[] regionID)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("org.prowl.torque.remote.ITorqueService");
                    data.writeString(logName);
                    data.writeStringArray(shortNames);
                    data.writeStringArray(sensorNames);
                    data.writeStringArray(units);
                    data.writeStringArray(itemLabels);
                    data.writeFloatArray(values);
                    data.writeFloatArray(logrArray);
                    data.writeStringArray(placement);
                    data.writeStringArray(regionID);
                    this.remote.transact(29, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getPidState(String pid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("org.prowl.torque.remote.ITorqueService");
                    data.writeString(pid);
                    this.remote.transact(39, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String[] getPidValues(String PIDSPEC, String BULK) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("org.prowl.torque.remote.ITorqueService");
                    data.writeString(PIDSPEC);
                    data.writeString(BULK);
                    this.remote.transact(12, data, reply, 0);
                    reply.readException();
                    return reply.createStringArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean setOption(String option, boolean value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("org.prowl.torque.remote.ITorqueService");
                    data.writeString(option);
                    // The boolean is sent as an int, 1 or 0.
                    data.writeInt(value ? 1 : 0);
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
