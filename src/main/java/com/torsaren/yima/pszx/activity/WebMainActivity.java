/*
 * Hosts the app's main web page in a MyWebView and exposes this activity to page scripts as
 * "pigcmspackapp". The bridge methods store a callback name or build a small model, then post a
 * message to one Handler, which does the native work (scanning, navigation, SMS, location, sounds,
 * receipt printing, customer display, exit) and answers by loading "javascript:callback(...)"
 * URLs. Photo upload runs from a picker dialog through camera or gallery, optional crop and
 * compression, to UploadUtil, whose completion is sent back to the page the same way. initLayout
 * sets everything up, and onDestroy releases the same resources.
 */
package com.torsaren.yima.pszx.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.view.WindowManager;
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
import com.torsaren.yima.pszx.api.interfaces;
import com.torsaren.yima.pszx.dialog.InteractiveDialog;
import com.torsaren.yima.pszx.dialog.OnDialogClickListener;
import com.torsaren.yima.pszx.dialog.UpDateDialog;
import com.torsaren.yima.pszx.model.DYJModel;
import com.torsaren.yima.pszx.model.IsExitAppModel;
import com.torsaren.yima.pszx.model.LocateChangeContentModel;
import com.torsaren.yima.pszx.model.LocateChangeResultModel;
import com.torsaren.yima.pszx.model.PointModel;
import com.torsaren.yima.pszx.model.ScanModel;
import com.torsaren.yima.pszx.model.ShouYeContentModel;
import com.torsaren.yima.pszx.model.SmsModel;
import com.torsaren.yima.pszx.service.DownLoadIntentService;
import com.torsaren.yima.pszx.service.UpdateIntentService;
import com.torsaren.yima.pszx.store.UserStore;
import com.torsaren.yima.pszx.userdefinedview.MyWebView;
import com.torsaren.yima.pszx.utils.AidlUtil;
import com.torsaren.yima.pszx.utils.AidlUtils;
import com.torsaren.yima.pszx.utils.Constant;
import com.torsaren.yima.pszx.utils.EscposPrinter;
import com.torsaren.yima.pszx.utils.FileUtil;
import com.torsaren.yima.pszx.utils.FileUtils;
import com.torsaren.yima.pszx.utils.JumpNewPageEvent;
import com.torsaren.yima.pszx.utils.Strs;
import com.torsaren.yima.pszx.utils.UploadCompleteEvent;
import com.torsaren.yima.pszx.utils.UploadUtil;
import com.torsaren.yima.pszx.utils.UrlUtil;
import com.torsaren.yima.pszx.utils.Utils;

import de.greenrobot.event.EventBus;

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

/**
 * 整个系统的主界面
 */
public class WebMainActivity extends WebBaseActivity implements View.OnClickListener, UploadUtil.OnUploadProcessListener {

    /**
     * Message.what codes for the handler. Each bridge method posts exactly one of these, and
     * handleMessage also switches on the literal codes 1, 2 and 3, so a new code must not reuse
     * those three values.
     */
    private static final int NAVIGATIONSHOW_HANDLER = 5;     //  路线规划 handler
    private static final int SCAN_HANDLER = 4;               //  扫一扫 handler
    private static final int CLEARWEBVIEWCACHE_HANDLER = 6;  //  清除缓存 handler
    private static final int NAVIGATION_HANDLER = 7;         //  导航 handler
    private static final int GET_HOME_URL = 8;               //  获取首页 handler
    private static final int SENDSMS_HANDLER = 9;            //  触发短信 handler
    private static final int GETLOCATIONHANDLER = 10;        //  获取位置 handler
    private static final int VOICETIP_HANDLER = 11;          //  开启提示音 handler
    private static final int JUDGEAPPEXIST = 12;             //  判断是否安装APP handler
    private static final int GETNETWORK = 13;                //  获取网络类型 handler
    private static final int ASYWEBVIEW = 14;                //  询问是否可以退出 handler
    private static final int CLOSEWEBVIEW = 15;              // 退出应用handler
    private static final int OPENEWEBVIEW = 16;              //  打开新页面 handler
    private static final int VOICETIPSTOP = 17;              //  停止提示音
    private static final int CHANGEMAINCOLOR = 18;           //  改变当前标题栏颜色及app主题颜色handler

    /**
     * Codes for the point-of-sale hardware: customer display, printer status and print jobs, paper
     * cut and line feed. They share the same handler switch as the codes above.
     */
    private static final int CUSTOMERSHOWIMG = 19;           //  客显广告
    private static final int GETPRINTER = 20;                //  获取打印机状态
    private static final int GETCUSTOMDISPLAY = 21;          //  获取客显状态
    private static final int PRINTER_WORK = 22;              //  打印图片或者文字
    private static final int CUT_PAGE = 23;                  //  切纸
    private static final int FEED_PAGE = 24;                 //  换行


    /**
     * Update offer details, filled from intent extras in initLayout or from the server response in
     * doAction. doAction only offers an update while about is still empty, so extras passed by the
     * caller take priority over the server check.
     */
    private String about;
    private String versionName;
    private String android_download_url;

    private UserStore store;
    private MyWebView mWebView;
    /**
     * Map type requested by navigation(). NAVIGATION_HANDLER reads it once and resets it to null,
     * so every navigation call has to supply its type again.
     */
    private String navigationType;
    private RelativeLayout re_bg;
    private TextView te_title;

    /**
     * Offline panel. It is shown when a load fails or a link is followed without a connection, and
     * it is hidden again on page start; reloadUrl keeps the URL that failed so the refresh button
     * can retry it.
     */
    private RelativeLayout li_no_data;
    private String reloadUrl;
    private String homeUrl;
    /**
     * Callback name shared by get_home_url, getnetwork, get_printer, get_custom_display and
     * uploadpic. Each bridge call overwrites it, so a handler case always answers whichever of
     * these calls set it last.
     */
    private String callBackWithOneParameter;
    private String callBackWithOutParameter;
    private String callBackForLocation;
    /**
     * Static player shared by playMp3 (which creates it on a worker thread), the completion
     * listener, VOICETIPSTOP and the close broadcast. Each of these releases it and sets it to
     * null when it stops it.
     */
    private static MediaPlayer mediaPlayer;

    /**
     * Used both as the log tag and as the Volley tag for coordinate conversion requests, so
     * cancelAll(TAG) drops any conversion request that is still pending.
     */
    private static final String TAG="LOCTIONCHANGE222";
    /** 定位SDK的核心类 */
    private LocationClient locationClient;
    /**
     * Time of the last back press that showed the exit toast. It is static and starts at 0, so the
     * first press always counts as the first of a pair.
     */
    private static long firstTime = 0;
    /**
     * Destination coordinates stored by navigation() and read by the map launch intents, both the
     * conversion request and its fallback in error().
     */
    private double cLat;
    private double cLng;
    /**
     * Volley tag for the version check in doAction. It is cancelled before each new check and
     * again in onDestroy.
     */
    private static final String TAGUPDATE="shouyedataee";

    private ImageView top_backs;

    /**
     * Built on the first exit request and reused for later ones.
     */
    private InteractiveDialog askForCloseWebviewDialog;

    /**
     * voicetip sets setUpTimes to the requested count and playTimes to 1. A count of 0 loops the
     * sound until it is stopped. Otherwise the completion listener restarts playback while
     * playTimes < setUpTimes: with times = 3 the sound plays, restarts at playTimes 1 and 2, then
     * is released at 3, which gives three plays.
     */
    private int playTimes,setUpTimes;

    /**
     * Request codes for the camera and gallery pickers. onActivityResult also handles code 100
     * (scanner) and PHOTO_REQUEST_CUT (crop).
     */
    private final static int REQ_CAMERA = 2;                //  关于拍照及图片处理
    private final static int REQ_CHOOSE = 3;

    //  关于上传的东东
    protected ValueCallback<Uri> mUploadMessage;
    public static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Scratch folder for camera shots and compressed copies. initLayout creates it, and a double
     * back press deletes it before the process exits.
     */
    private String PATH;
    private boolean isfirstAdd = true;
    /**
     * Path of the most recent compressed output. Each step names it after
     * System.currentTimeMillis(), for example PATH/<millis>.jpg, so every compression gets a fresh
     * file.
     */
    public String imageNewPaths;
    /**
     * File URI handed to the camera. It is returned to the WebView chooser when no compressed copy
     * was produced.
     */
    public Uri cameraUri;
    private LinearLayout li_choosemap;
    private PopupWindow popupWindow;
    /**
     * Raw camera output path chosen in openCamera and read back in onActivityResult.
     */
    public String imagePaths;
    private File tempFile;
    private UploadUtil uploadUtil;
    /**
     * Crop aspect and output size, computed by uploadpic from the size the page asked for.
     */
    private int cropHeight;
    private int cropWidth;

    private int index = 0;
    int mProgress;

    /**
     * Both start true, so an upload started by uploadpic is cropped first and the crop result is
     * then compressed before upload.
     */
    private boolean isCrop = true;                   //  是否剪图片
    private boolean isCompress = true;

    //  PHOTO_REQUEST_CUT
    private static final int PHOTO_REQUEST_CUT = 30;

    /**
     * Fixed crop output file. crop() deletes it before each crop, and the PHOTO_REQUEST_CUT result
     * reads it back.
     */
    private String cropImgPath = Environment.getExternalStorageDirectory().getPath()+"/crop.png";

    private LayoutInflater inflater;
    private static final String PHOTO_FILE_NAME = "temp_photo.jpg";

    /**
     * Server endpoint for beginUpload, set by uploadpic.
     */
    private String loadImgUrl = null;

    //  WebView应用缓存目录名
    private static final String APP_CACHE_DIRNAME = "/webcache";

    /**
     * Case 3 of the handler stores the loaded script URL in UserStore only when this value is 2.
     */
    private int err_code;

    /**
     * 百度定位的类
     */
    private BDLocationListener myListener = new MyLocationListener();

    /**
     * 百度定位的回调类
     */
    public class MyLocationListener implements BDLocationListener {

