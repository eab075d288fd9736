/*
 * Dispatches FIRST_CALL_TRANSACTION to the subclass by reflection, matching BinderProxy's client
 * side. callMethod picks the first non-default, non-static method of the first IInterface subtype
 * implemented up the class chain. Each parameter is read through its type's static CREATOR, and
 * the result is written with ParcelUtils. Any other code goes to Binder's default handling.
 */
package app.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Service side of a binder interface with one call: each transaction reads the call's Parcelable
 * arguments, runs the subclass's method and writes back its Parcelable result.
 */
public abstract class BinderStub extends Binder implements IInterface {
    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != IBinder.FIRST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        try {
            Method call = callMethod();
            Class<?>[] types = call.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // Every parameter type needs a public static CREATOR field; without one getField
                // throws NoSuchFieldException, which is rethrown as IllegalStateException.
                args[i] = ParcelUtils.readParcelable(data, (Parcelable.Creator<?>) types[i].getField("CREATOR").get(null));
            }
            // A null result, including a void method's, is written as the absent flag.
            ParcelUtils.writeParcelable(reply, (Parcelable) call.invoke(this, args));
            return true;
        } catch (InvocationTargetException e) {
            // An exception thrown by the method itself comes back as a RemoteException: unchanged
            // if it already is one, otherwise built from the cause's string.
            throw e.getCause() instanceof RemoteException ? (RemoteException) e.getCause() : new RemoteException(String.valueOf(e.getCause()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Method callMethod() {
        // Walks up the superclasses, so a subclass of an implementing class still finds the
        // interface; IInterface itself is skipped because it declares only asBinder.
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
            for (Class<?> type : c.getInterfaces()) {
                if (IInterface.class.isAssignableFrom(type) && type != IInterface.class) {
                    for (Method m : type.getDeclaredMethods()) {
                        if (!m.isDefault() && !java.lang.reflect.Modifier.isStatic(m.getModifiers())) {
                            return m;
                        }
                    }
                }
            }
        }
        throw new IllegalStateException("No binder interface on " + getClass());
    }
}
