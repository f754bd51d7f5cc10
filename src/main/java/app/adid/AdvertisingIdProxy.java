/*
 * Client-side proxy for the remote advertising-ID binder service. Each method builds a request
 * parcel through BinderProxy, sends it with its own transaction code (1 for getId, 2 for
 * setAdTrackingOptOut, 6 for isLimitAdTrackingEnabled), reads a single value from the reply and
 * then recycles the reply, which the caller owns after a successful transact.
 */
package app.adid;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdProxy extends BinderProxy implements AdvertisingIdService {
    AdvertisingIdProxy(IBinder binder) {
        super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final boolean setAdTrackingOptOut(boolean optOut) throws RemoteException {
        Parcel request = this.newRequestParcel();
        ShortcutCountGetter.writeBoolean(request, optOut);
        // The request parcel is recycled inside transactAndRead, so it must not be touched after
        // this call.
        Parcel reply = this.transactAndRead(2, request);
        boolean result = ShortcutCountGetter.readBoolean(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final String getId() throws RemoteException {
        Parcel request = this.newRequestParcel();
        Parcel reply = this.transactAndRead(1, request);
        String result = reply.readString();
        reply.recycle();
        return result;
    }

    @Override
    public final boolean isLimitAdTrackingEnabled() throws RemoteException {
        Parcel request = this.newRequestParcel();
        Parcel reply = this.transactAndRead(6, request);
        boolean result = ShortcutCountGetter.readBoolean(reply);
        reply.recycle();
        return result;
    }
}
