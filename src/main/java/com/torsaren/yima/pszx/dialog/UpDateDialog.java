/*
 * Non-cancelable new-version dialog built from the version name, about text and note. Pressing
 * update switches it into progress mode and calls the listener's positive. After that, the caller
 * feeds download progress through setProgressBar. Pressing cancel dismisses the dialog and calls
 * negative.
 */
package com.torsaren.yima.pszx.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsaren.yima.pszx.R;
import com.torsaren.yima.pszx.api.interfaces;

/**
 * 新版本对话框：版本、更新说明；更新后显示下载进度
 */
public class UpDateDialog extends Dialog implements View.OnClickListener {
    private final ProgressBar progressBar;
    private final TextView progressText;
    private final View updateButton;
    private interfaces.OnAlterListener alterListener;

    public UpDateDialog(Context context, String about, String note, String versionName, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_update);
        // The back key and outside touches cannot close it; only the cancel button or the caller
        // can dismiss it.
        setCancelable(false);
        ((TextView) findViewById(R.id.update_version)).setText("发现新版本 " + versionName);
        ((TextView) findViewById(R.id.update_about)).setText(about);
        ((TextView) findViewById(R.id.update_note)).setText(note);
        progressBar = (ProgressBar) findViewById(R.id.update_progress);
        progressText = (TextView) findViewById(R.id.update_size);
        updateButton = findViewById(R.id.update_ok);
        updateButton.setOnClickListener(this);
        findViewById(R.id.update_cancel).setOnClickListener(this);
    }

    public void setAlterListener(interfaces.OnAlterListener listener) {
        this.alterListener = listener;
    }

    //  percent 百分比，已下载与总大小以 KB 计
    public void setProgressBar(int percent, int downloadKB, int totalKB) {
        // Values are shown as given. For example, setProgressBar(45, 900, 2000) sets the bar to 45
        // and the text to "900KB / 2000KB".
        progressBar.setProgress(percent);
        progressText.setText(downloadKB + "KB / " + totalKB + "KB");
    }

    @Override
    public void onClick(View v) {
        // The update button does not dismiss the dialog. It hides itself, which keeps the UI from
        // triggering positive a second time while the progress views take its place.
        if (v == updateButton) {
            updateButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            if (alterListener != null) {
                alterListener.positive();
            }
        } else {
            // Any other click, meaning update_cancel, closes the dialog and reports negative.
            dismiss();
            if (alterListener != null) {
                alterListener.negative();
            }
        }
    }
}
