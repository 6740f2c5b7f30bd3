/*
 * Base activity that lazily creates one ProgressDialog and reuses it on every show call, with
 * helpers to update its message, hide it, and show a short toast.
 */
package com.torsaren.yima.pszx.activity;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * 页面基类：进度对话框与提示
 */
public class WebBaseActivityForSwipeBack extends Activity {
    private ProgressDialog progressDialog;

    public void showProgressDialog(String message, boolean cancelable) {
        // Created on the first call only; later calls just change the message and cancelable flag
        // of the same dialog.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
    }

    //  可在任意线程调用
    public void hideProgressDialog() {
        // Does nothing when the dialog was never shown.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void updateProgressContent(String content) {
        if (progressDialog != null) {
            progressDialog.setMessage(content);
        }
    }

    public void Toast(String message) {
        android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT).show();
    }
}
