/*
 * Shows a PointModel from the "model" extra on a web map page. The title goes into the header and
 * the back button finishes the activity. A MyWebView added to the container loads the map
 * service's marker URL, built from the point's lat, lng and title.
 */
package com.torsaren.yima.pszx.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torsaren.yima.pszx.R;
import com.torsaren.yima.pszx.model.PointModel;
import com.torsaren.yima.pszx.userdefinedview.MyWebView;

/**
 * 在网页地图上显示一个点（百度坐标）及其标题
 */
public class WebOpenMapActivity extends WebBaseActivityForSwipeBack {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        PointModel model = (PointModel) getIntent().getSerializableExtra("model");
        ((TextView) findViewById(R.id.title)).setText(model.getTitle());
        findViewById(R.id.top_backs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        MyWebView webView = new MyWebView(this, true);
        ((FrameLayout) findViewById(R.id.container)).addView(webView);
        // A plain WebViewClient keeps page navigation inside this WebView instead of handing links
        // to an external browser.
        webView.setWebViewClient(new WebViewClient());
        // Encoded once and used as both the title and content parameters, so spaces and non-ASCII
        // characters do not break the query string.
        String title = Uri.encode(model.getTitle());
        // Coordinates are joined in lat,lng order from the doubles. coord_type=bd09ll declares
        // their coordinate system to the service, and src carries the package name.
        webView.loadUrl("https://api.map.baidu.com/marker?location=" + model.getLat() + "," + model.getLng()
                + "&title=" + title + "&content=" + title + "&coord_type=bd09ll&output=html&src=" + getPackageName());
    }
}
