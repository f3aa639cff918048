/*
 * Tests location and beacon rules by calling the app's callbacks directly. Fixes go into the
 * location controller's onLocationChanged, and beacon readings go to every ranging notifier
 * registered with the application's BeaconManager. In story 1, state 4 waits for a GPS rule, and
 * states 5 and 6 wait for beacon enter and exit rules.
 */
package com.ralsaria.blauzahn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.location.Location;

import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class GpsBeaconTest extends AppTest {
    /**
     * The beacon id that the story's beacon rules name; the other id used below matches none of
     * them.
     */
    static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    /** Does Play services' part: a fix at lat/lon with the given accuracy in metres. */
    void fix(double lat, double lon, float accuracy) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        // Goes straight to the controller, so the fix is saved and, while precise updates are on,
        // passed to the game controller.
        activity.locationController.onLocationChanged(location);
    }

    /** Does the radio's part: one ranging of one beacon. */
    void range(String uuid, int rssi) {
        // Ids 1 and 2 show up in the report as parm1=1 parm2=2; each call is one reading of this
        // single beacon.
        range(List.of(new Beacon.Builder().setId1(uuid).setId2("1").setId3("2").setRssi(rssi).setTxPower(-65).build()));
    }

    void range(List<Beacon> beacons) {
        for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(activity).getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(beacons, activity.myRegion);
        }
    }

    @Test
    public void gpsRuleFiresWithinItsRadius() throws Exception {
        startStory();
        jumpTo(4);
        fix(47.3800, 8.5417, 5);   // about 345 m away
        assertEquals(4, activity.gameController.getState());
        // Outside the radius the state stays, and a line starting with "Still" is logged.
        assertTrue(logged("Still 3"));
        fix(47.3770, 8.5417, 10);  // about 11 m away
        assertEquals(5, activity.gameController.getState());
        // The report carries the coordinates of the fix just saved.
        waitFor(() -> reported("state=5", "lat=47.377 lon=8.5417 reason=GPS 47.3769, 8.5417"));
    }

    @Test
    public void gpsRadiusDefaultsTo100AndTheFixMustBeAccurate() throws Exception {
        startStory();
        jumpTo(4);
        fix(47.3770, 8.5417, 40);  // 11 m away, but less accurate than 30 m and 25 m
        assertEquals(4, activity.gameController.getState());
        // Replacing this rule's radius with text that is no number makes it fall back to 100 m, so
        // a fix 67 m away at 25 m accuracy now fires.
        activity.gameController.getRulesList().get(2).parameter3 = "weit";
        fix(47.3775, 8.5417, 25);  // about 67 m away
        assertEquals(5, activity.gameController.getState());
    }

    @Test
    public void beaconEnterAndExitRulesFireOnTheThirdReading() throws Exception {
        startStory();
        jumpTo(5);
        // Entering state 5 starts ranging.
        assertTrue(scripted("'Started Ranging'"));
        // Called by hand in the place of the beacon service, so the app sets up its ranging.
        activity.onBeaconServiceConnect();
        // Three readings of a beacon the rules do not name change nothing.
        range("74278bda-b644-4520-8f0c-720eaf059936", -60);
        range("74278bda-b644-4520-8f0c-720eaf059936", -60);
        range("74278bda-b644-4520-8f0c-720eaf059936", -60);
        range(UUID, -70);
        range(UUID, -70);
        assertEquals(5, activity.gameController.getState());
        assertTrue(scripted("(1/2) "));
        // The third reading in range fires the enter rule into state 6.
        range(UUID, -70);
        assertEquals(6, activity.gameController.getState());
        waitFor(() -> reported("state=6", "event=0 parm1=1 parm2=2", "reason=BEACON 1/2"));

        // At -95 the beacon counts as gone, and three such readings fire the exit rule into state
        // 7, after which ranging is off.
        range(UUID, -95);
        range(UUID, -95);
        range(UUID, -95);
        assertEquals(7, activity.gameController.getState());
        waitFor(() -> reported("state=7", "reason=BEACON 1/2"));
        assertFalse(activity.isRanging);
        // An empty reading is still written to the page.
        range(List.of());
        assertTrue(scripted("'No beacons spotted'"));
    }

    @Test
    public void nearMissesLowerTheThresholdAndAbortStopsRanging() throws Exception {
        startStory();
        jumpTo(5);
        activity.onBeaconServiceConnect();
        for (int reading = 0; reading < 4; reading++) {
            range(UUID, -80);   // 1 dB below -79: the second near miss lowers the threshold to -80
        }
        assertEquals(5, activity.gameController.getState());
        // After the second near miss lowers the threshold to -80, readings three to five meet it,
        // so the fifth reading is the third hit and fires.
        range(UUID, -80);
        assertEquals(6, activity.gameController.getState());

        // Abort asks first, and confirming it also stops ranging.
        click("abort://4");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isRanging);
        assertTrue(scripted("'Stopped Ranging'"));
    }
}
