/*
 * Stand-in for the N910 printer's AIDL interface (not served by any registry): state, text and image.
 */
package com.nld.cloudpos.aidl.printer;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface AidlPrinter extends IInterface {
    /** 0 when the printer is ready. */
    int getPrinterState() throws RemoteException;

    void printText(String text) throws RemoteException;

    void printImage(Bitmap bitmap) throws RemoteException;

    abstract class Stub extends Binder implements AidlPrinter {
        private static final String DESCRIPTOR = "com.nld.cloudpos.aidl.printer.AidlPrinter";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AidlPrinter asInterface(IBinder obj) {
            return obj == null ? null : (AidlPrinter) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
