/*
 * Tests the story pages and the download. Story links load pages from the server; the download
 * link logs the player in, saves the story's rules to shared preferences, and queues its audio
 * with DownloadManager while the page shows progress. It also checks that a story held by another
 * device is refused, that an already downloaded story is read from the cache without a new login
 * or download, and that media paths leading out of the story folder are skipped.
 */
package com.ralsaria.blauzahn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

public class StoryTest extends AppTest {

    @Test
    public void linksShowTheStoryPagesAndTheList() {
        // An unknown story id leaves the list in place.
        click("chosegame://7?size=1");
        assertTrue(html().contains("storybox"));
        click("chosegame://1?size=120");
        assertTrue(html().contains("href=\"download://1_2\""));
        assertTrue(html().contains("http://www.assets.example/blauzahn/assets/css/style1.css"));
        click("goto://5");
        assertTrue(html().contains("<p>Danke!</p>"));
        click("list://");
        assertTrue(html().contains("storybox"));
        click("chosegame://1?size=120");
        // Back from a story page returns to the list.
        activity.onBackPressed();
        assertTrue(html().contains("storybox"));
    }

    @Test
    public void downloadLogsInAndFetchesTheAudio() throws Exception {
        click("chosegame://1?size=120");
        click("download://1_2");
        assertTrue(html().contains("id=\"downloadprogress\""));
        // The login shows a progress dialog that stays until the downloads finish.
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Logge Spieler ein...", shadowOf(wait).getMessage());
        assertTrue(wait.isShowing());
        // When the page finishes loading, the app shows the progress bar.
        shadowOf(activity.mWebView).getWebViewClient().onPageFinished(activity.mWebView, "file:///android_asset/");
        assertTrue(scripted("downloadprogress').style.display=''"));
        completeDownloads();
        assertFalse(wait.isShowing());

        // Generated names are an 'a' followed by four capital letters.
        assertTrue(activity.getPlayerName().matches("a[A-Z]{4}"));
        GameController game = activity.gameController;
        assertTrue(game.getPlayerId() > 0);
        assertEquals("Oben", game.stateNames.get(10));
        // Story 1 has nine rules, and they are saved as '|'-separated fields under savedRules.
        assertEquals(9, game.getRulesList().size());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getString("savedRules", "").contains("2|109|10|2|1|"));
        // The downloaded game number is remembered, which downloadedStoryIsReadFromTheCache relies
        // on.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("allreadyDownloadedGame", -1));

        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(6, downloads.getRequestCount());
        assertEquals("http://media.example/Media/glocke.mp3", shadowOf(downloads.getRequest(2)).getUri().toString());
        // Each audio file is saved into a folder named after the game number.
        assertEquals(activity.getExternalFilesDir(null) + "/1/glocke.mp3", shadowOf(downloads.getRequest(2)).getDestination().getPath());
        // 20 KB of 120 KB each
        assertTrue(scripted("downloadprogress\").value = '166'"));
        assertTrue(scripted("downloadprogress\").value = '1000'"));

        scripts.clear();
        // Reloading once every file is there shows the start button at once.
        shadowOf(activity.mWebView).getWebViewClient().onPageFinished(activity.mWebView, "file:///android_asset/");
        assertTrue(scripted("startbutton').style.display=''"));
    }

    @Test
    public void storyTakenByAnotherDeviceIsRefused() throws Exception {
        // First frees the story for this device; another device then logs in and holds it.
        serverSays("test-device", "type=event&game=1&state=1&event=999");
        serverSays("other-device", "type=login&game=1");
        try {
            click("chosegame://1?size=120");
            click("download://1_2");
            Dialog wait = ShadowDialog.getLatestDialog();
            // Waits for a dialog other than the login dialog.
            waitFor(() -> latestDialog() != wait);
            assertTrue(shadowOf(latestDialog()).getMessage().toString().startsWith("Eine andere Person hat gerade eben"));
            assertFalse(wait.isShowing());
            // The refused story does not become the current game.
            assertEquals(-1, activity.gameController.getGameNumber());
        } finally {
            // Frees the story again for later tests.
            serverSays("other-device", "type=event&game=1&state=1&event=999");
        }
    }

    @Test
    public void downloadedStoryIsReadFromTheCache() throws Exception {
        downloadStory();
        ArrayList<Rule> rules = activity.gameController.getRulesList();
        int player = activity.gameController.getPlayerId();
        Dialog loginDialog = ShadowDialog.getLatestDialog();
        click("list://");
        click("chosegame://1?size=120");
        click("download://1_2");
        // The second download link makes no new login (same player, no new dialog) and no new
        // DownloadManager request, but it reads the rules again into a new list.
        ShadowLooper.idleMainLooper();
        assertEquals(player, activity.gameController.getPlayerId());
        assertSame(loginDialog, ShadowDialog.getLatestDialog());
        assertEquals(rules.size(), activity.gameController.getRulesList().size());
        assertTrue(rules != activity.gameController.getRulesList());
        assertFalse(activity.server.startImmediately);
        assertEquals(6, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        activity.onBackPressed();
        assertTrue(html().contains("storybox"));
    }

    @Test
    public void mediaOutsideTheStoryFolderIsSkipped() throws Exception {
        Rule rule = new Rule();
        rule.action_type = 1;
        // A media path that leads out of the game folder.
        rule.actparm = "../x.mp3";
        activity.gameController.setGameNumber(1);
        // Called directly with this one rule; with nothing to fetch, the start button still
        // appears.
        activity.downloadRequiredMedia(new ArrayList<>(List.of(rule)));
        waitFor(() -> scripted("startbutton').style.display=''"));
        assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        assertTrue(logged("Skipping media outside game folder: ../x.mp3"));
    }
}
