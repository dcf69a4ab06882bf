/*
 * Robolectric tests for app startup: the launcher intent, the splash-to-main hand-off, the main
 * WebView's settings and progress bar, and the fallback to the bundled no-internet page when
 * offline, after a load error or on an unavailable-page title. NO_INTERNET and setMobileConnected
 * are also used by PageJobsTest.
 */
package com.zalmefen.radiohtml;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Bundled asset page that replaces the radio page whenever the app decides there is no usable
     * connection.
     */
    static final String NO_INTERNET = "file:///android_asset/no_internet.html";

    /**
     * Replaces the mobile NetworkInfo with one that is CONNECTED or DISCONNECTED; availability
     * stays true and only the connected flag follows the argument.
     */
    static void setMobileConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, connected));
    }

    @Test
    public void launcherOpensSplashThenRadioPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Advances the main clock by 1000 ms so the splash's delayed start of MainActivity runs; a
        // longer splash delay would leave next null.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        WebView web = main.findViewById(R.id.ib_webview);
        assertEquals(main.url_radio, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void radioPageStartsServiceAndShowsProgress() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Creating MainActivity alone queues a service start with the action "prepare".
        assertEquals("prepare", shadowOf(main).getNextStartedService().getAction());

        WebView web = main.findViewById(R.id.ib_webview);
        View progress = main.findViewById(R.id.ib_web_progressbar);
        assertEquals(main.url_radio, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());

        // loadUrl comes before the callbacks to mirror a real load; the shadow WebView does not
        // fire onPageStarted or onPageFinished itself, so they are called by hand.
        web.loadUrl(main.url_radio);
        shadowOf(web).getWebViewClient().onPageStarted(web, main.url_radio, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, main.url_radio);
        assertEquals(View.INVISIBLE, progress.getVisibility());
    }

    @Test
    public void offlineShowsDialogAndRetryLoadsRadio() {
        setMobileConnected(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = main.findViewById(R.id.ib_webview);
        assertEquals(NO_INTERNET, shadowOf(web).getLastLoadedUrl());

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Sem Conexão", shadowOf(dialog).getTitle().toString());

        // Reconnecting before the click lets the retry pass its connectivity check and load
        // url_radio instead of the no-internet page again.
        setMobileConnected(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(main.url_radio, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void loadErrorOrMissingPageTitleShowsNoInternetPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = main.findViewById(R.id.ib_webview);

        // Error code -2 with a host-lookup description stands for an unreachable server.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", main.url_radio);
        assertEquals(NO_INTERNET, shadowOf(web).getLastLoadedUrl());

        for (String title : new String[]{"404 not found", "Rádio não disponível"}) {
            // Reloading url_radio each round resets the last loaded URL, so the assertion proves
            // the title alone caused the switch.
            web.loadUrl(main.url_radio);
            shadowOf(web).getWebChromeClient().onReceivedTitle(web, title);
            assertEquals(title, NO_INTERNET, shadowOf(web).getLastLoadedUrl());
        }
    }
}
