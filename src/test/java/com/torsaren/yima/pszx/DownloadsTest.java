/*
 * Tests the app's download and picture paths end to end against the test backend. A page's
 * voicetip fetches a tone through DownLoadIntentService and plays it, and an update check shows
 * UpDateDialog, after which UpdateIntentService downloads the package before the installer is
 * started. uploadpic and the file input go through camera, crop or gallery, compression and
 * upload. Services the app asks for are run by hand, and camera, crop and gallery answers are
 * delivered as activity results, with pictures written where those apps would write them. Static
 * players and flags are read or reset directly, since they outlive each activity.
 */
package com.torsaren.yima.pszx;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsaren.yima.pszx.activity.SonWebViewActivityA;
import com.torsaren.yima.pszx.activity.SonWebViewActivityB;
import com.torsaren.yima.pszx.activity.WebMainActivity;
import com.torsaren.yima.pszx.dialog.UpDateDialog;
import com.torsaren.yima.pszx.service.DownLoadIntentService;
import com.torsaren.yima.pszx.service.UpdateIntentService;
import com.torsaren.yima.pszx.utils.FileUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** voicetip, the update, uploadpic and a page's file input. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadsTest extends AppTest {

    /**
     * Writes size bytes from a Random seeded with size into the backend's folder at path and
     * returns them, so a given size always gives the same bytes to compare with what the app
     * stores.
     */
    private static byte[] served(String path, int size) throws IOException {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File file = new File(TestHosts.folder(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    /** A picture where a camera or the gallery would leave it. */
    private static File picture(File file) throws IOException {
        file.getParentFile().mkdirs();
        // A 400x300 opaque bitmap saved as PNG, so a later JPEG check can show that the app
        // re-encoded it.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 136, 229));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static boolean isJpeg(byte[] bytes) {
        // JPEG files begin with the marker bytes FF D8; the length check guards the two reads.
        return bytes.length > 2 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8;
    }

    /** Runs the service that the app asked Android to start, as Android would. */
    private static void runStartedService(Class<? extends Service> type) {
        Intent started;
        // Services started for other classes, or without a component, are taken off the queue and
        // skipped; the assertion fails once the queue empties without a match.
        do {
            started = shadowOf(app()).getNextStartedService();
            assertNotNull(type.getName() + " was not started", started);
        } while (started.getComponent() == null || !started.getComponent().getClassName().equals(type.getName()));
        // Runs create, then a single startCommand with flags 0 and start id 1, as for one start
        // request.
        Robolectric.buildService(type, started).create().startCommand(0, 1);
    }

    /** The system's media provider, which Android asks to scan a file that an app hands to the camera: the file's Uri. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private static MediaPlayer player() {
        // Reads WebMainActivity's static mediaPlayer by reflection; the tests treat null as no
        // player held.
        return ReflectionHelpers.getStaticField(WebMainActivity.class, "mediaPlayer");
    }

    /** The tone on the backend, and its 3 s length for the player once it is at update/four.mp3, where it is kept. */
    private static byte[] servedTone(File four) throws IOException {
        // Registers a 3000 ms duration with no preparation delay for four's path, so the shadow
        // player can prepare and play that file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(four.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Serves 4096 bytes at the path of the new_order tone.
        return served("SMApp/storestaff/source/new_order.mp3", 4096);
    }

    @Test
    public void voicetipDownloadsTheToneThenPlaysItUntilStopped() throws Exception {
        File four = new File(Environment.getExternalStorageDirectory(), "update/four.mp3");
        byte[] tone = servedTone(four);
        WebMainActivity main = startMain();
        main.voicetip("new_order", 2);
        idle();
        // The tone is not on disk yet, so voicetip must have asked for the download service;
        // running that service stores the file at four, and playback follows.
        runStartedService(DownLoadIntentService.class);
        waitFor("the tone playing", () -> player() != null && player().isPlaying());
        assertArrayEquals(tone, Files.readAllBytes(four.toPath()));

        main.voicetip_stop();
        idle();
        // voicetip_stop leaves no player in the static field.
        assertNull(player());

        main.voicetip("new_order", 1);
        waitFor("the kept tone playing", () -> player() != null && player().isPlaying());
        // With the tone already kept at four, a second voicetip plays without starting the
        // download service again.
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void aChildPagesTonePlaysItsOwnCountAndItsStopStopsEveryPlayer() throws Exception {
        servedTone(new File(Environment.getExternalStorageDirectory(), "update/four.mp3"));
        startMain();
        SonWebViewActivityA child = startChild(SonWebViewActivityA.class, "https://www.app.example/o.html");
        child.voicetip("new_order", 2);
        idle();
        runStartedService(DownLoadIntentService.class);
        Supplier<MediaPlayer> childPlayer = () -> ReflectionHelpers.getStaticField(SonWebViewActivityA.class, "mediaPlayer");
        // The wait also needs main's static player to be set, because the stop below must clear
        // both players.
        waitFor("the child's tone playing", () -> childPlayer.get() != null && childPlayer.get().isPlaying()
                && player() != null);
        // A count of 2 does not set the child's player to loop.
        assertFalse(childPlayer.get().isLooping());

        child.voicetip_stop();
        idle();
        assertNull(childPlayer.get());
        // Stopping from the child clears main's static player as well as its own.
        assertNull(player());
    }

    private UpDateDialog waitForUpdateDialog() throws InterruptedException {
        // The dialog appears only after the version request answers on another thread, so waitFor
        // is used instead of a single idle.
        waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof UpDateDialog);
        UpDateDialog dialog = (UpDateDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void serverVersion(int version) throws IOException {
        // Writes the version record into the backend's folder in UTF-8: version number,
        // description, version name and download URL.
        Files.write(new File(TestHosts.folder(), "server.properties").toPath(), ("deliver_android_version=" + version + "\n"
                + "deliver_android_vdes=修复若干问题\n"
                + "deliver_android_vcode=1.1\n"
                + "deliver_android_url=https://www.app.example/pszx.apk\n").getBytes("UTF-8"));
    }

    @Test
    public void updateDownloadsTheNewVersionThenStartsTheInstaller() throws Exception {
        // 300 * 1024 = 307200 bytes, which the dialog must show as "300KB / 300KB" at the end.
        byte[] apk = served("pszx.apk", 300 * 1024);
        // One above the app's own versionCode, so the server's version counts as newer.
        serverVersion(SMApp.versionCode + 1);
        WebMainActivity main = startMain();
        UpDateDialog dialog = waitForUpdateDialog();
        assertEquals("修复若干问题", ((TextView) dialog.findViewById(R.id.update_about)).getText().toString());

        dialog.findViewById(R.id.update_ok).performClick();
        // The OK button starts UpdateIntentService; running it downloads to FileUtil.updateFile
        // and then starts the installer from main.
        runStartedService(UpdateIntentService.class);
        Intent installer = waitForStarted(main);
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(Uri.fromFile(FileUtil.updateFile), installer.getData());
        assertArrayEquals(apk, Files.readAllBytes(FileUtil.updateFile.toPath()));
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.update_progress)).getProgress());
        assertEquals("300KB / 300KB", ((TextView) dialog.findViewById(R.id.update_size)).getText().toString());
    }

    @Test
    public void updateCancelStopsTheDownload() {
        // The stop flag is static, so it is cleared first to show that the cancel is what sets it.
        SMApp.isStopUpdateThread = false;
        // With these extras, main shows the update dialog at start without asking the server.
        start(WebMainActivity.class, new Intent(app(), WebMainActivity.class)
                .putExtra("about", "修复若干问题").putExtra("versionName", "1.1")
                .putExtra("android_download_url", "https://www.app.example/pszx.apk"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UpDateDialog && dialog.isShowing());
        dialog.findViewById(R.id.update_cancel).performClick();
        assertTrue(SMApp.isStopUpdateThread);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void noUpdateDialogWhenTheServerHasNoNewerVersion() throws Exception {
        serverVersion(SMApp.versionCode);
        AtomicReference<Boolean> answered = new AtomicReference<>(false);
        // The flag is set when any queued request finishes, so the wait ends once the version
        // check made at start has been answered.
        SMApp.getHttpQueue().addRequestFinishedListener(request -> answered.set(true));
        startMain();
        waitFor("the version check", answered::get);
        assertFalse(ShadowDialog.getLatestDialog() instanceof UpDateDialog);
    }

    /** The page's uploadpic of an 800x600 picture to the URL, as a page calls it on any of the three pages. */
    private static void uploadpic(Activity page, String uploadUrl) throws Exception {
        // Looked up by reflection because the three page classes share no shown type that declares
        // uploadpic. The arguments are an empty first string, 800 by 600, the upload URL and the
        // callback name uploaded.
        page.getClass().getMethod("uploadpic", String.class, int.class, int.class, String.class, String.class)
                .invoke(page, "", 800, 600, uploadUrl, "uploaded");
    }

    /** uploadpic to the URL, answered by the camera: the crop that the page then asks for. */
    private static ShadowActivity.IntentForResult takePhoto(Activity page, String uploadUrl) throws Exception {
        // Registers MediaScanner under the media authority, so the app's scan call for the camera
        // file gets a Uri back.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        uploadpic(page, uploadUrl);
        // paizhao is the camera row of the choice dialog that uploadpic opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.paizhao).performClick();

        ShadowActivity.IntentForResult camera = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is written at the EXTRA_OUTPUT path the app chose, then RESULT_OK arrives with
        // no data intent.
        picture(new File(photo.getPath()));
        shadowOf(page).receiveResult(camera.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult crop = shadowOf(page).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(photo, crop.intent.getData());
        // 200:150 is 4:3, the same ratio as the 800x600 that uploadpic asked for.
        assertEquals(200, crop.intent.getIntExtra("aspectX", 0));
        assertEquals(150, crop.intent.getIntExtra("aspectY", 0));
        return crop;
    }

    /** uploadpic to the URL, answered by the camera and the crop app; the upload has begun. */
    private Dialog takeCropAndUpload(WebMainActivity main, String uploadUrl) throws Exception {
        ShadowActivity.IntentForResult crop = takePhoto(main, uploadUrl);
        // The crop's output is likewise written where the app asked, and RESULT_OK then starts the
        // upload.
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        picture(new File(cropped.getPath()));
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, null);

        // The newest dialog is the upload's progress dialog, which must be showing at this point.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        return progress;
    }

    @Test
    public void uploadpicCropsCompressesAndUploads() throws Exception {
        WebMainActivity main = startMain();
        Dialog progress = takeCropAndUpload(main, backend + "/upload");
        File uploads = new File(TestHosts.folder(), "uploads");
        // The upload runs off the main thread; when it finishes, the page's callback is loaded as
        // a javascript: URL.
        waitFor("the page's callback", () -> lastUrl(main).startsWith("javascript:uploaded("));
        assertFalse(progress.isShowing());
        File[] stored = uploads.listFiles();
        assertEquals(1, stored.length);
        // The callback gets the server's JSON reply as one quoted string argument, naming the
        // single stored file.
        assertEquals("javascript:uploaded(" + JSONObject.quote("{\"errorCode\":0,\"errorMsg\":\"success\",\"result\":{\"name\":\""
                + stored[0].getName() + "\"}}") + ")", lastUrl(main));
        assertTrue(isJpeg(Files.readAllBytes(stored[0].toPath())));
        // The stored file is byte for byte the compressed copy kept under cloudpackage/temp with
        // the same name.
        assertArrayEquals(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                "cloudpackage/temp/" + stored[0].getName()).toPath()), Files.readAllBytes(stored[0].toPath()));
    }

    @Test
    public void aFailedUploadClosesTheProgressToo() throws Exception {
        // Both a refused upload and one to port 1 on loopback, where the connection fails, must
        // still close the progress dialog.
        Dialog refused = takeCropAndUpload(startMain(), backend + "/appapi.php?c=Upload&a=none");
        waitFor("the refused upload", () -> !refused.isShowing());
        Dialog unreachable = takeCropAndUpload(startMain(), "http://127.0.0.1:1/upload");
        waitFor("the unreachable upload", () -> !unreachable.isShowing());
    }

    @Test
    public void uploadpicInAChildPageTakesASmallCrop() {
        SonWebViewActivityB child = startChild(SonWebViewActivityB.class, "https://www.app.example/o.html");
        // A 150x120 request from the second child page still opens the choice with a camera row.
        child.uploadpic("", 150, 120, backend + "/upload", "uploaded");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.paizhao));
    }

    /** The page's file input, as the WebView opens it: the chosen Uri goes to chosen. */
    private static void openFileInput(Activity page, AtomicReference<Uri> chosen) throws Exception {
        WebChromeClient chrome = shadowOf(webView(page)).getWebChromeClient();
        // openFileChooser is looked up on the client's runtime class and made accessible, since
        // that class may not be public; a lambda stands in for the WebView's ValueCallback.
        Method openFileChooser = chrome.getClass().getMethod("openFileChooser", ValueCallback.class);
        openFileChooser.setAccessible(true);
        openFileChooser.invoke(chrome, (ValueCallback<Uri>) chosen::set);
    }

    /** Taps the row (camera or gallery) of the open choice and answers the app that it starts with a cancel. */
    private static void tapAndCancel(Activity page, int row) {
        ShadowDialog.getLatestDialog().findViewById(row).performClick();
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        shadowOf(page).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void cancelledPickersAnswerTheFileInputNullAndUploadNothing() throws Exception {
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        for (Activity page : new Activity[] {startMain(), startChild(SonWebViewActivityA.class, "https://www.app.example/o.html"),
                startChild(SonWebViewActivityB.class, "https://www.app.example/o.html")}) {
            // Uri.EMPTY marks "not answered yet", so a null afterwards shows that the cancel
            // answered the file input with null.
            AtomicReference<Uri> chosen = new AtomicReference<>(Uri.EMPTY);
            openFileInput(page, chosen);
            tapAndCancel(page, R.id.xiangce);
            assertNull(chosen.get());
            chosen.set(Uri.EMPTY);
            openFileInput(page, chosen);
            tapAndCancel(page, R.id.paizhao);
            assertNull(chosen.get());

            chosen.set(Uri.EMPTY);
            ShadowActivity.IntentForResult crop = takePhoto(page, backend + "/upload");
            // uploadpic's camera path leaves the file input unanswered.
            assertEquals(Uri.EMPTY, chosen.get());
            shadowOf(page).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
            // Cancelling the crop leaves no dialog showing.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());

            uploadpic(page, backend + "/upload");
            tapAndCancel(page, R.id.xiangce);
            uploadpic(page, backend + "/upload");
            tapAndCancel(page, R.id.paizhao);
            // After the cancelled pickers from uploadpic, no crop or other activity has been
            // started for a result.
            assertNull(shadowOf(page).getNextStartedActivityForResult());
        }
    }

    @Test
    public void fileInputGetsACompressedCopyOfTheChosenPictureOrNull() throws Exception {
        SonWebViewActivityB child = startChild(SonWebViewActivityB.class, "https://www.app.example/o.html");
        AtomicReference<Uri> chosen = new AtomicReference<>(Uri.EMPTY);
        openFileInput(child, chosen);
        // xiangce is the gallery row.
        ShadowDialog.getLatestDialog().findViewById(R.id.xiangce).performClick();

        ShadowActivity.IntentForResult gallery = shadowOf(child).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        File original = picture(new File(Environment.getExternalStorageDirectory(), "DCIM/shop.png"));
        // The gallery answers with a file Uri of a PNG that it holds.
        shadowOf(child).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(original)));
        File copy = new File(chosen.get().getPath());
        // The page gets a copy under cloudpackage/temp, re-encoded as JPEG, instead of the
        // original file.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "cloudpackage/temp"), copy.getParentFile());
        assertTrue(isJpeg(Files.readAllBytes(copy.toPath())));

        openFileInput(child, chosen);
        // quxiao closes the choice and answers the file input with null.
        ShadowDialog.getLatestDialog().findViewById(R.id.quxiao).performClick();
        assertNull(chosen.get());
    }
}
