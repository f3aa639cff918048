/*
 * Tests developer mode. Five taps on the WebView switch it on or off, which changes a preference,
 * the status bar colour and which debug controls the page shows; while it is on, a hidden story is
 * listed and the debug page shows the running story. The debug menu's items are chosen by index
 * after text is put in its field, and they skip a state, start without a media download, jump to a
 * state, or rename the player.
 */
package com.ralsaria.blauzahn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DebugTest extends AppTest {

    void tapFiveTimes() {
        for (int tap = 0; tap < 5; tap++) {
            // All events carry time 0, so the five taps come as close together as possible.
            activity.mWebView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            activity.mWebView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        }
    }

    /**
     * item is the menu index as the tests below use it: 0 skip, 1 start without a media download,
     * 2 jump to a state, 3 rename. The text goes into the dialog's edit field before the item is
     * clicked.
     */
    void menu(int item, String field) {
        click("debugmenu://");
        ((EditText) shadowOf(latestDialog()).getView()).setText(field);
        shadowOf(latestDialog()).clickOnItem(item);
    }

    @Test
    public void fiveTapsSwitchDeveloperModeAndItsDebugPage() throws Exception {
        // Before developer mode, the debug link leaves the story list in place.
        click("debug://");
        assertTrue(html().contains("storybox"));
        tapFiveTimes();
        assertEquals("Debug-Mode ON", ShadowToast.getTextOfLatestToast());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("devMode", false));
        assertEquals(Color.parseColor("#ff2866"), activity.getWindow().getStatusBarColor());
        assertTrue(scripted("cols[i].style.display = 'block'"));
        assertTrue(scripted("getElementById('skip').style.display=''"));
        click("chosegame://1?size=120");
        // With developer mode on, the list also shows a story that StartTest finds missing from
        // the normal list.
        click("list://");
        assertTrue(html().contains("Die Muehle"));

        startStory();
        click("debug://");
        assertTrue(html().contains("V1.4.1-" + activity.getPlayerName()));
        assertTrue(html().contains("1 :Der Brunnen"));
        assertTrue(html().contains("id=\"pausebutton\""));
        // The 2 s timer of state 1 fires and moves the story to state 3, which starts tor.mp3.
        idle(2000);
        assertTrue(scripted("'3 Auf dem Platz'"));
        assertTrue(scripted("getElementById(\"log\"); if(div!=null) {div.innerHTML='Playing: tor.mp3"));
        click("goto://3");
        assertTrue(html().contains("href=\"abort://4\""));

        tapFiveTimes();
        assertEquals("Debug-Mode OFF", ShadowToast.getTextOfLatestToast());
        assertEquals(Color.parseColor("#6175AA"), activity.getWindow().getStatusBarColor());
        assertTrue(scripted("getElementById('skip').style.display='none'"));
        // Even with the mode off, the debug link still shows the running story's page with its
        // abort link.
        click("debug://");
        assertTrue(html().contains("href=\"abort://4\""));
    }

    @Test
    public void skipFiresTheStatesFirstRule() throws Exception {
        startStory();
        // Skip fires the first rule of state 1, the timer rule to state 3, and reports it with
        // reason SKIP instead of TIMER.
        click("skip://");
        assertEquals(3, activity.gameController.getState());
        waitFor(() -> reported("state=3", "reason=SKIP"));
    }

    @Test
    public void debugMenuJumpsSkipsAndRenames() throws Exception {
        startStory();
        // Jumping to state 8 sets up its shake rule at once, which shows the dialog; the server is
        // then polled for state 8.
        menu(2, "8");
        assertEquals(8, activity.gameController.getState());
        assertEquals("SHAKE IT!", shadowOf(latestDialog()).getMessage());
        assertTrue(scripted("'8 Am Turm'"));
        waitFor(() -> reported("state=8", "reason=POLL"));
        menu(2, "acht");
        assertTrue(logged("Not a number entered; Do nothing"));
        assertEquals(8, activity.gameController.getState());
        // Skip from state 8 fires its first rule into state 9.
        menu(0, "");
        assertEquals(9, activity.gameController.getState());
        assertFalse(activity.server.startImmediately);
        waitFor(() -> reported("state=9", "reason=SKIP"));
        menu(3, "Bert");
        // The new name gets an 'a' in front, like the generated names that StoryTest matches with
        // a[A-Z]{4}.
        assertEquals("aBert", activity.getPlayerName());
    }

    @Test
    public void startWithoutMediaDownloadSkipsTheNextDownload() throws Exception {
        // Item 1 turns the next download into a login alone: no DownloadManager request is made,
        // and the start button is shown at once.
        menu(1, "");
        click("chosegame://1?size=120");
        click("download://1_2");
        shadowOf(activity.mWebView).getWebViewClient().onPageFinished(activity.mWebView, "file:///android_asset/");
        waitFor(() -> activity.gameController.getRulesList() != null);
        assertFalse(activity.server.startImmediately);
        assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        // Takes the last script that mentions the start button and checks that it shows the
        // button.
        assertTrue(scripts.stream().filter(s -> s.contains("startbutton")).reduce((a, b) -> b).get().endsWith("display=''}"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click("start://3");
        // Starting still works without audio and enters state 1.
        assertEquals(1, activity.gameController.getState());
    }
}
