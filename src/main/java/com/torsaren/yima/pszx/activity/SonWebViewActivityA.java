/*
 * Hosts a web page in a full-screen WebView and exposes the activity itself to the page's
 * JavaScript as "pigcmspackapp", so the page can drive native features: printing, a customer
 * display, navigation, SMS, QR scanning, photo upload, sound alerts, cache clearing and closing or
 * opening pages. Each bridge method runs on a WebView thread, so it mostly stores its arguments or
 * a callback name in fields and posts a message to the main-thread Handler, whose switch does the
 * UI or device work. Results go back to the page by loading "javascript:callback(...)" URLs. The
 * callback fields are single shared slots, so a later bridge call replaces a pending callback.
 * Activity results, upload callbacks, EventBus events and the bound device service feed into the
 * same fields and Handler.
 */
package com.torsaren.yima.pszx.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.nld.cloudpos.aidl.AidlDeviceService;
import com.posin.device.CustomerDisplay;
import com.posin.device.Printer;
import com.torsaren.yima.pszx.R;
import com.torsaren.yima.pszx.SMApp;
import com.torsaren.yima.pszx.dialog.InteractiveDialog;
import com.torsaren.yima.pszx.dialog.OnDialogClickListener;
import com.torsaren.yima.pszx.model.DYJModel;
import com.torsaren.yima.pszx.model.IsExitAppModel;
import com.torsaren.yima.pszx.model.LocateChangeContentModel;
import com.torsaren.yima.pszx.model.LocateChangeResultModel;
import com.torsaren.yima.pszx.model.PointModel;
import com.torsaren.yima.pszx.model.ScanModel;
import com.torsaren.yima.pszx.model.SmsModel;
import com.torsaren.yima.pszx.service.DownLoadIntentService;
import com.torsaren.yima.pszx.store.UserStore;
import com.torsaren.yima.pszx.userdefinedview.MyWebView;
import com.torsaren.yima.pszx.utils.AidlUtil;
import com.torsaren.yima.pszx.utils.AidlUtils;
import com.torsaren.yima.pszx.utils.Constant;
import com.torsaren.yima.pszx.utils.EscposPrinter;
import com.torsaren.yima.pszx.utils.FileUtils;
import com.torsaren.yima.pszx.utils.JumpNewPageEvent;
import com.torsaren.yima.pszx.utils.UploadCompleteEvent;
import com.torsaren.yima.pszx.utils.UploadUtil;
import com.torsaren.yima.pszx.utils.UrlUtil;
import com.torsaren.yima.pszx.utils.Utils;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import de.greenrobot.event.EventBus;

/**
 * A swipe-back web activity that is both the JavaScript bridge object and the click and
 * upload-progress listener. It also keeps one static MediaPlayer, so every instance of this class
 * sees and stops the same player.
 */
public class SonWebViewActivityA extends WebBaseActivityForSwipeBack implements View.OnClickListener, UploadUtil.OnUploadProcessListener {
    /**
     * URL that failed while offline, from onReceivedError or shouldOverrideUrlLoading. The refresh
     * button reloads it.
     */
    private String reloadUrl;
    private UserStore store;
    /**
     * Temp directory for camera shots and compressed copies, set and created in onCreate.
     */
    private String PATH;
    SMApp app;
    // ========== 图片选择
    public Uri cameraUri;
    /**
     * Path of the camera's raw output. openCamera builds a fresh timestamped name for each shot.
     */
    public String imagePaths;
    /**
     * Path of the latest compressed copy. Each compression step replaces it with a new timestamp
     * name.
     */
    public String imageNewPaths;
    public static final int FILECHOOSER_RESULTCODE = 1;
    private static final int REQ_CAMERA = 2;
    private static final int REQ_CHOOSE = 3;
    /**
     * Callback from the WebView's own file chooser. While it is non-null, camera and gallery
     * results answer it instead of going through crop and upload.
     */
    protected ValueCallback<Uri> mUploadMessage;
    private TextView te_title;
    private MyWebView mWebView;
    private static final int PHOTO_REQUEST_CUT = 30;    // 图片裁剪
    // ========= 上传图片插件【所需参数】
    private UploadUtil uploadUtil;
    private ImageView top_backs;
    private RelativeLayout li_no_data;
    private static final int SCAN_HANDLER = 4;
    private static final int NAVIGATION_HANDLER = 7;
    private static final int NAVIGATIONSHOW_HANDLER = 5;//导航的显示页面
    private static final int CLEARWEBVIEWCACHE_HANDLER = 6;
    private static final int GET_HOME_URL = 8;
    private static final int SENDSMS_HANDLER = 9;
    private static final int GETLOCATIONHANDLER = 10;
    private static final int VOICETIP_HANDLER = 11;
    private static final int JUDGEAPPEXIST = 12;
    private static final int GETNETWORK = 13;
    private static final int ASYWEBVIEW = 14;
    private static final int CLOSEWEBVIEW = 15;
    private static final int OPENEWEBVIEW = 16;
    private static final int VOICETIPSTOP = 17;
    private static final int CHANGEMAINCOLOR = 18;
    private static final int CUSTOMERSHOWIMG = 19;
    private static final int GETPRINTER = 20;
    private static final int GETCUSTOMDISPLAY = 21;
    private static final int PRINTER_WORK = 22;
    private static final int CUT_PAGE = 23;
    private static final int FEED_PAGE = 24;
    /**
     * Crop size in pixels, derived in uploadpic from the page's requested width and height.
     */
    private int cropWidth;
    private int cropHeight;
    private LayoutInflater inflater;
    private LinearLayout li_choosemap;
    private PopupWindow popupWindow;
    private double cLat;
    private double cLng;
    private String navigationType;
    private String homeUrl;
    /**
     * Set to true and not read anywhere in the code shown.
     */
    private boolean isfirstAdd = true;
    /**
     * Page callback slot for clearcache, called with no arguments and cleared after use.
     */
    private String callBackWithOutParameter;
    /**
     * Shared callback slot written by get_printer, get_custom_display, get_home_url, getnetwork
     * and uploadpic. Whichever call came last decides where the next one-argument reply goes.
     */
    private String callBackWithOneParameter;
    /**
     * Callback slot for getlocation. The GETLOCATIONHANDLER case clears it whether or not it
     * answered.
     */
    private String callBackForLocation;
    /**
     * Counts onProgressChanged calls and is not read anywhere in the code shown.
     */
    private int index = 0;
    /**
     * playTimes counts plays started in the current alert. setUpTimes is the requested total,
     * where 0 means loop forever.
     */
    private int playTimes;
    private int setUpTimes;
    private InteractiveDialog askForCloseWebviewDialog;
    /**
     * Static so it outlives the activity. Playback started here can still be stopped by a later
     * VOICETIPSTOP from any instance.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * With isCrop true, uploadpic results go camera or gallery, then crop, then upload. With false
     * they go straight to (optionally compressed) upload.
     */
    private boolean isCrop = true;
    private boolean isCompress = true;
    /**
     * Fixed output path of the system crop activity. crop() deletes it first so a stale image
     * isn't uploaded.
     */
    private String cropImgPath= Environment.getExternalStorageDirectory().getPath() + "/crop.png";
    /**
     * Upload endpoint given by the page in uploadpic and used by beginUpload.
     */
    private String loadImgUrl = null;
    private AidlDeviceService aidlDeviceService = null;
    private AidlUtils aidlUtils;
    /**
     * When it equals 2, the Handler's case 3 also stores the loaded URL under "url" in UserStore.
     */
    private int err_code;
    /**
     * javascript: URL built by onUploadDone and loaded by Handler case 3.
     */
    private String myUrl;
    int mProgress;

    /**
     * Starts a high-accuracy location client that asks for a fix every 5000 ms with address,
     * description and POI data. myListener stops it after the first useful result.
     */
    private void initLocation() {
        locationClient = new LocationClient(this);
        locationClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setOpenGps(true);//是否使用gps
        option.setAddrType("all");//返回的定位结果包含地址信息
        option.disableCache(true);//禁止启用缓存定位
        option.setCoorType("");
        option.setIsNeedAddress(true);//返回的定位结果包含地址信息
        option.setScanSpan(5000);//设置发起定位请求的间隔5秒
        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIsNeedLocationDescribe(true);
        option.setIsNeedLocationPoiList(true);
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        option.setEnableSimulateGps(false);
        locationClient.setLocOption(option);
        locationClient.start();
    }

