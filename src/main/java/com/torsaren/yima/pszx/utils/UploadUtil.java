/*
 * Singleton uploader. uploadFile captures the current listener, then on a new thread posts the
 * form fields and one file as multipart/form-data. It reports initUpload with the file size,
 * onUploadProcess with the running byte count after each 8 KB chunk, and finally onUploadDone with
 * the HTTP status and body. All callbacks run on that background thread.
 */
package com.torsaren.yima.pszx.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * 以 multipart/form-data 在后台线程上传文件，并把进度告诉监听者
 */
public class UploadUtil {
    private static final String LINE_END = "\r\n";
    private static final UploadUtil instance = new UploadUtil();
    private OnUploadProcessListener onUploadProcessListener;

    public static UploadUtil getInstance() {
        return instance;
    }

    public void setOnUploadProcessListener(OnUploadProcessListener listener) {
        this.onUploadProcessListener = listener;
    }

    public void uploadFile(final String filePath, final String fileKey, final String requestURL, final Map<String, String> params) {
        // Copied into a final local, so later setOnUploadProcessListener calls affect only later
        // uploads.
        final OnUploadProcessListener listener = onUploadProcessListener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays -1 when an IOException hits before a response arrives; message then
                // carries the failure text.
                int responseCode = -1;
                String message;
                try {
                    HttpURLConnection conn = post(new File(filePath), fileKey, requestURL, params, listener);
                    responseCode = conn.getResponseCode();
                    // Statuses below 400 read the normal body; others read the error stream, which
                    // readAll turns into "" if it is null.
                    message = readAll(responseCode < 400 ? conn.getInputStream() : conn.getErrorStream());
                    conn.disconnect();
                } catch (IOException e) {
                    message = "上传失败：" + e.getMessage();
                }
                if (listener != null) {
                    listener.onUploadDone(responseCode, message);
                }
            }
        }).start();
    }

    private static HttpURLConnection post(File file, String fileKey, String requestURL, Map<String, String> params,
                                          OnUploadProcessListener listener) throws IOException {
        // A random UUID boundary makes it very unlikely that the boundary appears inside the file
        // bytes.
        String boundary = UUID.randomUUID().toString();
        HttpURLConnection conn = (HttpURLConnection) new URL(requestURL).openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream out = conn.getOutputStream();
        // params must not be null. Each entry becomes a text part placed before the file part; an
        // empty map sends only the file part.
        for (Map.Entry<String, String> param : params.entrySet()) {
            out.write(("--" + boundary + LINE_END
                    + "Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + LINE_END + LINE_END
                    + param.getValue() + LINE_END).getBytes("UTF-8"));
        }
        // The part header takes filename from the file's own name and declares generic binary
        // content.
        out.write(("--" + boundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + fileKey + "\"; filename=\"" + file.getName() + "\"" + LINE_END
                + "Content-Type: application/octet-stream" + LINE_END + LINE_END).getBytes("UTF-8"));
        if (listener != null) {
            listener.initUpload((int) file.length());
        }
        InputStream in = new FileInputStream(file);
        byte[] buffer = new byte[8192];
        int sent = 0;
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
            sent += len;
            if (listener != null) {
                // Counts are cumulative: a 20,000-byte file reports 8192, then 16384, then 20000.
                listener.onUploadProcess(sent);
            }
        }
        in.close();
        // CRLF ends the file data, then "--boundary--" marks the end of the body.
        out.write((LINE_END + "--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
        // Closing the stream finishes the request body; the caller's getResponseCode then reads
        // the reply.
        out.close();
        return conn;
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, len);
        }
        in.close();
        // Decoded as UTF-8 whatever charset the server declares.
        return bytes.toString("UTF-8");
    }

    /**
     * Per upload, the order is initUpload, then onUploadProcess for each chunk, then onUploadDone.
     * A failure before the file part skips the first two.
     */
    public interface OnUploadProcessListener {
        void onUploadDone(int responseCode, String message);

        void onUploadProcess(int uploadSize);

        void initUpload(int fileSize);
    }
}
