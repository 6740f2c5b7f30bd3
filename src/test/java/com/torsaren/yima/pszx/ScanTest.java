/*
 * Checks the scan round trip. A page's scan call starts OpenErWeiMaActivity for a result, and the
 * test feeds the scanner's camera preview callback a blank frame and then an NV21 frame holding a
 * QR code. The scanner finishes with the decoded text and a ScanModel naming the callback, and
 * that result is delivered back to the page. Each test then checks the javascript: URL the page
 * loaded last. The main page and the child pages quote the text differently, and backing out of
 * the scanner gives RESULT_CANCELED and no callback.
 */
package com.torsaren.yima.pszx;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.torsaren.yima.pszx.activity.OpenErWeiMaActivity;
import com.torsaren.yima.pszx.activity.SonWebViewActivityA;
import com.torsaren.yima.pszx.activity.SonWebViewActivityB;
import com.torsaren.yima.pszx.activity.WebMainActivity;
import com.torsaren.yima.pszx.model.ScanModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** scan: the scanner decodes a preview frame and the page's callback gets the text. */
public class ScanTest extends AppTest {
    /**
     * Holds Chinese characters, a space and an apostrophe, so decoding must keep UTF-8 and each
     * page's quoting of the apostrophe shows in its URL.
     */
    private static final String CODE = "取件码 A'12";

    /** An NV21 preview frame of the camera's size that shows a QR code of the text. */
    private static byte[] frameShowing(String text, Camera camera) throws WriterException {
        // Uses the scanner camera's own preview size, so the frame has the length its callback
        // expects.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Worked for a 640x480 preview: side is 440, and the code is drawn at 20..459 both ways,
        // leaving a white margin of at least 20 pixels.
        int side = Math.min(size.width, size.height) - 40;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        // NV21 is a full width*height luma plane followed by half as many interleaved chroma
        // bytes, hence the factor 3/2.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        // Luma 0xFF is white, and chroma 0x80 is the neutral middle value, so the frame is a plain
        // grey-scale picture.
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 0x80);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) {
                    // Each dark module sets luma 0 at its pixel, shifted by the 20-pixel margin;
                    // the row stride is size.width.
                    frame[(y + 20) * size.width + x + 20] = 0;
                }
            }
        }
        return frame;
    }

    /** Answers the page's scan through the scanner, as the camera would show the code. */
    private void scanThrough(Activity page, String text) throws Exception {
        // Lets the page's scan call run so that its startActivityForResult is recorded.
        idle();
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(OpenErWeiMaActivity.class.getName(), request.intent.getComponent().getClassName());
        OpenErWeiMaActivity scanner = start(OpenErWeiMaActivity.class, request.intent);
        // The scanner's title and description are the second and third arguments given to scan.
        assertEquals("扫码取件", ((TextView) scanner.findViewById(R.id.scan_title)).getText().toString());
        assertEquals("请对准二维码", ((TextView) scanner.findViewById(R.id.scan_desc)).getText().toString());

        // The camera sits in the scanner's private field named camera and is read by reflection to
        // drive its preview callback.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        // An all-zero frame of the same length holds no code, so the scanner must keep running.
        byte[] blank = new byte[frameShowing(text, camera).length];
        shadowOf(camera).invokePreviewCallback(blank);
        assertFalse(scanner.isFinishing());
        shadowOf(camera).invokePreviewCallback(frameShowing(text, camera));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals(text, result.getStringExtra("str"));
        // "str" carries the decoded text, and "model" carries the callback name passed as scan's
        // fourth argument.
        assertEquals("onScan", ((ScanModel) result.getSerializableExtra("model")).getCallBack());
        // Hands the result to the page as if the scanner had returned to it.
        shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void mainPageGetsTheScannedTextEscaped() throws Exception {
        WebMainActivity main = startMain();
        main.scan("qrcode", "扫码取件", "请对准二维码", "onScan");
        scanThrough(main, CODE);
        // The main page wraps the text in single quotes and escapes the apostrophe with a
        // backslash.
        assertEquals("javascript:onScan('取件码 A\\'12')", lastUrl(main));
    }

    @Test
    public void childPageGetsTheScannedTextQuoted() throws Exception {
        SonWebViewActivityA child = startChild(SonWebViewActivityA.class, "https://www.app.example/o.html");
        child.scan("qrcode", "扫码取件", "请对准二维码", "onScan");
        scanThrough(child, CODE);
        // Child pages wrap the text in double quotes and leave the apostrophe unchanged.
        assertEquals("javascript:onScan(\"取件码 A'12\")", lastUrl(child));
        SonWebViewActivityB b = startChild(SonWebViewActivityB.class, "https://www.app.example/o.html");
        b.scan("qrcode", "扫码取件", "请对准二维码", "onScan");
        scanThrough(b, CODE);
        assertEquals("javascript:onScan(\"取件码 A'12\")", lastUrl(b));
    }

    @Test
    public void backFromTheScannerAnswersNothing() throws Exception {
        WebMainActivity main = startMain();
        main.scan("qrcode", "扫码取件", "请对准二维码", "onScan");
        idle();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        OpenErWeiMaActivity scanner = start(OpenErWeiMaActivity.class, request.intent);
        // Going back before any frame decodes finishes the scanner with RESULT_CANCELED.
        scanner.onBackPressed();
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, shadowOf(scanner).getResultIntent());
        // The last URL is still the main page's own address, so no javascript: callback was
        // loaded.
        assertEquals("https://www.app.example/packapp/deliver/index.html", lastUrl(main));
    }
}
