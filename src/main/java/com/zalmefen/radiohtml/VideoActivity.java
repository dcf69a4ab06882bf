/*
 * Shows a video page in its own WebView. It takes the saved_tag URL from MainActivity and loads
 * the address after "#video=" when mobile or Wi-Fi is connected. Otherwise, or when the page title
 * signals the page is unavailable, it loads the bundled offline page without overview or
 * wide-viewport scaling. It inherits BaseActivity, so destroying it also sends close to
 * StreamService.
 */
package com.zalmefen.radiohtml;

import static android.content.ContentValues.TAG;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class VideoActivity extends BaseActivity {

    private WebView mWebVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_video);


        mWebVideo = findViewById(R.id.ib_webview_video);
        String saved_tag = getIntent().getStringExtra("saved_tag");
        Log.e(TAG, "save_tag: " + saved_tag);
        String url_video = saved_tag.split("#video=")[1];

        if (isConnected()) {
            mWebVideo.loadUrl(url_video);
            mWebVideo.getSettings().setJavaScriptEnabled(true);
            mWebVideo.getSettings().setLoadWithOverviewMode(true);
            mWebVideo.getSettings().setUseWideViewPort(true);
        } else {
            mWebVideo.getSettings().setLoadWithOverviewMode(false);
            mWebVideo.getSettings().setUseWideViewPort(false);
            mWebVideo.loadUrl("file:///android_asset/no_internet.html");
        }

        mWebVideo.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (title.contains("not found") || title.contains("não disponível")) {
                    Log.e(TAG, "• Could not open link: " + title);

                    mWebVideo.getSettings().setLoadWithOverviewMode(false);
                    mWebVideo.getSettings().setUseWideViewPort(false);
                    mWebVideo.loadUrl("file:///android_asset/no_internet.html");
                }
            }
        });

    }

    /**
     * Default handling finishes this activity, and BaseActivity.onDestroy then sends close, which
     * stops any stream.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Checks mobile first, then Wi-Fi. A null Wi-Fi NetworkInfo throws NullPointerException, which
     * the catch turns into false.
     */
    @SuppressWarnings("deprecation")
    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            try {
                NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                return (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) ||
                        (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED);
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

}
