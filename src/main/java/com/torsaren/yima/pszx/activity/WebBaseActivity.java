/*
 * Template base class whose onCreate sets the layout returned by getContentLayout, looks up
 * re_top, and only then calls initLayout, so subclasses can find their views inside initLayout.
 */
package com.torsaren.yima.pszx.activity;

import android.os.Bundle;
import android.widget.RelativeLayout;

import com.torsaren.yima.pszx.R;
import com.torsaren.yima.pszx.SMApp;

/**
 * 主页面基类：设置布局后交给子类初始化
 */
public abstract class WebBaseActivity extends WebBaseActivityForSwipeBack {
    protected SMApp app;
    protected RelativeLayout re_top;     //  标题栏

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (SMApp) getApplication();
        setContentView(getContentLayout());
        // Stays null when the subclass layout has no view with this id.
        re_top = (RelativeLayout) findViewById(R.id.re_top);
        initLayout();
    }

    public abstract int getContentLayout();

    public abstract void initLayout();
}
