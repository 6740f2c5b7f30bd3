/*
 * Hosts a web page in a MyWebView and hands page script a bridge object named "pigcmspackapp",
 * whose @JavascriptInterface methods give it native features: QR scanning, map navigation, cache
 * clearing, location, SMS, alert sounds, receipt printing, a customer display, image upload, and
 * opening or closing web views. Bridge methods run off the main thread, so most of them store a
 * callback name in a field or wrap their arguments in a model, then post a message code to
 * `handler`. Its handleMessage does the work on the main thread and answers the page by loading a
 * "javascript:callbackName(...)" URL. Image upload runs from a chooser dialog through camera or
 * gallery intents, optional cropping and compression in onActivityResult, and UploadUtil, whose
 * onUploadDone re-enters the handler. Several bridge calls share callBackWithOneParameter, so a
 * newer call replaces a name that an older one has not yet used.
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
import android.view.View.OnClickListener;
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
import com.torsaren.yima.pszx.utils.UploadUtil.OnUploadProcessListener;
import com.torsaren.yima.pszx.utils.UrlUtil;
import com.torsaren.yima.pszx.utils.Utils;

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

import org.json.JSONObject;

/**
 * Implements OnClickListener for the back and refresh buttons and OnUploadProcessListener so
 * UploadUtil can report a finished upload back to this activity.
 */
public class SonWebViewActivityB extends WebBaseActivityForSwipeBack implements OnClickListener, OnUploadProcessListener {

    // tag标记
    private static final String TAG = "LOCTIONCHANGE222";

    /**
     * Message codes that `handler` switches on; each bridge method posts one of them.
     * handleMessage also handles the literal codes 1, 2 and 3, so a new code must not reuse those
     * values.
     */
    private static final int CLEARWEBVIEWCACHE_HANDLER = 6;// 清除web缓存标记
    private static final int NAVIGATION_HANDLER = 7;// 导航标记
    private static final int NAVIGATIONSHOW_HANDLER = 5;// 位置标记
    private static final int SCAN_HANDLER = 4;// 扫描标记
    private static final int SENDSMS_HANDLER = 9;// 调用短信标记
    private static final int GET_HOME_URL = 8;// 获取首页路径标记
    private static final int GETLOCATIONHANDLER = 10;// 获取位置信息标记
    private static final int VOICETIP_HANDLER = 11;// 语音提示标记
    private static final int JUDGEAPPEXIST = 12;// 判断应用是否存在标记
    private static final int GETNETWORK = 13;// 获取网络标记
    private static final int ASYWEBVIEW = 14;// 询问是否关闭当前webview标记
    private static final int CLOSEWEBVIEW = 15;// 关闭当前webview标记
    private static final int OPENEWEBVIEW = 16;// 在自己的webview里打开另外一个WEBVIEW
    private static final int VOICETIPSTOP = 17;// 停止语音提示
    private static final int CHANGEMAINCOLOR = 18;// 改变主题色
    private static final int CUSTOMERSHOWIMG = 19;// 客显功能加图片
    private static final int GETPRINTER = 20;// 请求获取打印机状态
    private static final int GETCUSTOMDISPLAY = 21;// 获取客显状态
    private static final int PRINTER_WORK = 22;// 打印功能
    /**
     * Posted by cut_page and feed_page. The handler opens the printer, writes one command and
     * closes it again for each message.
     */
    private static final int CUT_PAGE = 23;
    private static final int FEED_PAGE = 24;
    /**
     * WebView缓存目录名
     */
    private static final String APP_CACHE_DIRNAME = "/webcache";
    /**
     * 下载进度
     */
    int mProgress;
    /**
     * 定位客户端
     */
    LocationClient locationClient;
    /**
     * 网页视图
     */
    private MyWebView mWebView;
    /**
     * 获取到的纬度
     */
    private double cLat;
    /**
     * 获取到的经度
     */
    private double cLng;
    /**
     * 定位监听
     */
    BDLocationListener myListener = new MyLocationListener();
    /**
     * 获取首页路径的回调
     */
    private String callBackWithOneParameter;
    /**
     * 获取定位坐标回调
     */
    private String callBackForLocation;
    /**
     * 清缓存回调
     */
    private String callBackWithOutParameter;
    /**
     * 导航信息
     */
    private String navigationType;
    /**
     * 顶部返回按钮
     */
    private ImageView top_backs;
    /*** 拍摄照片*/
    private static final int REQ_CAMERA = 2;
    /*** 选择照片*/
    private static final int REQ_CHOOSE = 3;
    /*** 相机保存路径*/
    public Uri cameraUri;
    /*** 图片压缩路径*/
    public String imageNewPaths;
    /*** 图片保存路径*/
    public String imagePaths;

    /*** web网页上传图片记录值*/
    protected ValueCallback<Uri> mUploadMessage;
    public static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Upload endpoint passed in by uploadpic and read later by beginUpload once a picture has been
     * taken, picked or cropped.
     */
    private String loadImgUrl;
    /**
     * Crop output size in pixels. uploadpic scales it so the longer side lands near 200, and crop
     * passes it both as the aspect ratio and as the output size.
     */
    private int cropWidth, cropHeight;
    /**
     * Single shared output file for the crop activity. crop deletes it before each request, and
     * the PHOTO_REQUEST_CUT result reads or compresses it.
     */
    private String cropImgPath = Environment.getExternalStorageDirectory().getPath() + "/crop.png";
    /**
     * Request code for the crop activity. It must differ from REQ_CAMERA, REQ_CHOOSE and the scan
     * code 100, because onActivityResult routes on this value alone.
     */
    private static final int PHOTO_REQUEST_CUT = 30;
    /**
     * 设置的播放次数
     */
    private int setUpTimes;
    /**
     * mp3播放器
     */
    private static MediaPlayer mediaPlayer;
    /**
     * 播放的次数
     */
    private int playTimes;
    // 打印机操作
    private AidlUtils aidlUtils;

    /**
     * Created lazily in chooseNavMap. getMapChoiceView uses it without a null check, so it must
     * only be called after chooseNavMap has set it.
     */
    private LayoutInflater inflater;
    private LinearLayout li_choosemap;
    /**
     * Map chooser popup. Map rows and the outside-touch listener dismiss it, so it must exist
     * before any row can be clicked.
     */
    private PopupWindow popupWindow;
    /**
     * Offline overlay. The WebViewClient callbacks show it when the network is down and hide it
     * otherwise. onCreate assigns it before the first loadUrl, so those callbacks never see it
     * unset.
     */
    private RelativeLayout li_no_data;
    private TextView te_title;
    /**
     * Neither flag is reassigned in this class, so results from uploadpic take the crop branch and
     * the compress step runs only after cropping.
     */
    private boolean isCompress = true, isCrop = true;
    private UserStore store;
    /**
     * Temporary folder for camera shots and compressed copies on external storage. onCreate
     * creates it before any picture intent can run.
     */
    private String PATH;
    /**
     * URL that failed while offline. The refresh button reloads it and shows a toast instead when
     * it is empty.
     */
    private String reloadUrl;
    private File tempFile;
    private UploadUtil uploadUtil;
    /**
     * Script built by onUploadDone and loaded by handler case 3, so the WebView is touched inside
     * handleMessage.
     */
    private String myUrl;
    private int err_code;
    /**
     * Start page from the launching intent's "url" extra. onCreate loads it, and GET_HOME_URL
     * hands it to page script.
     */
    private String homeUrl;
    SMApp app;
    /**
     * Created on the first ASYWEBVIEW message and reused afterwards, so its title, text and OK
     * action are set only once.
     */
    private InteractiveDialog askForCloseWebviewDialog;
    private static final String PHOTO_FILE_NAME = "temp_photo.jpg";


    private boolean isfirstAdd = true;

    private int index = 0;

    /**
     * 初始化定位包信息
     */
    private void initLocation() {
        // The client is bound to this activity's context, and myListener receives each fix.
        // Options must be applied through setLocOption before start for them to take effect.
        locationClient = new LocationClient(this);
        locationClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置高精度模式
        option.setOpenGps(true);
        option.setAddrType("all");
        option.disableCache(true);
        option.setCoorType("");
        option.setIsNeedAddress(true);
        // Asks for a new fix every 5000 ms. MyLocationListener stops the client after the first
        // fix that carries a location description.
        option.setScanSpan(5000);
        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIsNeedLocationDescribe(true);// 是否显示地址信息
        option.setIsNeedLocationPoiList(true);
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        option.setEnableSimulateGps(false);
        locationClient.setLocOption(option);
        locationClient.start();
    }

