/*
 * Stand-in for the Google Play in-app billing AIDL interface
 * (com.android.vending.billing.IInAppBillingService, version 3), written as plain Java with the
 * calls the app makes. Its Stub stays in-process: asInterface returns the binder itself when it
 * is a local IInAppBillingService (no transact() marshalling), otherwise null.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    /**
     * Returns a Bundle with "RESPONSE_CODE" (0 = OK) and, on success, "DETAILS_LIST": one JSON
     * string per product named in skusBundle's "ITEM_ID_LIST".
     */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    /**
     * Returns a Bundle with "RESPONSE_CODE" (0 = OK) and, on success, "BUY_INTENT": the
     * PendingIntent that starts the purchase of the given product.
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException;

    /**
     * Returns a Bundle with "RESPONSE_CODE" (0 = OK) and, on success,
     * "INAPP_PURCHASE_DATA_LIST": one JSON string per owned purchase of the given type.
     */
    Bundle getPurchases(int apiVersion, String packageName, String type,
                        String continuationToken) throws RemoteException;

    /** Base class of a billing service implementation, handed out as its binder. */
    abstract class Stub extends Binder implements IInAppBillingService {

        private static final String DESCRIPTOR =
                "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the billing service behind the binder when it lives in this process, or null
         * (also for a null binder).
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
