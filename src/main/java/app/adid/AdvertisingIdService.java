/*
 * Calls the advertising-ID proxy implements: read the ID, read the limit-tracking flag, set
 * opt-out.
 */
package app.adid;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdService extends IInterface {
    boolean setAdTrackingOptOut(boolean optOut) throws RemoteException;

    String getId() throws RemoteException;

    boolean isLimitAdTrackingEnabled() throws RemoteException;
}
