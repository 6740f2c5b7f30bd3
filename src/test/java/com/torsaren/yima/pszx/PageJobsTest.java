/*
 * Tests the page jobs that run inside the main and child pages. These are the page's JavaScript
 * calls on the activity, system events such as the back key, pushes posted on EventBus, the getOut
 * broadcast, and the WebView client's load and error callbacks. Each job's answer is read back
 * from the title bar and views or from the last javascript: URL that the WebView loaded. Some
 * tests reset the static fields of SMApp first, because those fields outlive each activity.
 */
package com.torsaren.yima.pszx;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.torsaren.yima.pszx.activity.SonWebViewActivityA;
import com.torsaren.yima.pszx.activity.SonWebViewActivityB;
import com.torsaren.yima.pszx.activity.WebMainActivity;
import com.torsaren.yima.pszx.dialog.InteractiveDialog;
import com.torsaren.yima.pszx.utils.JumpNewPageEvent;
import com.torsaren.yima.pszx.utils.Strs;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that a page's call or the system starts and that answer in the page or the title bar. */
public class PageJobsTest extends AppTest {
    /**
     * The home page URL that main loads at start; child pages open CHILD.
     */
    private static final String HOME = "https://www.app.example/packapp/deliver/index.html";
    private static final String CHILD = "https://www.app.example/packapp/deliver/order.html";

    private SonWebViewActivityA startChild() {
        return startChild(SonWebViewActivityA.class, CHILD);
    }

    @Test
    public void pageChromeShowsTheTitleGoesBackAndOffersARefreshWithoutNetwork() {
        WebMainActivity main = startMain();
        WebView webView = webView(main);
        ShadowWebView page = shadowOf(webView);
        // re_bg shows until the first page has finished loading.
        assertEquals(View.VISIBLE, main.findViewById(R.id.re_bg).getVisibility());

        // onPageFinished is called by hand; afterwards the title shows HOME, re_bg is hidden and a
        // showSource call has been loaded.
        page.getWebViewClient().onPageFinished(webView, HOME);
        assertEquals(HOME, ((TextView) main.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.re_bg).getVisibility());
        assertTrue(lastUrl(main).startsWith("javascript:window.pigcmspackapp.showSource("));

        // Two history entries give the back button a page to go back to.
        page.pushEntryToHistory(HOME);
        page.pushEntryToHistory(CHILD);
        main.findViewById(R.id.top_backs).performClick();
        assertEquals(1, page.getGoBackInvocations());

        setNetwork(null);
        // -2 is WebViewClient's host lookup error code; with no active network, the error shows
        // li_no_data.
        page.getWebViewClient().onReceivedError(webView, -2, "offline", CHILD);
        assertEquals(View.VISIBLE, main.findViewById(R.id.li_no_data).getVisibility());
        String before = lastUrl(main);
        main.findViewById(R.id.btn_refresh).performClick();
        // Without a network, refresh loads nothing; with Wi-Fi, it reloads the URL that failed.
        assertEquals(before, lastUrl(main));
        setNetwork(wifi());
        main.findViewById(R.id.btn_refresh).performClick();
        assertEquals(CHILD, lastUrl(main));
    }

