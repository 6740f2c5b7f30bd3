/*
 * Wraps a device service supplied by the caller. getPrinter fetches the printer binder and must
 * run before the other methods, which use the stored printer. Text and state calls pass
 * RemoteException on to the caller, while printerImg logs it.
 */
package com.torsaren.yima.pszx.utils;

import android.graphics.Bitmap;
import android.os.RemoteException;

import com.nld.cloudpos.aidl.AidlDeviceService;
import com.nld.cloudpos.aidl.printer.AidlPrinter;

/**
 * N910 的打印机：由设备服务取得
 */
public class AidlUtils {
    private final AidlDeviceService deviceService;
    private AidlPrinter printer;

    public AidlUtils(AidlDeviceService deviceService) {
        this.deviceService = deviceService;
    }

    public void getPrinter() throws RemoteException {
        printer = AidlPrinter.Stub.asInterface(deviceService.getPrinter());
    }

    public int getPrinterState() throws RemoteException {
        return printer.getPrinterState();
    }

    //  打印文字，后面有图片时少走纸
    public void printer(String content, boolean isShowImg) throws RemoteException {
        // When an image follows, "abc" is printed as "abc\n\n"; otherwise six newlines follow it.
        printer.printText(content + (isShowImg ? "\n\n" : "\n\n\n\n\n\n"));
    }

    public void printerImg(Bitmap bitmap) {
        try {
            printer.printImage(bitmap);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
