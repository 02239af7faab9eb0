/*
 * Binder interface through which clients query the download service for the active download id,
 * its percent complete, whether the queue is paused, and the queue size. The service side extends
 * Stub and implements the four getters, and onTransact unmarshals each incoming call by its
 * transaction code and writes the result to the reply parcel. A client passes the service binder
 * to asInterface and gets back either the local object or a Proxy, which writes the interface
 * token, calls transact and reads the reply. Both sides must use the same descriptor, the same
 * transaction codes and the same order of values in the parcels.
 */
package com.amazon.mp3.service.download;

import android.os.IBinder;

public interface IDownloadService extends android.os.IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements IDownloadService
    {
        /**
         * Interface token that the proxy writes and the stub checks; it must be identical on both
         * sides.
         */
        private static final String DESCRIPTOR = "com.amazon.mp3.service.download.IDownloadService";
        
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
            // returns it directly.
            this.attachInterface(this, DESCRIPTOR);
        }
        
        /**
         * Cast an IBinder object into an IDownloadService interface, generating a proxy if needed.
         */
        public static IDownloadService asInterface(android.os.IBinder obj)
        {
            // A null binder gives a null interface.
            if ((obj == null))
            {
                return null;
            }
            // A matching local interface means the service is in this process, so calls go to it
            // directly without marshalling.
            android.os.IInterface iin = (android.os.IInterface)obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IDownloadService)))
            {
                return ((IDownloadService)iin);
            }
            // Otherwise each call is marshalled through transact on the given binder.
            return new Stub.Proxy(obj);
        }
        
        @Override
        public android.os.IBinder asBinder()
        {
            return this;
        }
        
        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
            throws android.os.RemoteException
        {
            switch (code)
            {
                // Answers the framework's descriptor query without checking a token.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getActiveDownloadId:
                {
                    // Rejects call data that does not begin with this interface's token.
                    data.enforceInterface(DESCRIPTOR);
                    long _result = this.getActiveDownloadId();
                    // writeNoException comes before the value, in the order the proxy reads them:
                    // readException first, then the value.
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getActivePercentComplete:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getActivePercentComplete();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getQueuePaused:
                {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.getQueuePaused();
                    reply.writeNoException();
                    // Booleans travel as an int: 1 for true and 0 for false.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_getQueueSize:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getQueueSize();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
            }
            // Codes not handled here fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
        
        /**
         * Client-side implementation that turns each getter call into a transaction on the remote
         * binder.
         */
        private static class Proxy implements IDownloadService
        {
            private android.os.IBinder mRemote;
            
            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }
            
            @Override
            public android.os.IBinder asBinder()
            {
                // Returns the remote binder, not this proxy.
                return mRemote;
            }
            
            @Override
            public long getActiveDownloadId() throws android.os.RemoteException
            {
                // Both parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                long _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes a two-way call that blocks until the reply arrives.
                    mRemote.transact(Stub.TRANSACTION_getActiveDownloadId, _data, _reply, 0);
                    // Rethrows any exception the service wrote into the reply, before a value is
                    // read.
                    _reply.readException();
                    _result = _reply.readLong();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            
            @Override
            public int getActivePercentComplete() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getActivePercentComplete, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            
            /**
             * Not declared by the interface; returns the token this proxy writes.
             */
            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
            
            @Override
            public boolean getQueuePaused() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getQueuePaused, _data, _reply, 0);
                    _reply.readException();
                    // Any non-zero int is read as true.
                    _result = (0 != _reply.readInt());
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            
            @Override
            public int getQueueSize() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getQueueSize, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
        
        /**
         * Codes are numbered from FIRST_CALL_TRANSACTION, one per method; if one side changes the
         * numbering and the other does not, calls reach the wrong method.
         */
        static final int TRANSACTION_getActiveDownloadId = (IBinder.FIRST_CALL_TRANSACTION + 0);
        
        static final int TRANSACTION_getActivePercentComplete = (IBinder.FIRST_CALL_TRANSACTION + 1);
        
        static final int TRANSACTION_getQueuePaused = (IBinder.FIRST_CALL_TRANSACTION + 2);
        
        static final int TRANSACTION_getQueueSize = (IBinder.FIRST_CALL_TRANSACTION + 3);
    }
    
    public long getActiveDownloadId() throws android.os.RemoteException;
    
    public int getActivePercentComplete() throws android.os.RemoteException;
    
    public boolean getQueuePaused() throws android.os.RemoteException;
    
    public int getQueueSize() throws android.os.RemoteException;
}
