/*
 * Hosts the radio web page in a WebView and turns markers in the page's URL into app actions:
 * #video opens VideoActivity, #link opens an external browser, and #pause and #play send stop and
 * play commands to StreamService. On creation it first asks the service to prepare, which puts it
 * in the foreground. It then loads the page if a network is up; otherwise it shows a bundled
 * offline page with a blocking retry dialog. Back presses do not finish the activity; they send
 * the task to the background.
 */
package com.zalmefen.radiohtml;

import static android.content.ContentValues.TAG;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.Objects;

public class MainActivity extends BaseActivity {

    /**
     * Start page loaded by init(), and reloaded each time the retry button calls init().
     */
    public String url_radio = "https://www.radio-portal.example/radios/sample-station/";

    private WebView mWebMain;
    private ProgressBar mWeb_ProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main);

        // The "prepare" action falls to the service's default branch, which creates the
        // notification channel and calls startForeground before any play command arrives.
        Intent serviceIntent = new Intent(this, StreamService.class);
        serviceIntent.setAction("prepare");
        startService(serviceIntent);

        // ------------------- ProgressBar -------------------
        mWeb_ProgressBar = findViewById(R.id.ib_web_progressbar);

        // ------------------- WebContent -------------------
        mWebMain = findViewById(R.id.ib_webview);
        mWebMain.getSettings().setJavaScriptEnabled(true);
        mWebMain.setWebViewClient(new WebViewClient());
        mWebMain.setWebChromeClient(new WebChromeClient());
        mWebMain.getSettings().setDomStorageEnabled(true);

        init();

        // Replaces the plain WebViewClient set above, so this client handles every page event from
        // here on, including the load init() may already have started.
        mWebMain.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mWeb_ProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String uri) {
                String url = mWebMain.getUrl();
                mWeb_ProgressBar.setVisibility(View.INVISIBLE);
                Log.e(TAG, "onPageFinished: " + url);

                // The checks below are independent ifs, so a URL holding several markers triggers
                // each matching action in this order.
                if (url.contains("#video")) {
                    if (mWebMain.canGoBack()) { // Voltar uma pagina tirando a "tag" da url
                        mWebMain.goBack();
                    }
                    Intent intent = new Intent(MainActivity.this, VideoActivity.class);
                    // The full URL is passed on, and VideoActivity splits off the part after
                    // "#video=" itself.
                    intent.putExtra("saved_tag", url);
                    startActivity(intent);
                }

                if (url.contains("#link")) {
                    if (mWebMain.canGoBack()) {
                        mWebMain.goBack();
                    }
                    goChrome(url);
                }

                if (url.contains("#pause")) {
                    stop();
                }

                if (url.contains("#play")) {
                    String url_player = url.split("#play=")[1];
                    play(url_player);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any reported load error replaces the page with the offline page and the retry
                // dialog.
                nointernet();
                mWeb_ProgressBar.setVisibility(View.INVISIBLE);
            }

        });

        mWebMain.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // A page whose title contains either phrase is treated as unavailable and handled
                // like a load error.
                if (title.contains("not found") || title.contains("não disponível")) {
                    nointernet();
                    mWeb_ProgressBar.setVisibility(View.INVISIBLE);
                }
            }
        });

    }

    /**
     * Hands the stream address to the service. While a player already exists, the service ignores
     * the new address.
     */
    public void play(String url) {
        Intent serviceIntent = new Intent(this, StreamService.class);
        serviceIntent.putExtra("stream_url", url);
        serviceIntent.setAction("play");
        startService(serviceIntent);
    }

    /**
     * Reaches StreamService.stop(), which does nothing unless a play command has run.
     */
    public void stop() {
        Intent serviceIntent = new Intent(this, StreamService.class);
        serviceIntent.setAction("stop");
        startService(serviceIntent);
    }

    /**
     * Called from onCreate and from the retry button. It loads url_radio when isConnected()
     * reports Wi-Fi or mobile, and otherwise shows the offline state.
     */
    public void init() {
        if (isConnected()) {
            mWebMain.loadUrl(url_radio);
            mWebMain.getSettings().setLoadWithOverviewMode(true);
            mWebMain.getSettings().setUseWideViewPort(true);
        } else {
            nointernet();
            mWeb_ProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The local page loads behind the dialog and carries no markers, so it triggers no actions.
     * The dialog can only be closed through its button, which calls init() again and may reopen
     * this dialog if the device is still offline.
     */
    public void nointernet() {
        mWebMain.loadUrl("file:///android_asset/no_internet.html");

        new AlertDialog.Builder(this)
                .setTitle("Sem Conexão")
                .setMessage("Para utilizar esse app é necessário estar conectado na internet.")
                .setCancelable(false)
                .setPositiveButton("Tentar novamente!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        init();
                    }
                }).show();
    }

    /**
     * Opens the address after "#link=" in Chrome through its explicit launcher component. If that
     * component is absent, it falls back to any app handling ACTION_VIEW, and it only logs if that
     * also fails. As with #play, nothing after the marker makes [1] throw before the try.
     */
    public void goChrome(String url) {
        String open_url = url.split("#link=")[1];
        try {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setData(Uri.parse(open_url));
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(open_url)));
            } catch (Exception ex) {
                Log.e(TAG, "• Could not open link: " + ex);
            }
        }
    }

    /**
     * Never calls super, so back never finishes the activity. Both branches move the task to the
     * background, the first after stepping the WebView back one page.
     */
    @Override
    public void onBackPressed() {
        Log.e(TAG, "onBackPressed: " + mWebMain.getUrl());
        if (mWebMain.canGoBack()) {
            mWebMain.goBack();
            moveTaskToBack(false);
        } else {
            moveTaskToBack(false);
        }
    }

    /**
     * Returns true when Wi-Fi is connected, or else when mobile is connected. A null mobile
     * NetworkInfo makes requireNonNull throw, and the catch turns that into false.
     */
    @SuppressWarnings("deprecation")
    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            try {
                NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED) {
                    Log.e(TAG, "isConnected? Yes!");
                    return true;
                } else if (Objects.requireNonNull(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)).getState() == NetworkInfo.State.CONNECTED) {
                    Log.e(TAG, "isConnected? Yes!");
                    return true;
                } else {
                    Log.e(TAG, "isConnected? No!");
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG, "isConnected? No!");
                return false;
            }
        } else {
            Log.e(TAG, "isConnected? No!");
            return false;
        }
    }

}
