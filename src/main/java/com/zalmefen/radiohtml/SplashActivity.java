/*
 * Shows the splash layout for tempo_de_intro milliseconds (1000) using a CountDownTimer, then
 * starts MainActivity and finishes itself, so back never returns to the splash.
 */
package com.zalmefen.radiohtml;

import static android.content.ContentValues.TAG;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.ProgressBar;

public class SplashActivity extends Activity {

    Integer tempo_de_intro = 1000; // tempo da Splash
    ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_splash);

        mProgressBar = findViewById(R.id.progressbar);

        // The 500 ms ticks are ignored; only onFinish acts.
        new CountDownTimer(tempo_de_intro, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                init();
            }
        }.start();

    }

    private void init() {
        Log.e(TAG, "• Opening the app!");
        Intent i = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(i);
        // Finishing removes the splash from the back stack once MainActivity has been started.
        finish();
    }

}
