/*
 * Application subclass whose onCreate fills process-wide static fields (device model, version
 * code, a persisted device UUID), builds and starts the shared Volley request queue, probes for a
 * customer display and binds the printer service. Other classes read these statics and call the
 * static helpers. isInstallByread and isNetworkConnected dereference instance, so they only work
 * after onCreate has run.
 */
package com.torsaren.yima.pszx;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.google.gson.Gson;
import com.posin.device.CustomerDisplay;
import com.torsaren.yima.pszx.store.UserStore;
import com.torsaren.yima.pszx.utils.AidlUtil;

import java.io.File;
import java.util.UUID;

/**
 * 应用入口：保存全局状态（定位、主题色、设备信息），提供网络请求队列。
 */
public class SMApp extends Application {
    public static final String ACTION_UpDateFirst = "com.torsaren.yima.pszx.updatefirst";

    /**
     * onCreate never sets cityName, locateName, gLat, gLng, mainColor or ticket, so they keep
     * their defaults (null, 0 or 0.0) until something else assigns them.
     */
    public static String cityName;
    public static String locateName;
    public static double gLat;
    public static double gLng;
    public static int mainColor;
    public static String phoneModel;
    public static boolean ISCANSHOWCUSTOMERS;      //  是否有客显
    public static int versionCode;
    public static String deviceUuid;
    public static String ticket;
    public static boolean isStopUpdateThread;      //  停止下载新版本
    public static Gson gson = new Gson();

    private static SMApp instance;
    private static RequestQueue httpQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that the static helpers already work for anything that onCreate goes on to
        // trigger.
        instance = this;
        phoneModel = android.os.Build.MODEL;
        try {
            // If the lookup fails, versionCode stays at its default of 0.
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        UserStore store = new UserStore(this);
        // The id is created only on the first launch and stored, so later launches read back the
        // same value.
        deviceUuid = store.getString("deviceUuid", null);
        if (deviceUuid == null) {
            deviceUuid = UUID.randomUUID().toString();
            store.putString("deviceUuid", deviceUuid);
            // UserStore only buffers putString, so without commit the id would be regenerated on
            // the next start.
            store.commit();
        }
        // Responses are cached on disk in a "volley" folder under the app cache directory; the
        // queue dispatches nothing until start is called.
        httpQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")), new BasicNetwork(new HurlStack()));
        httpQueue.start();
        ISCANSHOWCUSTOMERS = openCustomerDisplay();
        AidlUtil.getInstance().connectPrinterService(this);
    }

    /**
     * Opens and immediately closes a display to test for one. Catching Throwable rather than
     * Exception also turns Errors raised by the device library into false.
     */
    private static boolean openCustomerDisplay() {
        try {
            CustomerDisplay.newInstance().close();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static SMApp getInstance() {
        return instance;
    }

    public static RequestQueue getHttpQueue() {
        return httpQueue;
    }

    //  是否安装了该应用
    public static boolean isInstallByread(String packageName) {
        // Returns true whenever PackageManager knows the package name and false on
        // NameNotFoundException.
        try {
            instance.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, and that case counts as not
        // connected.
        return info != null && info.isConnected();
    }

    //  AIDL打印机服务是否已连接
    public boolean isAidl() {
        // Returns true only after the service connection has delivered its binder, and false again
        // after a disconnect.
        return AidlUtil.getInstance().isConnect();
    }
}
