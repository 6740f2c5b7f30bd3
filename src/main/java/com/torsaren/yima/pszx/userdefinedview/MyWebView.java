/*
 * Builds a WebView that fills its LinearLayout parent and sets it up for the app's pages.
 * JavaScript, DOM storage and geolocation are on, while zoom, scrollbars, over-scroll and saved
 * form data are off. Each constructor stores the context and then calls init, which sets the
 * layout params and then the settings. The user agent keeps its default text and gets
 * comma-separated markers added, among them a child-webview flag and SMApp.deviceUuid.
 */
package com.torsaren.yima.pszx.userdefinedview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.torsaren.yima.pszx.SMApp;

public class MyWebView extends WebView {
    /**
     * Only the (Context, boolean) constructor sets this; the other two leave it false, so their
     * user agent reports childwebview=false.
     */
    private boolean isSonWebView; //是否是子webview
    Context mContext;
    public MyWebView(Context context, boolean isSon) {
        super(context);
        this.mContext=context;
        // Must be assigned before init runs, because initWebviewSettings writes this flag into the
        // user agent.
        this.isSonWebView=isSon;
        init();
    }
    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext=context;
        init();
    }
    public MyWebView(Context context, AttributeSet attrs, int defStyle,boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
        this.mContext=context;
        init();
    }
    private void init() {
        LinearLayout.LayoutParams params  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(params);
        initWebviewSettings();
    }
    private void initWebviewSettings()
    {
        WebSettings settings = this.getSettings();
        // The default user agent is read first so the markers are added to it rather than
        // replacing it.
        String oldua=settings.getUserAgentString();
        settings.setBuiltInZoomControls(false);
        String addStr=",pigcms_pack_app";

        //版本号
        String pack_version="1";
        addStr+=",pack_version="+pack_version;

        // This host is a literal, separate from UrlUtil.ROOT, so changing the server means editing
        // both places.
        addStr+=",app_domain=www.delivery.example";
        //是否子webview标识
        addStr+=",childwebview="+isSonWebView;
        //设备id(uuid)
        addStr+=",device_id="+SMApp.deviceUuid;
        // A trailing comma closes the last marker, so every key=value pair sits between commas,
        // e.g. ",childwebview=true,device_id=<id>,".
        addStr+=",";
        settings.setUserAgentString(oldua+addStr);

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setSaveFormData(false);
        settings.setJavaScriptEnabled(true);
        settings.setSavePassword(false);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setSupportZoom(false);

        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollbarOverlay(false);
        this.setHorizontalScrollBarEnabled(false);

        this.setOverScrollMode(View.OVER_SCROLL_NEVER);
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(false);

        //启用地理定位
        settings.setGeolocationEnabled(true);
    }
}
