/*
 * Base class for the Robolectric tests of the app. Before each test class it starts a game server
 * as a separate Java process on a free port and makes it the HTTP proxy, so every plain HTTP
 * request the app makes reaches that process whatever its host. Each test gets a freshly launched
 * MainActivity with the singletons reset and a fixed device id, and drives it as a user would: it
 * feeds links to the WebView client and does the parts of DownloadManager, the media player and
 * the permission system. Results are read from the loaded HTML, the JavaScript the app evaluates,
 * and the lines the server prints for each reported event.
 */
package com.ralsaria.blauzahn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.altbeacon.beacon.BeaconManager;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/** Runs the app against the stand-in game server (stubs/GameServer.java with stubs/stories.txt). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ScriptRecordingWebView.class)
public abstract class AppTest {
    /**
     * Started once per test class in startGameServer and destroyed in stopGameServer.
     */
    static Process gameServer;
    /** The lines that the stand-in prints, one for each event the app reports. */
    static final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    /**
     * Every script given to evaluateJavascript, in order; unlike reports it needs no lock, because
     * Robolectric runs the app's UI code on the test thread.
     */
    static final List<String> scripts = new ArrayList<>();

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Implements(WebView.class)
    public static class ScriptRecordingWebView extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    @BeforeClass
    public static void startGameServer() throws Exception {
        int port;
        // Binding port 0 lets the operating system pick a free port, and the socket is closed
        // again so the server process can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the server's source file directly with the same JDK as the tests, passing the port
        // and the story data file.
        gameServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GameServer.java",
                "" + port, "stubs/stories.txt").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(gameServer.getInputStream()));
        // Blocks until the first output line and checks that it is the listening line, so no test
        // runs before the server accepts connections; stderr is merged into this output.
        assertTrue(out.readLine().startsWith("GameServer listening"));
        // A daemon thread appends every later line, one per reported event, and the JVM does not
        // wait for it at exit.
        Thread reader = new Thread(() -> out.lines().forEach(reports::add));
        reader.setDaemon(true);
        reader.start();
        // With these properties, HttpURLConnection sends every http request to the local server
        // whatever the URL's host, which is why serverSays can use any host name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
    }

    @AfterClass
    public static void stopGameServer() {
        gameServer.destroy();
    }

    @Before
    public void launch() throws Exception {
        // These singletons keep their static instance between tests. Nulling the private field
        // makes each test build fresh ones for its new activity; otherwise the current game or the
        // location flags would carry over from one test to the next.
        for (Class<?> singleton : new Class<?>[] {Server.class, GameController.class, GooglePlayLocationController.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // A fixed udid means the server sees the same device in every test; commit writes
        // synchronously, so the value is there before the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit().putString("udid", "test-device").commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Waits for the story list from the server, then clears scripts and reports so that each
        // test sees only what it causes itself.
        waitFor(() -> html().contains("storybox"));
        scripts.clear();
        reports.clear();
    }

    @After
    public void finish() {
        // A test may already have destroyed the activity itself.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        // BeaconManager belongs to the application and outlives the activity, so its notifiers are
        // removed; otherwise range calls in later tests would also reach old activities.
        BeaconManager.getInstanceForApplication(activity).removeAllRangeNotifiers();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs the main looper and sleeps 10 ms up to 1000 times, about 10 s in all, then asserts
        // once more so that a timeout fails the test.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    String html() {
        // Only content loaded through loadDataWithBaseURL counts; before any page it returns an
        // empty string.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(activity.mWebView).getLastLoadDataWithBaseURL();
        return page == null ? "" : page.data;
    }

    void click(String link) {
        // Calls the app's WebViewClient directly, as if the page were navigating to link, so the
        // link is handled at once without a real page.
        shadowOf(activity.mWebView).getWebViewClient().shouldOverrideUrlLoading(activity.mWebView, link);
    }

    boolean scripted(String text) {
        return scripts.stream().anyMatch(s -> s.contains(text));
    }

    boolean reported(String... parts) {
        synchronized (reports) {
            // A report matches only when one line contains every part, in any order; iterating the
            // synchronized list needs its lock while the reader thread adds to it.
            return reports.stream().anyMatch(line -> List.of(parts).stream().allMatch(line::contains));
        }
    }

    /** Downloads and starts story 1, whose state 1 waits for a 2 s timer. */
    void startStory() throws Exception {
        downloadStory();
        for (String file : new String[] {"tor", "brunnen", "glocke", "weg", "turm", "ende"}) {
            // Each audio file of story 1 gets a 6000 ms length, so playback can end and fire audio
            // rules when the looper clock is moved on.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.getExternalFilesDir(null) + "/1/" + file + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(6000, 0));
        }
        // The location permission is granted before the start link is followed.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click("start://3");
    }

    /** Sets a state and its rules up, as the debug menu's "Jump to state..." does. */
    void jumpTo(int state) {
        activity.gameController.setState(state);
        activity.gameController.handlePossibleEvents();
    }

    static void idle(long millis) {
        // Moves the paused main looper's clock forward by millis and runs every task due in that
        // time, so the app's timers fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    boolean logged(String text) {
        return ShadowLog.getLogsForTag("blauzahn").stream().anyMatch(l -> l.msg.contains(text));
    }

    /** A request of another device's, or of this one's outside the app. */
    static String serverSays(String udid, String query) throws Exception {
        // Goes through the same proxy as the app, so the host part does not matter; the whole
        // response is returned as text.
        try (InputStream in = new URL("http://game-server.example/blauzahn.php?udid=" + udid + "&" + query).openStream()) {
            return new String(in.readAllBytes());
        }
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Logs the player into story 1 and does the DownloadManager's part for each of its audio files. */
    void downloadStory() throws Exception {
        click("chosegame://1?size=120");
        click("download://1_2");
        completeDownloads();
    }

    void completeDownloads() throws Exception {
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = shadowOf(dm);
        // The app queues six requests, with ids 0 to 5; each one is waited for, marked successful
        // with 20 KB, and announced by a completion broadcast.
        for (long id = 0; id < 6; id++) {
            final long next = id;
            waitFor(() -> downloads.getRequestCount() > next);
            shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            shadowOf(downloads.getRequest(id)).setBytesSoFar(20 * 1024);
            if (id == 5) {   // the queue is empty, but the last file is still loading: the story is not ready yet
                // Gives the app time to react before the last broadcast; the start button must
                // still be hidden then.
                Thread.sleep(300);
                ShadowLooper.idleMainLooper();
                assertFalse(scripted("startbutton').style.display=''"));
            }
            activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        // The start button may appear only after the sixth broadcast.
        waitFor(() -> scripted("startbutton').style.display=''"));
    }
}
