/*
 * Drives the activities' printer and customer-display calls under Robolectric and checks the bytes
 * written to two temporary files, whose paths reach the device through system properties. Each
 * test starts an activity, calls one of its methods, then waits: idle for plain calls, or waitFor
 * polling where a picture must first be fetched from the backend folder. It then reads the printer
 * file as raw bytes or the display file as rows. Pictures are generated PNGs with a black left
 * half, so the expected raster bytes follow from their width and height. One test calls BitImage
 * directly on a Printer to pin down which pixels become dots.
 */
package com.torsaren.yima.pszx;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;

import com.posin.device.Printer;
import com.torsaren.yima.pszx.activity.SonWebViewActivityB;
import com.torsaren.yima.pszx.activity.WebMainActivity;
import com.torsaren.yima.pszx.utils.BitImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** printer_work, cut_page, feed_page, custom_display_work, get_printer and get_custom_display on the posin device. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintingTest extends AppTest {
    /**
     * JUnit gives each test a fresh directory and deletes it afterwards, so no printer or display
     * output carries over between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * The device code creates this file, not the test, so it can be absent until the first write.
     */
    private File printer;
    private File display;

    @Before
    public void playThePosinDevice() throws IOException {
        ShadowBuild.setModel("");
        // Read after setModel so SMApp.phoneModel holds the shadowed model rather than
        // Robolectric's default.
        SMApp.phoneModel = Build.MODEL;
        // customDisplayIsLeftAloneWithoutOne turns this off again to show the display is skipped.
        SMApp.ISCANSHOWCUSTOMERS = true;
        printer = new File(temp.getRoot(), "printer.bin");
        display = new File(temp.getRoot(), "display.txt");
        // The device code finds its output files through these two properties.
        System.setProperty("posin.printer.file", printer.getPath());
        System.setProperty("posin.display.file", display.getPath());
    }

    @After
    public void forgetTheDevice() {
        // Cleared so later tests in the same JVM do not write into this test's deleted temporary
        // folder.
        System.clearProperty("posin.printer.file");
        System.clearProperty("posin.display.file");
    }

    /** A picture on the backend, its left half black and its right half white. */
    private String picture(String name, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        // The black rectangle spans x 0 up to width/2; for a 600-wide picture, x 0..299 is black.
        canvas.drawRect(0, 0, width / 2f, height, black);
        // The PNG is saved in the backend's folder, and the returned URL names it under backend,
        // so the app fetches exactly this file.
        try (FileOutputStream out = new FileOutputStream(new File(TestHosts.folder(), name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return backend + "/" + name;
    }

    private byte[] printed() throws IOException {
        // Gives an empty array when nothing was written, so the length is 0 instead of an
        // IOException.
        return printer.exists() ? Files.readAllBytes(printer.toPath()) : new byte[0];
    }

    private String[] displayRows() throws IOException {
        // ISO-8859-1 maps each byte to one char, so binary image bytes survive the decode and the
        // split on "\n"; the -1 keeps trailing empty rows.
        return new String(Files.readAllBytes(display.toPath()), StandardCharsets.ISO_8859_1).split("\n", -1);
    }

    @Test
    public void printerWorkPrintsTheScaledPictureThenFeedsAndCuts() throws Exception {
        WebMainActivity main = startMain();
        main.printer_work("", picture("print.png", 600, 100));
        // The print waits on fetching the picture, so this polls the file length instead of only
        // idling.
        waitFor("the picture printed", () -> printer.length() > 0);
        byte[] out = printed();
        // Worked: the 600x100 picture is printed at half size. Its 300 dots need 300/8 = 37.5
        // bytes, rounded up to 38, which leaves 4 padding bits; its 100 rows become 50.
        final int bytesPerRow = 38;
        final int height = 50;
        // A 5-byte prefix, then an 8-byte raster header whose size fields are low byte then high
        // byte; both high bytes are 0 because 38 and 50 are below 256.
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x1B, 0x61, 1, 0x1D, 0x76, 0x30, 0, bytesPerRow, 0, height, 0},
                Arrays.copyOfRange(out, 0, 13));
        int image = 13;
        for (int row = 0; row < height; row++) {
            int start = image + row * bytesPerRow;
            // The 150 black dots fill bytes 0..17 (dots 0..143). Byte 18 mixes black dots 144..149
            // with white ones, so it is skipped, and bytes 19..37 are all white.
            for (int i = 0; i < 18; i++) {
                assertEquals("row " + row + " byte " + i, (byte) 0xFF, out[start + i]);
            }
            for (int i = 19; i < bytesPerRow; i++) {
                assertEquals("row " + row + " byte " + i, 0, out[start + i]);
            }
        }
        // After 38 * 50 = 1900 image bytes, six line feeds and a 3-byte closing command end the
        // output.
        byte[] tail = Arrays.copyOfRange(out, image + bytesPerRow * height, out.length);
        assertArrayEquals(new byte[]{'\n', '\n', '\n', '\n', '\n', '\n', 0x1D, 0x56, 0}, tail);
    }

    @Test
    public void printerWorkWithTextFeedsSixLinesOrTwoBeforeAPicture() throws Exception {
        WebMainActivity main = startMain();
        main.printer_work("订单 #1024", "");
        idle();
        // A text-only call with no picture leaves just six line feeds in the file; the text itself
        // is not in it.
        assertEquals("\n\n\n\n\n\n", new String(printed(), StandardCharsets.US_ASCII));

        // Deleted so the next check sees only the second call's bytes.
        printer.delete();
        main.printer_work("订单 #1024", picture("logo.png", 600, 100));
        // The two line feeds come first, so more than 2 bytes means the picture has begun.
        waitFor("the picture printed", () -> printer.length() > 2);
        byte[] out = printed();
        // With a picture, the text gets two feeds instead of six, directly followed by the
        // picture's first bytes.
        assertArrayEquals(new byte[]{'\n', '\n', 0x1B, 0x40}, Arrays.copyOf(out, 4));
    }

    @Test
    public void rasterSetsOnlyOpaqueDarkDotsAndPadsEachRow() throws Exception {
        // Row 0 tests four pixels against the opaque-and-dark rule, and x 9 of row 1 tests a bit
        // inside a padded byte. The remaining pixels stay transparent, as createBitmap leaves
        // them.
        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(1, 0, Color.argb(0x40, 0, 0, 0));
        bitmap.setPixel(2, 0, Color.rgb(0x70, 0x70, 0x70));
        bitmap.setPixel(3, 0, Color.rgb(0x90, 0x90, 0x90));
        bitmap.setPixel(9, 1, Color.BLUE);
        Printer device = Printer.newInstance();
        // Calling BitImage.print alone writes only the raster block, with no prefix, feeds or cut.
        new BitImage(bitmap).print(device);
        device.close();
        // Worked: 10 dots give 2 bytes per row, and there are 2 rows. In row 0, black sets 0x80
        // and grey 0x70 sets 0x20, while quarter-alpha black and grey 0x90 set nothing, so the row
        // is 0xA0, 0. In row 1, pure blue at x 9 sets bit 0x40 of the second byte.
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0, 2, 0, 2, 0, (byte) 0xA0, 0, 0, 0x40}, printed());
    }

    @Test
    public void cutAndFeedReachThePrinter() throws Exception {
        SonWebViewActivityB child = startChild(SonWebViewActivityB.class, "https://www.app.example/o.html");
        child.cut_page();
        idle();
        assertTrue(printer.exists());
        // The test expects cut_page to create the printer file but leave it empty.
        assertEquals(0, printed().length);
        child.feed_page();
        idle();
        // feed_page adds exactly one line feed.
        assertEquals("\n", new String(printed(), StandardCharsets.US_ASCII));
    }

    @Test
    public void customDisplayShowsRowsClearsAndShowsThePicture() throws Exception {
        WebMainActivity main = startMain();
        main.custom_display_work("合计12元", "");
        idle();
        // Each character of the text goes on its own row; only the first four rows are checked.
        assertArrayEquals(new String[]{"合", "计", "1", "2"}, Arrays.copyOf(
                new String(Files.readAllBytes(display.toPath()), StandardCharsets.UTF_8).split("\n", -1), 4));

        main.custom_display_work("", "");
        idle();
        // Empty text and no picture clear the display to four empty rows.
        assertEquals("\n\n\n\n", new String(Files.readAllBytes(display.toPath()), StandardCharsets.UTF_8));

        main.custom_display_work("", picture("ad.png", 300, 100));
        // The four row bytes come first, so more than 4 bytes means the image has been written.
        waitFor("the picture shown", () -> display.length() > 4);
        String[] lines = displayRows();
        // Index 4 holds the binary PBM header because the four text rows precede it.
        assertEquals("P4 320 240", lines[4]);
        byte[] bits = Arrays.copyOfRange(Files.readAllBytes(display.toPath()), 4 + "P4 320 240\n".length(), (int) display.length());
        // Each row has 320 / 8 = 40 bytes, and 240 rows give 9600 bytes; the indexes below are row
        // * 40 + byte. The 300x100 picture is shown at half size, centred at (320-150)/2 = 85 and
        // (240-50)/2 = 95.
        assertEquals(320 * 240 / 8, bits.length);
        // 150 x 50 in the middle: rows 95..144, its black left half at x 85..159
        assertEquals(0, bits[94 * 40 + 12]);
        // Byte 12 covers x 96..103, inside the black half, so rows 95 and 144 have it set while
        // rows 94 and 145 fall outside the picture.
        assertEquals((byte) 0xFF, bits[95 * 40 + 12]);
        // Byte 19 (x 152..159) is the last black byte; byte 20 (x 160..167) lies in the white half
        // and stays 0.
        assertEquals((byte) 0xFF, bits[144 * 40 + 19]);
        assertEquals(0, bits[120 * 40 + 20]);
        assertEquals(0, bits[145 * 40 + 12]);
    }

    @Test
    public void printerWorkPrintsANarrowPictureAsItIs() throws Exception {
        startMain().printer_work("", picture("narrow.png", 150, 20));
        waitFor("the picture printed", () -> printer.length() > 0);
        byte[] out = printed();
        // The raster header follows the 5-byte prefix. 150 dots round up to 19 bytes per row, and
        // the 20 rows are not scaled.
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0, 19, 0, 20, 0}, Arrays.copyOfRange(out, 5, 13));
        assertEquals((byte) 0xFF, out[13]);
        // out[13] covers dots 0..7, which are black; out[31] is the row's last byte, dots
        // 144..151, well past the 75-dot black half.
        assertEquals(0, out[13 + 18]);
    }

    @Test
    public void customDisplayShowsANarrowPictureAsItIs() throws Exception {
        startMain().custom_display_work("", picture("small.png", 120, 40));
        waitFor("the picture shown", () -> display.length() > 4);
        byte[] bits = Arrays.copyOfRange(Files.readAllBytes(display.toPath()), 4 + "P4 320 240\n".length(), (int) display.length());
        // 120 x 40 in the middle: rows 100..139, its black left half at x 100..159
        assertEquals((byte) 0xFF, bits[100 * 40 + 13]);
        assertEquals(0, bits[99 * 40 + 13]);
    }

    @Test
    public void customDisplayShowsTheSamePictureAgain() throws Exception {
        WebMainActivity main = startMain();
        String ad = picture("again.png", 300, 100);
        main.custom_display_work("", ad);
        waitFor("the picture shown", () -> display.length() > 4);
        // Deleted so the wait below passes only if the second call with the same URL writes the
        // image again.
        display.delete();
        main.custom_display_work("", ad);
        waitFor("the picture shown again", () -> display.length() > 4);
        assertEquals("P4 320 240", displayRows()[4]);
    }

    @Test
    public void customDisplayIsLeftAloneWithoutOne() throws Exception {
        WebMainActivity main = startMain();
        // Switched off after the activity has started, so the display must be skipped because of
        // the flag's value at call time.
        SMApp.ISCANSHOWCUSTOMERS = false;
        main.custom_display_work("合计12元", "");
        idle();
        assertFalse(display.exists());
    }

    @Test
    public void getPrinterAndGetCustomDisplayLoadTheCallback() {
        WebMainActivity main = startMain();
        main.get_printer("printerState");
        idle();
        // The callback name is loaded as a javascript: URL with no arguments.
        assertEquals("javascript:printerState", lastUrl(main));
        main.get_custom_display("displayState");
        idle();
        assertEquals("javascript:displayState", lastUrl(main));
    }
}
