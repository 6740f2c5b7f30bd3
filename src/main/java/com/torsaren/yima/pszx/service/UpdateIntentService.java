/*
 * Downloads the installer from "loadUrl" into FileUtil.updateFile and broadcasts Strs.updateStrs
 * intents with percent, bytes so far and total bytes. The shared static SMApp.isStopUpdateThread
 * is cleared at the start. Setting it elsewhere ends the loop after the current chunk, and in that
 * case no 100 broadcast follows.
 */
package com.torsaren.yima.pszx.service;

import android.app.IntentService;
import android.content.Intent;

import com.torsaren.yima.pszx.SMApp;
import com.torsaren.yima.pszx.utils.FileUtil;
import com.torsaren.yima.pszx.utils.Strs;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包，以广播报告进度；SMApp.isStopUpdateThread 为 true 时停止
 */
public class UpdateIntentService extends IntentService {

    public UpdateIntentService() {
        super("UpdateIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cleared so that a stop request left over from an earlier download does not cancel this
        // one.
        SMApp.isStopUpdateThread = false;
        // Must run before the FileOutputStream below, because it assigns FileUtil.updateFile from
        // the "name" extra.
        FileUtil.createFile(intent.getStringExtra("name"));
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(intent.getStringExtra("loadUrl")).openConnection();
            // Is -1 when the server sends no length; percent then stays 0 until the final 100.
            int totalSize = conn.getContentLength();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(FileUtil.updateFile);
            byte[] buffer = new byte[8192];
            int downloadCount = 0;
            int lastPercent = -1;
            int len;
            while (!SMApp.isStopUpdateThread && (len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                downloadCount += len;
                // Multiplying as long keeps large files from overflowing: 30,000,000 * 100 exceeds
                // the int range. For example, 512,000 of 2,048,000 bytes gives 25.
                int percent = totalSize > 0 ? (int) (downloadCount * 100L / totalSize) : 0;
                // Sends only when the percent changes, so there is at most one broadcast per
                // percent point rather than one per 8 KB chunk.
                if (percent != lastPercent && percent < 100) {     //  100 在写完后发送
                    sendProgress(percent, downloadCount, totalSize);
                    lastPercent = percent;
                }
            }
            in.close();
            out.close();
            conn.disconnect();
            // The final 100 is sent only when the download was not stopped, and it carries the
            // final byte count.
            if (!SMApp.isStopUpdateThread) {
                sendProgress(100, downloadCount, totalSize);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void sendProgress(int percent, int downloadCount, int totalSize) {
        // Receivers read percent from "data", plus "downloadCount" and "totalSize" in bytes.
        Intent intent = new Intent(Strs.updateStrs);
        intent.putExtra("data", percent);
        intent.putExtra("downloadCount", downloadCount);
        intent.putExtra("totalSize", totalSize);
        sendBroadcast(intent);
    }
}
