/*
 * Robolectric tests that drive MainActivity's WebView through URL fragments (#play=, #pause,
 * #video=, #link=) and check how StreamService, VideoActivity and outside browsers respond. setUp
 * builds the activity, registers fake media for two stream URLs and starts a separate service
 * instance. openPage simulates the radio page finishing at url_radio plus a fragment. It then
 * passes each service intent the activity queued to that instance and drains the main looper.
 * Service state such as mediaPlayer or the foreground notification is therefore only current after
 * openPage or deliverServiceIntents has run.
 */
package com.zalmefen.radiohtml;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {

    private static final String STREAM = "https://stream.example/live.mp3";
    private static final String STREAM_2 = "https://stream.example/other.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private WebView web;
    private StreamService service;

    @Before
    public void setUp() {
        for (String url : new String[]{STREAM, STREAM_2}) {
            // MediaInfo(60_000, 0) gives each stream a 60 000 ms duration and a 0 ms preparation
            // delay, so the shadow player reports prepared as soon as the looper idles. Without
            // this registration the shadow MediaPlayer cannot prepare these URLs.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        web = main.findViewById(R.id.ib_webview);
        // Seeding the history with url_radio gives goBack a target, so tests can assert the
        // WebView returns to url_radio after a fragment page.
        shadowOf(web).pushEntryToHistory(main.url_radio);
        // Robolectric does not run startService against this instance, so deliverServiceIntents
        // hands the queued intents over manually.
        service = Robolectric.setupService(StreamService.class);
        // Delivers the "prepare" intent MainActivity queued during setup, which is what puts the
        // service in the foreground before any test runs.
        deliverServiceIntents();
    }

    /** The page navigates to url_radio + fragment, as the radio's page does. */
    private void openPage(String fragment) {
        String url = main.url_radio + fragment;
        shadowOf(web).pushEntryToHistory(url);
        // Only onPageFinished is invoked, so the fragment has to be handled there for any of these
        // tests to see an effect.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        deliverServiceIntents();
        // Idling runs posted work such as the player's prepared callback and the toasts checked
        // afterwards.
        shadowOf(getMainLooper()).idle();
    }

    private void deliverServiceIntents() {
        Intent intent;
        // Drains the whole queue in order; startId is fixed at 1 because no test depends on it.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
        }
    }

    @Test
    public void playPreparesStreamTakesFocusAndStarts() {
        String unreachable = "https://stream.example/down.mp3";
        // addException makes setDataSource throw IOException for this URL, and the following
        // assertNull shows a failed play leaves no player behind.
        ShadowMediaPlayer.addException(DataSource.toDataSource(unreachable), new IOException());
        openPage("#play=" + unreachable);
        assertNull(service.mediaPlayer);

        openPage("#play=" + STREAM);

        MediaPlayer player = service.mediaPlayer;
        assertEquals(DataSource.toDataSource(STREAM), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertTrue(ShadowToast.showedToast(main.getString(R.string.notification_buffer)));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.notification_play)));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The service object itself is the audio-focus listener, so focus changes reach it
        // directly.
        assertSame(service, shadowOf(audio).getLastAudioFocusRequest().listener);
    }

    @Test
    public void pauseStopsAndReleasesPlayer() {
        openPage("#play=" + STREAM);
        MediaPlayer player = service.mediaPlayer;

        openPage("#pause");
        assertNull(service.mediaPlayer);
        // END is the state after release(), so pause must release the player and not only stop it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void secondPlayIsIgnoredUntilPause() {
        openPage("#play=" + STREAM);
        MediaPlayer first = service.mediaPlayer;
        openPage("#play=" + STREAM_2);
        // A play while a player exists is ignored, which is why the same instance is still held.
        assertSame(first, service.mediaPlayer);

        openPage("#pause");
        openPage("#play=" + STREAM_2);
        assertEquals(DataSource.toDataSource(STREAM_2), shadowOf(service.mediaPlayer).getDataSource());
        assertTrue(service.mediaPlayer.isPlaying());
    }

    @Test
    public void losingAudioFocusStopsPlayback() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Each kind of loss, including transient and can-duck, clears the player; every round
        // opens #play= again because the previous loss left mediaPlayer null.
        for (int loss : new int[]{AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK}) {
            openPage("#play=" + STREAM);
            shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(loss);
            assertNull("focus change " + loss, service.mediaPlayer);
        }
    }

    @Test
    public void prepareRunsServiceInForegroundWithNotificationOpeningMain() {
        // No page is opened here: the foreground notification comes only from the prepare intent
        // delivered in setUp.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(StreamService.CHANNEL_ID, notification.getChannelId());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(StreamService.CHANNEL_ID));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        // restarted by the system after a kill, with no intent
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
    }

    @Test
    public void videoGoesBackAndOpensVideoScreen() {
        String video = "https://video.example/clip";
        openPage("#video=" + video);
        // The activity goes back after handling #video=, so the WebView ends on url_radio and not
        // on the fragment URL.
        assertEquals(main.url_radio, web.getUrl());

        Intent intent = shadowOf(main).getNextStartedActivity();
        // The intent MainActivity started is passed unchanged, so this checks the real hand-off to
        // VideoActivity.
        VideoActivity screen = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        WebView videoWeb = screen.findViewById(R.id.ib_webview_video);
        assertEquals(video, shadowOf(videoWeb).getLastLoadedUrl());
        assertTrue(videoWeb.getSettings().getJavaScriptEnabled());

        // a device with no mobile radio, on Wi-Fi
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no mobile network info and Wi-Fi connected, the video still loads, so a mobile
        // connection is not required.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        videoWeb = Robolectric.buildActivity(VideoActivity.class, intent).setup().get()
                .findViewById(R.id.ib_webview_video);
        assertEquals(video, shadowOf(videoWeb).getLastLoadedUrl());
    }

    @Test
    public void videoOfflineOrMissingShowsNoInternetPage() {
        // The extra "saved_tag" holds the full page URL with its #video= fragment, in the same
        // form the page produces.
        Intent intent = new Intent(main, VideoActivity.class)
                .putExtra("saved_tag", main.url_radio + "#video=https://video.example/clip");
        // Each title in turn, on a freshly built screen, must replace the video with the
        // no-internet page.
        for (String title : new String[]{"404 not found", "Vídeo não disponível"}) {
            WebView videoWeb = Robolectric.buildActivity(VideoActivity.class, intent).setup().get()
                    .findViewById(R.id.ib_webview_video);
            shadowOf(videoWeb).getWebChromeClient().onReceivedTitle(videoWeb, title);
            assertEquals(title, StartTest.NO_INTERNET, shadowOf(videoWeb).getLastLoadedUrl());
        }

        // With mobile marked disconnected, the screen loads the no-internet page at creation, with
        // no title callback needed.
        StartTest.setMobileConnected(false);
        WebView offline = Robolectric.buildActivity(VideoActivity.class, intent).setup().get()
                .findViewById(R.id.ib_webview_video);
        assertEquals(StartTest.NO_INTERNET, shadowOf(offline).getLastLoadedUrl());
    }

    @Test
    public void linkOpensInChrome() {
        openPage("#link=https://site.example/page");
        assertEquals(main.url_radio, web.getUrl());

        Intent opened = shadowOf(main).getNextStartedActivity();
        // The link is sent to Chrome by package name before any generic browser is tried.
        assertEquals("com.android.chrome", opened.getComponent().getPackageName());
        assertEquals(Uri.parse("https://site.example/page"), opened.getData());
    }

    @Test
    public void linkWithoutChromeFallsBackToViewIntent() {
        // checkActivities(true) makes startActivity fail when nothing resolves the intent, so with
        // neither Chrome nor a VIEW handler nothing is started.
        shadowOf(app).checkActivities(true);
        openPage("#link=https://site.example/page");
        assertNull(shadowOf(main).getNextStartedActivity());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/page"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        // Registering a resolver for the VIEW intent lets the fallback succeed on the second
        // attempt.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
        openPage("#link=https://site.example/page");
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(view.getData(), opened.getData());
    }

    @Test
    public void backGoesBackInPageAndMovesTaskToBack() {
        // Opening #pause first adds a history entry, so back has a page to return to.
        openPage("#pause");
        main.onBackPressed();
        // Back navigates within the WebView to url_radio and sends the task to the background
        // instead of finishing the activity.
        assertEquals(main.url_radio, web.getUrl());
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
    }

    @Test
    public void closeStopsPlaybackLeavesForegroundAndStopsService() {
        openPage("#play=" + STREAM);
        // Destroying the activity queues a service intent, which is delivered by hand on the next
        // line.
        controller.pause().stop().destroy();
        deliverServiceIntents();

        assertNull(service.mediaPlayer);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