    @Test
    public void backKeyCallsThePageHookThenGoesBackThenExitsOnTheSecondPress() {
        WebMainActivity main = startMain();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // showSource hands the page's HTML to the activity; a head script that defines
        // appbackmonitor makes back call that function instead of going back.
        main.showSource("<head><script>function appbackmonitor(){}</script></head>");
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("javascript:appbackmonitor()", lastUrl(main));

        main.showSource("<head></head>");
        ShadowWebView page = shadowOf(webView(main));
        page.pushEntryToHistory(HOME);
        page.pushEntryToHistory(CHILD);
        // Without the hook, back goes back in the WebView history.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, page.getGoBackInvocations());

        File temp = new File(Environment.getExternalStorageDirectory(), "cloudpackage/temp");
        assertTrue(temp.isDirectory());
        // After that step back, the next press shows the exit toast; the press after it calls
        // System.exit and deletes cloudpackage/temp.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出程序...", ShadowToast.getTextOfLatestToast());
        assertExits(() -> main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(temp.exists());

        SonWebViewActivityA child = startChild();
        // In a child page, back finishes the activity.
        child.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(child.isFinishing());
    }

    @Test
    public void deviceIdIsMadeOnceAndKept() {
        String made = SMApp.deviceUuid;
        // The id is stored in the userstore preferences under deviceUuid; after the static field
        // is cleared, onCreate reads the stored id instead of making another.
        assertEquals(made, app().getSharedPreferences("userstore", 0).getString("deviceUuid", null));
        SMApp.deviceUuid = null;
        app().onCreate();
        assertEquals(made, SMApp.deviceUuid);
    }

    @Test
    public void pushEventOpensThePagesPushHandler() {
        WebMainActivity main = startMain();
        // Posting the event calls the page's apppush_open with each field as a double-quoted
        // string; slashes come out escaped, and single quotes are left as they are.
        EventBus.getDefault().post(new JumpNewPageEvent("新订单", "顾客留言：'放门口'", "https://www.app.example/o/1", "5"));
        assertEquals("javascript:apppush_open(\"新订单\",\"顾客留言：'放门口'\",\"https:\\/\\/www.app.example\\/o\\/1\",\"5\")",
                lastUrl(main));
    }

    @Test
    public void pushEventReachesAChildPage() {
        startMain();
        SonWebViewActivityA a = startChild();
        SonWebViewActivityB b = startChild(SonWebViewActivityB.class, CHILD);
        // One post reaches both children, and each loads the same call.
        EventBus.getDefault().post(new JumpNewPageEvent("新订单", "顾客留言：'放门口'", "https://www.app.example/o/2", "0"));
        for (Activity child : new Activity[] {a, b}) {
            assertEquals("javascript:apppush_open(\"新订单\",\"顾客留言：'放门口'\",\"https:\\/\\/www.app.example\\/o\\/2\",\"0\")",
                    lastUrl(child));
        }
    }

    @Test
    public void otherKeysLeaveAChildPageOpen() {
        KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        SonWebViewActivityA a = startChild();
        // Only the back key closes a child page; other keys leave it open.
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, volume);
        SonWebViewActivityB b = startChild(SonWebViewActivityB.class, CHILD);
        b.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, volume);
        assertFalse(a.isFinishing() || b.isFinishing());
    }

    @Test
    public void getOutBroadcastClosesTheMainPage() {
        WebMainActivity main = startMain();
        // The broadcast is delivered on the main looper, so idle runs before the check.
        app().sendBroadcast(new Intent(Strs.getOut));
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void navBarFollowsUrlProperties() throws Exception {
        assertEquals(View.GONE, startMain().findViewById(R.id.nav).getVisibility());
        // This is the directory that holds robolectric.properties on the test class path; the URL
        // path is decoded so that escaped characters such as spaces don't break the File.
        File classes = new File(Uri.decode(getClass().getResource("/robolectric.properties").getPath())).getParentFile();
        // A url.properties file there with isNavVisible=1 turns the nav bar on for pages started
        // afterwards.
        File shown = new File(classes, "url.properties");
        try (FileOutputStream out = new FileOutputStream(shown)) {
            out.write("isNavVisible=1\n".getBytes("UTF-8"));
        }
        try {
            assertEquals(View.VISIBLE, startMain().findViewById(R.id.nav).getVisibility());
        } finally {
            // Deleted in finally, so later tests see the bar hidden again.
            shown.delete();
        }
    }

    @Test
    public void clearcacheDeletesTheWebViewCacheThenCallsBack() throws IOException {
        WebMainActivity main = startMain();
        File cached = new File(main.getCacheDir(), "webviewCache/page.html");
        File webcache = new File(main.getFilesDir(), "webcache/app.cache");
        cached.getParentFile().mkdirs();
        webcache.getParentFile().mkdirs();
        assertTrue(cached.createNewFile() && webcache.createNewFile());
        // clearcache deletes the file under the cache's webviewCache and the whole webcache
        // folder, then loads the callback.
        main.clearcache("cleared");
        idle();
        assertFalse(cached.exists());
        assertFalse(webcache.getParentFile().exists());
        assertEquals("javascript:cleared()", lastUrl(main));
    }

    @Test
    public void changecolorPaintsTheTitleBar() {
        WebMainActivity main = startMain();
        main.changecolor("#FF5722");
        idle();
        // "#FF5722" has no alpha part, so it becomes the fully opaque 0xFFFF5722.
        assertEquals(0xFFFF5722, ((ColorDrawable) main.findViewById(R.id.re_top).getBackground()).getColor());
    }

    @Test
    public void getHomeUrlAnswersEachPagesHome() {
        WebMainActivity main = startMain();
        main.get_home_url("home");
        idle();
        assertEquals("javascript:home('" + HOME + "')", lastUrl(main));
        SonWebViewActivityA child = startChild();
        child.get_home_url("home");
        idle();
        // A child's home is the URL it was opened with, not the main page's.
        assertEquals("javascript:home('" + CHILD + "')", lastUrl(child));
    }

    @Test
    public void sendsmsOpensTheComposer() {
        WebMainActivity main = startMain();
        main.sendsms("13800138000", "您的外卖已送达");
        idle();
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The number goes into an smsto: Uri and the text into sms_body.
        assertEquals("smsto:13800138000", sms.getDataString());
        assertEquals("您的外卖已送达", sms.getStringExtra("sms_body"));
    }

    /** The device's geocoder, answering one place for every point. */
    @Implements(Geocoder.class)
    public static class OnePlaceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address place = new Address(java.util.Locale.CHINA);
            place.setFeatureName("天安门");
            place.setLocality("北京市");
            return Collections.singletonList(place);
        }
    }

    @Test
    @Config(shadows = OnePlaceGeocoder.class)
    public void getlocationAnswersOnceAFixHasArrived() {
        // The static last fix is zeroed, so getlocation answers nothing while no fix has arrived,
        // and HOME stays the last URL.
        SMApp.gLat = 0;
        SMApp.gLng = 0;
        WebMainActivity main = startMain();
        main.getlocation("located");
        idle();
        assertEquals(HOME, lastUrl(main));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9087);
        fix.setLongitude(116.3975);
        fix.setTime(System.currentTimeMillis());
        // A GPS fix is delivered through the shadow LocationManager.
        shadowOf((LocationManager) app().getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        main.getlocation("located");
        idle();
        // The answer wraps the geocoder's feature name as 在天安门附近, then gives longitude and
        // latitude as strings; the locality becomes SMApp.cityName.
        assertEquals("javascript:located('在天安门附近','116.3975','39.9087')", lastUrl(main));
        assertEquals("北京市", SMApp.cityName);
    }

    @Test
    public void judgeappexistAnswersOneOrZero() {
        install("com.autonavi.minimap");
        WebMainActivity main = startMain();
        main.judgeappexist("com.autonavi.minimap", "exists");
        idle();
        // '1' for an installed package and '0' otherwise.
        assertEquals("javascript:exists('1')", lastUrl(main));
        main.judgeappexist("com.tencent.map", "exists");
        idle();
        assertEquals("javascript:exists('0')", lastUrl(main));
    }

    @Test
    public void getnetworkAnswersWifiOrBreak() {
        WebMainActivity main = startMain();
        setNetwork(wifi());
        main.getnetwork("net");
        idle();
        assertEquals("javascript:net('wifi')", lastUrl(main));
        setNetwork(null);
        main.getnetwork("net");
        idle();
        // 'break' when no network is active.
        assertEquals("javascript:net('break')", lastUrl(main));
    }

    @Test
    public void createwebviewOpensTheNextChildPage() throws Exception {
        WebMainActivity main = startMain();
        main.createwebview(CHILD);
        idle();
        Activity a = startNext(main);
        assertEquals(SonWebViewActivityA.class, a.getClass());
        assertEquals(CHILD, lastUrl(a));
        // Child pages mark themselves with childwebview=true in the user agent.
        assertTrue(webView(a).getSettings().getUserAgentString().contains(",childwebview=true,"));

        ((SonWebViewActivityA) a).createwebview(HOME);
        idle();
        Activity b = startNext(a);
        assertEquals(SonWebViewActivityB.class, b.getClass());
        assertEquals(HOME, lastUrl(b));

        ((SonWebViewActivityB) b).createwebview(CHILD);
        idle();
        Activity again = startNext(b);
        assertEquals(SonWebViewActivityA.class, again.getClass());
        assertEquals(CHILD, lastUrl(again));
    }

    @Test
    public void closewebviewAsksFirstOrCloses() {
        WebMainActivity main = startMain();
        // With "1" the page asks before closing; confirming exits the process and finishes main.
        main.closewebview("1");
        idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof InteractiveDialog && ask.isShowing());
        assertEquals("确定退出吗？", ((TextView) ask.findViewById(R.id.dialog_summary)).getText().toString());
        assertExits(() -> ask.findViewById(R.id.dialog_ok).performClick());
        assertTrue(main.isFinishing());

        SonWebViewActivityA child = startChild();
        child.closewebview("1");
        idle();
        Dialog childAsk = ShadowDialog.getLatestDialog();
        childAsk.findViewById(R.id.dialog_cancel).performClick();
        assertFalse(childAsk.isShowing() || child.isFinishing());
        // With "0" the child closes without asking.
        child.closewebview("0");
        idle();
        assertTrue(child.isFinishing());
    }
}
