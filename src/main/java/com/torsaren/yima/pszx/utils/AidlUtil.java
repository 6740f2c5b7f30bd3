/*
 * Process-wide singleton that binds to the external printer service by action and package, and
 * holds the IPrinterService proxy that the connection callback delivers. The print methods call
 * straight through that proxy and log RemoteException. The proxy is null until binding completes
 * and again after a disconnect, so isConnect tells callers whether printing can work.
 */
package com.torsaren.yima.pszx.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.aidl.printer.IPrinterService;

/**
 * 通过 AIDL 打印服务打印（应用启动时绑定）
 */
public class AidlUtil {
    private static final String SERVICE_PACKAGE = "com.pos.aidl.printer";
    private static final String SERVICE_ACTION = "com.pos.aidl.printer.IPrinterService";
    private static final AidlUtil instance = new AidlUtil();

    private IPrinterService printerService;

    /**
     * The proxy is set when the service connects and cleared when it disconnects; isConnect reads
     * only this field.
     */
    private final ServiceConnection connService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            printerService = IPrinterService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            printerService = null;
        }
    };

    public static AidlUtil getInstance() {
        return instance;
    }

    public void connectPrinterService(Context context) {
        Intent intent = new Intent(SERVICE_ACTION);
        // setPackage makes the intent explicit, so bindService resolves it to that one package.
        intent.setPackage(SERVICE_PACKAGE);
        // Binds through the application context so the connection does not depend on any one
        // activity's lifetime; BIND_AUTO_CREATE starts the service if needed.
        context.getApplicationContext().bindService(intent, connService, Context.BIND_AUTO_CREATE);
    }

    public boolean isConnect() {
        return printerService != null;
    }

    public void printBitmap(Bitmap bitmap) {
        try {
            printerService.printBitmap(bitmap);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void sendRawData(byte[] data) {
        try {
            printerService.sendRAWData(data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void printLines(int lines) {
        try {
            printerService.lineWrap(lines);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
