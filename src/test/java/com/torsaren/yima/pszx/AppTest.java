/*
 * Gives the Robolectric tests a shared setup: before each test it starts the test backend and
 * keeps its address, and after each test it pauses, stops and destroys every activity that start
 * opened. Activities are built through ActivityController.setup, so they go through create, start
 * and resume as on a device. Helpers fake the network, installed packages and System.exit, reach
 * each page's WebView, and turn the main looper until work handed back from other threads has
 * arrived.
 */
package com.torsaren.yima.pszx;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.torsaren.yima.pszx.activity.WebMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the job tests share: the backend, activities started as Android would, and waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The address that TestHosts.start returns; tests build upload URLs from it.
     */
    protected String backend;
    /**
     * Every controller that start made, so destroyActivities can end each one in the order pause,
     * stop, destroy.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startBackend() throws IOException {
        backend = TestHosts.start();
    }

    @After
    public void destroyActivities() {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
    }

    protected WebMainActivity startMain() {
        return start(WebMainActivity.class, new Intent(app(), WebMainActivity.class));
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** A child page of the given class on the URL, as a page's createwebview opens it. */
    protected <T extends Activity> T startChild(Class<T> type, String url) {
        return start(type, new Intent(app(), type).putExtra("url", url));
    }

    /** Starts the activity that another one asked for. */
    protected Activity startNext(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        // The intent the activity asked for is passed on unchanged, extras included, and its
        // component picks the class to build.
        return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** Waits for the next activity that the page starts, for work that other threads hand back. */
    protected static Intent waitForStarted(Activity page) throws InterruptedException {
        // A one-element array lets the lambda keep the intent it polled, because
        // getNextStartedActivity takes it off the queue.
        Intent[] started = new Intent[1];
        waitFor("a started activity", () -> (started[0] = shadowOf(page).getNextStartedActivity()) != null);
        return started[0];
    }

    protected static WebView webView(Activity activity) {
        // The page's WebView is taken as the first child of the container layout; a layout with
        // another view first would break the cast.
        return (WebView) ((FrameLayout) activity.findViewById(R.id.container)).getChildAt(0);
    }

    protected static String lastUrl(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** null for no network. */
    protected static void setNetwork(NetworkInfo info) {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    protected static NetworkInfo wifi() {
        // A connected Wi-Fi network info with TYPE_WIFI, subtype 0 and available set to true.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
    }

    protected static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers the package with the shadow package manager, so lookups by that name find it.
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Runs the action with System.exit trapped, and fails unless it asks to exit. */
    protected static void assertExits(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        // A temporary SecurityManager that lets everything through except exit, which it turns
        // into a SecurityException whose message starts with "System.exit(".
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        try {
            action.run();
            // fail throws AssertionError, which is an Error, so the catch below does not swallow
            // it and the test fails; finally still restores the manager.
            fail("System.exit was not called");
        } catch (RuntimeException e) {
            Throwable cause = e;
            // The exit exception may come back wrapped, so the cause chain is walked;
            // String.valueOf turns a null message into text, so startsWith is never called on
            // null.
            while (cause != null && !String.valueOf(cause.getMessage()).startsWith("System.exit(")) {
                cause = cause.getCause();
            }
            if (cause == null) {
                // Any other runtime failure is not an exit and is rethrown as it came.
                throw e;
            }
        } finally {
            // The previous manager is restored on every path, so later tests are unaffected.
            System.setSecurityManager(previous);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that other threads hand back. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // The looper is turned once before the first check, so a condition that is already met
        // passes without sleeping.
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Polls every 20 ms, each time running what other threads have posted to the main
            // looper; the 20000 ms deadline then fails the test.
            Thread.sleep(20);
            idle();
        }
    }
}
