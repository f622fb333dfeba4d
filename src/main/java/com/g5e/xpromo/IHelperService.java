/*
 * Binder interface for a helper service that hands out a playground JSON string and accepts text
 * reports for a client id. Stub is the service side: it unpacks each transaction code and calls
 * the abstract methods. asInterface gives callers either the local Stub or a Proxy that packs the
 * same arguments into Parcels. Default is a no-op implementation, and a process-wide default set
 * through setDefaultImpl answers any Proxy call whose transaction the remote side does not handle.
 */
package com.g5e.xpromo;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHelperService extends IInterface {
    public static class Default implements IHelperService {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public String getPlaygroundJson() throws RemoteException {
            return null;
        }

        @Override
        public boolean sendReport(String clientId, String post) throws RemoteException {
            return false;
        }
    }

    public static abstract class Stub extends Binder implements IHelperService {
        private static final String DESCRIPTOR = "com.g5e.xpromo.IHelperService";
        /**
         * Transaction codes shared by Proxy and onTransact; both sides must agree on these numbers
         * and on the order of the arguments.
         */
        static final int TRANSACTION_getPlaygroundJson = 1;
        static final int TRANSACTION_sendReport = 2;

        private static class Proxy implements IHelperService {

            /**
             * Static fallback, used only when transact returns false and set once through
             * setDefaultImpl.
             */
            public static IHelperService sDefaultImpl;

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.g5e.xpromo.IHelperService";
            }

            @Override
            public String getPlaygroundJson() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result = null;
                try {
                    // The token lets enforceInterface on the receiving side reject parcels written
                    // for another interface.
                    _data.writeInterfaceToken("com.g5e.xpromo.IHelperService");
                    boolean _value = mRemote.transact(Stub.TRANSACTION_getPlaygroundJson, _data, _reply, 0);
                    // transact returns false when the remote onTransact did not handle the code.
                    // In that case the default implementation answers, and the finally block still
                    // recycles both parcels.
                    if (!_value && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getPlaygroundJson();
                    }
                    // Rethrows any exception the service wrote instead of a result; otherwise the
                    // string follows.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean sendReport(String clientId, String post) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result = false;

                try {
                    _data.writeInterfaceToken("com.g5e.xpromo.IHelperService");
                    _data.writeString(clientId);
                    _data.writeString(post);
                    boolean _value = mRemote.transact(Stub.TRANSACTION_sendReport, _data, _reply, 0);
                    if (!_value && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().sendReport(clientId, post);
                    }

                    _reply.readException();
                    int _int_result = _reply.readInt();
                    // The boolean travels as an int, 1 for true and 0 for false, matching writeInt
                    // in onTransact.
                    _result = (_int_result != 0) ? true : false;

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the Stub itself when the binder lives in this process,
         * and otherwise a Proxy that marshals every call.
         */
        public static IHelperService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iinterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iinterface != null && iinterface instanceof IHelperService) {
                return (IHelperService) iinterface;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            // Answers the standard interface-descriptor query with this interface's name.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;

            case TRANSACTION_getPlaygroundJson: {
                data.enforceInterface( DESCRIPTOR );
                String _result = getPlaygroundJson( );
                reply.writeNoException( );
                reply.writeString( _result );
                return true;
            }

            case TRANSACTION_sendReport: {
                data.enforceInterface( DESCRIPTOR );
                String clientId = data.readString( );
                String post = data.readString( );
                boolean _result = sendReport( clientId, post );
                reply.writeNoException( );
                reply.writeInt( _result ? 1 : 0 );
                return true;
            }
            }
            // All other codes go to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Accepts only the first non-null implementation. Passing null returns false and leaves
         * the default unset, and a second call after a successful one throws
         * IllegalStateException.
         */
        public static boolean setDefaultImpl(IHelperService impl) {
            if (Stub.Proxy.sDefaultImpl == null) {
                if (impl != null) {
                    Stub.Proxy.sDefaultImpl = impl;
                    return true;
                }
                return false;
            } else {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
        }

        public static IHelperService getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    public String getPlaygroundJson() throws RemoteException;

    public boolean sendReport(String clientId, String post) throws RemoteException;
}
