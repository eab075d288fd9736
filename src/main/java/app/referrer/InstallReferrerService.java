/*
 * Client binder interface for a remote service that returns install referrer details as a Bundle.
 * Stub.asInterface returns a same-process implementation registered under the descriptor, or else
 * wraps the binder in Proxy. Proxy.getReferrer writes the argument bundle into a parcel, passes it
 * to transact and reads the reply Bundle.
 */
package app.referrer;

import app.aidl.BinderProxy;
import app.aidl.BinderStub;
import app.aidl.ParcelUtils;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the external install referrer service.
 */
public interface InstallReferrerService extends IInterface {

    Bundle getReferrer(Bundle args) throws RemoteException;

    abstract class Stub extends BinderStub implements InstallReferrerService {

        public static InstallReferrerService asInterface(IBinder obj) {
            if (obj == null)
                return null;
            // A null binder yields null, and a local object is returned only when it was
            // registered under this exact descriptor.
            IInterface inf = obj.queryLocalInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
            if (inf instanceof InstallReferrerService)
                return (InstallReferrerService) inf;
            return new Proxy(obj);
        }

        public static class Proxy extends BinderProxy implements InstallReferrerService {

            Proxy(IBinder obj) {
                super(obj);
            }

            @Override
            public final Bundle getReferrer(Bundle args) throws RemoteException
            {
                Parcel data = obtainParcel();
                ParcelUtils.writeParcelable(data, args);
                data = transact(data);
                Bundle result = (Bundle) ParcelUtils.readParcelable(data, Bundle.CREATOR);
                // Recycled only after the Bundle has been read from it.
                data.recycle();
                return result;
            }
        }
    }
}