    LocationClient locationClient;

    /**
     * Receives fixes. Only a fix with a non-empty location description counts: the client is then
     * stopped and city, latitude, longitude and place name are copied into SMApp's static fields,
     * which GETLOCATIONHANDLER and the route links read.
     */
    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            String locationString = location.getLocationDescribe();
            if (!TextUtils.isEmpty(locationString)) {
                locationClient.stop();
                SMApp.cityName = location.getCity();
                SMApp.gLat = location.getLatitude();
                SMApp.gLng = location.getLongitude();
                SMApp.locateName = locationString.replaceAll("", "").replaceAll("", "");
            }
        }

        @Override
        public void onConnectHotSpotMessage(String s, int i) {
        }
    }

    BDLocationListener myListener = new MyLocationListener();

    /**
     * Built in a field initializer with no Looper argument, so it binds to the thread that creates
     * the activity, the main thread. Every bridge method posts here so the WebView and UI are
     * touched only on that thread.
     */
    private Handler handler = new Handler() {
        // Reused by the cut and feed cases. Each case resets it to null and closes it in finally.
        Printer prt;
        Intent intent;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    hideProgressDialog();
                    break;
                // Cases 1 and 2 drive the progress dialog. Case 3 loads the JavaScript reply built
                // in onUploadDone.
                case 2:
                    updateProgressContent(mProgress + "%)");
                    break;
                case 3:
                    mWebView.loadUrl(myUrl);
                    if(myUrl != null && !myUrl.equals("") && err_code == 2){
                        store.putString("url",myUrl);
                        store.commit();
                    }
                    break;
                // Opens the printer, writes one command byte array to its stream, and always
                // closes it in finally. Any Throwable, including a missing device, is only logged.
                case CUT_PAGE:
                    prt = null;
                    try {
                        prt = Printer.newInstance();
                        prt.getOutputStream().write(new byte[]{});
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        if (prt != null) {
                            prt.close();
                        }
                    }
                    break;
                // Writes a single newline to the printer, so the paper advances by one line.
                case FEED_PAGE:
                    prt = null;
                    try {
                        prt = Printer.newInstance();
                        prt.getOutputStream().write("\n".getBytes());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        if (prt != null) {
                            prt.close();
                        }
                    }
                    break;
                // Reports to the page through the shared one-argument callback, with a different
                // reply for each phoneModel value. The third branch also binds the device service,
                // which sets aidlUtils when it connects.
                case GETPRINTER:
                    if (!TextUtils.isEmpty(callBackWithOneParameter)) {
                        if (SMApp.phoneModel.equals("")) {
                            mWebView.loadUrl("javascript:" + callBackWithOneParameter + "");
                        } else if (SMApp.phoneModel.equals("")) {
                            mWebView.loadUrl("javascript:" + callBackWithOneParameter + "");
                        } else if (SMApp.phoneModel.equals("")) {
                            mWebView.loadUrl("javascript:" + callBackWithOneParameter + "");
                            Intent intent = new Intent("nld_cloudpos_device_service");
                            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                        }
                    }
                    break;
                // The text is printed first, and the image second when a URL is present. Passing
                // isShowImg makes the text step leave a shorter trailer, because the image print
                // follows. Both steps choose a backend by SMApp.phoneModel.
                case PRINTER_WORK:
                    DYJModel model4 = (DYJModel) msg.obj;
                    if (!TextUtils.isEmpty(model4.getContent())) {
                        boolean isShowImg = false;
                        if (!TextUtils.isEmpty(model4.getUrl())) {
                            isShowImg = true;
                        }
                        if (SMApp.phoneModel.equals("")) {
                            printer(model4.getContent(), isShowImg);
                        } else if (SMApp.phoneModel.equals("")) {
                            printerVN(model4.getContent(), isShowImg);
                        } else if (SMApp.phoneModel.equals("")) {
                            printerN910(model4.getContent(), isShowImg);
                        }
                    }
                    if (!TextUtils.isEmpty(model4.getUrl())) {
                        if (SMApp.phoneModel.equals("")) {
                            printerImage(model4.getUrl());
                        } else if (SMApp.phoneModel.equals("")) {
                            printerImageVN(model4.getUrl());
                        } else if (SMApp.phoneModel.equals("")) {
                            printerImageN910(model4.getUrl());
                        }
                    }
                    break;
                case GETCUSTOMDISPLAY:
                    if (!TextUtils.isEmpty(callBackWithOneParameter)) {
                        if (SMApp.phoneModel.equals("")) {
                            mWebView.loadUrl("javascript:" + callBackWithOneParameter + "");
                        } else if (SMApp.phoneModel.equals("")) {
                            mWebView.loadUrl("javascript:" + callBackWithOneParameter + "");
                        } else if (SMApp.phoneModel.equals("")) {
                            mWebView.loadUrl("javascript:" + callBackWithOneParameter + "");
                        }
                    }
                    break;
                // A non-empty image URL wins over the text content, so a single call never shows
                // both.
                case CUSTOMERSHOWIMG:
                    DYJModel model = (DYJModel) msg.obj;
                    if (!TextUtils.isEmpty(model.getUrl())) {
                        displayImage(model.getUrl());
                    } else {
                        showCustomerContent(model.getContent());
                    }
                    break;
                // Opens the scanner activity with request code 100. onActivityResult then sends
                // the scanned text to the callback stored in the ScanModel.
                case SCAN_HANDLER:
                    ScanModel model2 = (ScanModel) msg.obj;
                    Intent intent2 = new Intent(SonWebViewActivityA.this, OpenErWeiMaActivity.class);
                    intent2.putExtra("model", model2);
                    startActivityForResult(intent2, 100);
                    break;
                // navigationType comes from navigation(). "baidu" opens a bdapp intent URI
                // directly. "gaode" (mapType 1) and the third type (mapType 2) first convert
                // coordinates through getGpsLocation. An empty type shows the map chooser popup
                // instead.
                case NAVIGATION_HANDLER:
                    if (!TextUtils.isEmpty(navigationType)) {
                        if (navigationType.equals("baidu")) {
                            if (SMApp.isInstallByread("com.baidu.BaiduMap")) {
                                try {
                                    Intent intent = Intent.getIntent("intent://map/direction?" +
                                            "destination=latlng:"
                                            + cLat + "," + cLng + "|name:目的地" + //终点
                                            "&mode=driving" + //导航路线方式
                                            "&src=SampleApp|锁群管理系统#Intent;" +
                                            "scheme=bdapp;package=com.baidu.BaiduMap;end");
                                    startActivity(intent); //启动调用
                                } catch (URISyntaxException e) {
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        } else if (navigationType.equals("gaode")) {
                            if (SMApp.isInstallByread("com.autonavi.minimap")) {
                                getGpsLocation(cLat, cLng, 1);
                            }
                        } else if (navigationType.equals("")) {
                            if (SMApp.isInstallByread("com.tencent.map")) {
                                getGpsLocation(cLat, cLng, 2);
                            }
                        }
                    } else {
                        chooseNavMap();
                    }
                    // Reset after every request so the next navigation call without a type opens
                    // the chooser.
                    navigationType = null;
                    break;
                case NAVIGATIONSHOW_HANDLER:
                    PointModel pointModel = (PointModel) msg.obj;
                    Intent nIntent = new Intent(SonWebViewActivityA.this, WebOpenMapActivity.class);
                    nIntent.putExtra("model", pointModel);
                    startActivity(nIntent);
                    break;
                // Clears databases and cache folders on the main thread, then calls the page's
                // callback with no arguments and clears the slot.
                case CLEARWEBVIEWCACHE_HANDLER:
                    clearWebViewCache();
                    if (!TextUtils.isEmpty(callBackWithOutParameter)) {
                        mWebView.loadUrl("javascript:" + callBackWithOutParameter + "()");
                    }
                    callBackWithOutParameter = null;
                    break;
                case GET_HOME_URL:
                    if (!TextUtils.isEmpty(homeUrl) && !TextUtils.isEmpty(callBackWithOneParameter)) {
                        mWebView.loadUrl("javascript:" + callBackWithOneParameter + "('" + homeUrl + "')");
                    }
                    break;
                // Opens the messaging app with the number and body filled in. Nothing is sent
                // without the user's action there.
                case SENDSMS_HANDLER:
                    SmsModel sms = (SmsModel) msg.obj;
                    Uri smsToUri = Uri.parse("smsto:" + sms.getPhone());
                    Intent sendIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
                    sendIntent.putExtra("sms_body", sms.getContent());
                    startActivity(sendIntent);
                    break;
                // Answers only after a location fix has filled SMApp.gLat and gLng with non-zero
                // values. The callback receives place name, longitude, latitude in that order, as
                // strings.
                case GETLOCATIONHANDLER:
                    if (SMApp.gLat != 0 && SMApp.gLng != 0 && callBackForLocation != null) {
                        mWebView.loadUrl("javascript:" + callBackForLocation + "('" + SMApp.locateName + "','" + SMApp.gLng + "','" + SMApp.gLat + "')");
                    }
                    callBackForLocation = null;
                    break;
                // The message's URL argument is not used here. A fixed sound URL is compared with
                // the last one saved under "loadUrl". If they match and the local file exists, it
                // plays at once. Otherwise the download service is started and the URL is
                // recorded, and playback is triggered later through the UploadCompleteEvent
                // handler.
                case VOICETIP_HANDLER:
                    String mp3UrlStr = (String) msg.obj;
                    String loadUrl = "http://audio.example/SMApp/storestaff/source/new_order.mp3";
                    if (TextUtils.isEmpty(loadUrl)) {
                        return;
                    }
                    if (loadUrl.equals("tinkle")) {
                        return;
                    }
                    if (loadUrl.equals("order")) {
                        return;
                    }
                    if (loadUrl.equals("msg")) {
                        return;
                    }
                    String lastUrl = store.getString("loadUrl", null);
                    if (!TextUtils.isEmpty(lastUrl) && lastUrl.equals(loadUrl)) {
                        String strFilePath = Environment.getExternalStorageDirectory() + "/update/four.mp3";
                        File mp3File = new File(strFilePath);
                        if (mp3File.exists()) {
                            playMp3();
                        } else {
                            startDownMp3File(loadUrl);
                        }
                    } else {
                        startDownMp3File(loadUrl);
                        store.putString("loadUrl", loadUrl);
                        store.commit();
                    }
                    break;
                // Replies 1 or 0 to the page's callback depending on whether the package named by
                // the page is installed.
                case JUDGEAPPEXIST:
                    IsExitAppModel isExitModel = (IsExitAppModel) msg.obj;
                    if (isExitModel != null) {
                        int isExit = SMApp.isInstallByread(isExitModel.getName()) ? 1 : 0;
                        mWebView.loadUrl("javascript:" + isExitModel.getCallBack() + "('" + isExit + "')");
                    }
                    break;
                // getCurrentNetType refreshes the wifiType field. For example, no active network
                // gives "null", which the page receives as "break". If no branch matches, type
                // stays null and the page gets no reply.
                case GETNETWORK:
                    getCurrentNetType(getApplicationContext());
                    String type = null;

                    if (wifiType.equals("null")) {
                        type = "break";
                    } else if (wifiType.equals("wifi")) {
                        type = "wifi";
                    } else if (wifiType.equals("")) {
                        type = "";
                    } else if (wifiType.equals("")) {
                        type = "";
                    } else if (wifiType.equals("")) {
                        type = "";
                    }
                    if (type != null) {
                        mWebView.loadUrl("javascript:" + callBackWithOneParameter + "('" + type + "')");
                    }
                    break;
                // Creates the confirm dialog once and reuses it. Only OK finishes the activity.
                case ASYWEBVIEW:
                    if (askForCloseWebviewDialog == null) {
                        askForCloseWebviewDialog = new InteractiveDialog(SonWebViewActivityA.this);
                        askForCloseWebviewDialog.setTitle("");
                        askForCloseWebviewDialog.setSummary("确定退出吗？");
                        askForCloseWebviewDialog.setOnDialogClickListener(new OnDialogClickListener() {
                            @Override
                            public void onOk() {
                                SonWebViewActivityA.this.finish();
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                    }
                    askForCloseWebviewDialog.show();
                    break;
                case CLOSEWEBVIEW:
                    SonWebViewActivityA.this.finish();
                    break;
                // Opens the given URL in a second web activity and leaves this one on the back
                // stack.
                case OPENEWEBVIEW:
                    String url = msg.obj.toString();
                    Intent intent1 = new Intent(SonWebViewActivityA.this, SonWebViewActivityB.class);
                    intent1.putExtra("url", url);
                    startActivity(intent1);
                    break;
                // Broadcasts a close-sound action for any other player, then stops and releases
                // the shared static player only if it is currently playing.
                case VOICETIPSTOP:
                    Intent it = new Intent();
                    it.setAction(Constant.broadCast_CloseMp3);
                    sendBroadcast(it);
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                    }
                    break;
            }
        }
    };
    /**
     * Last result of getCurrentNetType. It starts as "" so the equals checks in GETNETWORK never
     * see null.
     */
    private String wifiType = "";//网络状态
    private File tempFile;
    /**
     * Set by showSource when the loaded page's HTML contains "appbackmonitor". It is not read in
     * the code shown.
     */
    private boolean isHasMonitorFunction = false;
    private static final String APP_CACHE_DIRNAME = "/webcache";
    private static final String TAG = "LOCTIONCHANGE222";
    /**
     * Shows the no-data panel when SMApp reports no network. It never hides it again;
     * onPageStarted and the WebViewClient do that.
     */
    private void checkNetWork(){
        boolean b = SMApp.isNetworkConnected();
        if(!b){
            li_no_data.setVisibility(View.VISIBLE);
        }
    }
    @JavascriptInterface
    public void voicetip(String voiceurl, int times) {
        setUpTimes = times;
        playTimes = 1;
        Message message = new Message();
        message.obj = voiceurl;
        message.what = VOICETIP_HANDLER;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void voicetip_stop() {
        handler.sendEmptyMessage(VOICETIPSTOP);
    }

    @JavascriptInterface
    public void apppush_close() {
        handler.sendEmptyMessage(VOICETIPSTOP);
    }

    @JavascriptInterface
    public void custom_display_work(String customerContent, String imgUrl) {
        if (SMApp.ISCANSHOWCUSTOMERS) {
            DYJModel model = new DYJModel();
            model.setContent(customerContent);
            model.setUrl(imgUrl);
            Message message = new Message();
            message.obj = model;
            message.what = CUSTOMERSHOWIMG;
            handler.sendMessage(message);
        }
    }

    @JavascriptInterface
    public void printer_work(String printerContent, String imgUrl) {
        DYJModel model = new DYJModel();
        model.setContent(printerContent);
        model.setUrl(imgUrl);
        Message message = new Message();
        message.obj = model;
        message.what = PRINTER_WORK;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void get_printer(String callBack) {
        callBackWithOneParameter = callBack;
        handler.sendEmptyMessage(GETPRINTER);
    }
    @JavascriptInterface
    public void cut_page() {
        handler.sendEmptyMessage(CUT_PAGE);
    }
    @JavascriptInterface
    public void feed_page() {
        handler.sendEmptyMessage(FEED_PAGE);
    }

    @JavascriptInterface
    public void get_custom_display(String callBack) {
        callBackWithOneParameter = callBack;
        handler.sendEmptyMessage(GETCUSTOMDISPLAY);
    }

    @JavascriptInterface
    public void judgeappexist(String packName, String callBack) {
        IsExitAppModel model = new IsExitAppModel();
        model.setCallBack(callBack);
        model.setName(packName);
        Message message = new Message();
        message.obj = model;
        message.what = JUDGEAPPEXIST;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void createwebview(String str) {
        Message message = new Message();
        message.obj = str;
        message.what = OPENEWEBVIEW;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void getnetwork(String callBack) {
        callBackWithOneParameter = callBack;
        handler.sendEmptyMessage(GETNETWORK);
    }


    @JavascriptInterface
    public void closewebview(String params) {
        if (!TextUtils.isEmpty(params)) {
            if (params.equals("1")) {
                handler.sendEmptyMessage(ASYWEBVIEW);
            } else {
                handler.sendEmptyMessage(CLOSEWEBVIEW);
            }
        }
    }

    @Override
    @SuppressLint("JavascriptInterface")
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters below. li_no_data is looked up before the first loadUrl because the
        // WebViewClient callbacks use it. The bridge is registered under "pigcmspackapp" before
        // any page loads so the page can call it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        // Registers for the onEventMainThread handlers. onDestroy unregisters it to match.
        EventBus.getDefault().register(this);
        app = (SMApp) getApplication();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
            actionBar.setDisplayShowCustomEnabled(false);
        }

        // Temp folder for camera and compressed images on external storage, created here if
        // missing.
        PATH = Environment.getExternalStorageDirectory().getPath() + "/cloudpackage/temp";
        new File(PATH).mkdirs();
        te_title = (TextView) findViewById(R.id.title);
        top_backs = (ImageView) findViewById(R.id.top_backs);
        top_backs.setOnClickListener(this);
        store = new UserStore(this);
        // Created in code and added to the container, rather than inflated from the layout.
        mWebView = new MyWebView(this, true);
        FrameLayout layout = (FrameLayout) findViewById(R.id.container);
        layout.addView(mWebView);
        mWebView.addJavascriptInterface(this, "pigcmspackapp");
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only counts calls; load progress is not shown anywhere.
                index++;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, android.webkit.GeolocationPermissions.Callback callback) {
                // Grants every origin geolocation access without a prompt and without keeping the
                // grant (third argument false).
                callback.invoke(origin, true, false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);

            }


            // All three openFileChooser variants lead to the two-argument one, which saves the
            // chooser callback and shows the camera/gallery dialog.
            public void openFileChooser(ValueCallback<Uri> paramAnonymousValueCallback) {
                this.openFileChooser(paramAnonymousValueCallback, "");
            }

            public void openFileChooser(ValueCallback<Uri> paramAnonymousValueCallback, String paramAnonymousString) {
                mUploadMessage = paramAnonymousValueCallback;
                selectImage();
            }

            public void openFileChooser(ValueCallback paramAnonymousValueCallback, String paramAnonymousString1, String paramAnonymousString2) {
                this.openFileChooser(paramAnonymousValueCallback, paramAnonymousString1);
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                boolean b = SMApp.isNetworkConnected();
                if (b) {//有网络
                    if (li_no_data.getVisibility() != View.GONE) {
                        li_no_data.setVisibility(View.GONE);
                    }
                } else {
                    reloadUrl = failingUrl;
                    if (li_no_data.getVisibility() != View.VISIBLE) {
                        li_no_data.setVisibility(View.VISIBLE);
                    }
                }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean b = SMApp.isNetworkConnected();
                if (b) {//有网络
                    if (li_no_data.getVisibility() != View.GONE) {
                        li_no_data.setVisibility(View.GONE);
                    }
                    if (url != null && !url.equals("") && url.contains("")) {
                        // The value is taken from after the first colon with dashes removed. For
                        // example "x:010-1234" gives "0101234". Failures to start the intent are
                        // ignored.
                        String tel = url.substring(url.indexOf(":") + 1, url.length());
                        if (tel != null && !tel.equals("")) {
                            if (tel.contains("-")) {
                                tel = tel.replaceAll("-", "");
                            }
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("" + tel));
                                startActivity(intent);
                            } catch (Exception ex) {
                            }
                        }
                    } else {
                        view.loadUrl(url);
                    }
                }else{//无网络
                    reloadUrl = url;
                    if (li_no_data.getVisibility() != View.VISIBLE) {
                        li_no_data.setVisibility(View.VISIBLE);
                    }
                }
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String str = view.getTitle();
                if (str != null && !str.equals("")) {
                    te_title.setText(str);
                }
                view.loadUrl("javascript:window.pigcmspackapp.showSource('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if(li_no_data.getVisibility()!= View.GONE){
                    li_no_data.setVisibility(View.GONE);
                }
            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        });
        // The nav bar is shown only when the isNavVisible property in url.properties is exactly
        // "1".
        String nav = getNav();
		if (nav != null && !nav.equals("") && nav.equals("1")) {
            RelativeLayout nav_r = (RelativeLayout) findViewById(R.id.nav);
            nav_r.setVisibility(View.VISIBLE);
        }
        li_no_data = (RelativeLayout) findViewById(R.id.li_no_data);
        // Start URL comes from the launching Intent's "url" extra. get_home_url also reports it
        // back.
        homeUrl = getIntent().getStringExtra("url");
        findViewById(R.id.btn_refresh).setOnClickListener(this);
        mWebView.loadUrl(homeUrl);
    }

    /**
     * Bottom sheet for the uploadpic flow: camera, gallery or cancel. It is cancelable and has no
     * chooser callback to answer, unlike selectImage.
     */
    public void selectImageForUpload() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(true);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.selectimg);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, and 80 is Gravity.BOTTOM, so the dialog
        // spans the width at the bottom.
        window.setLayout(-1, -2);
        window.setWindowAnimations(R.style.mystyle);
        window.setGravity(80);
        LinearLayout paizhao = (LinearLayout) window.findViewById(R.id.paizhao);
        LinearLayout xiangce = (LinearLayout) window.findViewById(R.id.xiangce);
        LinearLayout quxiao = (LinearLayout) window.findViewById(R.id.quxiao);
        paizhao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                openCamera();
            }
        });
        xiangce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                chosePic();
            }
        });
        quxiao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    @JavascriptInterface
    public void showSource(final String title) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (title.contains("appbackmonitor")) {
                    isHasMonitorFunction = true;
                } else {
                    isHasMonitorFunction = false;
                }
            }
        }).start();
    }

    @JavascriptInterface
    public void getlocation(String callBack) {
        callBackForLocation = callBack;
        handler.sendEmptyMessage(GETLOCATIONHANDLER);
    }

    @JavascriptInterface
    public void sendsms(String phone, String content) {
        Message message = new Message();
        SmsModel model = new SmsModel();
        model.setContent(content);
        model.setPhone(phone);
        message.obj = model;
        message.what = SENDSMS_HANDLER;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void get_home_url(String callBack) {
        callBackWithOneParameter = callBack;
        handler.sendEmptyMessage(GET_HOME_URL);
    }

    @JavascriptInterface
    public void navigation(double lng, double lat, String type) {
        cLat = lat;
        cLng = lng;
        this.navigationType = type;
        handler.sendEmptyMessage(NAVIGATION_HANDLER);
    }

    @JavascriptInterface
    public void clearcache(String callBack) {
        this.callBackWithOutParameter = callBack;
        handler.sendEmptyMessage(CLEARWEBVIEWCACHE_HANDLER);
    }

    @JavascriptInterface
    public void changecolor(String mColor) {
        SMApp.mainColor = Color.parseColor(mColor);
    }

    @JavascriptInterface
    public void navigation_show(double lng, double lat, String type, String title) {
        Message message = new Message();
        PointModel model = new PointModel();
        model.setLat(lat);
        model.setLng(lng);
        model.setType(type);
        model.setTitle(title);
        message.obj = model;
        message.what = NAVIGATIONSHOW_HANDLER;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void scan(String type, String title, String descs, String callBack) {
        Message message = new Message();
        ScanModel model = new ScanModel();
        model.setCallBack(callBack);
        model.setDesc(descs);
        model.setTitle(title);
        model.setType(type);
        message.obj = model;
        message.what = SCAN_HANDLER;
        handler.sendMessage(message);
    }

    /**
     * Reads "url" from url.properties on the classpath. Only IOException is caught, so a missing
     * key fails at trim().
     */
    private String getUrl() {
        Properties prop = new Properties();
        InputStream in = SonWebViewActivityA.class.getResourceAsStream("/url.properties");
        try {
            prop.load(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return prop.getProperty("url").trim();
    }
    /**
     * Reads isNavVisible from the same properties file. Any failure, including a missing key,
     * leaves the default "0".
     */
    private String getNav() {
        Properties prop = new Properties();
        String nav = "0";
        InputStream in = SonWebViewActivityA.class.getResourceAsStream("/url.properties");
        try {
            prop.load(in);
            in.close();
            nav = prop.getProperty("isNavVisible").trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nav;
    }


    /**
     * Camera/gallery sheet for the WebView's file chooser. It is not cancelable, so the user must
     * pick an option. Cancel answers mUploadMessage with null, which lets the page's file input
     * finish instead of waiting.
     */
    public void selectImage() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.selectimg);
        window.setLayout(-1, -2);
        window.setWindowAnimations(R.style.mystyle);
        window.setGravity(80);

        LinearLayout paizhao = (LinearLayout) window.findViewById(R.id.paizhao);
        LinearLayout xiangce = (LinearLayout) window.findViewById(R.id.xiangce);
        LinearLayout quxiao = (LinearLayout) window.findViewById(R.id.quxiao);

        paizhao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                openCamera();
            }
        });
        xiangce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                chosePic();
            }
        });
        quxiao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                mUploadMessage.onReceiveValue(null);
                mUploadMessage = null;
            }
        });
    }

    /**
     * Each shot gets a new timestamped file under PATH. The camera writes the full image there
     * through EXTRA_OUTPUT, and the result comes back with REQ_CAMERA.
     */
    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        imagePaths = PATH + File.separator + System.currentTimeMillis() + ".jpg";
        File vFile = new File(imagePaths);
        if (!vFile.exists()) {
            File vDirPath = vFile.getParentFile();
            vDirPath.mkdirs();
        } else {
            if (vFile.exists()) {
                vFile.delete();
            }
        }
        cameraUri = Uri.fromFile(vFile);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, cameraUri);
        startActivityForResult(intent, REQ_CAMERA);
    }

    /**
     * Returns false and shows a toast when external storage isn't mounted. It is not called in the
     * code shown.
     */
    public final boolean checkSDcard() {
        boolean flag = true;
        if (!android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            flag = false;
            Toast.makeText(this, "请插入手机存储卡再使用本功能",
                    Toast.LENGTH_SHORT).show();
        }
        return flag;
    }

    /**
     * Compresses the camera output into a new timestamped file and records that path in
     * imageNewPaths.
     */
    private void afterOpenCamera() {
        imageNewPaths = PATH + File.separator + System.currentTimeMillis() + ".jpg";
        File f = new File(imagePaths);
        FileUtils.compressFile(f.getPath(), imageNewPaths);
    }
    private void chosePic() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, REQ_CHOOSE);
    }

    /**
     * Resolves the picked image to a file path through the MediaStore DATA column. If the query
     * gives no cursor, the URI's own path is used. The image is then compressed into a new file
     * whose URI is returned, or null is returned with a toast when no path is found.
     */
    private Uri afterChosePic(Intent data) {
        Uri uri = null;
        imageNewPaths = PATH + File.separator + System.currentTimeMillis() + ".jpg";
        Uri uri1 = data.getData();
        String[] proj = {
                MediaStore.Images.Media.DATA
        };
        Cursor cursor = getContentResolver().query(uri1, proj, null, null, null);
        String path;
        if (cursor == null) {
            path = uri1.getPath();
        } else {
            cursor.moveToFirst();

            final int columnIndex = cursor
                    .getColumnIndex(proj[0]);
            path = cursor.getString(columnIndex);
            cursor.close();
        }
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(this, "您选择的图片不存在！", Toast.LENGTH_SHORT).show();
        } else {
            File newFile = FileUtils.compressFile(path, imageNewPaths);
            uri = Uri.fromFile(newFile);
        }
        return uri;
    }

    /**
     * Same path lookup as afterChosePic, but returns the original file's URI uncompressed, because
     * cropping happens next.
     */
    private Uri afterChosePicForCrop(Intent data) {
        Uri uri = null;
        Uri uri1 = data.getData();
        String[] proj = {
                MediaStore.Images.Media.DATA
        };
        Cursor cursor = getContentResolver().query(uri1, proj, null, null, null);
        String path;
        if (cursor == null) {
            path = uri1.getPath();
        } else {
            cursor.moveToFirst();

            final int columnIndex = cursor
                    .getColumnIndex(proj[0]);
            path = cursor.getString(columnIndex);
            cursor.close();
        }
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(this, "您选择的图片不存在！", Toast.LENGTH_SHORT).show();
        } else {
            File newFile = new File(path);
            uri = Uri.fromFile(newFile);
        }
        return uri;
    }

    /**
     * Same lookup again, returning only the path string, or null with a toast when it is empty.
     */
    private String getPicPath(Intent data) {
        String s = null;
        Uri uri = data.getData();
        String[] proj = {
                MediaStore.Images.Media.DATA
        };
        Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
        String path;
        if (cursor == null) {
            path = uri.getPath();
        } else {
            cursor.moveToFirst();

            final int columnIndex = cursor
                    .getColumnIndex(proj[0]);
            path = cursor.getString(columnIndex);
            cursor.close();
        }
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(this, "您选择的图片不存在！", Toast.LENGTH_SHORT).show();
        } else {
            s = path;
        }
        return s;
    }

    /**
     * 裁剪照片
     *
     * @param uri
     */
    private void crop(Uri uri) {
        File f = new File(cropImgPath);
        if (f.exists()) {
            f.delete();
        }

        // The aspect ratio and output size both come from cropWidth/cropHeight, so the crop box
        // and the result match the page's requested size after uploadpic's scaling.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", cropWidth);
        intent.putExtra("aspectY", cropHeight);
        intent.putExtra("outputX", cropWidth);
        intent.putExtra("outputY", cropHeight);
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", true);
        Uri cropUri = Uri.fromFile(new File(cropImgPath));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
        startActivityForResult(intent, PHOTO_REQUEST_CUT);
    }

    /**
     * 上传图片
     *
     * @param imgPath
     */
    private void beginUpload(String imgPath) {
        // The UploadUtil singleton reports back through this activity's listener methods. The file
        // is posted under the field name "file" to loadImgUrl with no extra parameters.
        showProgressDialog("", true);
        if (uploadUtil == null) {
            uploadUtil = UploadUtil.getInstance();
        }
        uploadUtil.setOnUploadProcessListener(this);
        Map<String, String> params = new HashMap<String, String>();
        uploadUtil.uploadFile(imgPath, "file", loadImgUrl, params);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        // Two flows share the camera and gallery codes. If the WebView file chooser is waiting
        // (mUploadMessage set), the image URI is returned to it. Otherwise this is an uploadpic
        // request, which is cropped or compressed and uploaded.
        if (requestCode == REQ_CAMERA) {
            if (mUploadMessage != null) {
                Uri uri = null;
                if (mUploadMessage == null || resultCode != RESULT_OK) {
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                    return;
                } else {
                    afterOpenCamera();
                    // 判断拍照时内存卡是否存在
                    File file = new File(imageNewPaths);
                    if (file.exists()) {
                        uri = Uri.fromFile(file);
                    } else {
                        uri = cameraUri;
                    }
                    mUploadMessage.onReceiveValue(uri);
                    mUploadMessage = null;
                }

            } else if (resultCode == RESULT_OK) {
                if (isCrop) {
                    File file = new File(imagePaths);
                    Uri uri2 = Uri.fromFile(file);
                    crop(uri2);
                } else {
                    if(isCompress){
                        imageNewPaths = PATH + File.separator + System.currentTimeMillis() + ".jpg";
                        FileUtils.compressFile(imagePaths, imageNewPaths);
                        beginUpload(imageNewPaths);
                    }else{
                        beginUpload(imagePaths);
                    }
                }
            }
        } else if (requestCode == REQ_CHOOSE) {
            // A cancelled pick passes null, which still closes the page's pending chooser.
            if (mUploadMessage != null) {
                Uri uri = null;
                if (resultCode == RESULT_OK) {
                    uri = afterChosePic(intent);
                }
                mUploadMessage.onReceiveValue(uri);
                mUploadMessage = null;
            } else if (resultCode == RESULT_OK) {
                if (isCrop) {
                    Uri uri3 = afterChosePicForCrop(intent);
                    crop(uri3);
                } else {
                    if(isCompress){
                        imageNewPaths = PATH + File.separator + System.currentTimeMillis() + ".jpg";
                        String path = getPicPath(intent);
                        FileUtils.compressFile(path, imageNewPaths);
                        beginUpload(imageNewPaths);
                    }else{
                        String path = getPicPath(intent);
                        beginUpload(path);
                    }
                }
            }
        } else if (requestCode == 100) {//处理扫描结果（在界面上显示）
            // Result of the scanner opened by SCAN_HANDLER. The returned ScanModel supplies the
            // page callback.
            if (null != intent) {
                String str = intent.getStringExtra("str");
                ScanModel model = (ScanModel) intent.getSerializableExtra("model");
                // the scanned text is passed as a quoted JS string literal
                mWebView.loadUrl("javascript:" + model.getCallBack() + "(" + JSONObject.quote(String.valueOf(str)) + ")");
            }
        } else if (requestCode == PHOTO_REQUEST_CUT && resultCode == RESULT_OK) {
            if (isCompress) {
                imageNewPaths = PATH + File.separator + System.currentTimeMillis() + ".jpg";
                FileUtils.compressFile(cropImgPath, imageNewPaths);
                beginUpload(imageNewPaths);
            } else {
                beginUpload(cropImgPath);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void initUpload(int fileSize) {
    }
    @Override
    public void onUploadProcess(int uploadSize) {
    }
    @Override
    public void onUploadDone(final int responseCode, String message) {
        hideProgressDialog();
        myUrl = "javascript:" + callBackWithOneParameter + "(" + JSONObject.quote(message) + ")";
        handler.sendEmptyMessage(3);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_backs:
                // The header back arrow steps back in page history and does nothing when there is
                // none.
                if (mWebView != null && mWebView.canGoBack()) {//判断是否能返回到上一级
                    mWebView.goBack();
                }
                break;
            case R.id.btn_refresh:
                // Reloads only the URL saved when loading failed offline. With no saved URL, or
                // still offline, it shows a toast instead.
                boolean b = SMApp.isNetworkConnected();
                if(b){
                    if(TextUtils.isEmpty(reloadUrl)){
                        Toast("");
                    }else{
                        if(mWebView != null){
                            mWebView.loadUrl(reloadUrl);
                        }
                    }
                }else{
                    Toast("");
                }
                break;
        }
    }

    /**
     * 处理android返回键问题
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history. Only with no history does it destroy the WebView
        // and finish. The final super call still runs on that path.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBackOrForward(-1);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView != null) {
                mWebView.destroy();
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @JavascriptInterface
    public void uploadpic(final String flag, int width, int height, final String uploadUrl, String callBack) {
        this.loadImgUrl = uploadUrl;
        int d;
        if (height > width) {
            d = height / 200;
        } else {
            d = width / 200;
        }
        if (d == 0) {
            d = 1;
        }
        cropHeight = height / d;
        cropWidth = width / d;
        selectImageForUpload();
        callBackWithOneParameter = callBack;
    }

    // 处理跳转到APP内部的页面
    public void onEventMainThread(final JumpNewPageEvent event) {
        mWebView.loadUrl("javascript:apppush_open(" + JSONObject.quote(event.getTitle()) + "," + JSONObject.quote(event.getMsg()) + ","
                + JSONObject.quote(event.getUrl()) + "," + JSONObject.quote(event.getVoice_second()) + ")");
    }
    // 语音提示开始播放
    public void onEventMainThread(UploadCompleteEvent msg) {
        playMp3();
    }
    /**
     * Runs on a new thread. If the shared player is already playing, it returns without
     * restarting. Otherwise a new player is built from the local file and prepared. For
     * voicetip(url, 3), the completion listener restarts playback twice (playTimes 1→2→3) and then
     * releases, giving three plays. A setUpTimes of 0 turns on looping instead.
     */
    private void playMp3() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isPrepare = false;
                if (mediaPlayer == null) {
                    isPrepare = true;
                    mediaPlayer = createLocalMp3();
                } else {
                    if (mediaPlayer.isPlaying()) {
                        return;
                    } else {
                        mediaPlayer.release();
                        mediaPlayer = null;
                        mediaPlayer = createLocalMp3();
                        isPrepare = true;
                    }
                }
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (setUpTimes != 0) {
                            try {
                                if (playTimes < setUpTimes) {
                                    mediaPlayer.start();
                                    playTimes++;
                                } else {
                                    mp.release();
                                    mediaPlayer = null;
                                }
                            } catch (Exception e) {
                                mp.release();
                                mediaPlayer = null;
                                e.printStackTrace();
                            }
                        }
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        return false;
                    }
                });
                try {
                    if (isPrepare) {
                        mediaPlayer.prepare();
                    }
                    mediaPlayer.start();

                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    long[] pattern = {};
                    vibrator.vibrate(pattern, -1);//-1表示不重复
                    if (setUpTimes == 0) {
                        mediaPlayer.setLooping(true);
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Points a new player at the local sound file. It returns null if the data source can't be
     * set.
     */
    public MediaPlayer createLocalMp3() {
        MediaPlayer localmediaPlayer = new MediaPlayer();
        String strFilePath = Environment.getExternalStorageDirectory() + "/update/four.mp3";

        try {
            localmediaPlayer.setDataSource(strFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return localmediaPlayer;
    }
    /**
     * Hands the download to DownLoadIntentService with the URL in the "loadUrl" extra.
     */
    private void startDownMp3File(String loadUrl) {
        Intent updateIntent = new Intent(this, DownLoadIntentService.class);
        updateIntent.putExtra("loadUrl", loadUrl);
        startService(updateIntent);
    }

    public void getGpsLocation(final double lat, final double lng, final int mapType) {
        // Cancels any earlier pending request with the same tag, so only the newest conversion
        // reaches callBack or error. The POST sends the device id, app_type 2 and the destination
        // as baidu_lng/baidu_lat.
        String serverUrl = UrlUtil.locationChange();
        SMApp.getHttpQueue().cancelAll(TAG);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, serverUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                callBack(s, mapType);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                error(mapType);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("Device-Id", SMApp.deviceUuid);
                map.put("app_type", "2");
                map.put("baidu_lng", "" + lng);
                map.put("baidu_lat", "" + lat);
                return map;
            }
        };
        stringRequest.setTag(TAG);
        SMApp.getHttpQueue().add(stringRequest);
    }

    /**
     * A reply counts as success only with errorCode 0 and errorMsg "success". Its converted
     * coordinates then fill a route URI: androidamap for mapType 1, qqmap otherwise. Any other
     * reply falls back to error(), which uses the unconverted cLat/cLng.
     */
    private void callBack(String s, final int mapType) {
        LocateChangeContentModel changeContentModel = SMApp.gson.fromJson(s, LocateChangeContentModel.class);
        if (changeContentModel != null) {
            if (changeContentModel.getErrorCode() == 0 && changeContentModel.getErrorMsg().equals("success")) {
            LocateChangeResultModel resultModel = changeContentModel.getResult();
            String newLat = resultModel.getLat();
            String newLng = resultModel.getLng();
            if (mapType == 1) {
                try {
                    Intent intent = Intent.getIntent("androidamap://route?" +
                            "sourceApplication=" + "softname" + "&dlat=" + newLat + "&dlon=" + newLng + "&dname=" + "目的地" + "&dev=0&m=0&t=2");
                    startActivity(intent); //启动调用
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    Intent intent = Intent.getIntent("qqmap://map/routeplan?type=drive&from=" + "我的位置" + "&fromcoord=" + SMApp.gLat + "," + SMApp.gLng + "&to=" + "目的地" + "&tocoord=" + newLat + "," + newLng);
                    startActivity(intent);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        } else {
            error(mapType);
        }
        } else {
            error(mapType);
        }
    }

    /**
     * Fallback used on network errors and bad replies. It opens the same route URIs with the raw
     * destination from navigation().
     */
    private void error(int mapType) {
        if (mapType == 1) {
            try {
                Intent intent = Intent.getIntent("androidamap://route?" +
                        "sourceApplication=" + "softname" + "&dlat=" + cLat + "&dlon=" + cLng + "&dname=" + "目的地" + "&dev=0&m=0&t=2");
                startActivity(intent); //启动调用
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        } else {
            try {
                Intent intent = Intent.getIntent("qqmap://map/routeplan?type=drive&from=" + "我的位置" + "&fromcoord=" + SMApp.gLat + "," + SMApp.gLng + "&to=" + "目的地" + "&tocoord=" + cLat + "," + cLng);
                startActivity(intent);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds one row per installed map package. Option 1 opens the bdapp route directly. Options 2
     * and 3 go through getGpsLocation as mapType 1 and 2. With no map installed it only shows a
     * toast.
     */
    private void chooseNavMap() {
        if (inflater == null) {
            inflater = LayoutInflater.from(this);
        }
        final View contentView = inflater.inflate(R.layout.baidu_popupwindow2, null);
        boolean isHaveMapInstalled = false;
        li_choosemap = (LinearLayout) contentView.findViewById(R.id.li_choosemap);
        if (SMApp.isInstallByread("com.baidu.BaiduMap")) {
            isHaveMapInstalled = true;
            li_choosemap.addView(getMapChoiceView(R.drawable.bddt, "", 1));
        }
        if (SMApp.isInstallByread("com.autonavi.minimap")) {
            isHaveMapInstalled = true;
            li_choosemap.addView(getMapChoiceView(R.drawable.gddt, "", 2));
        }
        if (SMApp.isInstallByread("com.tencent.map")) {
            isHaveMapInstalled = true;
            li_choosemap.addView(getMapChoiceView(R.drawable.txdt, "", 3));
        }
        if (!isHaveMapInstalled) {
            Toast.makeText(this, "你还未安装地图组件！", Toast.LENGTH_SHORT).show();
        } else {
            popupWindow = new PopupWindow(contentView, -1, -1, true);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);

            ColorDrawable dw = new ColorDrawable(0xb0000000);
            popupWindow.setBackgroundDrawable(dw);

            popupWindow.setAnimationStyle(R.style.AnimBottom);
            popupWindow.showAtLocation(top_backs, Gravity.CENTER, 0, 0);
            contentView.setOnTouchListener(new View.OnTouchListener() {
                // On finger-up outside the bounds of the R.id.li view, as given by its
                // getTop/getBottom/getLeft/getRight, the popup is dismissed. Returning true
                // consumes every touch.
                public boolean onTouch(View v, MotionEvent event) {
                    int height = contentView.findViewById(R.id.li).getTop();
                    int bottoms = contentView.findViewById(R.id.li).getBottom();
                    int x1 = contentView.findViewById(R.id.li).getLeft();
                    int x2 = contentView.findViewById(R.id.li).getRight();
                    int y = (int) event.getY();
                    int x = (int) event.getX();
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (y < height || y > bottoms || x < x1 || x > x2) {
                            dismissPopup();
                        }
                    }
                    return true;
                }
            });
        }
    }

    private void dismissPopup() {
        popupWindow.dismiss();
    }

    @SuppressLint("NewApi")
    private View getMapChoiceView(int iconRes, String title, final int type) {
        View v = inflater.inflate(R.layout.choosemap, null);
        TextView tv_payway_name = (TextView) v.findViewById(R.id.name);
        tv_payway_name.setText(title);
        ImageView mapIcon = (ImageView) v.findViewById(R.id.mapIcon);
        mapIcon.setBackground(getResources().getDrawable(iconRes));
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                popupWindow.dismiss();
                if (type == 1) {
                    try {
                        if (SMApp.isInstallByread("com.baidu.BaiduMap")) {
                            Intent intent = Intent.getIntent("intent://map/direction?" +
                                    "destination=latlng:"
                                    + cLat + "," + cLng + "|name:目的地" + //终点
                                    "&mode=driving" + //导航路线方式
                                    "&src=SampleApp|o2o管理系统#Intent;" +
                                    "scheme=bdapp;package=com.baidu.BaiduMap;end");
                            startActivity(intent); //启动调用
                        }
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                } else if (type == 2) {
                    if (SMApp.isInstallByread("com.autonavi.minimap")) {
                        // The progress dialog covers the wait for the coordinate request. onPause
                        // hides it once the map app comes to the front.
                        showProgressDialog("正在打开地图...", true);
                        getGpsLocation(cLat, cLng, 1);
                    }
                } else {
                    if (SMApp.isInstallByread("com.tencent.map")) {
                        showProgressDialog("正在打开地图...", true);
                        getGpsLocation(cLat, cLng, 2);
                    }
                }
            }
        });
        return v;
    }

    @Override
    public void onPause() {
        hideProgressDialog();
        super.onPause();
    }
    /**
     * 清除WebView缓存
     */
    private void clearWebViewCache() {
        // Deletes the named databases and then recursively removes the two cache folders if they
        // exist. Any failure deleting the databases is only logged.
        try {
            this.deleteDatabase("");
            this.deleteDatabase("");
        } catch (Exception e) {
            e.printStackTrace();
        }
        File appCacheDir = new File(getFilesDir().getAbsolutePath() + APP_CACHE_DIRNAME);
        File webviewCacheDir = new File(getCacheDir().getAbsolutePath() + "");
        if (webviewCacheDir.exists()) {
            deleteFile(webviewCacheDir);
        }
        if (appCacheDir.exists()) {
            deleteFile(appCacheDir);
        }
    }

    /**
     * 递归删除 文件/文件夹
     *
     * @param file
     */
    public void deleteFile(File file) {
        // Depth first: a folder's children are deleted before the folder itself, because a
        // non-empty directory can't be deleted.
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
            }
            file.delete();
        }
    }

    /**
     * Writes the result to wifiType and also returns it. No active network gives "null" and Wi-Fi
     * gives "wifi". Mobile subtypes fall into three groups: CDMA/GPRS/EDGE, UMTS/HSDPA/EVDO, and
     * LTE. Any other type or subtype leaves the value from the previous call unchanged.
     */
    public String getCurrentNetType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            wifiType = "null";
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            wifiType = "wifi";
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            int subType = info.getSubtype();
            if (subType == TelephonyManager.NETWORK_TYPE_CDMA
                    || subType == TelephonyManager.NETWORK_TYPE_GPRS
                    || subType == TelephonyManager.NETWORK_TYPE_EDGE) {
                wifiType = "";
            } else if (subType == TelephonyManager.NETWORK_TYPE_UMTS
                    || subType == TelephonyManager.NETWORK_TYPE_HSDPA
                    || subType == TelephonyManager.NETWORK_TYPE_EVDO_A
                    || subType == TelephonyManager.NETWORK_TYPE_EVDO_0
                    || subType == TelephonyManager.NETWORK_TYPE_EVDO_B) {
                wifiType = "";
            } else if (subType == TelephonyManager.NETWORK_TYPE_LTE) {
                wifiType = "";
            }
        }
        return wifiType;
    }

    @Override
    public void onDestroy() {
        if (mWebView != null) {
            mWebView.destroy();
        }
        // Removes queued messages so no pending case runs against the destroyed WebView.
        handler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
        // aidlUtils is set only in onServiceConnected, after the bind in the GETPRINTER case, so
        // unbinding happens only when that bind has connected.
        if (aidlUtils != null) {
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Wraps the binder and builds AidlUtils, opens the printer through it and shows a toast
        // when its state is non-zero. Printing through printerN910 and printerImageN910 depends on
        // this having run.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "bind device service");
            aidlDeviceService = AidlDeviceService.Stub.asInterface(service);
            aidlUtils = new AidlUtils(aidlDeviceService);
            try {
                aidlUtils.getPrinter();
                if (aidlUtils.getPrinterState() != 0) {
                    Toast("");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "unbind device service");
            aidlDeviceService = null;
        }
    };

    /**
     * 打印文字
     *
     * @param str
     */
    private void printerN910(String str, boolean isShowImg) {
        // Only RemoteException is caught, so this path needs aidlUtils from a connected service.
        try {
            aidlUtils.printer(str, isShowImg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void printerImage(String url) {
        // Glide loads the image off the main thread and delivers the bitmap here. While the width
        // is more than 5 px over 200, the image is rescaled by Utils.divide(200, w). For example,
        // a 203-px-wide image skips the loop because 203 - 5 is not above 200. The result is
        // printed centred, followed by six feed lines and a cut.
        Glide.with(this).load(url).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                int bWidth = 200;
                int w=resource.getWidth();
                int h=resource.getHeight();
                Bitmap bmpOut2 = null;

                while(w - 5 > bWidth){
                        float f = Utils.divide(200, w);
                        Matrix m = new Matrix();
                        m.setScale(f, f);
                        if(bmpOut2 != null){
                            bmpOut2= Bitmap.createBitmap(bmpOut2, 0, 0, w, h, m, true);
                        }else{
                            bmpOut2= Bitmap.createBitmap(resource, 0, 0, w, h, m, true);
                        }
                    w=bmpOut2.getWidth();
                    h=bmpOut2.getHeight();
                }
                if (bmpOut2 == null) { // 图片本身不超过打印宽度时直接使用原图
                    bmpOut2 = resource;
                }
                EscposPrinter prt=null;
                try{
                    prt = new EscposPrinter();
                    prt.init();
                    prt.selectAlignment(EscposPrinter.ALIGNMENT.CENTER);
                    prt.printImage(bmpOut2);
                    prt.feedLine(6);
                    prt.cutPaper();
                }catch(Throwable e){
                    e.printStackTrace();
                }finally{
                    if(prt!=null)
                        prt.close();
                }
            }
        });

    }

    /**
     * Checks readiness before writing and again after. A dialog reports a printer that is not
     * ready. Any Throwable shows its message as a toast, and the printer is always closed in
     * finally.
     */
    private void printer(String printerContent, boolean isShowImg) {
        List<byte[]> list;
        list = getSamplePage(printerContent, isShowImg);
        Printer prt = null;
        try {
            prt = Printer.newInstance();
            if (!prt.ready()) {
                showMsg("", "打印机未准备就绪!", false);
                return;
            }
            for (int i = 0; i < list.size(); i++) {
                prt.getOutputStream().write(list.get(i));
            }
            if (!prt.ready()) {
                showMsg("", "打印机未准备就绪!", false);
                return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Toast.makeText(this, "" + e.getMessage(),
                    Toast.LENGTH_SHORT).show();
        } finally {
            if (prt != null) {
                prt.close();
            }
        }
    }
    /**
     * Splits the text by the pattern passed to split and encodes each piece with the named
     * charset. It adds a newline after each piece, after a leading command array. With an image to
     * follow, it ends with two newlines. Text only ends with six newlines and a closing command
     * array. If the charset is unsupported, the pieces from that point on are dropped, but the
     * trailer is still added.
     */
    public static List<byte[]> getSamplePage(String charSequence, boolean isShowImg) {
        String[] contentList = charSequence.split("");
        List<String> list = new ArrayList<>();
        List<byte[]> list2 = new ArrayList<byte[]>();
        list2.add(new byte[]{});
        try {
            for (String s : contentList) {
                byte[] bs = s.getBytes("");
                list2.add(bs);
                list2.add("\n".getBytes());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (isShowImg) {
            list2.add("\n\n".getBytes());
        } else {
            list2.add("\n\n\n\n\n\n".getBytes());
            list2.add(new byte[]{});
        }
        return list2;
    }
    /**
     * Empty content just clears the display. Otherwise pieces 0 to 3 are written to rows 0 to 3.
     * Fewer than four pieces, or any device error, throws inside the try and is only logged. The
     * display is always closed in finally.
     */
    private void showCustomerContent(String content) {
        if (TextUtils.isEmpty(content)) {
            CustomerDisplay dsp = null;
            try {
                dsp = CustomerDisplay.newInstance();
                dsp.clear();
                return;
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (dsp != null)
                    dsp.close();
            }
        } else {
            String[] contentList = content.split("");
            CustomerDisplay dsp = null;
            int length = contentList.length;
            try {
                dsp = CustomerDisplay.newInstance();
                dsp.clear();
                for (int i=0;i<4;i++) {
                    dsp.setCursorPos(i, 0);
                    dsp.write(contentList[i]);
                }
                return;
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (dsp != null)
                    dsp.close();
            }
        }
    }
public void displayImage(String name) {
    // Shrinks the image until it is no wider than 150 px, using scale Utils.divide(150, w). It
    // then packs the image into the display's bitmap format and sends it. An image already 150 px
    // wide or less is used unscaled.
    Glide.with(this).load(name).asBitmap().into(new SimpleTarget<Bitmap>() {
        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            int bWidth = 150;
            int w = resource.getWidth();
            int h = resource.getHeight();
            Bitmap bmpOut2 = null;
            while (w > bWidth) {
                float f = Utils.divide(bWidth, w);
                Matrix m = new Matrix();
                m.setScale(f, f);

                if (bmpOut2 != null) {
                    bmpOut2 = Bitmap.createBitmap(bmpOut2, 0, 0, w, h, m, true);
                } else {
                    bmpOut2 = Bitmap.createBitmap(resource, 0, 0, w, h, m, true);
                }
                w = bmpOut2.getWidth();
                h = bmpOut2.getHeight();
            }
            if (bmpOut2 == null) { // 图片本身不超过150px时直接使用原图
                bmpOut2 = resource;
            }
            byte[] bytes = bitmapToBytes(bmpOut2);
            CustomerDisplay dsp = null;
            try {
                dsp = CustomerDisplay.newInstance();
                dsp.displayImage(bytes);
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (dsp != null) {
                    dsp.close();
                }
            }
        }
    });
}
    /**
     * Centres the bitmap on a 320x240 canvas. For example, a 150x100 image lands at offset 85,70.
     * The canvas is packed at one bit per pixel, 40 bytes per row, so 240 rows fill the 9600-byte
     * buffer. Only pixels that are exactly opaque black set a bit, most significant bit first. For
     * example, pixel x=10 in row y sets mask 0x20 in byte y*40+1.
     */
    private byte[] bitmapToBytes(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        int OFFSETX = (320 - w) / 2;
        int OFFSETY = (240 - h) / 2;
        Bitmap bmp = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint();
        Rect srcRect = new Rect(0, 0, w, h);
        Rect dstRect = new Rect(OFFSETX, OFFSETY, OFFSETX + w, OFFSETY + h);
        c.drawBitmap(src, srcRect, dstRect, p);
        byte[] buffer = new byte[12 * 800];
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                if (bmp.getPixel(x, y) == 0xFF000000) {
                    int m = 1 << (7 - x % 8);
                    buffer[y * 40 + x / 8] |= m;
                }
            }
        }
        return buffer;
    }

    /**
     * Read by the dialog's click listener, which can only see fields, to decide whether OK also
     * finishes the activity.
     */
    private boolean mTerminated = false;

    private void showMsg(String title, String msg, boolean term) {
        mTerminated = term;
        DialogInterface.OnClickListener c = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mTerminated)
                    finish();
            }
        };
        new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
                .setPositiveButton("", c).show();
    }

