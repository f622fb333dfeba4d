// Stand-in for the Samsung IAP connector (the Galaxy Store's billing service, which cannot be had
// here): the AIDL-style interface the store binds to. Nothing implements it here; no genuine
// Galaxy Store is installed, so the provider never gets this far.
package com.samsung.android.iap;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAPConnector extends IInterface {
    Bundle getOwnedList(String packageName, String itemType, int pagingIndex, int mode) throws RemoteException;

    Bundle getProductsDetails(String packageName, String itemIds, int pagingIndex, int mode) throws RemoteException;

    Bundle consumePurchasedItems(String packageName, String purchaseIds, int mode) throws RemoteException;

    abstract class Stub extends Binder implements IAPConnector {
        private static final String DESCRIPTOR = "com.samsung.android.iap.IAPConnector";

        public static IAPConnector asInterface(IBinder binder) {
            if (binder == null)
                return null;
            final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IAPConnector ? (IAPConnector) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
