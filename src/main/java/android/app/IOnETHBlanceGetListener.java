/*
 * Delivers the result of a balance lookup across processes as either an error or a success string.
 * A Proxy, built by asInterface around a remote binder, packs the interface token and arguments
 * into a Parcel and sends it one-way. The receiving Stub's onTransact checks the token, reads the
 * arguments in the same order and calls the local implementation. The transaction codes are the
 * only link between the two sides, so both must assign them in the same order.
 */
package android.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOnETHBlanceGetListener extends IInterface {
	void onETHBlanceGetError() throws RemoteException;
	void onETHBlanceGetSuccess(String balance) throws RemoteException;

	abstract public static class Stub extends Binder implements IOnETHBlanceGetListener {
		private static final String DESCRIPTOR = "android.app.IOnETHBlanceGetListener";

		public IBinder asBinder() {
			return this;
		}

		/**
		 * Codes start at FIRST_CALL_TRANSACTION because lower values are reserved by the binder
		 * framework, such as INTERFACE_TRANSACTION handled in onTransact.
		 */
		static final int TRANSACTION_onETHBlanceGetError = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_onETHBlanceGetSuccess = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			// Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
			// return it directly when caller and implementation share a process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder, and the object itself when it is local. Otherwise it
		 * wraps the binder in a Proxy so that calls go through transact.
		 */
		public static IOnETHBlanceGetListener asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IOnETHBlanceGetListener) {
				return (IOnETHBlanceGetListener) iin;
			}
			return new IOnETHBlanceGetListener.Stub.Proxy(obj);
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		    switch (code)
		    {
		        case INTERFACE_TRANSACTION:
		        {
		            reply.writeString(DESCRIPTOR);
		            return true;
		        }
		        case TRANSACTION_onETHBlanceGetError:
		        {
		            // Throws if the parcel's token differs from DESCRIPTOR, so a transaction meant
		            // for another interface is not dispatched here.
		            data.enforceInterface(DESCRIPTOR);
		            this.onETHBlanceGetError();
		            return true;
		        }
		        case TRANSACTION_onETHBlanceGetSuccess:
		        {
		            data.enforceInterface(DESCRIPTOR);
		            java.lang.String _arg0;
		            // Must mirror the writeString in Proxy.onETHBlanceGetSuccess; the string read
		            // may be null.
		            _arg0 = data.readString();
		            this.onETHBlanceGetSuccess(_arg0);
		            return true;
		        }
		    }
		    // Unknown codes fall back to the default Binder handling.
		    return super.onTransact(code, data, reply, flags);
		}
		
		private static class Proxy implements IOnETHBlanceGetListener
		{
		    private IBinder mRemote;
		    
		    Proxy(android.os.IBinder remote)
		    {
		        mRemote = remote;
		    }
		    
		    public IBinder asBinder()
		    {
		        return mRemote;
		    }
		    
		    public String getInterfaceDescriptor()
		    {
		        return DESCRIPTOR;
		    }
		    
		    public void onETHBlanceGetError() throws RemoteException
		    {
		        Parcel _data = Parcel.obtain();
		        try {
			        _data.writeInterfaceToken(DESCRIPTOR);
			        // With FLAG_ONEWAY and a null reply parcel, the call returns without waiting,
			        // and no result or remote exception comes back.
			        mRemote.transact(Stub.TRANSACTION_onETHBlanceGetError, _data, null,
			                IBinder.FLAG_ONEWAY);
		        } finally {
		            // Recycling in finally returns the parcel to the pool even when transact
		            // throws.
		            _data.recycle();
		        }
		    }
		    
		    public void onETHBlanceGetSuccess(String blance) throws RemoteException
		    {
		        Parcel _data = Parcel.obtain();
		        try {
			        _data.writeInterfaceToken(DESCRIPTOR);
			        _data.writeString(blance);
			        mRemote.transact(Stub.TRANSACTION_onETHBlanceGetSuccess, _data, null,
			                IBinder.FLAG_ONEWAY);
		        } finally {
		            _data.recycle();
		        }
		    }
		}
	}
}
