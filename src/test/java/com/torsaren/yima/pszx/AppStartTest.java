/*
 * Finds the activity that answers a launcher intent for this package, starts it through the shared
 * helper and prints what it loaded. It then checks the application class, the first URL and the
 * tail of the user agent.
 */
package com.torsaren.yima.pszx;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start: the launcher that the manifest names, started as Android would; prints what it loaded. */
public class AppStartTest extends AppTest {
    @Test
    public void launcherOpensTheHomePage() throws Exception {
        // The launcher intent is limited to this package, so only the app's own manifest entries
        // can answer it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // The test takes the first match, so the manifest must declare exactly one launcher
        // activity.
        assertEquals(1, found.size());
        Class<? extends Activity> type = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        // The class name is set on the same intent, so the activity still sees the launcher action
        // and category.
        Activity main = start(type, launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name));

        String userAgent = webView(main).getSettings().getUserAgentString();
        System.out.println("Started " + type.getName() + " (application " + main.getApplication().getClass().getName() + ")");
        System.out.println("Loaded URL: " + lastUrl(main));
        System.out.println("User agent: " + userAgent);
        assertEquals(SMApp.class, main.getApplication().getClass());
        assertEquals("https://www.app.example/packapp/deliver/index.html", lastUrl(main));
        // Only the tail is checked: whatever the WebView's default agent is, the app's fields must
        // follow it, ending with this install's device id and a trailing comma.
        assertTrue(userAgent, userAgent.endsWith(",pigcms_pack_app,pack_version=1,app_domain=www.delivery.example,childwebview=false,device_id=" + SMApp.deviceUuid + ","));
    }
}
