/*
 * Wraps a remote IBinder for an interface with one call: the caller fills a Parcel from
 * obtainParcel and passes it to transact, then reads the reply, which it now owns and has to
 * recycle.
 */
package app.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of a binder interface: sends one call to the remote binder and returns its reply.
 */
public class BinderProxy implements IInterface {
    private final IBinder remote;

    protected BinderProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    protected Parcel obtainParcel() {
        return Parcel.obtain();
    }

    /**
     * Sends the interface's first call with data, which is recycled here, and returns the reply
     * positioned at its start.
     */
    protected Parcel transact(Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            reply.setDataPosition(0);
            return reply;
        } catch (RuntimeException e) {
            // The caller never receives the reply when a runtime error occurs, so it is recycled
            // here before rethrowing; data is recycled on every path by the finally block.
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }
}
