/*
 * IntentService that copies the URL in the "loadUrl" extra into update/four.mp3 on external
 * storage, replacing any earlier file. It posts UploadCompleteEvent on the default EventBus once
 * the copy is done. Work runs on the IntentService worker thread, one intent at a time.
 */
package com.torsaren.yima.pszx.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

import com.torsaren.yima.pszx.utils.UploadCompleteEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import de.greenrobot.event.EventBus;

/**
 * 下载提示音到 update/four.mp3，完成后通知页面播放
 */
public class DownLoadIntentService extends IntentService {

    public DownLoadIntentService() {
        super("DownLoadIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(Environment.getExternalStorageDirectory(), "update/four.mp3");
        // The folder must exist before FileOutputStream opens the file inside it.
        file.getParentFile().mkdirs();
        try {
            InputStream in = new URL(intent.getStringExtra("loadUrl")).openStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            out.close();
            // Posted from the worker thread, and only after both streams are closed; an
            // IOException skips it.
            EventBus.getDefault().post(new UploadCompleteEvent());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