    /**
     * Routes every activity result by request code. For camera and gallery, a non-null
     * mUploadMessage means a page file input started the pick, so the file URI goes back to the
     * WebView; otherwise uploadpic started it, and the picture is cropped, compressed or uploaded
     * directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 总方法 在回调里方法里判断请求码 requestCode 各式
        if (requestCode == REQ_CAMERA) { // 如果是相机处理请求
            // mUploadMessage is set by openFileChooser. In that case the photo is answered to the
            // page and never uploaded from here.
            if (null != mUploadMessage) {
                Uri result = null;
                if (mUploadMessage != null && resultCode == RESULT_OK) {
                    // afterOpenCamera writes a compressed copy to a new imageNewPaths file. When
                    // that copy does not exist, the page gets the raw camera file through
                    // cameraUri instead.
                    afterOpenCamera();
                    // 把文件转化为Android系统能识别的文件地址
                    File file = new File(imageNewPaths);
                    if (file.exists()) {
                        result = Uri.fromFile(file);
                    } else {
                        result = cameraUri;
                    }
                    // A ValueCallback must be answered once. Clearing it afterwards stops a later
                    // result from reaching a callback the WebView has already dropped.
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                } else {
                    // On cancel the page is answered with null, which lets its file input open
                    // again. The early return skips super.onActivityResult for this case only.
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                    return;
                }
            } else if (resultCode == RESULT_OK) {
                // With cropping on, the raw photo goes to crop, and its result comes back later as
                // PHOTO_REQUEST_CUT rather than being uploaded here.
                if (isCrop) {
                    File file = new File(imagePaths);
                    Uri uri = Uri.fromFile(file);
                    crop(uri);
                } else if (isCompress) {
                    // Named from the current milliseconds, so each compressed copy gets its own
                    // file in PATH.
                    imageNewPaths = PATH + File.separator + System.currentTimeMillis() + ".jpg";
                    FileUtils.compressFile(imagePaths, imageNewPaths);
                    beginUpload(imageNewPaths);
                } else {
                    beginUpload(imagePaths);
                }

            }
        } else if (requestCode == REQ_CHOOSE) { // 如果是选取图册处理请求
            if (mUploadMessage != null) {
                // afterChosePic returns a compressed copy's URI, or null when the user cancelled
                // or the picked item has no readable file path.
                Uri result = resultCode == RESULT_OK ? afterChosePic(data) : null;
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            } else if (resultCode == RESULT_OK) {
                if (isCrop) {
                    Uri uri = afterChosePicForCrop(data);
                    crop(uri);
                } else if (isCompress) {
                    imageNewPaths = PATH + File.separator + System.currentTimeMillis() + ".jpg";
                    String picPath = getPicPath(data);
                    FileUtils.compressFile(picPath, imageNewPaths);
                    beginUpload(imageNewPaths);
                } else {
                    String picPath = getPicPath(data);
                    beginUpload(picPath);
                }

            }
        } else if (requestCode == 100) {// 扫描结束后的回调处理
            // data is null when the scan screen returns without a result, and then the page gets
            // no callback. The callback name travels inside the ScanModel extra that handler case
            // SCAN_HANDLER attached.
            if (data != null) {
                String resultData = data.getStringExtra("str");
                ScanModel model = (ScanModel) data.getSerializableExtra("model");
                // JSONObject.quote escapes the scanned text for script, e.g. ab"c becomes "ab\"c",
                // so quotes in a code cannot end the string early.
                mWebView.loadUrl("javascript:" + model.getCallBack() + "(" + JSONObject.quote(String.valueOf(resultData)) + ")");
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
        // Called after every branch except the camera cancel path above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 上传图片
    private void beginUpload(String filePath) {
        // Shows a progress dialog that onUploadDone hides. The file goes to loadImgUrl under the
        // form field "file" with no extra parameters.
        showProgressDialog("", true);
        if (uploadUtil == null)
            uploadUtil = UploadUtil.getInstance();
        // UploadUtil is shared through getInstance, so the listener is set again on every upload
        // to make sure results come back to this activity.
        uploadUtil.setOnUploadProcessListener(this);
        Map<String, String> params = new HashMap<String, String>();
        uploadUtil.uploadFile(filePath, "file", loadImgUrl, params);
    }

    /**
     * Chooser for page file inputs started by openFileChooser. It cannot be cancelled by back or
     * outside taps, so one of the three buttons must run and answer mUploadMessage.
     */
    public void selectImage() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.selectimg);
        window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(R.style.mystyle);
        window.setGravity(Gravity.BOTTOM);
        LinearLayout paizhao = (LinearLayout) window.findViewById(R.id.paizhao);
        LinearLayout xiangce = (LinearLayout) window.findViewById(R.id.xiangce);
        LinearLayout quxiao = (LinearLayout) window.findViewById(R.id.quxiao);
        paizhao.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                openCamera();
            }
        });

        xiangce.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                chosePic();
            }
        });

        quxiao.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                // Cancel answers the page with null so its file input is released.
                mUploadMessage.onReceiveValue(null);
                mUploadMessage = null;
            }
        });
    }

    // 打开相机
    private void openCamera() {
        // EXTRA_OUTPUT makes the camera app save the full photo to imagePaths. The same URI is
        // kept in cameraUri as a fallback for the page path.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        imagePaths = PATH + File.separator + System.currentTimeMillis() + ".jpg";
        File vFile = new File(imagePaths);
        // Creates the folder when the target is new and deletes a leftover file with the same
        // name, so the camera never finds an old photo there.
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
        startActivityForResult(intent, REQ_CAMERA); // 若返回去 进入onActivityResult()方法
    }

    //检查手机有没有SD卡
    public final boolean checkSDcard() {
        // Returns false and shows a toast when external storage is not in the mounted state, and
        // true otherwise.
        boolean flag = true;
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            flag = false;
            Toast.makeText(SonWebViewActivityB.this, "请插入手机存储卡再使用本功能", Toast.LENGTH_SHORT).show();
        }
        return flag;
    }

    /**
     * Compresses the photo at imagePaths into a new file in PATH. onActivityResult then checks
     * whether that copy exists before using it.
     */
    private void afterOpenCamera() {
        imageNewPaths = PATH + File.separator + System.currentTimeMillis() + ".jpg";
        File f = new File(imagePaths);
        FileUtils.compressFile(f.getPath(), imageNewPaths);
    }

    private void chosePic() {
        Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT); // 显示手机内存的所有图片文件夹 所有图片

        innerIntent.setAction(Intent.ACTION_PICK);

        innerIntent.setType("image/*");

        startActivityForResult(innerIntent, REQ_CHOOSE);
    }

    /**
     * Resolves the picked URI to a file path through the MediaStore DATA column, then compresses
     * it into imageNewPaths and returns that file's URI. A null cursor, as for file URIs, falls
     * back to the URI's own path. An empty path shows a toast and returns null.
     */
    private Uri afterChosePic(Intent data) {
        Uri resultUri = null;
        imageNewPaths = PATH + File.separator + System.currentTimeMillis() + ".jpg";

        Uri originalUri = data.getData(); // 获得图片的uri 原始路径
        String[] proj = {
                MediaStore.Images.Media.DATA
        };
        // 好像是android多媒体数据库的封装接口,具体的看Android文档
        Cursor cursor = getContentResolver().query(originalUri, proj, null, null, null);

        String path = null;

        if (cursor == null) {
            path = originalUri.getPath();
        } else {
            // 按我个人理解 这个是获得用户选择的图片的索引值
            cursor.moveToFirst();
            // 最后根据索引值获取图片路径
            int column_index = cursor.getColumnIndex(proj[0]);
            path = cursor.getString(column_index); // 图片在的路径
            cursor.close();
        }

        if (TextUtils.isEmpty(path)) {
            Toast.makeText(SonWebViewActivityB.this, "您选择的图片不存在！", Toast.LENGTH_SHORT).show();
        } else {
            File newFile = FileUtils.compressFile(path, imageNewPaths);
            resultUri = Uri.fromFile(newFile);

        }
        return resultUri;
    }

    /**
     * Same path lookup as afterChosePic, but it returns the original file's URI uncompressed
     * because the crop activity makes its own output file.
     */
    private Uri afterChosePicForCrop(Intent data) {
        Uri resultUri = null;

        Uri originalUri = data.getData(); // 获得图片的uri 原始路径
        String[] proj = {
                MediaStore.Images.Media.DATA
        };
        // 好像是android多媒体数据库的封装接口,具体的看Android文档
        Cursor cursor = getContentResolver().query(originalUri, proj, null, null, null);

        String path = null;

        if (cursor == null) {
            path = originalUri.getPath();
        } else {
            // 按我个人理解 这个是获得用户选择的图片的索引值
            cursor.moveToFirst();
            // 最后根据索引值获取图片路径
            int column_index = cursor.getColumnIndex(proj[0]);
            path = cursor.getString(column_index); // 图片在的路径
            cursor.close();
        }

        if (TextUtils.isEmpty(path)) {
            Toast.makeText(SonWebViewActivityB.this, "您选择的图片不存在！", Toast.LENGTH_SHORT).show();
        } else {
            File newFile = new File(path);
            resultUri = Uri.fromFile(newFile);

        }
        return resultUri;
    }

    /**
     * Same path lookup again, returning the raw path, or null after a toast when no path can be
     * found.
     */
    private String getPicPath(Intent data) {
        String path = null;
        Uri originalUri = data.getData(); // 获得图片的uri 原始路径
        String[] proj = {
                MediaStore.Images.Media.DATA
        };
        // 好像是android多媒体数据库的封装接口,具体的看Android文档
        Cursor cursor = getContentResolver().query(originalUri, proj, null, null, null);

        String path2 = null;

        if (cursor == null) {
            path2 = originalUri.getPath();
        } else {
            // 按我个人理解 这个是获得用户选择的图片的索引值
            cursor.moveToFirst();
            // 最后根据索引值获取图片路径
            int column_index = cursor.getColumnIndex(proj[0]);
            path2 = cursor.getString(column_index); // 图片在的路径
            cursor.close();
        }

        if (TextUtils.isEmpty(path2)) {
            Toast.makeText(SonWebViewActivityB.this, "您选择的图片不存在！", Toast.LENGTH_SHORT).show();
        } else {
            return path2;
        }
        return path;
    }

    /**
     * 从配置文件读取请求url
     */
    private String getUrl() {
        // Reads the "url" entry from url.properties at the classpath root and returns it trimmed.
        String url;
        Properties prop = new Properties();
        InputStream in = SonWebViewActivityB.class.getResourceAsStream("/url.properties");
        try {
            prop.load(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        url = prop.getProperty("url").trim();
        return url;
    }

    /**
     * 获取是否显示标题头
     */
    private String getNav() {
        // Defaults to "0". A missing resource or a missing key makes load or trim throw, and the
        // catch keeps that default, so onCreate then leaves the nav bar hidden.
        String url = "0";
        Properties prop = new Properties();
        InputStream in = SonWebViewActivityB.class.getResourceAsStream("/url.properties");
        try {
            prop.load(in);
            in.close();
            url = prop.getProperty("isNavVisible").trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Back steps one page back in the WebView history while any remains. On the first page it
     * destroys the WebView and finishes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBackOrForward(-1);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView != null) {
                mWebView.destroy();
            }
            finish();
        }
        // Other keys, and back after finish, fall through to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends the destination to UrlUtil.locationChange to convert its coordinates, then opens the
     * map app chosen by mapType: 1 for one route app, 2 for the other. cancelAll(TAG) drops a
     * conversion still in flight, so only the latest tap opens a map.
     */
    public void getGpsLocation(final double lat, final double lng, final int mapType) {
        SMApp.getHttpQueue().cancelAll(TAG);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, UrlUtil.locationChange(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                callBack(response, mapType);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error(mapType);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("Device-Id", SMApp.deviceUuid);
                map.put("app_type", "2");
                map.put("baidu_lng", lng + "");
                map.put("baidu_lat", lat + "");
                return map;
            }
        };
        stringRequest.setTag(TAG);
        SMApp.getHttpQueue().add(stringRequest);
    }

    /**
     * A reply counts only with errorCode 0 and errorMsg "success". Anything else, including a body
     * that parses to null, goes to error(), which launches the same app with the unconverted
     * coordinates.
     */
    private void callBack(String response, int mapType) {
        LocateChangeContentModel changeContentModel = SMApp.gson.fromJson(response, LocateChangeContentModel.class);
        if (changeContentModel != null && changeContentModel.getErrorCode() == 0 && changeContentModel.getErrorMsg().equals("success")) {
            LocateChangeResultModel resultModel = changeContentModel.getResult();
            String newLat = resultModel.getLat();
            String newLng = resultModel.getLng();
            // mapType 1 opens a route screen that takes only the destination. Any other value
            // builds a route plan starting from the last fix in SMApp.gLat/gLng.
            if (mapType == 1) {
                try {
                    Intent intent = Intent.getIntent("androidamap://route?sourceApplication=softname&dlat=" + newLat + "&dlon=" + newLng + "&dname=目的地&dev=0&m=0&t=2");
                    startActivity(intent); // 启动调用
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    Intent intent = Intent
                            .getIntent("qqmap://map/routeplan?type=drive&from=我的位置&fromcoord=" + SMApp.gLat + "," + SMApp.gLng + "&to=目的地&tocoord=" + newLat + "," + newLng);
                    startActivity(intent); // 启动调用
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        } else {
            error(mapType);
        }
    }

    /**
     * Fallback used on a failed or rejected conversion. It builds the same two launch URIs as
     * callBack, but from the raw cLat/cLng set by navigation or the caller.
     */
    private void error(int mapType) {
        if (mapType == 1) {
            try {
                Intent intent = Intent.getIntent("androidamap://route?sourceApplication=softname&dlat=" + cLat + "&dlon=" + cLng + "&dname=目的地&dev=0&m=0&t=2");
                startActivity(intent); // 启动调用
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        } else {
            try {
                Intent intent = Intent.getIntent("qqmap://map/routeplan?type=drive&from=我的位置&fromcoord=" + SMApp.gLat + "," + SMApp.gLng + "&to=目的地&tocoord=" + cLat + "," + cLng);
                startActivity(intent); // 启动调用
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * EventBus calls this on the main thread for each UploadCompleteEvent, and it starts the alert
     * sound.
     */
    public void onEventMainThread(UploadCompleteEvent msg) {
        playMp3();
    }

    /**
     * Playback setup runs on a new thread and only when there is no player or the current one is
     * not playing. An idle player is released and replaced, so start always follows prepare on a
     * fresh instance.
     */
    private void playMp3() {
        new Thread(new Runnable() {
            // Both creation branches below set this, so the new player is always prepared before
            // start.
            boolean createState;

            @Override
            public void run() {
                // 创建MediaPlayer
                if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                    if (mediaPlayer == null) {
                        mediaPlayer = createLocalMp3();
                        createState = true;
                    } else {
                        mediaPlayer.release();
                        mediaPlayer = null;
                        mediaPlayer = createLocalMp3();
                        createState = true;
                    }
                    // 播放完成后按设置的次数重复播放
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
                            // Returning false tells MediaPlayer the error was not handled, so it
                            // then calls the completion listener above, which restarts or releases
                            // the player.
                            return false;
                        }
                    });
                    try {
                        if (createState) {// 解决再次点击播放时，播放器状态跟不上的问题
                            mediaPlayer.prepare();
                        }
                        mediaPlayer.start();
                        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        long[] pattern = {
                                // 间隔时间、震动时间，间隔时间、震动时间，...
                                // 精确到ms，手机会根据硬件条件做尽量最接近指定时间的动作
                                };
                        vibrator.vibrate(pattern, -1); // 第二个参数：
                        // 0代表让该vibratre一直震动起来( n表示从下标为n的震动参数开始循环震动 )；
                        // -1代表震动一次即停止
                        if (setUpTimes == 0) {
                            mediaPlayer.setLooping(true);
                        }
                    } catch (IllegalStateException e1) {
                        e1.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Plays the file that the download service saves under /update on external storage, the same
     * path VOICETIP_HANDLER checks. Returns null when the data source cannot be set.
     */
    public MediaPlayer createLocalMp3() {
        MediaPlayer player = new MediaPlayer();
        String path = Environment.getExternalStorageDirectory() + "/update/four.mp3";
        try {
            player.setDataSource(path);
        } catch (Exception e) {
            e.printStackTrace();
            player = null;
        }
        return player;
    }

    /**
     * 开启服务下载mp3文件
     */
    private void startDownMp3File(String url) {
        // Hands the sound URL to DownLoadIntentService under the "loadUrl" extra; the download
        // runs in that service, not in this activity.
        Intent updateIntent = new Intent(this, DownLoadIntentService.class);
        updateIntent.putExtra("loadUrl", url);
        startService(updateIntent);
    }

    /**
     * Fills the chooser with one row per installed map app, with types 1, 2 and 3 for the three
     * checked packages. With none installed it only shows a toast and builds no popup.
     */
    @SuppressWarnings("deprecation")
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
            // 0 is the value of Toast.LENGTH_SHORT.
            Toast.makeText(this, "你还未安装地图组件！", 0).show();
        } else {
            popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
            popupWindow.setFocusable(true);// 点击取消消失
            popupWindow.setOutsideTouchable(true);
            // ARGB color: the high byte sets a partly transparent dark backdrop behind the rows.
            ColorDrawable dw = new ColorDrawable(0xb0000000);// 背景颜色
            popupWindow.setBackgroundDrawable(dw);
            popupWindow.setAnimationStyle(R.style.AnimBottom);
            // 居中显示
            popupWindow.showAtLocation(top_backs, Gravity.CENTER, 0, 0);
            // On finger lift outside the bounds of R.id.li, i.e. on the dimmed backdrop, the popup
            // closes. Returning true consumes every touch on the backdrop.
            contentView.setOnTouchListener(new View.OnTouchListener() {
                @Override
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

    /**
     * Assumes chooseNavMap has created popupWindow, which holds because only its touch listener
     * calls this.
     */
    private void dismissPopup() {
        popupWindow.dismiss();
    }

    /**
     * Builds one chooser row. Type 1 starts a map app directly with cLat/cLng, while types 2 and 3
     * first convert the point through getGpsLocation with mapType 1 and 2. Each click checks the
     * package again, since it may have been removed while the popup was open.
     */
    @SuppressLint("NewApi")
    private View getMapChoiceView(int iconRes, String name, final int type) {
        View v = inflater.inflate(R.layout.choosemap, null);
        TextView mapName = (TextView) v.findViewById(R.id.name);
        mapName.setText(name);
        ImageView mapIcon = (ImageView) v.findViewById(R.id.mapIcon);
        mapIcon.setBackground(getResources().getDrawable(iconRes));
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                popupWindow.dismiss();
                if (type == 1) {
                    try {
                        if (SMApp.isInstallByread("com.baidu.BaiduMap")) {
                            Intent intent = Intent.getIntent("intent://map/direction?destination=latlng:" + cLat + "," + cLng + "|name:目的地&"
                                    + "mode=driving&"
                                    + "src=示例应用|o2o管理系统#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
                            startActivity(intent); // 启动调用
                        }
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                } else if (type == 2) {
                    if (SMApp.isInstallByread("com.autonavi.minimap")) {
                        // The progress dialog stays up during the conversion request; onPause
                        // hides it once the map app covers this activity.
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

    /**
     * Hides any progress dialog before the activity goes to the background, e.g. the "opening map"
     * one when a map app starts.
     */
    @Override
    public void onPause() {
        // 关闭ProgressDialog
        hideProgressDialog();
        super.onPause();
    }

    /**
     * 清除WebView缓存
     */
    private void clearWebViewCache() {
        // Errors from deleteDatabase are only logged, so the folder cleanup below still runs.
        try {
            this.deleteDatabase("");
            this.deleteDatabase("");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // WebView 缓存文件
        File appCacheDir = new File(getFilesDir().getAbsolutePath() + APP_CACHE_DIRNAME);

        File webviewCacheDir = new File(getCacheDir().getAbsolutePath() + "");
        // 删除webview 缓存目录
        if (webviewCacheDir.exists()) {
            // deleteFile removes the folder itself as well as its contents.
            deleteFile(webviewCacheDir);
        }
        // 删除webview 缓存 缓存目录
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
        // Depth-first delete: children go first, so each folder is empty when its own delete runs
        // at the end.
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
     * Label kept between calls by getCurrentNetType.
     */
    private String wifiType = "";

    /**
     * 判断网络类型
     */
    public String getCurrentNetType(Context context) {
        // Stores "null" when there is no active network and "wifi" for Wi-Fi; the listed mobile
        // subtypes store their own labels. Because wifiType is a field, a network that matches no
        // branch returns the label stored by the previous call.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            wifiType = "null";
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            wifiType = "wifi";
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            int subType = info.getSubtype();
            if (subType == TelephonyManager.NETWORK_TYPE_CDMA || subType == TelephonyManager.NETWORK_TYPE_GPRS || subType == TelephonyManager.NETWORK_TYPE_EDGE) {
                wifiType = "";
            } else if (subType == TelephonyManager.NETWORK_TYPE_UMTS || subType == TelephonyManager.NETWORK_TYPE_HSDPA || subType == TelephonyManager.NETWORK_TYPE_EVDO_A
                    || subType == TelephonyManager.NETWORK_TYPE_EVDO_0 || subType == TelephonyManager.NETWORK_TYPE_EVDO_B) {
                wifiType = "";
            } else if (subType == TelephonyManager.NETWORK_TYPE_LTE) {// LTE是3g到4g的一个过渡，称为准4g
                wifiType = "";
            }
        }
        return wifiType;
    }

    /**
     * Pending handler messages are removed so queued bridge work does not reach the destroyed
     * WebView. The EventBus registration made in onCreate is undone here. The service is unbound
     * only when aidlUtils exists, which happens once the printer service has connected.
     */
    @Override
    public void onDestroy() {
        if (mWebView != null) {
            mWebView.destroy();
        }
        handler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);

        if (aidlUtils != null) {
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    /**
     * Back steps one page back in history without closing the activity. Refresh reloads reloadUrl
     * only while the network is up and a failed URL is known; otherwise it shows a toast.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_backs:
                if (mWebView != null) {
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    }
                }
                break;
            case R.id.btn_refresh:
                if (SMApp.isNetworkConnected()) {
                    if (TextUtils.isEmpty(reloadUrl)) {
                        Toast("");
                    } else if (mWebView != null) {
                        mWebView.loadUrl(reloadUrl);
                    }
                } else {
                    Toast("");
                }

                break;
            default:
                break;
        }
    }

    /**
     * Order matters: the layout must be set before findViewById, the bridge must be added before
     * the first load, and li_no_data must be found before loadUrl so the client callbacks can use
     * it. The page URL comes from the intent's "url" extra.
     */
    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        EventBus.getDefault().register(this);

        ActionBar actionBar = getActionBar();

        app = (SMApp) getApplication();

        if (actionBar != null) {
            actionBar.hide();
            actionBar.setDisplayShowCustomEnabled(false);
        }
        PATH = Environment.getExternalStorageDirectory().getPath() + "/cloudpackage/temp";
        File file = new File(PATH);
        file.mkdirs();
        te_title = (TextView) findViewById(R.id.title);
        top_backs = (ImageView) findViewById(R.id.top_backs);
        top_backs.setOnClickListener(this);

        store = new UserStore(this);


        mWebView = new MyWebView(this, true);
        FrameLayout layout = (FrameLayout) findViewById(R.id.container);
        layout.addView(mWebView);

        // Page script reaches this activity as window.pigcmspackapp. onPageFinished also calls
        // showSource through that name.
        mWebView.addJavascriptInterface(this, "pigcmspackapp");
        mWebView.setWebChromeClient(new WebChromeClient() { // 设置webview网页变动回调

                    @Override
                    public void onReceivedIcon(WebView view, Bitmap icon) {
                        super.onReceivedIcon(view, icon);
                    }

                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        index++;
                    }

                    @Override
                    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                        // Grants geolocation to the asking origin without having WebView remember
                        // the choice.
                        callback.invoke(origin, true, false);

                        super.onGeolocationPermissionsShowPrompt(origin, callback);
                    }

                    // These openFileChooser overloads are not part of the public WebChromeClient
                    // API. All three lead to the two-argument one, which keeps the callback for
                    // onActivityResult and opens selectImage.
                    public void openFileChooser(ValueCallback<Uri> uploadCallback) {
                        openFileChooser(uploadCallback, "");
                    }

                    public void openFileChooser(ValueCallback<Uri> uploadCallback, String acceptType) {
                        mUploadMessage = uploadCallback;
                        selectImage();
                    }

                    public void openFileChooser(ValueCallback<Uri> uploadCallback, String acceptType, String capture) {
                        openFileChooser(uploadCallback, acceptType);
                    }

                }

        );

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Offline failures keep failingUrl for the refresh button and show the overlay;
                // online failures only make sure the overlay is hidden.
                boolean isNetWorkConnected = SMApp.isNetworkConnected();
                if (isNetWorkConnected) { // 网络已联接
                    if (li_no_data.getVisibility() != View.GONE) {
                        li_no_data.setVisibility(View.GONE);
                    }
                } else { // 无网络
                    reloadUrl = failingUrl;
                    if (li_no_data.getVisibility() != View.VISIBLE) {
                        li_no_data.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // This returns true on every path, so the WebView never navigates by itself.
                // Online, the URL is loaded here or handed to another app; offline, it is saved in
                // reloadUrl and the overlay is shown.
                boolean isNetWorkConnected = SMApp.isNetworkConnected();
                if (isNetWorkConnected) { // 网络已联接
                    if (li_no_data.getVisibility() != View.GONE) {
                        li_no_data.setVisibility(View.GONE);
                    }
                    if (url == null || url.equals("") || !url.contains("")) {
                        view.loadUrl(url);
                    } else {
                        // Keeps the text after the first colon and strips hyphens, e.g. "x:12-34"
                        // gives "1234".
                        String tel = url.substring(url.indexOf(":") + 1, url.length());
                        if (tel != null && !tel.equals("")) {
                            if (tel.contains("-")) {
                                tel = tel.replaceAll("-", "");
                            }
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("" + tel));
                                // A missing handler app throws here, and the empty catch lets that
                                // tap do nothing.
                                startActivity(intent);
                            } catch (Exception e) {
                            }
                        }
                    }

                } else {
                    reloadUrl = url;
                    if (li_no_data.getVisibility() != View.VISIBLE) {
                        li_no_data.setVisibility(View.VISIBLE);
                    }
                }

                return true;
            }

            /**
             * 网页加载完成时回调
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                // A non-empty page title replaces the text in the top bar; an empty title leaves
                // the previous one.
                super.onPageFinished(view, url);
                String title = view.getTitle();
                if (title != null && !title.equals("")) {
                    te_title.setText(title);
                }

                // Sends the loaded page's HTML to showSource through the bridge, which sets
                // isHasMonitorFunction.
                view.loadUrl("javascript:window.pigcmspackapp.showSource('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            }

            /**
             * 网页开始加载回调
             */
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each new page load hides the offline overlay; onReceivedError shows it again if
                // the load fails offline.
                if (li_no_data.getVisibility() != View.GONE) {
                    li_no_data.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load, so such pages do not render.
                handler.cancel();
            }
        }

        );

        String nav = getNav();
        // The nav bar is shown only when url.properties gives exactly "1"; getNav's default "0"
        // leaves it hidden.
        if (nav != null && !nav.equals("") && nav.equals("1")) {
            RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.nav);
            relativeLayout.setVisibility(View.VISIBLE);
        }
        li_no_data = (RelativeLayout) findViewById(R.id.li_no_data);

        homeUrl = getIntent().getStringExtra("url");

        findViewById(R.id.btn_refresh).setOnClickListener(this);

        mWebView.loadUrl(homeUrl);

    }

    private boolean isHasMonitorFunction = false;
    /**
     * Read by showMsg's button listener: true means pressing the button finishes the activity.
     */
    private boolean mTerminated = false;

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

    // 选择拍照或相册，用于裁剪或上传
    public void selectImageForUpload() {
        // Cancellable chooser used by uploadpic. It sets no ValueCallback, so picks from here take
        // the crop and upload path in onActivityResult, provided no page file input is still
        // waiting.
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(true);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.selectimg);
        window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(R.style.mystyle);
        window.setGravity(Gravity.BOTTOM);
        LinearLayout paizhao = (LinearLayout) window.findViewById(R.id.paizhao);
        LinearLayout xiangce = (LinearLayout) window.findViewById(R.id.xiangce);
        LinearLayout quxiao = (LinearLayout) window.findViewById(R.id.quxiao);
        paizhao.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                openCamera();
            }
        });

        xiangce.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                chosePic();
            }
        });

        quxiao.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Deletes the old crop file first, so a cancelled or failed crop cannot upload an earlier
     * result. The crop app writes to cropImgPath, and the result returns as PHOTO_REQUEST_CUT.
     */
    private void crop(Uri uri) {
        // 裁剪图片意图
        File file = new File(cropImgPath);
        if (file.exists()) {
            file.delete();
        }
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", cropWidth);
        intent.putExtra("aspectY", cropHeight);
        intent.putExtra("outputX", cropWidth);
        intent.putExtra("outputY", cropHeight);
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra("noFaceDetection", true); // no face detection
        // 裁剪完成后
        intent.putExtra("return-data", true);
        // 产生的文件
        Uri cropUri = Uri.fromFile(new File(cropImgPath));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
        startActivityForResult(intent, PHOTO_REQUEST_CUT);
    }

    /**
     * 扫一扫
     *
     * @param type
     * @param title
     * @param desc
     * @param callBack
     */
    @JavascriptInterface
    public void scan(String type, String title, String desc, String callBack) {
        // Posts the request so handler case SCAN_HANDLER can start the scanner with request code
        // 100. onActivityResult then calls the callback stored in this model.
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
     * 显示导航（调用地图）
     *
     * @param lng
     * @param lat
     * @param type
     * @param title
     */
    @JavascriptInterface
    public void navigation_show(double lng, double lat, String type, String title) {
        // Handler case NAVIGATIONSHOW_HANDLER passes this model to WebOpenMapActivity to show the
        // point.
        Message message = new Message();
        PointModel model = new PointModel();
        model.setLat(lat);
        model.setLng(lng);
        model.setTitle(title);
        model.setType(type);
        message.obj = model;
        message.what = NAVIGATIONSHOW_HANDLER;
        handler.sendMessage(message);
    }

    /**
     * 清除Web缓存
     *
     * @param callBack
     */
    @JavascriptInterface
    public void clearcache(String callBack) {
        // The callback is called with no arguments after the cache is cleared, then the handler
        // resets it to null.
        callBackWithOutParameter = callBack;
        handler.sendEmptyMessage(CLEARWEBVIEWCACHE_HANDLER);
    }

    /**
     * 改变主题色
     *
     * @param string
     */
    @JavascriptInterface
    public void changecolor(String string) {
        // Color.parseColor accepts forms like "#RRGGBB" or "#AARRGGBB"; other text throws
        // IllegalArgumentException back into the bridge call. The color is stored in
        // SMApp.mainColor and nothing is redrawn here.
        SMApp.mainColor = Color.parseColor(string);
    }

    /**
     * 导航
     *
     * @param lng
     * @param lat
     * @param type
     */
    @JavascriptInterface
    public void navigation(double lng, double lat, String type) {
        // cLat/cLng set here are also what the map chooser and the error fallback use later. The
        // handler clears navigationType after use, so each call must pass its own type.
        cLat = lat;
        cLng = lng;
        navigationType = type;
        handler.sendEmptyMessage(NAVIGATION_HANDLER);
    }

    /**
     * 获取首页路径
     *
     * @param callBack
     */
    @JavascriptInterface
    public void get_home_url(String callBack) {
        // The handler answers only when both homeUrl and the callback name are non-empty.
        callBackWithOneParameter = callBack;
        handler.sendEmptyMessage(GET_HOME_URL);
    }

    /**
     * 调用短信
     *
     * @param phone
     * @param content
     */
    @JavascriptInterface
    public void sendsms(String phone, String content) {
        // The handler opens the SMS app with the number and text filled in; the user still has to
        // send the message.
        Message message = new Message();
        SmsModel model = new SmsModel();
        model.setContent(content);
        model.setPhone(phone);
        message.obj = model;
        message.what = SENDSMS_HANDLER;
        handler.sendMessage(message);
    }

    /**
     * 获取定位信息
     *
     * @param callBack
     */
    @JavascriptInterface
    public void getlocation(String callBack) {
        // Answered only once a fix has set both SMApp.gLat and gLng to non-zero values; otherwise
        // the callback is dropped without a reply.
        callBackForLocation = callBack;
        handler.sendEmptyMessage(GETLOCATIONHANDLER);
    }

    /**
     * 判断有无网络了，没有则进行网络断开模式
     */
    private void checkNetWork() {
        // Only ever shows the overlay; it never hides it.
        boolean b = SMApp.isNetworkConnected();
        if (!b) {
            li_no_data.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 语音提示
     *
     * @param type
     * @param times
     */
    @JavascriptInterface
    public void voicetip(String type, int times) {
        // playTimes starts at 1 because the first play counts toward times; times 0 means loop
        // until stopped. The sound type is handed to the handler as msg.obj.
        setUpTimes = times;
        playTimes = 1;
        Message message = new Message();
        message.obj = type;
        message.what = VOICETIP_HANDLER;
        handler.sendMessage(message);
    }

    /**
     * 停止语音提示
     */
    @JavascriptInterface
    public void voicetip_stop() {
        // Same message as apppush_close: it broadcasts the stop action and stops the local player.
        handler.sendEmptyMessage(VOICETIPSTOP);
    }

    /**
     * 停止app后台推送提示
     */
    @JavascriptInterface
    public void apppush_close() {
        handler.sendEmptyMessage(VOICETIPSTOP);
    }

    /**
     * 判断应用是否存在
     *
     * @param packName
     * @param callBack
     */
    @JavascriptInterface
    public void judgeappexist(String packName, String callBack) {
        // The callback gets '1' when a package with that name is installed and '0' otherwise.
        IsExitAppModel model = new IsExitAppModel();
        model.setCallBack(callBack);
        model.setName(packName);
        Message message = new Message();
        message.obj = model;
        message.what = JUDGEAPPEXIST;
        handler.sendMessage(message);
    }

    /**
     * 客户显示功能
     *
     * @param content
     * @param imgUrl
     */
    @JavascriptInterface
    public void custom_display_work(String content, String imgUrl) {
        // Ignored unless SMApp.ISCANSHOWCUSTOMERS is set. When imgUrl is non-empty the handler
        // shows only the image, and content is not used.
        if (SMApp.ISCANSHOWCUSTOMERS) {
            DYJModel model = new DYJModel();
            model.setContent(content);
            model.setUrl(imgUrl);
            Message message = new Message();
            message.obj = model;
            message.what = CUSTOMERSHOWIMG;
            handler.sendMessage(message);
        }
    }

    /**
     * 打印功能
     *
     * @param content
     * @param imgUrl
     */
    @JavascriptInterface
    public void printer_work(String content, String imgUrl) {
        // Text prints first and then the image when both are given. A non-empty imgUrl also tells
        // the text builder an image follows.
        DYJModel model = new DYJModel();
        model.setContent(content);
        model.setUrl(imgUrl);
        Message message = new Message();
        message.obj = model;
        message.what = PRINTER_WORK;
        handler.sendMessage(message);
    }

    /**
     * 获取打印机状态
     *
     * @param callBack
     */
    @JavascriptInterface
    public void get_printer(String callBack) {
        // Shares callBackWithOneParameter with get_home_url, getnetwork, get_custom_display and
        // uploadpic, so the latest of these calls owns the name.
        callBackWithOneParameter = callBack;
        handler.sendEmptyMessage(GETPRINTER);
    }

    /**
     * 开始切纸
     */
    @JavascriptInterface
    public void cut_page() {
        handler.sendEmptyMessage(CUT_PAGE);
    }

    /**
     * 开始走纸
     */
    @JavascriptInterface
    public void feed_page() {
        handler.sendEmptyMessage(FEED_PAGE);
    }

    /**
     * 获取客显状态
     *
     * @param callBack
     */
    @JavascriptInterface
    public void get_custom_display(String callBack) {
        callBackWithOneParameter = callBack;
        handler.sendEmptyMessage(GETCUSTOMDISPLAY);
    }

    /**
     * 在app内打开另一个Webview
     *
     * @param url
     */
    @JavascriptInterface
    public void createwebview(String url) {
        // Opens the URL in a new SonWebViewActivityA on top of this one.
        Message message = new Message();
        message.obj = url;
        message.what = OPENEWEBVIEW;
        handler.sendMessage(message);
    }

    /**
     * 获取网络类型
     *
     * @param callBack
     */
    @JavascriptInterface
    public void getnetwork(String callBack) {
        callBackWithOneParameter = callBack;
        handler.sendEmptyMessage(GETNETWORK);
    }

    /**
     * 关闭WebView
     *
     * @param params
     */
    @JavascriptInterface
    public void closewebview(String params) {
        // "1" asks for confirmation first, any other non-empty value closes at once, and null or
        // empty does nothing.
        if (!TextUtils.isEmpty(params)) {
            if (params.equals("1")) {
                handler.sendEmptyMessage(ASYWEBVIEW);
            } else {
                handler.sendEmptyMessage(CLOSEWEBVIEW);
            }
        }
    }

    /**
     * 上传图片
     *
     * @param type
     */
    @JavascriptInterface
    public void uploadpic(String type, int width, int height, String loadUrl, String callBack) {
        // Scales the requested size so the longer side is near 200 px. E.g. 600×400: x = 600/200 =
        // 3, giving 200×133. 150×100: x = 0, raised to 1 to avoid dividing by zero, keeping
        // 150×100. The callback is stored for onUploadDone to use.
        loadImgUrl = loadUrl;
        int x;
        if (height > width) {
            x = height / 200;
        } else {
            x = width / 200;
        }
        if (x == 0) {
            x = 1;
        }
        cropHeight = height / x;
        cropWidth = width / x;
        selectImageForUpload();
        callBackWithOneParameter = callBack;
    }

    /**
     * The server reply is JSON-quoted into a script call and stored in myUrl. Message 3 then loads
     * it inside handleMessage.
     */
    @Override
    public void onUploadDone(int responseCode, String message) {
        hideProgressDialog();
        myUrl = "javascript:" + callBackWithOneParameter + "(" + JSONObject.quote(message) + ")";
        handler.sendEmptyMessage(3);
    }

    /**
     * Progress updates are ignored; only the final onUploadDone is used.
     */
    @Override
    public void onUploadProcess(int uploadSize) {

    }

    @Override
    public void initUpload(int fileSize) {

    }

    /**
     * Forwards a push event to the page's apppush_open function with four JSON-quoted strings, so
     * quotes in the title or message stay inside their arguments.
     */
    public void onEventMainThread(JumpNewPageEvent event) {
        mWebView.loadUrl("javascript:apppush_open(" + JSONObject.quote(event.getTitle()) + "," + JSONObject.quote(event.getMsg()) + ","
                + JSONObject.quote(event.getUrl()) + "," + JSONObject.quote(event.getVoice_second()) + ")");
    }

    /**
     * Created while the activity is constructed on the main thread, so every message posted from
     * bridge threads is handled there. intent and prt are shared by several cases and set again in
     * each one that uses them.
     */
    private Handler handler = new Handler() {
        Intent intent;
        Printer prt;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    hideProgressDialog();
                    break;
                case 2:
                    // Shows the download percentage kept in mProgress.
                    updateProgressContent("" + mProgress + "%)");
                    break;
                case 3:
                    // Loads the upload callback script that onUploadDone built.
                    mWebView.loadUrl(myUrl);
                    if (myUrl != null && !myUrl.equals("") && err_code == 2) {
                        store.putString("url", myUrl);
                        store.commit();
                    }
                    break;
                case SCAN_HANDLER:// 扫一扫
                    ScanModel model = (ScanModel) msg.obj;
                    intent = new Intent(SonWebViewActivityB.this, OpenErWeiMaActivity.class);
                    intent.putExtra("model", model);
                    // Request code 100 is the one onActivityResult treats as a scan result.
                    startActivityForResult(intent, 100);
                    break;
                case NAVIGATIONSHOW_HANDLER:// 展示导航
                    PointModel pointModel = (PointModel) msg.obj;
                    intent = new Intent(SonWebViewActivityB.this, WebOpenMapActivity.class);
                    intent.putExtra("model", pointModel);
                    startActivity(intent);
                    break;
                case CLEARWEBVIEWCACHE_HANDLER:// 清除webView缓存
                    // The cache is cleared before the page is told, and the name is reset so a
                    // repeated message calls back nothing.
                    clearWebViewCache();
                    if (!TextUtils.isEmpty(callBackWithOutParameter)) {
                        mWebView.loadUrl("javascript:" + callBackWithOutParameter + "()");
                    }
                    callBackWithOutParameter = null;
                    break;
                case NAVIGATION_HANDLER:// 导航
                    // A known type opens its map app directly, or through getGpsLocation for the
                    // two apps that get converted coordinates. An empty type lets the user pick
                    // from chooseNavMap.
                    if (!TextUtils.isEmpty(navigationType)) {
                        if (navigationType.equals("baidu")) {
                            if (SMApp.isInstallByread("com.baidu.BaiduMap")) {
                                try {
                                    Intent intent = Intent.getIntent("intent://map/direction?destination=latlng:" + cLat + "," + cLng + "|name:目的地&"
                                            + "mode=driving&"
                                            + "src=示例应用|锁群管理系统#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
                                    startActivity(intent); // 启动调用
                                } catch (URISyntaxException e) {
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        } else if (navigationType.equals("gaode")) {
                            if (SMApp.isInstallByread("com.autonavi.minimap")) {
                                getGpsLocation(cLat, cLng, 1);
                            }
                        } else {
                            if (navigationType.equals("")) {
                                if (SMApp.isInstallByread("com.tencent.map")) {
                                    getGpsLocation(cLat, cLng, 2);
                                }
                            }
                        }
                    } else {// 不存在就自己筛选一下
                        chooseNavMap();
                    }
                    // Reset after every navigation message, so a later one with no new type opens
                    // the chooser.
                    navigationType = null;
                    break;
                case GET_HOME_URL:// 获取首页路径
                    if (!TextUtils.isEmpty(homeUrl)) {
                        if (!TextUtils.isEmpty(callBackWithOneParameter)) {
                            mWebView.loadUrl("javascript:" + callBackWithOneParameter + "('" + homeUrl + "')");
                        }
                    }
                    break;
                case SENDSMS_HANDLER:// 发送短信
                    SmsModel sms = (SmsModel) msg.obj;
                    Uri smsToUri = Uri.parse("smsto:" + sms.getPhone());
                    Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                    intent.putExtra("sms_body", sms.getContent());
                    startActivity(intent);
                    break;
                case GETLOCATIONHANDLER:// 获取定位坐标
                    // A zero latitude or longitude counts as no fix yet. The place name and
                    // coordinates are single-quoted into the call with longitude before latitude.
                    if (SMApp.gLat != 0 && SMApp.gLng != 0) {
                        if (callBackForLocation != null) {
                            mWebView.loadUrl("javascript:" + callBackForLocation + "('" + SMApp.locateName + "','" + SMApp.gLng + "','" + SMApp.gLat + "')");
                        }
                    }
                    callBackForLocation = null;
                    break;
                case VOICETIP_HANDLER:// 语音提示
                    String url = (String) msg.obj;
                    url = "http://sounds.example/SMApp/storestaff/source/new_order.mp3";
                    // The store's "loadUrl" remembers the last sound URL sent for download. A new
                    // URL is downloaded and remembered; the same URL plays the saved file, or
                    // downloads again when the file is gone.
                    if (!TextUtils.isEmpty(url) && !url.equals("tinkle") && !url.equals("order") && !url.equals("msg")) {
                        String loadUrl = store.getString("loadUrl", null);
                        if (!TextUtils.isEmpty(loadUrl) && loadUrl.equals(url)) {
                            String mp3Path = Environment.getExternalStorageDirectory() + "/update/four.mp3";
                            File mp3File = new File(mp3Path);
                            if (!mp3File.exists()) {
                                startDownMp3File(url);
                            } else {
                                playMp3();
                            }
                        } else {
                            startDownMp3File(url);
                            store.putString("loadUrl", url);
                            store.commit();
                        }
                    }
                    break;
                case JUDGEAPPEXIST:
                    IsExitAppModel isExitModel = (IsExitAppModel) msg.obj;
                    if (isExitModel != null) {
                        int judgeResult;
                        // Package lookup goes through SMApp.isInstallByread; the answer is the
                        // number 1 or 0 sent as a quoted string.
                        if (SMApp.isInstallByread(isExitModel.getName())) {
                            judgeResult = 1;
                        } else {
                            judgeResult = 0;
                        }
                        mWebView.loadUrl("javascript:" + isExitModel.getCallBack() + "('" + judgeResult + "')");
                    }
                    break;
                case GETNETWORK:
                    String net = getCurrentNetType(getApplicationContext());
                    String netName = null;
                    // "null" from getCurrentNetType is reported to the page as "break". A label
                    // with no match leaves netName null, and then no callback is made.
                    if (net.equals("null")) {
                        netName = "break";
                    } else if (net.equals("wifi")) {
                        netName = "wifi";
                    } else if (net.equals("")) {
                        netName = "";
                    } else if (net.equals("")) {
                        netName = "";
                    } else if (net.equals("")) {
                        netName = "";
                    }

                    if (netName != null) {
                        mWebView.loadUrl("javascript:" + callBackWithOneParameter + "('" + netName + "')");
                    }
                    break;
                case ASYWEBVIEW:
                    // The dialog is built once with finish() as its OK action; later messages only
                    // show it again.
                    if (askForCloseWebviewDialog == null) {
                        askForCloseWebviewDialog = new InteractiveDialog(SonWebViewActivityB.this);
                        askForCloseWebviewDialog.setTitle("");
                        askForCloseWebviewDialog.setSummary("确定退出吗？");
                        askForCloseWebviewDialog.setOnDialogClickListener(new OnDialogClickListener() {
                            @Override
                            public void onOk() {
                                finish();
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                    }
                    askForCloseWebviewDialog.show();
                    break;
                case CLOSEWEBVIEW:
                    finish();
                    break;
                case OPENEWEBVIEW:
                    Intent intent6 = new Intent(SonWebViewActivityB.this, SonWebViewActivityA.class);
                    intent6.putExtra("url", msg.obj.toString());
                    startActivity(intent6);
                    break;
                case VOICETIPSTOP:
                    // The broadcast stops players outside this activity; the local player is
                    // stopped and released only while it is playing.
                    Intent intent2 = new Intent();
                    intent2.setAction(Constant.broadCast_CloseMp3);
                    sendBroadcast(intent2);
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                    break;
                case CUSTOMERSHOWIMG:// 客显功能
                    // A non-empty URL takes the image path and ignores the text; otherwise the
                    // text goes to the display line by line.
                    DYJModel dyjModel = (DYJModel) msg.obj;
                    if (!TextUtils.isEmpty(dyjModel.getUrl())) {
                        // 图片加
                        displayImage(dyjModel.getUrl());
                    } else {
                        showCustomerContent(dyjModel.getContent());
                    }
                    break;
                case GETPRINTER:// 获取打印机状态
                    // Each device model answers the callback. The third model also binds the
                    // device service, and its connection later creates aidlUtils, which
                    // printerN910 and printerImageN910 need.
                    if (!TextUtils.isEmpty(callBackWithOneParameter)) {
                        if (SMApp.phoneModel.equals("")) {
                            mWebView.loadUrl("javascript:" + callBackWithOneParameter + "");
                        } else if (SMApp.phoneModel.equals("")) {
                            mWebView.loadUrl("javascript:" + callBackWithOneParameter + "");
                        } else if (SMApp.phoneModel.equals("")) {
                            mWebView.loadUrl("javascript:" + callBackWithOneParameter + "");
                            bindService(new Intent("nld_cloudpos_device_service"), serviceConnection, Context.BIND_AUTO_CREATE);
                        }
                    }
                    break;
                case GETCUSTOMDISPLAY:// 获客显状态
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
                case PRINTER_WORK:// 打印功能
                    DYJModel printModel = (DYJModel) msg.obj;
                    // Text prints only when non-empty. imgShow tells the page builders an image
                    // follows, which changes the trailing feed.
                    if (!TextUtils.isEmpty(printModel.getContent())) {
                        boolean imgShow = false;
                        if (!TextUtils.isEmpty(printModel.getUrl())) {
                            imgShow = true;
                        }
                        if (SMApp.phoneModel.equals("")) {
                            printer(printModel.getContent(), imgShow);
                        } else if (SMApp.phoneModel.equals("")) {
                            printerVN(printModel.getContent(), imgShow);
                        } else if (SMApp.phoneModel.equals("")) {
                            printerN910(printModel.getContent(), imgShow);
                        }
                    }
                    // The image step runs whether or not text was printed, for the same device
                    // model.
                    if (!TextUtils.isEmpty(printModel.getUrl())) {// 此为图片
                        if (SMApp.phoneModel.equals("")) {
                            printerImage(printModel.getUrl());
                        } else if (SMApp.phoneModel.equals("")) {
                            printerImageVN(printModel.getUrl());
                        } else if (SMApp.phoneModel.equals("")) {
                            printerImageN910(printModel.getUrl());
                        }
                    }
                    break;
                case CUT_PAGE:// 打印机切纸
                    // prt is reset first so the finally block closes only a printer opened in this
                    // case, never one left from an earlier message.
                    prt = null;
                    try {
                        prt = Printer.newInstance();
                        prt.getOutputStream().write(new byte[]{});
                    } catch (Throwable t) {
                        t.printStackTrace();
                    } finally {
                        if (prt != null) {
                            prt.close();
                        }
                    }
                    break;
                case FEED_PAGE:
                    prt = null;
                    try {
                        prt = Printer.newInstance();
                        prt.getOutputStream().write("\n".getBytes());
                    } catch (Throwable t) {
                        t.printStackTrace();
                    } finally {
                        if (prt != null) {
                            prt.close();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 打印机图片打印
     *
     * @param url
     */
    private void printerImage(String url) {
        // Loads the image with Glide and shrinks it by repeated scaling while it is more than 5 px
        // wider than 200. E.g. 1000 px scales by 0.2 to 200 and stops; 204 px is not scaled. It
        // then prints centred, feeds six lines and cuts, and the finally block closes the printer.
        Glide.with(this).load(url).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                int w = resource.getWidth();
                int h = resource.getHeight();
                Bitmap bmp = null;
                while (w - 5 > 200) {// 图片压缩到 200px
                    float f = Utils.divide(200.0, w);
                    Matrix matrix = new Matrix();
                    matrix.setScale(f, f);
                    if (bmp != null) {
                        bmp = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
                    } else {
                        bmp = Bitmap.createBitmap(resource, 0, 0, w, h, matrix, true);
                    }
                    w = bmp.getWidth();
                    h = bmp.getHeight();
                }
                if (bmp == null) { // 图片本身不超过打印宽度时直接使用原图
                    bmp = resource;
                }
                EscposPrinter prt = null;
                try {
                    prt = new EscposPrinter();
                    prt.init();
                    prt.selectAlignment(EscposPrinter.ALIGNMENT.CENTER);
                    prt.printImage(bmp);
                    prt.feedLine(6); // 消费走纸
                    prt.cutPaper();
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    if (prt != null) {
                        prt.close();
                    }
                }
            }
        });
    }

    /**
     * 打印机文字打印
     *
     * @param content
     */
    private void printer(String content, boolean imgShow) {
        // Readiness is checked both before and after writing; a failed check shows a dialog and
        // returns, while the finally block still closes the printer.
        List<byte[]> ctData = getSamplePage(content, imgShow);

        Printer prt = null;
        try {
            prt = Printer.newInstance();
            if (!prt.ready()) {
                showMsg("", "打印机未准备就绪!", false);
                return;
            }
            for (int i = 0; i < ctData.size(); i++) {// 把每个字节数组循环发给打印机
                prt.getOutputStream().write(ctData.get(i));
            }
            if (!prt.ready()) {
                showMsg("", "打印机未准备就绪!", false);
                return;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            Toast.makeText(SonWebViewActivityB.this, "" + t.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            if (prt != null) {
                prt.close();
            }
        }
    }

    /**
     * Builds the print job as a list of byte chunks: a leading chunk, then each split piece of
     * content followed by a newline, then a trailing feed. With an image coming, only two newlines
     * end the text; without one, six newlines and a final chunk are added.
     */
    public static List<byte[]> getSamplePage(String content, boolean isImgAdd) {
        String[] contentList = content.split("");
        List<String> contentNewlist = new ArrayList<String>();
        List<byte[]> data = new ArrayList<byte[]>();
        data.add(new byte[]{});
        try {
            for (int i = 0; i < contentList.length; i++) {
                data.add(contentList[i].getBytes(""));
                data.add("\n".getBytes());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (isImgAdd) {// 有图片时做不用切纸的处理
            data.add("\n\n".getBytes());
        } else {
            data.add("\n\n\n\n\n\n".getBytes());
            data.add(new byte[]{});
        }
        return data;
    }

    /**
     * 客显show内容
     *
     * @param content
     */
    private void showCustomerContent(String content) {
        // Empty content just clears the display. Otherwise the display is cleared and split pieces
        // 0 to 3 are written to rows 0 to 3 at column 0. Any error is logged, and the display is
        // closed in finally.
        CustomerDisplay dsp = null;
        if (TextUtils.isEmpty(content)) {
            try {
                dsp = CustomerDisplay.newInstance();
                dsp.clear();
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                if (dsp != null) {
                    dsp.close();
                }
            }
        } else {
            String[] contentList = content.split("");
            int dataLength = contentList.length;
            try {
                dsp = CustomerDisplay.newInstance();
                dsp.clear();
                for (int i = 0; i < 4; i++) {
                    dsp.setCursorPos(i, 0);
                    dsp.write(contentList[i]);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                if (dsp != null) {
                    dsp.close();
                }
            }
        }
    }

    /**
     * 客显加图片
     *
     * @param url
     */
    public void displayImage(String url) {
        //先转换成bitmap
        Glide.with(this).load(url).asBitmap().into(new SimpleTarget<Bitmap>() {
            // Shrinks the image until it is at most 150 px wide (e.g. 600 px scales by 0.25 to
            // 150), packs it with bitmapToBytes and sends it to the customer display, closing the
            // display in finally.
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                int w = resource.getWidth();
                int h = resource.getHeight();
                Bitmap bmp = null;
                while (w > 150) {// 图片压缩到 150px
                    float f = Utils.divide(150.0, w);
                    Matrix matrix = new Matrix();
                    matrix.setScale(f, f);
                    if (bmp != null) {
                        bmp = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
                    } else {
                        bmp = Bitmap.createBitmap(resource, 0, 0, w, h, matrix, true);
                    }
                    w = bmp.getWidth();
                    h = bmp.getHeight();
                }
                // 图片本身不超过150px时直接使用原图
                if (bmp == null) {
                    bmp = resource;
                }
                byte[] data = bitmapToBytes(bmp);
                CustomerDisplay dsp = null;
                try {
                    dsp = CustomerDisplay.newInstance();
                    dsp.displayImage(data);
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    if (dsp != null) {
                        dsp.close();
                    }
                }
            }
        });

    }

    /*** 将图片转换成字节流*/
    private byte[] bitmapToBytes(Bitmap src) {

        // Centres the image on a 320×240 canvas and packs it at one bit per pixel, most
        // significant bit first, with 40 bytes per row, 9600 bytes in all. Only pixels exactly
        // equal to Color.BLACK set a bit; e.g. x=10, y=2 sets 0x20 in byte 81. A source larger
        // than the canvas gets a negative offset and is clipped.
        int w = src.getWidth(), h = src.getHeight();
        int OFFSETX = (320 - w) / 2;
        int OFFSETY = (240 - h) / 2;

        Bitmap bmp = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint();

        Rect srcRect = new Rect(0, 0, w, h);
        Rect dstRect = new Rect(OFFSETX, OFFSETY, OFFSETX + w, OFFSETY + h);

        c.drawBitmap(src, srcRect, dstRect, p);

        byte[] buffer = new byte[320 * 240 / 8];
        for (int y = 0; y < 240; y++)
            for (int x = 0; x < 320; x++) {
                if (bmp.getPixel(x, y) == Color.BLACK) {
                    int bit = 0x80 >> (x % 8);
                    buffer[y * 40 + x / 8] |= bit;
                }
            }

        return buffer;
    }

    /**
     * The close flag is kept in mTerminated so the button listener can read it when the dialog is
     * dismissed.
     */
    private void showMsg(String title, String msg, boolean closeActivity) {
        mTerminated = closeActivity;
        DialogInterface.OnClickListener c = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mTerminated) {
                    SonWebViewActivityB.this.finish();
                }
            }
        };

        new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setPositiveButton("", c).show();
    }

    /**
     * AIDL打印机图片打印
     *
     * @param url
     */
    private void printerImageVN(String url) {
        // Same downscaling as printerImage but toward 300 px, then prints through AidlUtil only
        // when app.isAidl() reports the service is in use.
        Glide.with(this).load(url).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                int w = resource.getWidth();
                int h = resource.getHeight();
                Bitmap bmp = null;
                while (w - 5 > 300) {// 图片压缩到 300px
                    float f = Utils.divide(300.0, w);
                    Matrix matrix = new Matrix();
                    matrix.setScale(f, f);
                    if (bmp != null) {
                        bmp = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
                    } else {
                        bmp = Bitmap.createBitmap(resource, 0, 0, w, h, matrix, true);
                    }
                    w = bmp.getWidth();
                    h = bmp.getHeight();
                }
                if (bmp == null) { // 图片本身不超过打印宽度时直接使用原图
                    bmp = resource;
                }
                if (app.isAidl()) {
                    AidlUtil.getInstance().printBitmap(bmp);
                }

            }

        });
    }

    /**
     * AIDL打印机文字打印
     *
     * @param content
     */
    private void printerVN(String content, boolean imgShow) {
        // Sends each chunk from getSamplePageVN in order through sendData; errors are logged and
        // nothing else is printed.
        try {
            if (app.isAidl()) {
                List<byte[]> ctData = getSamplePageVN(content, imgShow);
                for (byte[] rv : ctData) {
                    sendData(rv);
                }
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    /**
     * Same chunk layout as getSamplePage but without the trailing feed.
     */
    public static List<byte[]> getSamplePageVN(String content, boolean isImgAdd) {
        String[] contentList = content.split("");
        List<String> contentNewlist = new ArrayList<String>();
        List<byte[]> data = new ArrayList<byte[]>();
        data.add(new byte[]{});
        try {
            for (int i = 0; i < contentList.length; i++) {
                data.add(contentList[i].getBytes(""));
                data.add("\n".getBytes());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Raw bytes reach the printer only when app.isAidl() is true; otherwise they are dropped.
     */
    private void sendData(byte[] bytes) {
        if (app.isAidl()) {
            AidlUtil.getInstance().sendRawData(bytes);
        }
    }

    /**
     * N910打印图片
     *
     * @param url
     */
    private void printerImageN910(String url) {
        // Same 300 px downscaling, then prints through aidlUtils, which is set only after the
        // device service has connected.
        Glide.with(this).load(url).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                int w = resource.getWidth();
                int h = resource.getHeight();
                Bitmap bmp = null;
                while (w - 5 > 300) {// 图片压缩到 300px
                    float f = Utils.divide(300.0, w);
                    Matrix matrix = new Matrix();
                    matrix.setScale(f, f);
                    if (bmp != null) {
                        bmp = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
                    } else {
                        bmp = Bitmap.createBitmap(resource, 0, 0, w, h, matrix, true);
                    }
                    w = bmp.getWidth();
                    h = bmp.getHeight();
                }
                if (bmp == null) { // 图片本身不超过打印宽度时直接使用原图
                    bmp = resource;
                }
                aidlUtils.printerImg(bmp);
            }
        });
    }

    /**
     * N910打印机文字打印模式
     *
     * @param content
     */
    private void printerN910(String content, boolean imgShow) {
        // The text and image flag go to aidlUtils as they are; a RemoteException from the service
        // is only logged.
        try {
            aidlUtils.printer(content, imgShow);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Set up through GETPRINTER. On connect it wraps the binder, creates AidlUtils, opens the
     * printer and reads its state, showing a toast for any non-zero state.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "bind device service");
            aidlDeviceService = AidlDeviceService.Stub.asInterface(service);
            aidlUtils = new AidlUtils(aidlDeviceService);
            try {
                aidlUtils.getPrinter();// 获取打印机对象
                int result = aidlUtils.getPrinterState();// 获取打印机的状态
                if (result != 0) {// 打印机的状态有问题
                    Toast("");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "unbind device service");
            // Only aidlDeviceService is cleared; aidlUtils keeps its reference, so onDestroy will
            // still unbind.
            aidlDeviceService = null;
        }
    };
    /**
     * Binder interface of the device service, set in onServiceConnected and cleared on disconnect.
     */
    private AidlDeviceService aidlDeviceService = null;

    /**
     * 百度地图获取自己的地址
     *
     */
    public class MyLocationListener implements BDLocationListener {

        /**
         * Fixes without a location description are ignored. The first one that has one stops the
         * client and fills SMApp's city, coordinates and place name, which getlocation and the
         * route launch read later.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            String locationString = location.getLocationDescribe();
            if (!TextUtils.isEmpty(locationString)) {
                locationClient.stop();
				/* 定位到当前城市 */
                SMApp.cityName = location.getCity();
                SMApp.gLat = location.getLatitude();
                SMApp.gLng = location.getLongitude();
                SMApp.locateName = locationString.replaceAll("", "").replaceAll("", "");
            }
        }

        @Override
        public void onConnectHotSpotMessage(String arg0, int arg1) {

        }

    }
}
