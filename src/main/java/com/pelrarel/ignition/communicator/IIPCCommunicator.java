package com.pelrarel.ignition.communicator;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the IPCCommunicator service, in the form the AIDL compiler gives for
 * <code>interface IIPCCommunicator { String sendCommandToServer(String command); }</code>: other
 * apps bind to the service and send one command string, and get the reply string back. Only the
 * service side (Stub) is here: the binding apps hold their own proxy.
 */
public interface IIPCCommunicator extends IInterface {

    String sendCommandToServer(String command) throws RemoteException;

    abstract class Stub extends Binder implements IIPCCommunicator {
        private static final String DESCRIPTOR = "com.pelrarel.ignition.communicator.IIPCCommunicator";
        static final int TRANSACTION_sendCommandToServer = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_sendCommandToServer) {
                data.enforceInterface(DESCRIPTOR);
                String result = sendCommandToServer(data.readString());
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
