package com.ralvavan.dp.reader.services.search;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface used as the return object by the 'onBind(Intent)' of a service for search.
 */
public interface ISearch extends IInterface
{

    /**
     * Index the document at the path 'docPath'
     *
     * @param docPath The doc path will be indexed
     * @throws android.os.RemoteException
     */
	public void indexDocument(String docPath) throws RemoteException;

    /**
     * Remove the index for the document
     *
     * @param docPath The doc path will be removed
     * *@throws android.os.RemoteException
     * */
	public void removeDocument(String docPath) throws RemoteException;


    /** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements ISearch 
	{
		/**
		 * Both sides of the binder must use this exact token, because enforceInterface rejects a
		 * parcel whose header carries another one.
		 */
		private static final String DESCRIPTOR = "com.ralvavan.dp.reader.services.search.ISearch";

		/** Construct the stub at attach it to the interface. */
		public Stub() 
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() 
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException 
		{
			switch (code) 
			{
				// Answers the framework's descriptor query so a client can tell which interface
				// this binder implements.
				case INTERFACE_TRANSACTION: 
				{
					reply.writeString(DESCRIPTOR);
					return true;
				}
                case TRANSACTION_indexDocument:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order the caller wrote them; writeNoException is
                    // reached only if the call returns normally.
                    this.indexDocument(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeDocument:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.removeDocument(data.readString());
                    reply.writeNoException();
                    return true;
                }
			}
		
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

        /**
         * Codes are positional, so callers must use the same numbering, and reordering them breaks
         * existing clients.
         */
        static final int TRANSACTION_indexDocument = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_removeDocument = IBinder.FIRST_CALL_TRANSACTION + 1;
	}
}
