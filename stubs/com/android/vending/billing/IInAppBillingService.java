/*
 * Stand-in for the Play billing AIDL interface (outside code, not served by any registry).
 * Only the calls that the app makes. No implementation that answers "paid" ships: a binder
 * carries one only when a test registers it, so the app stays unpaid.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService {
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        /** The implementation that the binder carries, or null. */
        public static IInAppBillingService asInterface(IBinder binder) {
            // Any other binder gives null here, unlike generated AIDL stubs, which wrap it in a
            // proxy.
            return binder instanceof IInAppBillingService ? (IInAppBillingService) binder : null;
        }
    }
}