private void printerImageVN(String url) {
    // Same downscale loop as printerImage, but with a 300-px target. It prints only when the app
    // reports its AIDL printer is in use.
    Glide.with(this).load(url).asBitmap().into(new SimpleTarget<Bitmap>() {
        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            int bWidth = 300;
            int w = resource.getWidth();
            int h = resource.getHeight();
            Bitmap bmpOut2 = null;

            while (w - 5 > bWidth) {
                float f = Utils.divide(300, w);
                Matrix m = new Matrix();
                m.setScale(f, f);

                if (bmpOut2 != null) {
                    bmpOut2 = Bitmap.createBitmap(bmpOut2, 0, 0, w, h, m, true);
                } else {
                    bmpOut2 = Bitmap.createBitmap(resource, 0, 0, w, h, m, true);
                }
                w = bmpOut2.getWidth();
                h = bmpOut2.getHeight();
            }
            if (bmpOut2 == null) { // 图片本身不超过打印宽度时直接使用原图
                bmpOut2 = resource;
            }
            if (app.isAidl()) {
                AidlUtil.getInstance().printBitmap(bmpOut2);
            }
        }
    });
}
    /**
     * Sends each chunk from getSamplePageVN as raw data through the AidlUtil singleton. isAidl is
     * checked here and again for each chunk in sendData.
     */
    private void printerVN(String printerContent, boolean isShowImg) {
        try {
            if (app.isAidl()) {
                List<byte[]> listByte = getSamplePageVN(printerContent, isShowImg);
                for (byte[] bs : listByte) {
                    sendData(bs);
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Same encoding as getSamplePage without the feed and cut trailer, so the output ends after
     * the last piece's newline.
     */
    public static List<byte[]> getSamplePageVN(String charSequence, boolean isShowImg) {
        String[] contentList = charSequence.split("");
        List<String> list = new ArrayList<>();
        List<byte[]> list2 = new ArrayList<byte[]>();
        list2.add(new byte[]{});
        try {
            for (String s : contentList) {
                byte[] bs = s.getBytes("");
                list2.add(bs);
                list2.add("\n".getBytes());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return list2;

    }
    private void sendData(byte[] bytes) {
        if (app.isAidl()) {
            AidlUtil.getInstance().sendRawData(bytes);
        }
    }


    /**
     * Same 300-px downscale as printerImageVN, printed through the bound service's aidlUtils. It
     * therefore relies on the connection set up by get_printer.
     */
    private void printerImageN910(String url) {
        Glide.with(this).load(url).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                int bWidth = 300;
                int w = resource.getWidth();
                int h = resource.getHeight();
                Bitmap bmpOut2 = null;

                while (w - 5 > bWidth) {
                    float f = Utils.divide(300, w);
                    Matrix m = new Matrix();
                    m.setScale(f, f);

                    if (bmpOut2 != null) {
                        bmpOut2 = Bitmap.createBitmap(bmpOut2, 0, 0, w, h, m, true);
                    } else {
                        bmpOut2 = Bitmap.createBitmap(resource, 0, 0, w, h, m, true);
                    }
                    w = bmpOut2.getWidth();
                    h = bmpOut2.getHeight();
                }
                if (bmpOut2 == null) { // 图片本身不超过打印宽度时直接使用原图
                    bmpOut2 = resource;
                }
                aidlUtils.printerImg(bmpOut2);
            }
        });
    }

}
