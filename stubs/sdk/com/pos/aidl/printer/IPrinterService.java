/*
 * Stand-in for the AIDL interface of the POS printer service that utils.AidlUtil binds (not served
 * by any registry): raw ESC/POS bytes, bitmaps and line feeds.
 */
package com.pos.aidl.printer;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPrinterService extends IInterface {
    void sendRAWData(byte[] data) throws RemoteException;

    void printBitmap(Bitmap bitmap) throws RemoteException;

    void lineWrap(int lines) throws RemoteException;

    abstract class Stub extends Binder implements IPrinterService {
        private static final String DESCRIPTOR = "com.pos.aidl.printer.IPrinterService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPrinterService asInterface(IBinder obj) {
            return obj == null ? null : (IPrinterService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
