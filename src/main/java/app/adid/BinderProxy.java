/*
 * Base for binder client proxies: it keeps the remote binder, stamps each new request with the
 * interface token, and runs transactions so that the parcels are released on every path.
 */
package app.adid;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BinderProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected BinderProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    }

    /**
     * Always recycles data; on success, returns the reply for the caller to read and recycle.
     * readException rethrows any exception the remote side wrote, and the reply is recycled before
     * rethrowing.
     */
    protected final Parcel transactAndRead(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();

        try {
            this.remote.transact(code, data, reply, 0);
            reply.readException();
        } catch (RemoteException | RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }

        return reply;
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    protected final Parcel newRequestParcel() {
        Parcel parcel = Parcel.obtain();
        // The token goes first so the remote side can check the interface before it reads any
        // arguments.
        parcel.writeInterfaceToken(this.descriptor);
        return parcel;
    }
}
