/*
 * Started service that plays one network audio stream with MediaPlayer, driven by action strings
 * in start intents. "play" builds and asynchronously prepares a player, "stop" tears it down,
 * "close" tears it down and stops the service, and any other action, such as "prepare", puts the
 * service in the foreground with a notification. The isPlaying flag gates stop(), which releases
 * the player, the Wi-Fi lock and audio focus together. Player errors and any loss of audio focus
 * feed back into stop(), and playback itself starts in onPrepared.
 */
package com.zalmefen.radiohtml;

import static android.content.ContentValues.TAG;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.util.Objects;

public class StreamService extends Service implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnInfoListener, AudioManager.OnAudioFocusChangeListener {

    MediaPlayer mediaPlayer = null;
    AudioManager audioManager = null;
    /**
     * True from a play command until stop(). The IOException path returns before setting it, so a
     * failed source leaves it unchanged.
     */
    private boolean isPlaying = false;
    public static final String CHANNEL_ID = "ForegroundServiceChannel";
    /**
     * Created on the first play and reused afterwards; it is acquired when a new player starts and
     * released in stop().
     */
    private WifiManager.WifiLock mWifiLock;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky restart delivers a null intent, which is ignored while the service stays
        // sticky.
        if (intent == null) return START_STICKY;

        if (Objects.equals(intent.getAction(), "close")) {

            Log.e(TAG, "Service onStartCommand: Close");

            stop();

            // Passing true also removes the notification posted by the prepare branch.
            stopForeground(true);
            stopSelf();

        } else if (Objects.equals(intent.getAction(), "stop")) {

            stop();

        } else if (Objects.equals(intent.getAction(), "play")) {

            Log.e(TAG, "Service onStartCommand: Play");

            // An existing player means a stream is active, so the new stream_url is ignored and
            // the old stream keeps playing.
            if (mediaPlayer != null) {

                Log.e(TAG, "Service onStartCommand: Play - Already Playing");

            } else {

                Log.e(TAG, "Service onStartCommand: Play - Start");

                new Handler(Looper.getMainLooper()).post(() ->
                        Toast.makeText(getApplicationContext(), getString(R.string.notification_buffer), Toast.LENGTH_LONG).show());

                String url = intent.getStringExtra("stream_url");
                Log.e(TAG, "Service onStartCommand: Play - Start: " + url);

                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try {
                    // On a bad source, the half-built player is released and set to null so the
                    // next play command can start over.
                    mediaPlayer.setDataSource(url);
                } catch (IOException e) {
                    e.printStackTrace();
                    mediaPlayer.release();
                    mediaPlayer = null;
                    return START_STICKY;
                }

                mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnBufferingUpdateListener(this);
                mediaPlayer.setOnInfoListener(this);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setLooping(true);

                if (mWifiLock == null) {
                    mWifiLock = ((WifiManager)Objects.requireNonNull(getApplicationContext().getSystemService(Context.WIFI_SERVICE)))
                            .createWifiLock(WifiManager.WIFI_MODE_FULL, "mediaplayerlock");
                }
                // WifiLock is reference-counted by default, so each acquire here must be matched
                // by the single release in stop().
                mWifiLock.acquire();
                mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                // Returns at once. Playback begins only in onPrepared, and preparation failures
                // arrive through onError.
                mediaPlayer.prepareAsync();

                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                // A refused focus request is only logged, and preparation and playback still go
                // ahead.
                int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Log.e(TAG, "Service AUDIOFOCUS_REQUEST_GRANTED NOT");
                } else {
                    Log.e(TAG, "Service AUDIOFOCUS_REQUEST_GRANTED");
                }

            }

            // Reached both when a new player is built and when one already existed.
            isPlaying = true;

        } else {

            Log.e(TAG, "Service onStartCommand: Prepare");

            // MainActivity's prepare intent carries no inputExtra, so the notification text is
            // null there.
            String input = intent.getStringExtra("inputExtra");
            createNotificationChannel();
            Intent notificationIntent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    0, notificationIntent, 0);
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSound(null)
                    .setContentTitle("Foreground Service")
                    .setContentText(input)
                    .setContentIntent(pendingIntent)
                    .build();
            // The notification id is fixed at 1, so repeated prepare commands reuse the same
            // notification.
            startForeground(1, notification);

        }

        return START_STICKY;
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26. IMPORTANCE_NONE keeps this channel's
        // notifications from being shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_NONE
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "Service onBind");
        // Only started, never bound: binding returns null.
        return null;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Any loss of focus, whether permanent, transient or duckable, fully stops and releases
        // the player. Regaining focus only logs, so playback does not resume by itself.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.e(TAG, "onAudioFocusChange: AUDIOFOCUS_GAIN");
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.e(TAG, "onAudioFocusChange: AUDIOFOCUS_LOSS: " + isPlaying);
                stop();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.e(TAG, "onAudioFocusChange: AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                stop();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.e(TAG, "onAudioFocusChange: AUDIOFOCUS_LOSS_TRANSIENT");
                stop();
                break;
        }
    }

    /**
     * Stops the player only if it is still playing, then resets and releases it before dropping
     * the reference, and releases the Wi-Fi lock and audio focus last. Clearing isPlaying first
     * makes a second call do nothing.
     */
    public void stop() {
        if (isPlaying) {
            isPlaying = false;
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            mWifiLock.release();
            audioManager.abandonAudioFocus(this);
            audioManager = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.e(TAG, "Service onCompletion");
    }

    /**
     * Called repeatedly while the stream buffers, and each call posts another long toast.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // percent = 0~100%
        Log.e(TAG, "Service onBufferingUpdate");


        // this handler to play toast in ui thread
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(getApplicationContext(), getString(R.string.notification_buffer), Toast.LENGTH_LONG).show());


    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "Service onInfo");
        // Returning false tells MediaPlayer the info was not handled.
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "Service onError");
        stop();
        // stop() has already released the player, so after a prepare or stream error nothing plays
        // until the next play command.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.e(TAG, "Service onPrepared: Ready to Play!");

        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(getApplicationContext(), getString(R.string.notification_play), Toast.LENGTH_LONG).show());

        // The player started here is the one whose prepareAsync was called in the play branch.
        mediaPlayer.start();
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "Service onDestroy");
        super.onDestroy();
    }

}
