/*
 * Checks the first screen: the story list built from the server's active stories, and the dialog
 * shown when the activity starts without a network, whose positive button retries and loads the
 * list and whose negative button finishes the activity.
 */
package com.ralsaria.blauzahn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class StartTest extends AppTest {

    @Test
    public void startShowsTheActiveStoriesOfTheServer() {
        String list = html();
        // Printed so that the list can be read in the test output.
        System.out.println("The story list that the app shows:\n" + list);
        assertTrue(list.contains("<div class=\"storytitle\">Der Brunnen</div>"));
        assertTrue(list.contains("<div class=\"storylang\">Deutsch</div>"));
        assertTrue(list.contains("Ein Rundgang vom Tor zum Brunnen und auf den Turm.\nEtwa 30 Minuten."));
        assertTrue(list.contains("href=\"chosegame://1?size=120\""));
        // A story that the normal list leaves out; DebugTest finds it once developer mode is on.
        assertFalse(list.contains("Die Muehle"));
    }

    AlertDialog relaunchOffline() {
        // The first activity is destroyed before a new one is built on the same singletons.
        controller.pause().stop().destroy();
        // With no active network info, the next start finds no connection.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        AlertDialog offline = latestDialog();
        assertTrue(shadowOf(offline).getMessage().toString().startsWith("Blauzahn braucht zum Starten eine aktive Internetverbindung."));
        return offline;
    }

    @Test
    public void withoutNetworkTheStartOffersToRetryOrClose() throws Exception {
        relaunchOffline().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> html().contains("storybox"));
        relaunchOffline().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
