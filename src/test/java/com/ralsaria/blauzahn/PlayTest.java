/*
 * Plays story 1 by moving Robolectric's clock and by firing sensors, dialogs and back presses, and
 * checks each state change both in the app and in the events the server receives. Timer, audio
 * end, step count, shake and a rule fired by the server move the story on. Events that no rule
 * takes are only logged, audio that cannot be played ends at once, and aborting by dialog or by
 * destroying the activity reports event 999 and releases the wake lock. The last test drives the
 * pause and rewind links of the media player.
 */
package com.ralsaria.blauzahn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

public class PlayTest extends AppTest {

    @Test
    public void rulesFireOnTimerAndAudioEnd() throws Exception {
        startStory();
        assertTrue(html().contains("id=\"pausebutton\""));
        assertTrue(scripted("'1 Am Tor'"));
        // A running story holds a wake lock from its start.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // 2 s of looper time fire the timer of state 1; state 3 then starts tor.mp3, whose length
        // was set to 6000 ms.
        idle(2000);
        assertEquals(3, activity.gameController.getState());
        assertTrue(scripted("'3 Auf dem Platz'"));
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(activity.getExternalFilesDir(null) + "/1/tor.mp3"), shadowOf(activity.mediaPlayer).getDataSource());
        assertTrue(scripted("pausebutton').src = 'pause.png'"));
        // In the full report line, lat and lon are 0.0 because no fix has come yet, and parm1 is
        // the timer's 2.
        waitFor(() -> reported("game=1 state=3 player=" + activity.gameController.getPlayerId() + " event=0 parm1=2 parm2= lat=0.0 lon=0.0 reason=TIMER"));

