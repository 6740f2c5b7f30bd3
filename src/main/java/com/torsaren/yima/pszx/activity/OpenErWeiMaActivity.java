/*
 * Scan screen that shows the title and description from the ScanModel passed as "model". The
 * camera opens in onResume and is released in onPause, and the preview starts once both the camera
 * and the surface holder exist, whichever of the two arrives second. Each preview frame goes to
 * ZXing. The first successful decode returns RESULT_OK with the text under "str" and the same
 * model under "model", then finishes the activity.
 */
package com.torsaren.yima.pszx.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.torsaren.yima.pszx.R;
import com.torsaren.yima.pszx.model.ScanModel;

import java.io.IOException;

/**
 * 扫一扫：相机预览，逐帧识别，识别到后把内容（str）与请求（model）交回
 */
@SuppressWarnings("deprecation")
public class OpenErWeiMaActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * One reader is reused for every frame; the reset in onPreviewFrame's finally block clears its
     * state between decodes.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private ScanModel model;
    private SurfaceHolder holder;
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        // The caller must put a ScanModel under "model", because the next lines dereference it
        // right away.
        model = (ScanModel) getIntent().getSerializableExtra("model");
        ((TextView) findViewById(R.id.scan_title)).setText(model.getTitle());
        ((TextView) findViewById(R.id.scan_desc)).setText(model.getDesc());
        ((SurfaceView) findViewById(R.id.scan_preview)).getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opening here and releasing in onPause frees the camera whenever the activity leaves the
        // foreground.
        camera = Camera.open();
        camera.setPreviewCallback(this);
        // On the first resume the surface may not exist yet; in that case surfaceCreated starts
        // the preview.
        if (holder != null) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        // The callback is cleared before release so that no further frame reaches onPreviewFrame
        // with a released camera.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        super.onPause();
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        // Mirrors the check in onResume: preview starts only when the camera is already open.
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Cleared so that a later onResume does not attach the preview to a destroyed surface.
        holder = null;
    }

    //  预览帧（NV21）的亮度部分交给 zxing
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        Camera.Size size = cam.getParameters().getPreviewSize();
        // In NV21 the first width*height bytes are the Y plane, so a source covering the full
        // frame from offset 0,0, unmirrored, reads only luminance.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            // Detached before finish so that frames already queued cannot decode again and deliver
            // a second result.
            cam.setPreviewCallback(null);
            Intent intent = new Intent();
            intent.putExtra("str", result.getText());
            intent.putExtra("model", model);
            setResult(RESULT_OK, intent);
            finish();
        } catch (ReaderException e) {
            //  这一帧没有可识别的码，等下一帧
        } finally {
            // Runs after both success and ReaderException, so each frame starts with a clean
            // reader.
            reader.reset();
        }
    }
}
