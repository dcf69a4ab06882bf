/*
 * Base activity that logs each lifecycle callback and, when destroyed, sends a "close" command to
 * StreamService, which stops playback, leaves the foreground and stops the service. Subclasses
 * that override a callback must call super for the log and the close command to run.
 */
package com.zalmefen.radiohtml;

import static android.content.ContentValues.TAG;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "Base Activity: onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "Base Activity: onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "Base Activity: onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "Base Activity: onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Base Activity: onDestroy");
        // Every subclass instance sends this when destroyed, so finishing VideoActivity also
        // closes the service even while MainActivity stays alive. startService delivers the action
        // to onStartCommand and starts the service first if needed.
        Intent serviceIntent = new Intent(this, StreamService.class);
        serviceIntent.setAction("close");
        startService(serviceIntent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "Base Activity: onRestart");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.d(TAG, "Base Activity: onBackPressed");
    }

}