        /**
         * Called by the location client about every 5 s (see initLocation). SMApp's global city,
         * coordinates and place name are updated only when the result carries a location
         * description; otherwise the previous values stay, and GETLOCATIONHANDLER treats 0.0
         * coordinates as "no position yet".
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            String locationString = location.getLocationDescribe();
            if(!TextUtils.isEmpty(locationString)) {
                SMApp.cityName = location.getCity();
                SMApp.gLat = location.getLatitude();
                SMApp.gLng = location.getLongitude();
                SMApp.locateName = locationString.replaceAll("","").replaceAll("","");
            }
        }

        @Override
        public void onConnectHotSpotMessage(String s, int i) {
        }
    }

    /**
     * 定位初始化
     * */
    private void initLocation() {
        // Builds the location client with high accuracy mode, GPS on, address and place
        // description included, and a 5000 ms scan span, so results keep arriving until onDestroy
        // calls stop(). onDestroy calls stop() without a null check, so this must have run from
        // initLayout.
        locationClient = new LocationClient(this);
		locationClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
        option.setOpenGps(true); // 打开gps
        option.setAddrType("all");
        option.disableCache(true); // 禁止启用缓存定位
        option.setCoorType("");
        option.setIsNeedAddress(true);
        option.setScanSpan(5000);
        option.setOpenGps(true); // 打开gps
        option.setLocationNotify(true); // 设置是否当GPS有效时按照1S/1次频率输出GPS结果
        option.setIsNeedLocationDescribe(true); // 设置是否需要位置语义化结果，可以在BDLocation.
        // getLocationDescribe里得到，结果类似于“在北京天安门附近”
        option.setIsNeedLocationPoiList(true); // 设置是否需要POI结果，可以在BDLocation
        option.setIgnoreKillProcess(false); // 设置定位SDK是否在onDestroy销毁
        option.SetIgnoreCacheException(false); // 设置是否收集Crash信息，默认收集，即参数为false
        option.setEnableSimulateGps(false);// 设置是否允许模拟gps定位
        locationClient.setLocOption(option);
        locationClient.start();
    }