        // One millisecond past the 6000 ms length ends the audio and fires the audio rule into
        // state 4, which speaks its text.
        idle(6001);
        assertEquals(4, activity.gameController.getState());
        assertEquals("Geh zum Brunnen.", shadowOf(activity.t1).getLastSpokenText());
        waitFor(() -> reported("state=4", "parm1=tor.mp3", "reason=AUDIO"));
    }

    @Test
    public void stepsShakeAndServerLeadToTheEnd() throws Exception {
        startStory();
        jumpTo(7);
        idle(12000);   // no step counter: 0.6 s a step
        // 20 steps at 0.6 s each take exactly 12 s.
        assertEquals(8, activity.gameController.getState());
        waitFor(() -> reported("state=8", "parm1=20", "reason=STEPS"));
        AlertDialog shake = latestDialog();
        assertEquals("SHAKE IT!", shadowOf(shake).getMessage());
        // Confirming the shake dialog counts as the shake.
        shake.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(9, activity.gameController.getState());
        waitFor(() -> reported("state=9", "reason=SHAKE"));
        waitFor(() -> !activity.gameController.gameStarted);   // the server fires 9 -> 10, then 10 -> 2 at once
        assertTrue(reported("state=9", "reason=POLL"));
        // The final state's page request shows up only in the log.
        assertTrue(logged("Requesting URL: http://www.assets.example/blauzahn/danke.html"));
        // After the end, game and state are both -1 and the story list is back.
        assertEquals(-1, activity.gameController.getGameNumber());
        assertEquals(-1, activity.gameController.getState());
        assertTrue(html().contains("storybox"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // the end reaches the server as game=-1 and frees the story for another device
        waitFor(() -> reported("game=-1 state=-1"));
        // The story is free for another device now; the finally block frees it again with event
        // 999, so later tests can log in.
        try {
            assertTrue(serverSays("other-device", "type=login&game=1").startsWith("1|"));
        } finally {
            serverSays("other-device", "type=event&game=1&state=1&event=999");
        }
    }

    @Test
    public void stepCounterCountsFromItsFirstReading() throws Exception {
        SensorManager sensors = (SensorManager) activity.getSystemService(android.content.Context.SENSOR_SERVICE);
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        // The step counter must be added before the start so that the app uses it instead of timed
        // steps.
        shadowOf(sensors).addSensor(counter);
        startStory();
        jumpTo(7);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter).setValues(new float[] {1000}).build());
        assertTrue(scripted("'Steps: 1 of required:20'"));
        assertEquals(7, activity.gameController.getState());
        // Counted from the first reading, 1018 is still short of the 20 steps required, and 1023
        // jumps past it.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter).setValues(new float[] {1018}).build());
        assertEquals(7, activity.gameController.getState());
        // a batch of steps that jumps past the required count
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter).setValues(new float[] {1023}).build());
        assertEquals(8, activity.gameController.getState());
    }

    @Test
    public void eventsNoRuleTakesAreNotReportedButAudioEnds() throws Exception {
        startStory();
        // A timer value of 5 matches no rule of state 1, whose timer wants 2, so it is only logged
        // and never reported.
        activity.gameController.handleEvent(Constants.EVENT_TIMER, "5", "");
        assertEquals(1, activity.gameController.getState());
        assertTrue(logged("Unhandled event 8 5  in state 1"));
        // An audio end is reported even when no rule takes it.
        activity.gameController.handleEvent(Constants.EVENT_AUDIO, "other.mp3", "");
        assertEquals(1, activity.gameController.getState());
        waitFor(() -> reported("state=1", "parm1=other.mp3"));
        assertFalse(reported("parm1=5"));
    }

    @Test
    public void audioThatCannotBePlayedEndsAtOnce() throws Exception {
        startStory();
        // Setting this data source now throws, so the audio counts as ended at once and its rule
        // fires.
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity.getExternalFilesDir(null) + "/1/tor.mp3"), new IOException("missing"));
        // The 2 s timer moves the story to state 3, whose audio fails.
        idle(2000);
        ShadowLooper.idleMainLooper();
        assertEquals(4, activity.gameController.getState());
        waitFor(() -> reported("state=4", "parm1=tor.mp3", "reason=AUDIO"));
    }

    @Test
    public void abortAsksThenReportsAndCancelsTheState() throws Exception {
        startStory();
        jumpTo(8);
        // During a story, both the back press and a download link ask before leaving, and the
        // negative button keeps state 8.
        activity.onBackPressed();
        assertEquals("Wollen Sie das Spiel abbrechen?", shadowOf(latestDialog()).getMessage());
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        click("download://1_2");
        assertEquals("Wollen Sie das Spiel abbrechen?", shadowOf(latestDialog()).getMessage());
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(8, activity.gameController.getState());

        click("abort://4");
        AlertDialog abort = latestDialog();
        abort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The abort reports the state it left, with event 999.
        waitFor(() -> reported("game=1 state=8", "event=999"));
        assertEquals(-1, activity.gameController.getState());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(html().contains("Die Geschichte wurde abgebrochen."));
        // no rule of the aborted state is set up again
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> "SHAKE IT!".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count());
    }

    @Test
    public void destroyingTheActivityAbortsTheStory() throws Exception {
        startStory();
        // Destroying the activity reports event 999 from state 1 and releases the wake lock.
        controller.pause().stop().destroy();
        waitFor(() -> reported("game=1 state=1", "event=999"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void pauseAndRewindControlTheAudio() throws Exception {
        startStory();
        // Rewind with nothing played yet must not fail.
        click("rewind://rewind");   // before any audio
        idle(2000);
        // By now the timer has started tor.mp3, and the play link pauses it.
        click("pause://play");
        assertFalse(activity.mediaPlayer.isPlaying());
        assertTrue(scripts.get(scripts.size() - 1).contains("pausebutton').src = 'play.png'"));
        activity.mediaPlayer.seekTo(5500);
        ShadowLooper.idleMainLooper();
        // Rewind goes back 5000 ms: 5500 becomes 500, and from 500 it stops at 0 instead of going
        // below.
        click("rewind://rewind");
        ShadowLooper.idleMainLooper();
        assertEquals(500, activity.mediaPlayer.getCurrentPosition());
        click("rewind://rewind");
        ShadowLooper.idleMainLooper();
        assertEquals(0, activity.mediaPlayer.getCurrentPosition());
        // The same link resumes playback and switches the icon back.
        click("pause://play");
        assertTrue(activity.mediaPlayer.isPlaying());
        assertTrue(scripts.get(scripts.size() - 1).contains("pausebutton').src = 'pause.png'"));
    }
}
