/*
 * Tests how a page's navigation call picks a map app. A named type starts that app's route intent,
 * with gaode using a point converted by a server request, and no type offers a chooser of the
 * installed map apps. navigation_show opens the map page with the point and the title.
 */
package com.torsaren.yima.pszx;

import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torsaren.yima.pszx.activity.SonWebViewActivityA;
import com.torsaren.yima.pszx.activity.WebMainActivity;
import com.torsaren.yima.pszx.activity.WebOpenMapActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** navigation and navigation_show: the map apps' route intents, the chooser and the map page. */
public class NavigationTest extends AppTest {
    /**
     * A fixed point, longitude then latitude, used by every test here.
     */
    private static final double LNG = 116.404;
    private static final double LAT = 39.915;

    @Test
    public void gaodeRoutesToTheServerConvertedPointOrTheGivenOneWhenTheServerFails() throws Exception {
        // Only packages installed this way count as map apps that are present.
        install("com.autonavi.minimap");
        WebMainActivity main = startMain();
        main.navigation(LNG, LAT, "gaode");
        // waitForStarted is used because the conversion answers on another thread.
        Uri route = waitForStarted(main).getData();
        assertEquals("androidamap", route.getScheme());
        // The route carries the converted point, not the given one, within 1e-4.
        assertEquals(39.90865, Double.parseDouble(route.getQueryParameter("dlat")), 1e-4);
        assertEquals(116.39762, Double.parseDouble(route.getQueryParameter("dlon")), 1e-4);

        // With this property set, the route must carry the given point as passed, which is the
        // case the test name calls a failed server.
        System.setProperty("backend.target", "1");
        main.navigation(LNG, LAT, "gaode");
        route = waitForStarted(main).getData();
        assertEquals(String.valueOf(LAT), route.getQueryParameter("dlat"));
        assertEquals(String.valueOf(LNG), route.getQueryParameter("dlon"));
    }

    @Test
    public void baiduStartsTheBaiduRouteWithThePoint() {
        install("com.baidu.BaiduMap");
        WebMainActivity main = startMain();
        main.navigation(LNG, LAT, "baidu");
        idle();
        Intent route = shadowOf(main).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", route.getPackage());
        assertEquals("bdapp", route.getScheme());
        // The bdapp destination puts latitude before longitude.
        assertTrue(route.getDataString(), route.getDataString().contains("destination=latlng:" + LAT + "," + LNG));
    }

    @Test
    public void noTypeOffersTheInstalledMapAppsAndStartsTheTappedOne() {
        install("com.baidu.BaiduMap");
        install("com.tencent.map");
        SonWebViewActivityA child = startChild(SonWebViewActivityA.class, "https://www.app.example/o.html");
        child.navigation(LNG, LAT, "");
        idle();
        PopupWindow chooser = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(chooser.isShowing());
        LinearLayout rows = (LinearLayout) chooser.getContentView().findViewById(R.id.li_choosemap);
        // There is one row for each installed map app, and the first row starts the baidu package.
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(0).performClick();
        assertEquals("com.baidu.BaiduMap", shadowOf(child).getNextStartedActivity().getPackage());
    }

    @Test
    public void noTypeAndNoMapAppOpensNoChooser() {
        WebMainActivity main = startMain();
        main.navigation(LNG, LAT, null);
        idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        // With no map app installed, a toast is the only answer.
        assertEquals("你还未安装地图组件！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void navigationShowOpensTheMapPageWithThePointAndTitle() throws Exception {
        WebMainActivity main = startMain();
        main.navigation_show(LNG, LAT, "", "中关村仓库");
        idle();
        WebOpenMapActivity map = (WebOpenMapActivity) startNext(main);
        assertEquals("中关村仓库", ((TextView) map.findViewById(R.id.title)).getText().toString());
        Uri page = Uri.parse(lastUrl(map));
        // The map page's URL carries the point as lat,lng, the title, and bd09ll as the coordinate
        // type.
        assertEquals(LAT + "," + LNG, page.getQueryParameter("location"));
        assertEquals("中关村仓库", page.getQueryParameter("title"));
        assertEquals("bd09ll", page.getQueryParameter("coord_type"));
        // top_backs finishes the map page.
        map.findViewById(R.id.top_backs).performClick();
        assertTrue(map.isFinishing());
    }
}