    /**
     * Routes results from the camera, gallery, scanner and crop screens. When mUploadMessage is
     * set, the request came from a WebView file chooser: the chooser receives one URI (or null on
     * cancel) and the field is cleared so the next chooser starts clean. Otherwise the image goes
     * through crop, compression or direct upload as isCrop and isCompress select.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQ_CAMERA) {                    //  对于拍照的
            if (mUploadMessage != null) {
                if (null == mUploadMessage || resultCode != RESULT_OK) {
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                    return;
                }
                // Compresses the camera shot into imageNewPaths. The compressed file is returned
                // when it exists, otherwise the camera's own URI is returned.
                afterOpenCamera();
                Uri result;
                File outFile = new File(imageNewPaths);
                if(outFile.exists()) {
                    result = Uri.fromFile(outFile);
                } else {
                    result = cameraUri;
                }
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            } else if(resultCode != RESULT_OK) {                                   //  取消拍照
                return;
            } else if(isCrop) {                                                    //  local crop
                File outFile = new File(imagePaths);
                Uri result = Uri.fromFile(outFile);
                crop(result);
            } else if(isCompress) {                                                //  compress
                // The compressed copy gets a timestamped name so it never overwrites the original
                // shot in imagePaths.
                imageNewPaths = PATH + File.separator + System.currentTimeMillis() + ".jpg";
                File newFile = FileUtils.compressFile(imagePaths, imageNewPaths);
                beginUpload(imageNewPaths);
            } else {
                beginUpload(imagePaths);
            }
        } else if(requestCode == REQ_CHOOSE) {              //  选照片
            if (mUploadMessage != null) {
                // A cancelled pick delivers null, which tells the WebView that no file was chosen.
                Uri result = resultCode == RESULT_OK ? afterChosePic(data) : null;
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            } else if(resultCode != RESULT_OK) {      //  取消选择
                return;
            } else if(isCrop) {         //  crop
                Uri uri = afterChosePicForCrop(data);
                crop(uri);
            } else if(isCompress) {
                imageNewPaths = PATH+File.separator+System.currentTimeMillis()+".jpg";
                String selectedPaths = getPicPath(data);
                File newFile = FileUtils.compressFile(selectedPaths, imageNewPaths);
                beginUpload(imageNewPaths);
            } else {
                String selectedPaths = getPicPath(data);
                beginUpload(selectedPaths);
            }
        } else if(requestCode == 100 && data != null) {                //     扫一扫
            String qrcodeData = data.getStringExtra("str");                //  返回的二维码内容
            if (qrcodeData != null) {                                      //  转义后再放入JS字符串
                qrcodeData = qrcodeData.replace("\\", "\\\\").replace("'", "\\'");
            }
            // The callback name travels through the scanner activity inside the ScanModel that
            // SCAN_HANDLER put into the request intent.
            ScanModel model = (ScanModel) data.getSerializableExtra("model");
            mWebView.loadUrl("javascript:"+model.getCallBack()+"('"+qrcodeData+"')");
        } else if(requestCode == PHOTO_REQUEST_CUT && resultCode == RESULT_OK) {  //  切照片

            // Crop result. The cropped file at cropImgPath is compressed into a new timestamped
            // file, or uploaded as it is when compression is off.
            if (isCompress) {
                imageNewPaths = PATH+File.separator+System.currentTimeMillis()+".jpg";
                FileUtils.compressFile(cropImgPath, imageNewPaths);
                beginUpload(imageNewPaths);
            } else {
                beginUpload(cropImgPath);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //  开始传递图片给服务器
    private void beginUpload(String path) {
        // Shows a progress dialog and starts the upload. The file is sent under the form field
        // "file" to loadImgUrl with no extra parameters; onUploadDone hides the dialog and passes
        // the server reply to the page. The singleton is fetched only once, but the listener is
        // set again on every call.
        showProgressDialog("",true);
        if (uploadUtil == null) {
            uploadUtil = UploadUtil.getInstance();
        }
        uploadUtil.setOnUploadProcessListener(this);
        Map<String,String> params = new HashMap<String,String>();
        uploadUtil.uploadFile(path,"file",loadImgUrl, params);
    }

    /**
     * Bottom sheet used by the WebView file chooser. It cannot be cancelled, so the user must pick
     * camera, gallery or cancel. The cancel button answers mUploadMessage with null, because the
     * pending chooser needs a value.
     */
    public void selectImage() {
        final AlertDialog dialog = new AlertDialog.Builder(WebMainActivity.this).create();
        dialog.setCancelable(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.selectimg);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(R.style.mystyle);
        window.setGravity(Gravity.BOTTOM);
        LinearLayout paizhao = (LinearLayout) window.findViewById(R.id.paizhao);
        LinearLayout xiangce = (LinearLayout) window.findViewById(R.id.xiangce);
        LinearLayout quxiao = (LinearLayout) window.findViewById(R.id.quxiao);
        paizhao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                openCamera();
            }
        });
        xiangce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                chosePic();
            }
        });
        quxiao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                mUploadMessage.onReceiveValue(null);
                mUploadMessage = null;
            }
        });
    }

    //  调用摄像头
    private void openCamera() {
        // Chooses a new timestamped path. It creates the parent folder when the file is absent, or
        // deletes a leftover file with the same name. The file URI is passed as EXTRA_OUTPUT so
        // the camera writes the full image there for onActivityResult to read through imagePaths.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        imagePaths = PATH+File.separator+System.currentTimeMillis()+".jpg";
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
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        startActivityForResult(intent, REQ_CAMERA);
    }

    /**
     * 检查SD卡是否存在
     * @return
     */
    public final boolean checkSDcard() {
        // Shows a toast and returns false when external storage is not mounted.
        boolean flag = true;
        if (!android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, "请插入手机存储卡再使用本功能", Toast.LENGTH_SHORT).show();
            flag = false;
        }
        return flag;
    }

    /**
     * Compresses the camera shot from imagePaths into a new timestamped file. The caller checks
     * whether that file exists.
     */
    private void afterOpenCamera() {
        imageNewPaths = PATH+File.separator+System.currentTimeMillis()+".jpg";
        File f = new File(imagePaths);
        FileUtils.compressFile(f.getPath(), imageNewPaths);
    }

    //  选图片
    private void chosePic() {
        // The action is replaced by ACTION_PICK through setAction, so a pick intent filtered to
        // images is what actually starts.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, REQ_CHOOSE);
    }

    /**
     * Resolves the chosen image to a file path through the MediaStore DATA column, falling back to
     * the URI's own path when the query returns no cursor. It compresses the image into
     * imageNewPaths and returns that file's URI. A blank path shows a toast and returns null,
     * which the chooser receives as "nothing chosen".
     */
    private Uri afterChosePic(Intent data) {
        Uri mUri = null;
        imageNewPaths = PATH+File.separator+System.currentTimeMillis()+".jpg";
        Uri selectedImage = data.getData();
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
        String picturePath = null;
        if (cursor == null) {
            picturePath = selectedImage.getPath();
        } else {
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            picturePath = cursor.getString(columnIndex);
            cursor.close();
        }
        if (TextUtils.isEmpty(picturePath)) {
            Toast.makeText(this, "您选择的图片不存在！", Toast.LENGTH_SHORT).show();
        } else {
            File newFile = FileUtils.compressFile(picturePath, imageNewPaths);
            mUri = Uri.fromFile(newFile);
        }
        return mUri;
    }

    /**
     * Same path lookup as afterChosePic, but it returns the original file's URI without
     * compressing, because the crop screen produces the final file.
     */
    private Uri afterChosePicForCrop(Intent data) {
        Uri mUri = null;
        Uri selectedImage = data.getData();
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
        String picturePath = null;
        if (cursor == null) {
            picturePath = selectedImage.getPath();
        } else {
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            picturePath = cursor.getString(columnIndex);
            cursor.close();
        }
        if (TextUtils.isEmpty(picturePath)) {
            Toast.makeText(this, "您选择的图片不存在！", Toast.LENGTH_SHORT).show();
        } else {
            File newFile = new File(picturePath);
            mUri = Uri.fromFile(newFile);
        }
        return mUri;
    }

    /**
     * Same path lookup, returning the raw path or null (after a toast) for the
     * compress-then-upload and direct upload branches.
     */
    private String getPicPath(Intent data) {
        String picPath = null;
        Uri selectedImage = data.getData();
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
        String picturePath = null;
        if (cursor == null) {
            picturePath = selectedImage.getPath();
        } else {
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            picturePath = cursor.getString(columnIndex);
            cursor.close();
        }
        if (TextUtils.isEmpty(picturePath)) {
            Toast.makeText(this, "您选择的图片不存在！", Toast.LENGTH_SHORT).show();
        } else {
            picPath = picturePath;
        }
        return picPath;
    }

    //  获取首页
    private String getUrl() {
        // Reads the "url" entry of the classpath resource url.properties, trimmed.
        Properties prop = new Properties();
        InputStream in = WebMainActivity.class.getResourceAsStream("/url.properties");
        try {
            prop.load(in);
            in.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return prop.getProperty("url").trim();
    }

    //  获取底部点击栏是否显示
    private String getNav() {
        // Reads "isNavVisible" from the same resource. Any failure, including a missing file or
        // key, is caught and leaves the default "0", so the bottom bar stays hidden.
        Properties prop = new Properties();
        InputStream in = WebMainActivity.class.getResourceAsStream("/url.properties");
        String nav = "0";
        try {
            prop.load(in);
            in.close();
            nav = prop.getProperty("isNavVisible").trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nav;
    }

    //  handler
    @SuppressWarnings("deprecation")
    private Handler handler = new Handler() {

        // Fields of the handler itself. prt is shared by CUT_PAGE and FEED_PAGE and reset to null
        // before each use, so the finally block only closes a printer opened in the same case.
        Intent intent;
        Printer prt;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Code 1 hides the progress dialog, and code 2 shows mProgress as the dialog text.
                case 1:   //   完成进度条
                    hideProgressDialog();
                    break;

                case 2:    //    正在更新进度
                    updateProgressContent("" + mProgress + "%)");
                    break;

                // Loads the script URL built by onUploadDone, which runs the page's upload
                // callback with the server reply.
                case 3:
                    mWebView.loadUrl(myUrl);
                    if(myUrl == null || myUrl.equals("")){
                    } else {
                        if(err_code == 2) {
                            store.putString("url",myUrl);
                            store.commit();
                        }
                    }
                    break;

                // Opens the scanner with request code 100, so its result comes back through
                // onActivityResult together with the ScanModel that holds the callback.
                case SCAN_HANDLER:         //   打开扫一扫
                    ScanModel model = (ScanModel) msg.obj;
                    Intent intent = new Intent(WebMainActivity.this,OpenErWeiMaActivity.class);
                    intent.putExtra("model",model);
                    startActivityForResult(intent, 100);
                    break;

                case NAVIGATIONSHOW_HANDLER:      //   路线规划

                    PointModel pointModel = (PointModel) msg.obj;

                    Intent intent2 = new Intent(WebMainActivity.this,WebOpenMapActivity.class);
                    intent2.putExtra("model", pointModel);
                    WebMainActivity.this.startActivity(intent2);
                    break;

                // Deletes the WebView caches, then calls the page callback with no arguments. The
                // callback is cleared so a later message cannot run it twice.
                case CLEARWEBVIEWCACHE_HANDLER:        //  清除webcache 缓存
                    clearWebViewCache();
                    if (!TextUtils.isEmpty(callBackWithOutParameter)) {
                        mWebView.loadUrl("javascript:"+callBackWithOutParameter+"()");
                    }
                    callBackWithOutParameter = null;
                    break;

                // Type "baidu" launches that map app directly with the raw destination
                // coordinates. Type "gaode" first converts the coordinates on the server through
                // getGpsLocation (mapType 1). A blank type opens the chooser popup. Each launch
                // happens only when the matching package is installed.
                case NAVIGATION_HANDLER:        //   调起导航  handler
                    if (!TextUtils.isEmpty(navigationType)) {
                        if (navigationType.equals("baidu")) {
                            if (SMApp.isInstallByread("com.baidu.BaiduMap")) {
                                Intent i1 = null;
                                try {
                                    i1 = Intent.getIntent("intent://map/direction?destination=latlng:"+cLat+","+cLng+"|name:目的地&mode=driving&src=DemoApp|锁群管理系统#Intent;"
                                            + "scheme=bdapp;package=com.baidu.BaiduMap;end");
                                    startActivity(i1);
                                } catch (URISyntaxException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (navigationType.equals("gaode")) {
                            if(SMApp.isInstallByread("com.autonavi.minimap")) {
                                getGpsLocation(cLat, cLng, 1);
                            }
                        } else if(navigationType.equals("")){
                            if(SMApp.isInstallByread("com.tencent.map")) {
                                getGpsLocation(cLat, cLng, 2);
                            }
                        }
                    } else {    //  未指定地图时让用户选择
                        chooseNavMap();
                    }
                    navigationType = null;
                    break;

                // Returns the homeUrl that initLayout set, quoted as a string argument to the page
                // callback. Nothing is sent when either value is empty.
                case GET_HOME_URL:           //   获取首页的handler  getHomeUrl
                    if(!TextUtils.isEmpty(homeUrl)){
                        if(!TextUtils.isEmpty(callBackWithOneParameter)) {
                            mWebView.loadUrl("javascript:"+callBackWithOneParameter+"('"+homeUrl+"')");
                        }

                    }
                    break;

                // Opens the messaging app addressed to the phone number with the body filled in;
                // the user still sends it.
                case SENDSMS_HANDLER:

                    SmsModel smsModel = (SmsModel) msg.obj;
                    Uri smsToUri = Uri.parse("smsto:"+smsModel.getPhone());
                    Intent i = new Intent(Intent.ACTION_SENDTO, smsToUri);
                    i.putExtra("sms_body", smsModel.getContent());
                    startActivity(i);
                    break;

                case GETLOCATIONHANDLER:

                    // Replies only after the location client has produced non-zero coordinates.
                    // The callback receives (place name, longitude, latitude) in that order, and
                    // the callback name is cleared whether or not it was called.
                    if(SMApp.gLat != 0.0 && SMApp.gLng != 0.0){
                        if(callBackForLocation != null) {
                            mWebView.loadUrl("javascript:"+callBackForLocation+"('"+SMApp.locateName+"','"+SMApp.gLng+"','"+SMApp.gLat+"')");
                        }
                    }
                    callBackForLocation = null;
                    break;

                // The text sent by voicetip is not used; the sound URL is fixed. UserStore keeps
                // the URL downloaded last: when it matches and four.mp3 exists, the sound plays at
                // once. Otherwise the file is downloaded and the URL is saved.
                // onEventMainThread(UploadCompleteEvent) is the other place that calls playMp3.
                case VOICETIP_HANDLER:   //  开启语音

                    String voice_str = (String) msg.obj;
                    String mp3Url = "http://media.example/SMApp/storestaff/source/new_order.mp3";
                    if(!TextUtils.isEmpty(mp3Url) && !mp3Url.equals("tinkle") && !mp3Url.equals("order") && !mp3Url.equals("msg")) {
                        String loadUrl = store.getString("loadUrl",null);    //  获取本地保存的铃声路径
                        if(!TextUtils.isEmpty(loadUrl) && loadUrl.equals(mp3Url)) {    //   存在并且相等
                            String voiceFilePath = Environment.getExternalStorageDirectory() + "/update/four.mp3";
                            if(!new File(voiceFilePath).exists()){
                                startDownMp3File(mp3Url);
                            } else {
                                playMp3();
                            }
                        } else {
                            startDownMp3File(mp3Url);

                            store.putString("loadUrl", mp3Url);

                            store.commit();
                        }
                    }
                    break;

                // Replies to the page with the string '1' when the named package is installed and
                // '0' otherwise.
                case JUDGEAPPEXIST:            //   判断app是否存在
                    IsExitAppModel isExitModel = (IsExitAppModel) msg.obj;
                    if(isExitModel != null){
                        int result = 0;
                        if(SMApp.isInstallByread(isExitModel.getName())) {
                            result = 1;
                        } else {
                            result = 0;
                        }
                        mWebView.loadUrl("javascript:"
                                + isExitModel.getCallBack() + "('" + result
                                + "')");
                    }
                    break;

                // Maps the state from getCurrentNetType to a reply: no active network gives
                // "break" and Wi-Fi gives "wifi". If wifiType matches none of the tested values,
                // netWorkState stays null and no callback runs.
                case GETNETWORK:          //  返回网络状态

                    getCurrentNetType(getApplicationContext());
                    String netWorkState = null;
                    if(wifiType.equals("null")) {
                        netWorkState = "break";
                    } else if(wifiType.equals("wifi")) {
                        netWorkState = "wifi";
                    } else if(wifiType.equals("")) {
                        netWorkState = "";
                    } else if(wifiType.equals("")) {
                        netWorkState = "";
                    } else if(wifiType.equals("")) {
                        netWorkState = "";
                    }

                    if(netWorkState != null) {
                        mWebView.loadUrl("javascript:" + callBackWithOneParameter + "('" + netWorkState + "')");
                    }
                    break;

                // On OK, the activity finishes and System.exit(0) ends the whole process. Cancel
                // only closes the dialog.
                case ASYWEBVIEW:          //   询问退出

                    if (askForCloseWebviewDialog == null) {
                        askForCloseWebviewDialog = new InteractiveDialog(WebMainActivity.this);
                        askForCloseWebviewDialog.setTitle("");
                        askForCloseWebviewDialog.setSummary("确定退出吗？");
                        askForCloseWebviewDialog.setOnDialogClickListener(new OnDialogClickListener() {
                            @Override
                            public void onOk() {
                                finish();
                                System.exit(0);
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                    }
                    askForCloseWebviewDialog.show();
                    break;

                // Exits without asking, ending the process the same way as the dialog's OK button.
                case CLOSEWEBVIEW:     // 退出

                    finish();
                    System.exit(0);
                    break;

                // Opens the given URL in a child web activity; this page stays underneath.
                case OPENEWEBVIEW:     //   打开新页面

                    Intent openWebViewIntent = new Intent(WebMainActivity.this, SonWebViewActivityA.class);
                    openWebViewIntent.putExtra("url", msg.obj.toString());
                    startActivity(openWebViewIntent);
                    break;

                // Sends the close-sound broadcast, which this activity's receiver also handles,
                // and stops the local player directly. The isPlaying check leaves a paused or
                // prepared player untouched.
                case VOICETIPSTOP:               //    停止语音
                    Intent stopMp3Intent = new Intent();
                    stopMp3Intent.setAction(Constant.broadCast_CloseMp3);
                    sendBroadcast(stopMp3Intent);
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                    break;

                // SMApp.mainColor was already set by changecolor; this only repaints the title bar
                // on the main thread.
                case CHANGEMAINCOLOR:             //  改变主题色
                    if (re_top != null) {
                        re_top.setBackgroundColor(SMApp.mainColor);
                    }
                    break;

                // A non-empty image URL takes priority; the text content is shown only when no URL
                // is given.
                case CUSTOMERSHOWIMG:            //    客显广告
                    DYJModel dyjModel = (DYJModel) msg.obj;
                    if (!TextUtils.isEmpty(dyjModel.getUrl())) {           //  图片
                        displayImage(dyjModel.getUrl());
                    } else {//   文字客显
                        showCustomerContent(dyjModel.getContent());
                    }
                    break;

                // Branches on SMApp.phoneModel and calls the page callback in the first matching
                // branch. The third branch also binds the device service by its action name;
                // serviceConnection then fills aidlUtils, which the N910 print routines need.
                case GETPRINTER:       //  获取打印机状态

                    if(!TextUtils.isEmpty(callBackWithOneParameter)) {
                        if(SMApp.phoneModel.equals("")) {   //   恒锋信
                            mWebView.loadUrl("javascript:"+ callBackWithOneParameter +"");
                        } else if(SMApp.phoneModel.equals("")){    //   微赏

                            mWebView.loadUrl("javascript:"+ callBackWithOneParameter +"");

                        } else if(SMApp.phoneModel.equals("")){    //  N910
                            mWebView.loadUrl("javascript:"+ callBackWithOneParameter +"");

                            bindService(new Intent("nld_cloudpos_device_service"), serviceConnection, Service.BIND_AUTO_CREATE);
                        }



                    }
                    break;

                case GETCUSTOMDISPLAY:      //   获取客显状态
                    if(!TextUtils.isEmpty(callBackWithOneParameter)) {
                        if(SMApp.phoneModel.equals("")) {   //   恒锋信
                            mWebView.loadUrl("javascript:"+ callBackWithOneParameter +"");
                        } else if(SMApp.phoneModel.equals("")){    //   微赏

                            mWebView.loadUrl("javascript:"+ callBackWithOneParameter +"");

                        } else if(SMApp.phoneModel.equals("")){    //  N910
                            mWebView.loadUrl("javascript:"+ callBackWithOneParameter +"");
                        }
                    }
                    break;

                // Text is printed first and the image after it. isShowImg tells the text routine
                // that an image follows, which changes the trailing feed that getSamplePage adds.
                case PRINTER_WORK:   //  打印机干活  Strs.phone_WeiShang

                    DYJModel printModel = (DYJModel) msg.obj;
                    if(!TextUtils.isEmpty(printModel.getContent())) {   //   首先是文字
                        boolean isShowImg = false;
                        if(!TextUtils.isEmpty(printModel.getUrl())) {  //  有图片
                            isShowImg = true;
                        }
                        if(SMApp.phoneModel.equals("")) {   //   恒锋信  printer(String content,boolean isShowImg)
                            printer(printModel.getContent(),isShowImg);
                        } else if(SMApp.phoneModel.equals("")){    //   微赏  printerVN(String content,boolean isShowImg)
                            printerVN(printModel.getContent(),isShowImg);
                        } else if(SMApp.phoneModel.equals("")){    //  N910  printerN910
                            printerN910(printModel.getContent(),isShowImg);
                        }
                    }

                    if(!TextUtils.isEmpty(printModel.getUrl())) {

                        if(SMApp.phoneModel.equals("")) {   //   恒锋信
                            printerImage(printModel.getUrl());
                        } else if(SMApp.phoneModel.equals("")){    //   微赏

                            printerImageVN(printModel.getUrl());

                        } else if(SMApp.phoneModel.equals("")){    //  N910

                            printerImageN910(printModel.getUrl());
                        }

                    }
                    break;

                // Opens the device printer, writes the cut bytes and closes it in finally, so a
                // failure does not leave the printer open.
                case CUT_PAGE:

                    prt = null;
                    try {
                        prt = Printer.newInstance();
                        byte[] cut = new byte[0];
                        prt.getOutputStream().write(cut);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        if (null != prt) {
                            prt.close();
                        }
                    }
                    break;

                // Feeds one line by writing CHANGELINE to a freshly opened printer, which is
                // closed again afterwards.
                case FEED_PAGE:
                    prt = null;
                    try {
                        prt = Printer.newInstance();
                        prt.getOutputStream().write((CHANGELINE).getBytes());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        if (null != prt) {
                            prt.close();
                        }
                    }
                    break;      //   feed_page
            }
        }
    };

    /**
     * Shows the offline panel when SMApp reports no connection.
     */
    private void checkNetWork() {
        boolean connected = SMApp.isNetworkConnected();
        if (!connected) {
            li_no_data.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set by showMsg; when true, confirming the dialog also finishes the activity.
     */
    private boolean mTerminated = false;   //   对话框确认后是否关闭页面
    private static final String CHANGELINE = "\n";
    /**
     * Last result of getCurrentNetType, read by the GETNETWORK case.
     */
    private String wifiType = "";      //   网路情况


    /**
     * EventBus delivers this on the main thread once the sound file is ready. The subscription is
     * made in getContentLayout and removed in onDestroy.
     */
    public void onEventMainThread(UploadCompleteEvent msg) {    //  播放铃声

        playMp3();
    }

    /**
     * Runs on a new thread because prepare() is synchronous. It acts only when there is no player
     * or the current one is not playing, so repeated calls during playback do nothing. An idle
     * player is released and replaced, the sound starts, the device vibrates, and a setUpTimes of
     * 0 turns on looping.
     */
    private void playMp3(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean next = false;        //  是否new一个MediaPlayer
                if(mediaPlayer == null  ||  !mediaPlayer.isPlaying()){

                    if(mediaPlayer == null) {   //  第一次
                        mediaPlayer = createLocalMp3();
                        next = true;
                    } else {

                        mediaPlayer.release();
                        mediaPlayer = null;
                        mediaPlayer = createLocalMp3();
                        next = true;
                    }

                    mediaPlayer.setOnCompletionListener(MP3Listener);
                    mediaPlayer.setOnErrorListener(errorListener);

                    try {
                        if(next)
                            mediaPlayer.prepare(); //预加载音频
                        mediaPlayer.start(); //播放音乐
                        // 震动
                        Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                        long[] pattern = { };
                        vibrator.vibrate(pattern, -1);
                        if(setUpTimes == 0) {
                            mediaPlayer.setLooping(true); //设置循环播放
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }}).start();
    }


    /**
     * Returning false means MediaPlayer treats the error as unhandled and goes on to call the
     * completion listener, which then releases the player.
     */
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {

            return false;
        }
    };

    /**
     * Ignores completion when setUpTimes is 0 (looping). Otherwise it restarts playback while
     * playTimes < setUpTimes and releases the player once the count is reached or a restart
     * throws.
     */
    private MediaPlayer.OnCompletionListener MP3Listener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {

            if(setUpTimes == 0)
                return;
            try {
                if(playTimes < setUpTimes) {
                    mediaPlayer.start();
                    playTimes ++;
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
    };

    /**
     * Points a new player at the downloaded four.mp3. If the data source cannot be set, the player
     * is set to null and null is returned.
     */
    public MediaPlayer createLocalMp3() {
        MediaPlayer mp = new MediaPlayer();
        String filePath = Environment.getExternalStorageDirectory() + "/update/four.mp3";
        try {
            mp.setDataSource(filePath);
        } catch (Exception e) {
            e.printStackTrace();
            mp = null;
        }
        return mp;
    }

    /**
     * Hands the URL to DownLoadIntentService as the "loadUrl" extra.
     */
    private void startDownMp3File(String url) {
        Intent updateIntent = new Intent(WebMainActivity.this,DownLoadIntentService.class);
        updateIntent.putExtra("loadUrl",url);
        startService(updateIntent);
    }

    //  选择导航地图
    private void chooseNavMap() {
        // Adds one row per installed map package (types 1, 2 and 3, in that order). When none is
        // installed it shows a toast and returns without a popup. The popup fills the screen over
        // a dark translucent background (ARGB 0xb0000000, about 69% opaque black) and is anchored
        // to top_backs.
        if(inflater == null) {
            inflater = LayoutInflater.from(this);
        }
        final View contentView = inflater.inflate(R.layout.baidu_popupwindow2,null);

        boolean isHaveMapInstalled = false;

        li_choosemap = (LinearLayout) contentView.findViewById(R.id.li_choosemap);

        if(SMApp.isInstallByread("com.baidu.BaiduMap")) {
            isHaveMapInstalled = true;
            li_choosemap.addView(getMapChoiceView(R.drawable.bddt,"",1));
        }

        if (SMApp.isInstallByread("com.autonavi.minimap")) {
            isHaveMapInstalled = true;
            li_choosemap.addView(getMapChoiceView(R.drawable.gddt,"",2));
        }

        if (SMApp.isInstallByread("com.tencent.map")) {
            isHaveMapInstalled = true;
            li_choosemap.addView(getMapChoiceView(R.drawable.txdt, "",3));
        }

        if(!isHaveMapInstalled){
            Toast.makeText(this,"你还未安装地图组件！",Toast.LENGTH_SHORT).show();
            return;
        }

        popupWindow = new PopupWindow(contentView,
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        ColorDrawable dw = new ColorDrawable(0xb0000000);
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.setAnimationStyle(R.style.AnimBottom);

        popupWindow.showAtLocation(top_backs, Gravity.CENTER, 0, 0);


        // A tap is judged on finger-up against the bounds of the inner panel R.id.li. For example,
        // with the panel spanning y 400–900, a release at y = 300 closes the popup, while one at y
        // = 500 inside the panel's x range keeps it open. The listener always consumes the event.
        contentView.setOnTouchListener(new View.OnTouchListener() {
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










    /**
     * On connect, wraps the binder in AidlUtils and asks it for the printer, then checks the
     * printer state, showing a toast when it is non-zero. Because aidlUtils becomes non-null only
     * here, onDestroy uses it to decide whether to unbind.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            Log.d(TAG, "bind device service");
            aidlDeviceService = AidlDeviceService.Stub.asInterface(service);
            aidlUtils = new AidlUtils(aidlDeviceService);
            try {
                aidlUtils.getPrinter();

                if(aidlUtils.getPrinterState() != 0) {
                    Toast("");
                    return;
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
     * Set and cleared by serviceConnection.
     */
    private AidlDeviceService aidlDeviceService = null;
    private AidlUtils aidlUtils;

    /**
     * Loads the image with Glide as a bitmap and prints it over the AIDL service, and only when
     * app.isAidl() is true.
     */
    private void printerImageVN(final String path){

        Glide.with(this).load(path).asBitmap().into(new SimpleTarget<Bitmap>(){
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {

                {
                    int w = resource.getWidth();
                    int h = resource.getHeight();
                    int newWidth = 300;
                    Bitmap rotateBitmap = null;

                    // Scales down until the width is within 5 px of 300, since rounding in
                    // createBitmap may leave it slightly larger. A 305 px image is left as it is
                    // (305 - 5 is not greater than 300), while a 306 px image is scaled.
                    while (w - 5 > newWidth) {
                        float scaleWidth = Utils.divide(newWidth, w);
                        Matrix matrix = new Matrix();
                        matrix.setScale(scaleWidth,scaleWidth);
                        if(rotateBitmap != null) {
                            rotateBitmap = Bitmap.createBitmap(rotateBitmap, 0, 0, w, h, matrix, true);
                        } else {
                            rotateBitmap = Bitmap.createBitmap(resource, 0, 0, w, h, matrix, true);
                        }
                        w = rotateBitmap.getWidth();
                        h = rotateBitmap.getHeight();
                    }
                    // rotateBitmap is still null only when the loop never ran, so the original
                    // bitmap is used.
                    if (rotateBitmap == null) { // 图片本身不超过打印宽度时直接使用原图
                        rotateBitmap = resource;
                    }



                    if(app.isAidl()) {
                        AidlUtil.getInstance().printBitmap(rotateBitmap);
                    }
                }
            }
        });


    }

    /**
     * Same scaling as printerImageVN, printed through aidlUtils. aidlUtils exists only after
     * GETPRINTER bound the device service and onServiceConnected ran.
     */
    private void printerImageN910(final String path){

        Glide.with(this).load(path).asBitmap().into(new SimpleTarget<Bitmap>(){
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {

                {
                    int w = resource.getWidth();
                    int h = resource.getHeight();
                    int newWidth = 300;
                    Bitmap rotateBitmap = null;

                    while (w - 5 > newWidth) {
                        float scaleWidth = Utils.divide(newWidth, w);
                        Matrix matrix = new Matrix();
                        matrix.setScale(scaleWidth,scaleWidth);
                        if(rotateBitmap != null) {
                            rotateBitmap = Bitmap.createBitmap(rotateBitmap, 0, 0, w, h, matrix, true);
                        } else {
                            rotateBitmap = Bitmap.createBitmap(resource, 0, 0, w, h, matrix, true);
                        }
                        w = rotateBitmap.getWidth();
                        h = rotateBitmap.getHeight();
                    }
                    if (rotateBitmap == null) { // 图片本身不超过打印宽度时直接使用原图
                        rotateBitmap = resource;
                    }


                    aidlUtils.printerImg(rotateBitmap);
                }
            }
        });


    }


    /**
     * Same scaling, then prints over ESC/POS: initialise, centre, image, feed six lines, cut. The
     * printer is closed in finally, even after an error.
     */
    private void printerImage(final String path){

        Glide.with(this).load(path).asBitmap().into(new SimpleTarget<Bitmap>(){
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {

                EscposPrinter prt = null;
                int w = resource.getWidth();
                int h = resource.getHeight();
                int newWidth = 300;
                Bitmap rotateBitmap = null;

                while (w - 5 > newWidth) {
                    float scaleWidth = Utils.divide(newWidth, w);
                    Matrix matrix = new Matrix();
                    matrix.setScale(scaleWidth,scaleWidth);
                    if(rotateBitmap != null) {
                        rotateBitmap = Bitmap.createBitmap(rotateBitmap, 0, 0, w, h, matrix, true);
                    } else {
                        rotateBitmap = Bitmap.createBitmap(resource, 0, 0, w, h, matrix, true);
                    }
                    w = rotateBitmap.getWidth();
                    h = rotateBitmap.getHeight();
                }
                if (rotateBitmap == null) { // 图片本身不超过打印宽度时直接使用原图
                    rotateBitmap = resource;
                }

                try {
                    prt = new EscposPrinter();
                    prt.init();
                    prt.selectAlignment(EscposPrinter.ALIGNMENT.CENTER);
                    prt.printImage(rotateBitmap);

                    prt.feedLine(6);

                    prt.cutPaper();
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    if (null != prt) {
                        prt.close();
                    }
                }
            }
        });


    }




















    /**
     * Raw bytes go to the printer only when the app reports AIDL printing.
     */
    private void sendData(final byte[] send){
        if(app.isAidl()) {
            AidlUtil.getInstance().sendRawData(send);
        }
    }

    /**
     * Needs aidlUtils from the bound device service. Remote failures are only logged.
     */
    private void printerN910(String content,boolean isShowImg){
        try {
            aidlUtils.printer(content,isShowImg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends each chunk from getSamplePageVN, then feeds four lines. Everything happens only when
     * the app reports AIDL printing, and any error is logged.
     */
    private void printerVN(String content,boolean isShowImg){
        try {
            if(app.isAidl()) {
                List<byte[]> bytes = getSamplePageVN(content,isShowImg);
                for(byte[] chunk : bytes) {
                    sendData(chunk);
                }
                AidlUtil.getInstance().printLines(4);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks readiness before and after writing the chunks and shows a dialog that does not close
     * the activity when the printer is not ready. Other errors appear as a toast. The printer is
     * closed in every case.
     */
    private void printer(String content , boolean isShowImg) {
        List<byte[]> bytes = getSamplePage(content,isShowImg);
        Printer prt = null;
        try {
            prt = Printer.newInstance();
            if (!prt.ready()) {
                showMsg("", "打印机未准备就绪!", false);
                return;
            }
            for (int i = 0; i < bytes.size(); i++) {
                prt.getOutputStream().write(bytes.get(i));
            }
            if (!prt.ready()) {
                showMsg("", "打印机未准备就绪!", false);
                return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Toast.makeText(this, ""+e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            if (null != prt) {
                prt.close();
            }
        }
    }

    /**
     * The list starts with a header chunk. Each element of the split content then becomes its own
     * encoded chunk followed by CHANGELINE. An encoding error is logged and the chunks built so
     * far are returned.
     */
    public static List<byte[]> getSamplePageVN(String content,boolean isShowImg) {
        String [] contentList = content.split("");
        List<byte[]> list = new ArrayList<byte[]>();
        list.add("".getBytes());

        try{
            for(String s : contentList){
                list.add(s.getBytes(""));
                list.add(CHANGELINE.getBytes());
            }
        } catch(UnsupportedEncodingException e){
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Same chunks as getSamplePageVN plus a tail. When an image follows, two newlines are added,
     * because the image routine feeds and cuts itself. Otherwise six newlines and a final trailer
     * chunk close the receipt.
     */
    public static List<byte[]> getSamplePage(String content,boolean isShowImg) {
        String [] contentList = content.split("");
        List<byte[]> list = new ArrayList<byte[]>();
        list.add("".getBytes());

        try{
            for(String s : contentList){
                list.add(s.getBytes(""));
                list.add(CHANGELINE.getBytes());
            }
        } catch(UnsupportedEncodingException e){
            e.printStackTrace();
        }

        if(isShowImg) {
            list.add("\n\n".getBytes());
        } else{
            list.add("\n\n\n\n\n\n".getBytes());
            list.add("".getBytes());
        }
        return list;
    }

    /**
     * Empty content only clears the display. Otherwise the display is cleared and elements 0–3 of
     * the split content are written at column 0 of rows 0–3. With fewer than four elements the
     * array read throws, the Throwable catch absorbs it, and the rows already written stay on
     * screen.
     */
    private void showCustomerContent(String content){
        if(TextUtils.isEmpty(content)) {
            CustomerDisplay dsp = null;
            try {
                dsp = CustomerDisplay.newInstance();
                dsp.clear();
            } catch (Throwable e1) {
                e1.printStackTrace();
            } finally {
                if (null != dsp) {
                    dsp.close();
                }
            }
            return;
        }
        String [] contentList = content.split("");
        int size = contentList.length;
        CustomerDisplay dsp = null;
        try {
            dsp = CustomerDisplay.newInstance();
            dsp.clear();
            for(int i=0;i<4;i++) {
                dsp.setCursorPos(i, 0);
                dsp.write(contentList[i]);
            }
        } catch (Throwable e1) {
            e1.printStackTrace();
        } finally {
            if (null != dsp) {
                dsp.close();
            }
        }
    }

    /**
     * Loads the image, scales it down to at most 150 px wide (with no tolerance, unlike the print
     * paths), packs it into the display's 1-bit format and sends it. The display is closed
     * afterwards.
     */
    public void displayImage(String url) {
        Glide.with(this).load(url).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {

                int w = resource.getWidth();
                int h = resource.getHeight();
                int newWidth = 150;
                Bitmap rotateBitmap = null;

                while (w > newWidth) {
                    float scaleWidth = Utils.divide(newWidth, w);
                    Matrix matrix = new Matrix();
                    matrix.setScale(scaleWidth,scaleWidth);
                    if(rotateBitmap != null) {
                        rotateBitmap = Bitmap.createBitmap(rotateBitmap, 0, 0, w, h, matrix, true);
                    } else {
                        rotateBitmap = Bitmap.createBitmap(resource, 0, 0, w, h, matrix, true);
                    }
                    w = rotateBitmap.getWidth();
                    h = rotateBitmap.getHeight();
                }
                if (rotateBitmap == null) { // 图片本身不超过150px时直接使用原图
                    rotateBitmap = resource;
                }

                byte[] buffer = bitmapToBytes(rotateBitmap);
                CustomerDisplay dsp = null;
                try {
                    dsp = CustomerDisplay.newInstance();
                    dsp.displayImage(buffer);
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    if (null != dsp) {
                        dsp.close();
                    }
                }
            }
        });
    }

    /**
     * Centres the bitmap on a 320×240 canvas: a 150×100 image gets offsets (85, 70). A side larger
     * than the canvas gives a negative offset and is clipped.
     */
    private byte[] bitmapToBytes(Bitmap src) {
        int w = src.getWidth();//目前仅支持320*240的图片
        int h = src.getHeight();

        int OFFSETX = (320 - w)/2;
        int OFFSETY = (240 - h)/2;

        Bitmap bmp = Bitmap.createBitmap(320, 240,Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint();
        Rect srcRect = new Rect(0, 0, w, h);
        Rect dstRect = new Rect(OFFSETX, OFFSETY, OFFSETX + w, OFFSETY + h);
        c.drawBitmap(src, srcRect, dstRect, p);

        // Packs 1 bit per pixel, 40 bytes per row, 9600 bytes in total, with the leftmost pixel in
        // the high bit. Only pixels exactly equal to Color.BLACK are set: pixel x = 10 on row y =
        // 2 sets bit 0x80 >> 2 = 0x20 in byte 2*40 + 10/8 = 81.
        byte[] buffer = new byte[320*240/8];
        for(int y=0; y<240; y++) {
            for(int x=0; x<320; x++) {
                int bit = 0;
                if(bmp.getPixel(x, y) == Color.BLACK) bit = (0x80 >> (x%8));
                buffer[(y*(320/8)) + x/8] |= bit;
            }
        }
        return buffer;
    }

    /**
     * Shows a one-button dialog whose press finishes the activity only when closeActivity was
     * true.
     */
    private void showMsg(String title, String msg, boolean closeActivity) {
        mTerminated = closeActivity;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mTerminated) {
                    finish();
                }
            }
        };
        new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setPositiveButton("", listener).show();
    }

    //  获取gps的位置
    public void getGpsLocation(final double lat,final double lng,final int mapType){
        // Cancels any pending conversion and posts the destination to the server with the device
        // id, app_type 2 and the lng/lat pair. A valid reply launches the map app with the
        // converted point; a network error launches it with the original point through error().
        SMApp.getHttpQueue().cancelAll(TAG);
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                UrlUtil.locationChange(), new Response.Listener<String>(){

            @Override
            public void onResponse(String response) {

                callBack(response, mapType);
            }
        }, new Response.ErrorListener(){

            @Override
            public void onErrorResponse(VolleyError error) {
                error(mapType);

            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> map = new HashMap<String, String>();

                map.put("Device-Id", SMApp.deviceUuid);
                map.put("app_type", "2");

                map.put("baidu_lng", lng+"");
                map.put("baidu_lat", lat+"");
                return map;
            }
        };
        stringRequest.setTag(TAG);
        SMApp.getHttpQueue().add(stringRequest);
    }

    /**
     * The reply counts as valid only when it parses, errorCode is 0 and errorMsg is "success";
     * anything else falls back to error(). mapType 1 opens a route to the converted point. Other
     * types plan a drive from SMApp's current position to it.
     */
    private void callBack(String response , int mapType) {
        LocateChangeContentModel changeContentModel = SMApp.gson.fromJson(response, LocateChangeContentModel.class);
        if(changeContentModel != null && changeContentModel.getErrorCode() == 0 && changeContentModel.getErrorMsg().equals("success")) {

        } else {
            error(mapType);
            return;
        }

        LocateChangeResultModel resultModel = changeContentModel.getResult();
        String newLat = resultModel.getLat();
        String newLng = resultModel.getLng();

        if(mapType == 1){
            Intent i3;
            try {
                i3 = Intent
                        .getIntent("androidamap://route?sourceApplication=softname" +
                                "&dlat="
                                +newLat+
                                "&dlon="
                                +newLng+
                                "&dname=目的地&dev=0&m=0&t=2");
                startActivity(i3);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        } else {
            try {
                Intent i3 = Intent.getIntent("qqmap://map/routeplan?type=drive" +
                        "&from=我的位置" +
                        "&fromcoord="+SMApp.gLat+","+SMApp.gLng+
                        "&to=目的地&tocoord="+newLat+","+newLng);
                startActivity(i3);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same launches as callBack, but with the unconverted cLat/cLng, so navigation still starts
     * when the conversion fails.
     */
    private void error(int mapType) {
        if(mapType == 1){
            Intent i3;
            try {
                i3 = Intent
                        .getIntent("androidamap://route?sourceApplication=softname" +
                                "&dlat="
                                +cLat+
                                "&dlon="
                                +cLng+
                                "&dname=目的地&dev=0&m=0&t=2");
                startActivity(i3);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        } else {
            try {
                Intent i3 = Intent.getIntent("qqmap://map/routeplan?type=drive" +
                        "&from=我的位置" +
                        "&fromcoord="+SMApp.gLat+","+SMApp.gLng+
                        "&to=目的地&tocoord="+cLat+","+cLng);
                startActivity(i3);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    private void dismissPopup() {
        popupWindow.dismiss();
    }

    /**
     * One row of the chooser popup. Clicking it closes the popup. Type 1 launches directly with
     * the raw coordinates. Types 2 and 3 show a progress dialog while getGpsLocation converts the
     * coordinates; onPause hides that dialog when the map app comes to the front.
     */
    @SuppressLint("NewApi")
    private View getMapChoiceView(int resourceId, String name,final int type) {
        final View v = inflater.inflate(R.layout.choosemap,null);
        TextView mapName = (TextView) v.findViewById(R.id.name);
        mapName.setText(name);

        ImageView mapIcon = (ImageView) v.findViewById(R.id.mapIcon);
        mapIcon.setBackground(getResources().getDrawable(resourceId));

        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                popupWindow.dismiss();

                if(type == 1) {                 //  百度地图
                    Intent i1;
                    try {
                        if(SMApp.isInstallByread("com.baidu.BaiduMap")) {
                            i1 = Intent.getIntent("intent://map/direction?destination=latlng:"+cLat+","+cLng+"|name:目的地&mode=driving&src=DemoApp|o2o管理系统#Intent;"
                                    + "scheme=bdapp;package=com.baidu.BaiduMap;end");
                            startActivity(i1);
                        }
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                } else if(type == 2) {  //  高德地图
                    if(SMApp.isInstallByread("com.autonavi.minimap")) {
                        showProgressDialog("正在打开地图...",true);

                        getGpsLocation(cLat, cLng, 1);
                    }
                } else {  //腾讯
                    if(SMApp.isInstallByread("com.tencent.map")) {
                        showProgressDialog("正在打开地图...",true);
                        getGpsLocation(cLat, cLng, 2);
                    }
                }
            }
        });
        return v;
    }

    /**
     * Hides any progress dialog when another app, such as a map, takes the foreground.
     */
    @Override
    public void onPause() {
        hideProgressDialog();
        super.onPause();
    }

    /**
     * 删除WebView缓存的数据库及文件
     */
    private void clearWebViewCache() {
        // Deletes two WebView databases, then removes the cache folder and the files/webcache
        // folder when they exist. Database errors are logged and do not stop the folder deletion.
        try {

            this.deleteDatabase("");
            this.deleteDatabase("");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // WebView 缓存文件
        File appCacheDir = new File(getFilesDir().getAbsolutePath()
                + APP_CACHE_DIRNAME);
        File webviewCacheDir = new File(getCacheDir().getAbsolutePath()
                + "");
        // 删除webview 缓存目录
        if (webviewCacheDir.exists()) {
            deleteFile(webviewCacheDir);
        }
        // 删除webview 缓存 缓存目录
        if (appCacheDir.exists()) {
            deleteFile(appCacheDir);
        }

    }

    /**
     * 递归删除
     */
    public void deleteFile(File file) {

        // Deletes children before the folder itself, because File.delete() fails on a non-empty
        // directory.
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

    //判断当前网络状态
    public String getCurrentNetType(Context context) {
        // No active network gives "null" and Wi-Fi gives "wifi". Mobile subtypes are grouped into
        // the 2G, 3G and LTE branches. Any other type or subtype leaves wifiType at its previous
        // value, so the handler may see the result of an earlier call.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            wifiType = "null";
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            wifiType = "wifi";
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            int subType = info.getSubtype();
            if (subType == TelephonyManager.NETWORK_TYPE_CDMA || subType == TelephonyManager.NETWORK_TYPE_GPRS
                    || subType == TelephonyManager.NETWORK_TYPE_EDGE) {
                wifiType = "";    //2g
            } else if (subType == TelephonyManager.NETWORK_TYPE_UMTS
                    || subType == TelephonyManager.NETWORK_TYPE_HSDPA
                    || subType == TelephonyManager.NETWORK_TYPE_EVDO_A
                    || subType == TelephonyManager.NETWORK_TYPE_EVDO_0
                    || subType == TelephonyManager.NETWORK_TYPE_EVDO_B) {
                wifiType = "";  //3g
            } else if (subType == TelephonyManager.NETWORK_TYPE_LTE) {
                wifiType = "";  //4g
            }
        }
        return wifiType;
    }

    /**
     * Destroys the WebView first, then drops all queued handler messages so none of them touches
     * it later. It then cancels both request tags, stops location, leaves EventBus, unbinds the
     * device service only if it was connected, and unregisters the receiver registered in
     * initLayout.
     */
    @Override
    public void onDestroy() {

        if (mWebView != null) {
            mWebView.destroy();
        }
        handler.removeCallbacksAndMessages(null);   //  释放所有的
        SMApp.getHttpQueue().cancelAll(TAGUPDATE);
        SMApp.getHttpQueue().cancelAll(TAG);
        locationClient.stop();
        EventBus.getDefault().unregister(this);
        if(aidlUtils != null) {
            unbindService(serviceConnection);
        }
        unregisterReceiver(mBroadcastReceiver);   //  下载

        super.onDestroy();
    }


    /**
     * Back goes one page back in history when possible. Refresh reloads reloadUrl only while
     * online and when a URL was saved, and shows a toast in the other cases.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_backs:                   //  返回滴
                if (mWebView != null && mWebView.canGoBack()) {
                    mWebView.goBack();
                }
                break;
            case R.id.btn_refresh:               //  刷新
                if (SMApp.isNetworkConnected()) {
                    if (TextUtils.isEmpty(reloadUrl)) {
                        Toast("");
                    } else {
                        if (mWebView != null) {
                            mWebView.loadUrl(reloadUrl);
                        }
                    }
                } else {
                    Toast("");
                }
                break;
        }
    }

    /**
     * Script URL built by onUploadDone and loaded by handler case 3.
     */
    private String myUrl;



    /**
     * Runs setup in order: scratch folder, views, WebView and bridge, clients, bottom bar, offline
     * panel, home page, then an optional "url" extra that replaces the home page load. Location,
     * the broadcast receiver, the optional update dialog from extras and the server version check
     * follow.
     */
    @Override
    @SuppressLint("JavascriptInterface")
    public void initLayout() {

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
            actionBar.setDisplayShowCustomEnabled(false);
        }

        re_bg = (RelativeLayout) findViewById(R.id.re_bg);  //   创建上传图片缓存地址
        PATH = Environment.getExternalStorageDirectory().getPath()  +"/cloudpackage/temp";
        new File(PATH).mkdirs();

        te_title = (TextView) findViewById(R.id.title);
        top_backs = (ImageView) findViewById(R.id.top_backs);
        top_backs.setOnClickListener(this);

        store = new UserStore(this);

        mWebView = new MyWebView(this, false);

        FrameLayout layout = (FrameLayout) findViewById(R.id.container);
        layout.addView(mWebView);

        // Every @JavascriptInterface method below becomes callable from page scripts as
        // window.pigcmspackapp.<name>.
        mWebView.addJavascriptInterface(this, "pigcmspackapp");

        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);   //  网路图标

            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Counts progress callbacks.
                index++;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants geolocation to every origin without remembering the choice, so the page
                // is never asked for permission.
                callback.invoke(origin, true, false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            // These openFileChooser overloads are not overrides; older WebView versions call them
            // by name. All of them store the callback and open selectImage, which must later
            // answer it exactly once.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                openFileChooser(uploadMsg, "");
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                mUploadMessage = uploadMsg;

                selectImage();
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType, String capture) {
                openFileChooser(uploadMsg, acceptType);
            }
        });


        mWebView.setWebViewClient(new WebViewClient() {          //   网页加载

            // Load errors show the offline panel and remember failingUrl only when there is no
            // connection; with a connection the panel is hidden.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                if (SMApp.isNetworkConnected()) {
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

            // Always returns true and loads URLs itself, so every navigation goes through these
            // checks. Offline, the URL is saved for the refresh button. The middle branch takes
            // the text after the first colon and strips hyphens, for example x:010-1234 gives
            // 0101234, then starts a VIEW intent and ignores any failure.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (SMApp.isNetworkConnected()) {
                    if (li_no_data.getVisibility() != View.GONE) {
                        li_no_data.setVisibility(View.GONE);
                    }
                    if (url == null || url.equals("")) {
                        view.loadUrl(url);
                    } else if(url.contains("") && url != null && !url.equals("")) {             //  TEL链接

                        String tel = url.substring(url.indexOf(":")+1, url.length());
                        if(tel != null && !tel.equals("")) {       //得到数字
                            if(tel.contains("-")) {
                                tel = tel.replaceAll("-", "");
                            }
                            try{
                                Intent dialIntent = new Intent("android.intent.action.VIEW", Uri.parse(""+tel));
                                startActivity(dialIntent);
                            } catch (Exception e) {

                            }
                        }
                    } else {
                        view.loadUrl(url);
                    }
                } else {
                    reloadUrl = url;
                    if (li_no_data.getVisibility() != View.VISIBLE) {
                        li_no_data.setVisibility(View.VISIBLE);
                    }
                }
                return true;
            }

            // Copies the page title to the header, hides the splash layer re_bg, and injects a
            // script that sends the page HTML to showSource, which decides how the back key
            // behaves on this page.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                String str = view.getTitle();

                if (str != null && !str.equals("")) {
                    te_title.setText(str);
                }
                if (re_bg.getVisibility() != View.GONE) {
                    re_bg.setVisibility(View.GONE);
                }

                view.loadUrl("javascript:window.pigcmspackapp.showSource('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (li_no_data.getVisibility() != View.GONE) {
                    li_no_data.setVisibility(View.GONE);
                }
            }

            // Cancels the load on any certificate error, so such pages do not open.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        });

        // "1" shows the bottom bar; any other value, including the "0" default, leaves it hidden.
        String nav = getNav();
        if(nav != null && !nav.equals("") && nav.equals("1")) {    //   显示
            RelativeLayout re_nav = (RelativeLayout) findViewById(R.id.nav);
            re_nav.setVisibility(View.VISIBLE);
        }

        li_no_data = (RelativeLayout) findViewById(R.id.li_no_data);
        homeUrl = "https://www.app.example/packapp/deliver/index.html";

        findViewById(R.id.btn_refresh).setOnClickListener(this);
        if (!TextUtils.isEmpty(homeUrl)) {
            mWebView.loadUrl(homeUrl);
        }

        // A "url" extra is loaded after the home page and replaces it.
        String url = getIntent().getStringExtra("url");
        if(!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        }

        initLocation();    // 定位

        registerBroadcastReceiver();

        about = getIntent().getStringExtra("about");
        versionName = getIntent().getStringExtra("versionName");
        android_download_url = getIntent().getStringExtra("android_download_url");

        // The dialog appears at start-up only when all three extras are present.
        if(!TextUtils.isEmpty(about) && !TextUtils.isEmpty(versionName) && !TextUtils.isEmpty(android_download_url)) {
            UpdateVersion(about, versionName, android_download_url);
        }
        doAction();
    }

    /**
     * Update progress arrives as a percentage plus byte counts, shown in KB through integer
     * division (for example 1536000 bytes gives 1500). At 100% the downloaded FileUtil.updateFile
     * opens in the package installer. The getOut action finishes this activity, and the close
     * action stops the sound.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals(Strs.updateStrs)) {
                int countPercent = intent.getIntExtra("data", 0);
                int downloadCount = intent.getIntExtra("downloadCount", 0);
                int totalSize = intent.getIntExtra("totalSize", 0);
                if(chooseAlertDialog != null) {
                    chooseAlertDialog.setProgressBar(countPercent, downloadCount / 1024, totalSize / 1024);
                }

                if (countPercent == 100) {    //  完成
                    Uri uri = Uri.fromFile(FileUtil.updateFile);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(uri, "application/vnd.android.package-archive");
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            } else if (action.equals(Strs.getOut)) {

                Log.i("KKK", "关闭mainActivity");
                WebMainActivity.this.finish();
            } else if (action.equals(Constant.broadCast_CloseMp3)) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        }
    };

    /**
     * Must run before any download or sound broadcast is expected. onDestroy unregisters the
     * receiver without a check, so this has to be called during setup.
     */
    public void registerBroadcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(Strs.updateStrs);
        myIntentFilter.addAction(Strs.getOut);
        myIntentFilter.addAction(SMApp.ACTION_UpDateFirst);
        myIntentFilter.addAction(Constant.broadCast_CloseMp3);

        // 注册广播
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    // 更新版本
    UpDateDialog chooseAlertDialog;

    /**
     * Yes starts UpdateIntentService with the app name and download URL; its progress comes back
     * through the receiver above. No sets SMApp.isStopUpdateThread.
     */
    public void UpdateVersion(String about, String versionName, final String android_download_url) {
        chooseAlertDialog = new UpDateDialog(this, about, getResources().getString(R.string.nav_update_note), versionName, R.style.FullDialog);
        chooseAlertDialog.setAlterListener(new interfaces.OnAlterListener() {
            @Override
            public void positive() {
                Toast.makeText(WebMainActivity.this, "正在下载新版本，请稍后!", Toast.LENGTH_LONG).show();
                Intent updateIntent = new Intent(WebMainActivity.this, UpdateIntentService.class);
                updateIntent.putExtra("name",
                        getResources().getString(R.string.app_name));
                updateIntent.putExtra("loadUrl", android_download_url);
                startService(updateIntent);
            }

            @Override
            public void negative() {
                SMApp.isStopUpdateThread = true;
            }
        });
        chooseAlertDialog.show();
    }

    /**
     * Cancels any earlier check and posts the device id, the ticket when one exists, and app_type
     * 2. An update is offered only when the reply is valid, no update came in through the extras
     * (about is empty) and the server's version number is above SMApp.versionCode. Request errors
     * are ignored.
     */
    private void doAction() {
        SMApp.getHttpQueue().cancelAll(TAGUPDATE);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.app.example/appapi.php?c=Deliver&a=new_index", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ShouYeContentModel model = SMApp.gson.fromJson(response, ShouYeContentModel.class);
                if (model != null && model.getErrorCode() == 0 && model.getErrorMsg().equals("success")) {
                } else {
                    return;
                }
                model.getResult().getDeliver_info();

                if(TextUtils.isEmpty(about) && SMApp.versionCode < model.getResult().getDeliver_android_version() ) {
                    about = model.getResult().getDeliver_android_vdes();
                    versionName = model.getResult().getDeliver_android_vcode();
                    android_download_url = model.getResult().getDeliver_android_url();
                    UpdateVersion(about, versionName, android_download_url);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> map = new HashMap<String, String>();
                map.put("Device-Id", SMApp.getInstance().deviceUuid);
                if (!TextUtils.isEmpty(SMApp.getInstance().ticket)) {
                    map.put("ticket", SMApp.getInstance().ticket);
                }
                map.put("app_type", "2");
                return map;
            }
        };
        stringRequest.setTag(TAGUPDATE);
        SMApp.getHttpQueue().add(stringRequest);
    }

    /**
     * The EventBus subscription made here is removed in onDestroy. requestWindowFeature only takes
     * effect if it runs before the content view is set.
     */
    @Override
    public int getContentLayout() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        EventBus.getDefault().register(this);
        return R.layout.activity_webmain;
    }

    /**
     * Set by showSource after each page load and read by onKeyDown.
     */
    private boolean isHasMonitorFunction = false;

    //  关于JS
    @android.webkit.JavascriptInterface
    public void showSource(String html) {
        if(html.contains("appbackmonitor")) {
            isHasMonitorFunction = true;
        } else {
            isHasMonitorFunction = false;
        }
    }

    /**
     * The back key is checked in this order: page handler, history, then double press to exit.
     * Pressing at t = 10000 ms shows the toast. A second press at 10500 ms (500 ≤ 800) deletes
     * PATH and ends the process. A second press at 10900 ms (900 > 800) only shows the toast
     * again.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && isHasMonitorFunction) {
            mWebView.loadUrl("javascript:appbackmonitor()");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBackOrForward(-1);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && !mWebView.canGoBack()) {
            long secondTime = System.currentTimeMillis();
            if (secondTime - firstTime > 800) {
                Toast.makeText(WebMainActivity.this, "再按一次退出程序...", Toast.LENGTH_SHORT).show();
                firstTime = secondTime;// 更新firstTime
                return true;
            } else {// 两次按键间隔不超过800毫秒时，退出应用
                FileUtils.DeleteFile(new File(PATH));
                System.exit(0);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    //  选照片
    public void selectImageForUpload() {
        // Picker used by uploadpic. Unlike selectImage it can be cancelled, and its cancel button
        // only closes the dialog, because no WebView callback is waiting.
        final AlertDialog dialog = new AlertDialog.Builder(WebMainActivity.this).create();
        dialog.setCancelable(true);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.selectimg);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(R.style.mystyle);
        window.setGravity(Gravity.BOTTOM);
        LinearLayout paizhao = (LinearLayout) window.findViewById(R.id.paizhao);
        LinearLayout xiangce = (LinearLayout) window.findViewById(R.id.xiangce);
        LinearLayout quxiao = (LinearLayout) window.findViewById(R.id.quxiao);
        paizhao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                openCamera();
            }
        });
        xiangce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                chosePic();
            }
        });
        quxiao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Removes the previous crop output and asks the system crop screen for a cropWidth ×
     * cropHeight image written to cropImgPath. The result comes back with PHOTO_REQUEST_CUT.
     */
    private void crop(Uri uri) {
        File f = new File(cropImgPath);
        if (f.exists()) {
            f.delete();
        }
        // 裁剪图片意图
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", cropWidth);
        intent.putExtra("aspectY", cropHeight);
        intent.putExtra("outputX", cropWidth);
        intent.putExtra("outputY", cropHeight);
        // 裁剪图片格式
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", true);
        Uri uris = Uri.fromFile(new File(cropImgPath));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uris);
        // 开启一个带有返回值的Activity，请求码为PHOTO_REQUEST_CUT
        startActivityForResult(intent, PHOTO_REQUEST_CUT);
    }

    //  扫一扫
    @JavascriptInterface
    public void scan(String type,String title,String desc,String callBack) {
        // Puts the page's scan options and callback name into a ScanModel for the handler.
        Message message = new Message();
        ScanModel model = new ScanModel();
        model.setCallBack(callBack);
        model.setDesc(desc);
        model.setTitle(title);
        model.setType(type);
        message.obj = model;
        message.what = SCAN_HANDLER;
        handler.sendMessage(message);
    }

    /**
     * The arguments arrive as longitude, then latitude.
     */
    @JavascriptInterface
    public void navigation_show(double lng,double lat,String type,String title) {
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

    /**
     * The callback name is stored before posting, and the handler clears it after use.
     */
    @JavascriptInterface
    public void clearcache(String callBack) {
        callBackWithOutParameter = callBack;
        handler.sendEmptyMessage(CLEARWEBVIEWCACHE_HANDLER);
    }

    /**
     * Color.parseColor throws IllegalArgumentException for strings it cannot parse, such as
     * "#12345"; in that case nothing is posted. A valid color is stored globally before the header
     * is repainted.
     */
    @JavascriptInterface
    public void changecolor(String color) {                //   改变头部颜色
        SMApp.mainColor = Color.parseColor(color);
        handler.sendEmptyMessage(CHANGEMAINCOLOR);
    }

    /**
     * Stores the destination and type for NAVIGATION_HANDLER, which reads them on the main thread.
     */
    @JavascriptInterface
    public void navigation(double lng,double lat,String type)
    {
        cLat = lat;
        cLng = lng;
        navigationType = type;
        handler.sendEmptyMessage(NAVIGATION_HANDLER);
    }

    @JavascriptInterface   //   获取首页
    public void get_home_url(String callBack) {
        callBackWithOneParameter = callBack;
        handler.sendEmptyMessage(GET_HOME_URL);
    }

    @JavascriptInterface   //   发送短信
    public void sendsms(String phone,String content) {
        Message message = new Message();
        SmsModel model = new SmsModel();
        model.setContent(content);
        model.setPhone(phone);
        message.obj = model;
        message.what = SENDSMS_HANDLER;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void getlocation(String callBack) {           //   获取用户当前的位置
        callBackForLocation = callBack;
        handler.sendEmptyMessage(GETLOCATIONHANDLER);
    }

    @JavascriptInterface
    public void voicetip(String str,int times) {          //  开启提示音
        setUpTimes = times;
        playTimes = 1;
        Message message = new Message();
        message.obj = str;
        message.what = VOICETIP_HANDLER;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void voicetip_stop() {   //关闭语音提示
        handler.sendEmptyMessage(VOICETIPSTOP);
    }

    @JavascriptInterface
    public void apppush_close() {   //关闭语音提示
        handler.sendEmptyMessage(VOICETIPSTOP);
    }

    @JavascriptInterface          //   客显广告
    public void custom_display_work(String content,String url) {

        // When SMApp.ISCANSHOWCUSTOMERS is false, the call is ignored.
        if(SMApp.ISCANSHOWCUSTOMERS) {        //  可以显示客显文字/广告 / 客服界面

            DYJModel model = new DYJModel();
            model.setContent(content);
            model.setUrl(url);

            Message mes = new Message();
            mes.obj = model;
            mes.what = CUSTOMERSHOWIMG;
            handler.sendMessage(mes);

        }
    }

    @JavascriptInterface
    public void printer_work(String content,String url) {        //  打印

        DYJModel model = new DYJModel();
        model.setContent(content);
        model.setUrl(url);

        Message mes = new Message();
        mes.obj = model;
        mes.what = PRINTER_WORK;//打印机干活
        handler.sendMessage(mes);
    }

    @JavascriptInterface
    public void get_printer(String callBack) {        //   获取打印机状态
        callBackWithOneParameter = callBack;
        handler.sendEmptyMessage(GETPRINTER);
    }

    @JavascriptInterface
    public void cut_page() {        //   切纸
        handler.sendEmptyMessage(CUT_PAGE);
    }

    @JavascriptInterface
    public void feed_page() {        //   换行
        handler.sendEmptyMessage(FEED_PAGE);
    }

    @JavascriptInterface
    public void get_custom_display(String callBack) {        //   获取客显状态
        callBackWithOneParameter = callBack;
        handler.sendEmptyMessage(GETCUSTOMDISPLAY);
    }

    @JavascriptInterface
    public void judgeappexist(String packName, String callBack) {  //  判断是否安装

        IsExitAppModel model = new IsExitAppModel();
        model.setCallBack(callBack);
        model.setName(packName);

        Message msg = new Message();
        msg.obj = model;
        msg.what =JUDGEAPPEXIST;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void createwebview(String url) {                 //   开启新的activity
        Message msg = new Message();
        msg.obj = url;
        msg.what = OPENEWEBVIEW;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void getnetwork(String callBack) {               //  获取当前网络状态
        callBackWithOneParameter =callBack;
        handler.sendEmptyMessage(GETNETWORK);
    }

    @JavascriptInterface
    public void closewebview(String str) {                 //    退出程序
        if(!TextUtils.isEmpty(str)) {
            if(str.equals("1")) {
                handler.sendEmptyMessage(ASYWEBVIEW);
            } else {
                handler.sendEmptyMessage(CLOSEWEBVIEW);
            }
        }
    }

    @JavascriptInterface
    public void uploadpic(String type,int realWidth, int realHeight, String loadUrl,String callbackFunction) {              //   上传图片

        loadImgUrl = loadUrl;
        int  x;
        if(realHeight>realWidth){
            x=realHeight/200;
        }else{
            x=realWidth/200;
        }
        if (x == 0) {             //  尺寸小于200时不缩放
            x = 1;
        }
        cropHeight=realHeight/x;
        cropWidth=realWidth/x;

        selectImageForUpload();

        callBackWithOneParameter = callbackFunction;
    }

    /**
     * JSONObject.quote turns the server message into a valid JS string literal with quotes and
     * escapes, for example He said "hi" becomes "He said \"hi\"". Posting code 3 makes the handler
     * load the script on its own thread.
     */
    @Override
    public void onUploadDone(int responseCode, String message) {
        hideProgressDialog();
        myUrl = "javascript:" + callBackWithOneParameter + "(" + JSONObject.quote(message) + ")";
        handler.sendEmptyMessage(3);
    }

    @Override
    public void onUploadProcess(int uploadSize) {
    }

    @Override
    public void initUpload(int fileSize) {
    }

    /**
     * Runs the page's apppush_open with the event's title, message, URL and voice length, each
     * quoted as a JS string.
     */
    public void onEventMainThread(JumpNewPageEvent event) {
        mWebView.loadUrl("javascript:"+"apppush_open("+JSONObject.quote(event.getTitle())+","+JSONObject.quote(event.getMsg())+","
                +JSONObject.quote(event.getUrl())+","+JSONObject.quote(event.getVoice_second())+")");
    }
}
