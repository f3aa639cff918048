/*
 * Runs a story game driven by Bluetooth beacons, drawing every screen as generated HTML in one
 * WebView and turning taps on custom-scheme links into actions. On start it binds the AltBeacon
 * manager with a foreground scanning service, asks Server for the game list, and prepares
 * text-to-speech and location. Choosing a game either reuses rules cached in shared preferences or
 * logs in, after which DownloadTask fetches the audio files through DownloadManager into a
 * per-game folder and reports progress into the page. Beacon sightings and audio or speech endings
 * go to GameController as events, while public methods such as playAudio, say, loadHtml,
 * updateScreen and the ranging methods act on the screen, audio and scanning. The game number held
 * by GameController, -1 when no game is running, and the remembered downloaded game decide whether
 * Back aborts, whether a download is needed and which buttons a page shows.
 */
package com.ralsaria.blauzahn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * Implements OnCompletionListener so playAudio can register the activity itself as the player's
 * listener, and BeaconConsumer so the bind call in onCreate leads to onBeaconServiceConnect once
 * the scanning service is up.
 */
public class MainActivity extends Activity implements MediaPlayer.OnCompletionListener,BeaconConsumer {

    protected static final String TAG ="blauzahn";
    private BeaconManager beaconManager ;
    public WebView mWebView;
    /**
     * Rules handed to downloadRequiredMedia; the download task iterates its own field, which is
     * set to this same list.
     */
    ArrayList<Rule> rulesList;
    DownloadManager mgr;
    /**
     * Expected media size of the selected game in kilobytes, copied from Game.size when a download
     * link is followed; it is the denominator of the progress fraction.
     */
    long downloadSizeInKBytes = 0;
    /**
     * Number of audio files the current download waits for: raised once per audio rule, lowered
     * for each file skipped as outside the game folder or reported as failed.
     */
    int nrOfDownloads = 0;
    /**
     * Sum of the bytes of every successfully finished file in the current download; the progress
     * fraction is computed from it.
     */
    long downloadedBytes =0;
    /**
     * Successful files so far; the background wait ends once this reaches nrOfDownloads.
     */
    long downloadedFiles =0;
    GameController gameController;
    GooglePlayLocationController locationController = null;
    GoogleApiClient mGoogleApiClient;
    Server server;
    private ArrayList<Game> gameList;
    /**
     * Game picked by the last chosegame or download link; the start, abort, goto and debug links
     * read its pages and name, so they depend on one of those links having come first.
     */
    Game selectedGame;
    /**
     * True while the download task's completion receiver is registered: set in downloadMedia,
     * cleared in onPostExecute, and checked by onDestroy before it unregisters.
     */
    boolean reciverRegistered = false;
    TextToSpeech t1;
    /**
     * Mirrors the devMode preference; in dev mode inactive games are listed, the skip link and
     * debug elements are shown and the status bar turns red.
     */
    boolean devModeOn = false;
    /**
     * Page number from the last start link; startGame opens that page, and the close link of the
     * debug page returns to it.
     */
    String startPageNumber = "";
    /**
     * True only while the game list is the loaded page, so Back from any other page shows the list
     * again instead of leaving the app.
     */
    private boolean isShowingGameList = false;
    MediaPlayer mediaPlayer = null;
    /**
     * Unescaped name of the last file given to playAudio; it is reported as the audio event's
     * value both when playback ends and when speech ends.
     */
    String playingAudioFile;
    /**
     * Region used for ranging; created when ranging starts and set back to null once ranging
     * stops.
     */
    Region myRegion = null;
    ProgressDialog barProgressDialog;
    /**
     * The running download; onDestroy cancels it and unregisters its completion receiver.
     */
    DownloadTask downloadTask;

    PowerManager.WakeLock wakeLock;

    /**
     * Sets up the WebView, beacon scanning, server access, controllers and speech; the game list
     * shows up only once Server delivers it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(TAG,"On Create called");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mWebView = findViewById(R.id.webview);
        // Every link the generated pages contain uses a custom scheme that WebController
        // intercepts; JavaScript is enabled because updateScreen and showElement change the page
        // through scripts.
        mWebView.setWebViewClient(new WebController());
        mWebView.getSettings().setJavaScriptEnabled(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setLoadWithOverviewMode(false);
        mWebView.getSettings().setUseWideViewPort(false);

        NotificationManager notificationManager = (NotificationManager)  this.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        // Notification channels exist from Android O on; the same string serves as channel id and
        // as the builder's channel id, so the scanning notification lands in this channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            String description = "channel_blauzahn";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(description, name, importance);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(description);
        }
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle("Scanning for Beacons");
        beaconManager = org.altbeacon.beacon.BeaconManager.getInstanceForApplication(this);
        // Tapping the scanning notification reopens this activity; CLEAR_TOP with SINGLE_TOP
        // brings back the running instance instead of stacking a new one.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        builder.setContentIntent(pendingIntent);
        // Unbinding first lets the foreground-service setting below be applied even when a
        // previous instance left a bound consumer, because the library rejects that setting while
        // consumers are bound.
        beaconManager.unbind(this);
        // Register the byte layout of the beacons that should be detected.
        beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));

        // The beacon service runs in the foreground with the notification built above, under
        // notification id 456.
        beaconManager.enableForegroundServiceScanning(builder.build(), 456);
        // Disable JobScheduler-based scans so the foreground scanning service above is used.
        beaconManager.setEnableScheduledScanJobs(false);
        // Binding starts the scanning service; the library answers with onBeaconServiceConnect,
        // where the range notifier is installed.
        beaconManager.bind(this);

        server = Server.sharedInstance(this);
        // The list is fetched only when a network is up; otherwise the dialog offers a retry or
        // closes the app.
        if (isOnline()) {
            server.getGamelist();
        }
        else {
            showNotOnlineDialog();
        }
        gameController = GameController.sharedInstance(this);
        locationController = GooglePlayLocationController.sharedInstance(this);
        // devModeOn is still false at this point because the preference is read on the next lines,
        // so the normal colour is set first and onResume repaints it from the loaded value.
        setStatusBarColor();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        devModeOn = sharedPrefs.getBoolean("devMode",false);
        // Text-to-speech starts asynchronously; German is selected only when the engine reports
        // success, otherwise the engine keeps its default language.
        t1=new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if(status != TextToSpeech.ERROR) {
                    t1.setLanguage(Locale.GERMANY);
                }
            }
        });
        setupTouchDetector();
    }

    /**
     * The retry button asks for the list again without checking connectivity first; cancelling
     * with Back or a touch outside closes the activity just like the negative button.
     */
    private void showNotOnlineDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage("Blauzahn braucht zum Starten eine aktive Internetverbindung. Bitte stellen Sie sicher, dass sich Blauzahn verbinden kann.")
                .setPositiveButton("Erneut versuchen", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        server.getGamelist();
                    }
                })
                .setNegativeButton("App schliessen", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        finish();
                    }
                });

        builder.show();
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network yields null, which counts as offline; a network still connecting
        // counts as online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }


    /**
     * Blue for normal mode and red for dev mode; below Lollipop the window has no status bar
     * colour API, so nothing happens.
     */
    public void setStatusBarColor() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        if (devModeOn == false) {
            getWindow().setStatusBarColor(Color.parseColor("#6175AA"));
        } else {
            getWindow().setStatusBarColor(Color.parseColor("#ff2866"));
        }
    }


    /**
     * Toggles dev mode when the WebView receives five quick taps in a row: each tap must be
     * released within the tap timeout and follow the previous one within the double-tap timeout.
     */
    private void setupTouchDetector() {
        mWebView.setOnTouchListener(new View.OnTouchListener() {

            Handler handler = new Handler();
            int numberOfTaps = 0;
            long lastTapTimeMs = 0;
            long touchDownMs = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        // Press time is kept so that the release can tell a short tap from a long
                        // press.
                        touchDownMs = System.currentTimeMillis();
                        break;

                    case MotionEvent.ACTION_UP:

                        handler.removeCallbacksAndMessages(null);

                        // A touch held longer than the tap timeout clears the count, so a long
                        // press in the middle of a sequence forces the five taps to start over.
                        if ((System.currentTimeMillis() - touchDownMs) > ViewConfiguration.getTapTimeout()) {
                            //it was not a tap
                            numberOfTaps = 0;
                            lastTapTimeMs = 0;
                            break;
                        }
                        // A tap continues the sequence only if one is running and it came soon
                        // enough after the last; otherwise it becomes tap one.
                        if (numberOfTaps > 0
                                && (System.currentTimeMillis() - lastTapTimeMs) < ViewConfiguration.getDoubleTapTimeout()) {
                            numberOfTaps += 1;
                        } else {
                            numberOfTaps = 1;
                        }
                        lastTapTimeMs = System.currentTimeMillis();
                        // The count keeps growing after five, so a sixth quick tap does not toggle
                        // again; only a pause that restarts the count at one allows the next
                        // toggle.
                        if (numberOfTaps == 5) {
                            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            if (devModeOn) {
                                Toast.makeText(getApplicationContext(), "Debug-Mode OFF", Toast.LENGTH_SHORT).show();
                                sharedPrefs.edit().putBoolean("devMode", false).apply();
                                updateScreen("debug","none");
                                showElement("skip",false);
                            }
                            else {
                                Toast.makeText(getApplicationContext(), "Debug-Mode ON", Toast.LENGTH_SHORT).show();
                                sharedPrefs.edit().putBoolean("devMode", true).apply();
                                updateScreen("debug","block");
                                showElement("skip",true);
                            }
                            // The field flips after the preference is written, so both always
                            // agree, and the status bar colour follows.
                            devModeOn = !devModeOn;
                            setStatusBarColor();

                        }
                        break;
                }

                // Returning false leaves the event to the WebView, so taps still follow links and
                // scroll the page.
                return false;
            }
        });
    }

    /*** Power Management */

    public void acquireWakeLock() {
        // A partial wake lock keeps the CPU running with the screen off; releaseWakeLock undoes
        // it.
        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
        wakeLock.acquire();
    }

    public void releaseWakeLock() {
        // Releasing only a held lock avoids the exception that releasing an unheld wake lock
        // throws.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    protected void onStart() {
        // Reconnects the location client if a stop left it disconnected, before the controller
        // hears that the activity started.
        if ((locationController.mGoogleApiClient != null) && (locationController.mGoogleApiClient.isConnected() == false)) {
            locationController.mGoogleApiClient.connect();
        }
        locationController.onActivityStart(this);
        super.onStart();
    }


    @Override
    protected void onStop() {

        locationController.onActivityStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Tears down in order: location updates and client, beacon binding, the running game, the
        // download and its receiver, speech and the media player.
        super.onDestroy();
        locationController.stopLocationUpdates(true);
        if ((locationController.mGoogleApiClient != null) && (locationController.mGoogleApiClient.isConnected())) {
            locationController.mGoogleApiClient.disconnect();
        }
        if (beaconManager != null) {
            beaconManager.unbind(this);
        }
        gameController.abort();
        if (downloadTask != null) downloadTask.cancel(true);
        // reciverRegistered is set only inside the download task, so whenever it is true
        // downloadTask is set and its receiver is the one registered.
        if (reciverRegistered) unregisterReceiver(downloadTask.onComplete);
        t1.shutdown();
        if (mediaPlayer != null) mediaPlayer.release();
    }

    @Override
    protected void onResume() {
        Log.v(TAG,"On Resume called");
        setStatusBarColor();
        super.onResume();
         Server.sharedInstance(this);

    }

    /**
     * Speaks text and, when speech ends, reports an audio event for playingAudioFile to the
     * controller, so spoken text advances the story just as a finished audio file does.
     */
    public void say(String text) {
        t1.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String s) {

            }

            @Override
            public void onDone(String s) {
                Log.v(TAG,"DONE with Text to speech!");
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // onDone is called on a text-to-speech thread, so the event is posted to
                        // the UI thread where the controller and WebView are used.
                        gameController.handleEvent(Constants.EVENT_AUDIO,playingAudioFile,"");
                    }
                });

            }

            @Override
            public void onError(String s) {

            }
        });

        HashMap<String, String> myHashAlarm = new HashMap<>();

        // This older speak form reports progress only for utterances carrying an id, so a fixed id
        // is attached for onDone to fire.
        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,"guguuus");
        // QUEUE_FLUSH drops any speech still queued, so a new text cuts off the previous one.
        t1.speak(text, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
    }

    /**
     * Builds the list page from scratch and remembers the games so that chosegame and download
     * links can look them up by number.
     */
    public void showGameList(ArrayList<Game> games) {

        gameList = games;
        isShowingGameList = true;
        String body="";
        body += "<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\">";
        body += "<link rel=\"stylesheet\" type=\"text/css\" href=\"http://www.assets.example/blauzahn/assets/css/style-list.css\">";
        body += "<style type=\"text/css\"></style><meta name=\"viewport\" content=\"width=device-width, user-scalable=no\">\n" +
                "            <meta charset=\"utf-8\"/></head>\n";
        body+= "<body>\n";
        for (Game game : games) {
            // Games in state 0 appear only in dev mode.
            if (devModeOn == false && game.state ==0) {
                continue; // dont show games that are not activated yet
            }
            body+="<div class=\"storybox\">";
            body+="<a href=\"chosegame://"+game.num+"?size="+game.size+"\">\n";
            body+="<div class=\"storytitle\">"+game.name+"</div>\n";
            body+="<div class=\"storylang\">"+game.language+"</div>\n";
            body+="<div class=\"storydesc\">"+game.info+"</div>\n";
            body+="</a>";
            body+="</div>";
        }
        body+= "</body></html>";
        // The asset base URL lets the relative style.css and image names resolve from the app's
        // assets.
        mWebView.loadDataWithBaseURL("file:///android_asset/", body, "text/html", "utf-8", null);

    }

    /**
     * Returns the stored name, creating one on first use from "a" plus four random capital
     * letters, for example "aKQZB", and storing it so later calls return the same name.
     */
    public String getPlayerName() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String playerName = sharedPrefs.getString(Constants.playerNameKey,null);
        if (playerName == null) {
            Random r = new Random();
            String zufallsbuchstaben = "a";
            for (int i=0; i< 4; i++) {
                zufallsbuchstaben += (char)(r.nextInt(26) + 'A');
            }
            playerName = zufallsbuchstaben;
            sharedPrefs.edit().putString(Constants.playerNameKey,playerName).apply();

        }
        Log.v(TAG,"PlayerName= "+playerName);
        return playerName;
    }


    /**
     * Overwrites the stored name; the debug menu passes its input with an "a" put in front.
     */
    public void setPlayerName(String newName) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPrefs.edit().putString(Constants.playerNameKey,newName).apply();
    }


    /**
     * status1 and status2 are spans in the page footer; pages without them ignore the update.
     */
    public void showState(String state) {
        updateScreen("status1", state);
    }

    public void showState2(String state) {
        updateScreen("status2", state);
    }

    /**
     * Wraps a page fragment in a full HTML document; a non-zero game number adds that game's
     * stylesheet, whose name ends in the number, for example style3.css for game 3, while 0 uses
     * only the asset stylesheet.
     */
    public void loadHtml(String html,int gameNr) {
        String body="";
        if (gameNr != 0) {
            body += "<html>  <head>\n<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\">";
            body += "<link rel=\"stylesheet\" type=\"text/css\" href=\"http://www.assets.example/blauzahn/assets/css/style" + gameNr + ".css\">";
        }
        else {
            body += "<html>  <head>\n<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\">";
        }
        body+= "<style type=\"text/css\"></style><meta name=\"viewport\" content=\"width=device-width, user-scalable=no\">\n<meta charset=\"utf-8\"/></head><body>";
        body += html;
        body+= "</body></html>";
        mWebView.loadDataWithBaseURL("file:///android_asset/", body, "text/html", "utf-8", null);
    }

    /**
     * Below Android M permissions are granted at install time, so only newer versions need the
     * runtime check.
     */
    public boolean hasGPSPermission() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return true;
        }
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, matching the single location permission requested by
        // the start link; a denial leaves the current page as it is.
        if (grantResults != null && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startGame();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Needs selectedGame and startPageNumber from earlier links; it shows the start page before
     * telling the controller which game to run and starting it.
     */
    public void startGame() {
        loadHtml(selectedGame.pages.get("page" + startPageNumber),selectedGame.num);
        gameController.setGameNumber(selectedGame.num);
        gameController.startGame();

    }

    @Override
    public void onBackPressed() {
        // A running game, any number other than -1, is never left by Back without confirmation.
        if (gameController.getGameNumber() != -1) {
            showAbortDialog(null);
        }
        else {
            // Outside a game, Back returns to the list from any other page and leaves the activity
            // only from the list itself or before a list has loaded.
            if (gameList != null && isShowingGameList == false) {
                showGameList(gameList);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * With a null page the confirmed abort goes through onBackPressed again, which shows the list
     * only if the abort set the game number back to -1, otherwise the dialog comes back; with a
     * page number it loads that page of the selected game.
     */
    private void showAbortDialog(final String goToPage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Abbrechen");
        builder.setMessage("Wollen Sie das Spiel abbrechen?");

        builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                gameController.abort();
                if ((goToPage == null )) {
                        onBackPressed();
                }
                else {
                    loadHtml(selectedGame.pages.get("page" + goToPage),selectedGame.num);
                }
            }
        });

        builder.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();

    }

    /**
     * Dev mode menu; one text field under the list serves both as the state number for "Jump to
     * state" and as the new player name.
     */
    private void showDebugDialog() {
        // Setup the alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Debug-Menu");

        // Add the list of menu items
        String[] menuItems = {"Skip", "Start Game without media-download", "Jump to state...", "Change player name..."};

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setItems(menuItems, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                     case 0:  dialog.cancel();
                         gameController.skip();
                         break;
                     // Only sets the server flag; when it takes effect is up to Server.
                     case 1:  server.startImmediately = true;
                            break;
                    case 2:
                        // Forces the controller into the typed state, then lets it process events
                        // and poll at once so the jump takes effect without waiting; input that is
                        // not a number changes nothing.
                        String stateString = input.getText().toString();
                        try {
                            int state = Integer.parseInt(stateString);
                            gameController.setState(state);
                            gameController.handlePossibleEvents();
                            gameController.poll();
                            showState(""+state+" "+gameController.stateNames.get(state));
                        } catch (NumberFormatException e) {
                            gameController.log("Not a number entered; Do nothing");
                        }
                        dialog.cancel();
                        break;
                    case 3:
                        String newPlayerName = input.getText().toString();
                        setPlayerName("a"+newPlayerName);
                        break;
                }

            }

        });

        builder.setView(input);
        // create and show the alert dialog
        final AlertDialog dialog = builder.create();
        // The keyboard is shown at once, since the items that read the text field are chosen only
        // after typing.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();

    }


    /**
     * Changes the page through JavaScript and can be called from any thread, because the script
     * runs inside a runOnUiThread block; most names address an element id, while debug and
     * storybutton address a class.
     */
    public void updateScreen(final String div, final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String script;
                if (div.equals("log"))  {
                     // The log element gets each new line on top, so the newest entry is shown
                     // first.
                     script = "var div=document.getElementById(\"log\"); if(div!=null) {div.innerHTML='" + text+"<br\\>" + "'+div.innerHTML;}";
                    }
                else if (div.equals("downloadprogress")) {
                    // The progress element receives a per-mille value, 0 to 1000, from the
                    // download task.
                    script = "document.getElementById(\"downloadprogress\").value = '" + text + "';";
                }
                else if (div.equals("pausebutton")) {
                    script = "document.getElementById('" + div + "').src = '" + text + "';";
                } else if (div.equals("debug")||div.equals("storybutton")) {
                    // Sets the display style of every element carrying that class, for example
                    // "block" to show all debug elements or "none" to hide them.
                    script = "var cols = document.getElementsByClassName('"+div+"');"+
                            "for(i=0; i<cols.length; i++) {\n" +
                            "    cols[i].style.display = '"+text+"';\n"+
                            "  }";
                }
                else if (div.equals("loginbutton")) {
                        script = "if (document.getElementById('" + div + "')!=null) {document.getElementById('" + div + "').innerHTML = '" + text + "';}";
                } else {
                    script = "if (document.getElementById('" + div + "')!=null) {document.getElementById('" + div + "').innerHTML = '" + text + "';}";
                }

                // evaluateJavascript exists from KitKat on; older versions run the script through
                // a javascript: URL.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    mWebView.evaluateJavascript(script, null);
                } else {
                    mWebView.loadUrl("javascript:"+script);
                }
            }

        });
    }

    /**
     * An empty display value lets the element fall back to its stylesheet display; the null check
     * makes calls harmless on pages that lack the element.
     */
    public void showElement(final String element, final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String script;
                if (show) {
                    script = "if (document.getElementById('" + element + "')!=null) {document.getElementById('" + element + "').style.display=''}" ;
                }
                else {
                    script = "if (document.getElementById('" + element + "')!=null) {document.getElementById('" + element + "').style.display='none'}" ;
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    mWebView.evaluateJavascript(script, null);
                } else {
                    mWebView.loadUrl("javascript:"+script);
                }
            }
        });

    }

    /**
     * Handles every link of the generated pages: the URL scheme names the action and the host
     * carries its argument, such as a game number or page number.
     */
    private class WebController extends WebViewClient {
        /**
         * Holds the scheme of the last intercepted link; onPageFinished reads it, because pages
         * loaded through loadDataWithBaseURL never pass through shouldOverrideUrlLoading.
         */
        String scheme ="";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            Log.v(TAG,"URL="+urlString);
            Uri uri = Uri.parse(urlString);
            scheme= uri.getScheme();
            String hostString = uri.getHost();

            if (scheme.equals("chosegame")) {
                if (gameList == null) {
                    Log.v(TAG,"No GameList ... return");
                    return true;
                }
                selectedGame = null;
                for (Game game : gameList) {
                    // The host must be a plain number; anything else makes parseInt throw.
                    if (game.num == Integer.parseInt(hostString)) {
                        selectedGame = game;
                        break;
                    }
                }
                if (selectedGame == null) {
                    Log.v(TAG,"Game not found in GameList ... return");
                    return true;
                }
                isShowingGameList = false;
                // Every game opens on its page1 entry.
                loadHtml(selectedGame.pages.get("page1"),selectedGame.num);


                return true;
            }
            if (scheme.equals("download")) {
                String[] parts = hostString.split("_");
                String gameString = parts[0];
                String gotoPage = parts[1];
                selectedGame = null;
                for (Game game : gameList) {
                    if (game.num == Integer.parseInt(gameString)) {
                        selectedGame = game;
                        break;
                    }
                }
                Log.v(TAG,"Download Game="+gameString+" Gotopage="+gotoPage);
                loadHtml(selectedGame.pages.get("page"+gotoPage),selectedGame.num);
                // The login or download starts only when no game is running; with a game running
                // the link opens the abort dialog after showing the page.
                if (gameController.getGameNumber() == -1) {
                    if (devModeOn) {
                        updateScreen("debug", "block");
                    }
                    downloadSizeInKBytes = selectedGame.size;

                    gameController.setGameNumber(Integer.parseInt(gameString));
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    int allreadyDownloadedGame = sharedPrefs.getInt("allreadyDownloadedGame",-1);
                    // If this game's media is already on the device, the rules saved in
                    // preferences are parsed again instead of logging in and downloading.
                    if (allreadyDownloadedGame == gameController.getGameNumber()) {
                        // still in the cache, just read the json
                        Server.sharedInstance(MainActivity.this).startImmediately = true;
                        String savedRules = sharedPrefs.getString("savedRules", "");
                        Server.sharedInstance(MainActivity.this).parseServerResponse(savedRules);

                    }
                    else {
                        // A new download starts with a login that passes the game number, player
                        // name and expected size in kilobytes.
                        Server.sharedInstance(MainActivity.this).loginToGame(gameController.getGameNumber(), getPlayerName(), 0, (int) downloadSizeInKBytes);
                    }
                }
                else {
                    showAbortDialog(null);
                }

                return true;
            }
            if (scheme.equals("start")) {
                // The host is the page number that startGame opens.
                startPageNumber = hostString;
                if (gameController.needsGPS()) {
                    if (hasGPSPermission()) {
                        startGame();
                    } else {
                        // When the permission is missing below Android M no request is made, yet
                        // hasGPSPermission already returns true there, so this branch is reached
                        // only on M and later.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            // requesting permission
                            MainActivity.this.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                        }
                    }
                }
                else {
                    startGame();
                }
            }

            else if (scheme.equals("abort")) {
                // The host names the page to show once the abort is confirmed.
                showAbortDialog(hostString);
                }

            else if (scheme.equals("list")) {
                MainActivity.this.onBackPressed();
            }
            else if (scheme.equals("skip")) {
                gameController.skip();
            }
            else if (scheme.equals("debugmenu")) {
                showDebugDialog();
            }
            else if (scheme.equals("debug")&&(devModeOn)) {
                String debug="<html>  <head>\n" +
                        "<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\">" +
                        "<link rel=\"stylesheet\" type=\"text/css\" href=\"http://www.assets.example/blauzahn/assets/css/style-mainscreen.css\">" +
                        "<style type=\"text/css\"></style><meta name=\"viewport\" content=\"width=device-width, user-scalable=no\">\n" +
                        "<meta charset=\"utf-8\"/></head><body>" +
                        "<div class=\"versionanduser\">V"+BuildConfig.VERSION_NAME+"-"+getPlayerName()+"</div>\n"+
                        "<div class=\"screenstorytitle\" id='title'>"+gameController.getGameNumber()+" :"+selectedGame.name+"</div>"+
                        "<a class=\"debuglink\" href=\"debugmenu://\">Debug-Menu</a>" +
                        "        <div class='storylog' id='logpart'>\n" +
                        "            <div class=\"storylogtitle\"><b>Log</b><div>\n" +
                        "                <div class=\"storybeacon\" id='beacons'></div>\n" +
                        "                <div class=\"storyloglog\" id='log'>" +
                        "                </div>\n" +
                        "            </div>\n" +
                        "            </div>\n" +
                        "        </div>";
                debug+="<div class= \"universalbutton\">\n" +
                        "            <a id=\"loginbutton\" class=\"storylink\" href=\"goto://"+startPageNumber+"\">Debug schliessen</a>\n" +
                        "        </div>";


                debug+="<div class= \"buttons\">\n";

                debug+= "            <a class=\"storybutton\" href=\"rewind://rewind\"> <img alt=\"rewind\" src=\"rewind.png\" ></a>\n";
                debug+= "            <a class=\"storybutton\" href=\"pause://play\"> <img id=\"pausebutton\" alt=\"pause\" src=\"pause.png\"></a>\n" ;
                debug+="        </div>\n";



                debug+="<div class=\"footer\" >\n" +
                        "\t<span id=\"status1\"></span>&nbsp;\n" +
                        "\t<span id=\"status2\"></span><br>\n" +
                        "<a id=\"skip\"  href=\"skip://\">Skip</a></div>";
                debug+="</body></html>";
                isShowingGameList = false;
                mWebView.loadDataWithBaseURL("file:///android_asset/", debug, "text/html", "utf-8", null);

            }
            else if (scheme.equals("pause")) {
                if ((mediaPlayer != null)&&(mediaPlayer.isPlaying())) {
                    updateScreen("pausebutton","play.png");
                    mediaPlayer.pause();
                } else if (mediaPlayer != null) {
                    mediaPlayer.start();
                    updateScreen("pausebutton","pause.png");
                }
            }
            else if (scheme.equals("rewind") && (mediaPlayer != null)) {
                // Jumps back five seconds, clamped at the start: at 3200 ms the target is -1800,
                // which becomes 0.
                int newPos = mediaPlayer.getCurrentPosition();
                Log.v(TAG,"CurrentPosition: "+newPos);
                newPos -= 5000;
                if (newPos < 0) {
                    newPos =0;
                }
                mediaPlayer.seekTo(newPos);
            }
            else if (scheme.equals("goto")) {
                loadHtml(selectedGame.pages.get("page"+hostString),selectedGame.num);
            }
            // Returning true for every URL keeps the WebView from navigating anywhere itself;
            // links with unknown schemes do nothing.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Right after a download link the start button appears only if this game's media is
            // already stored; otherwise the progress bar shows from 1 until onPostExecute swaps
            // the two.
            if (scheme != null && scheme.equals("download")) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                int allreadyDownloadedGame = sharedPrefs.getInt("allreadyDownloadedGame",-1);
                if (allreadyDownloadedGame == selectedGame.num) {
                    showElement("startbutton",true);
                    showElement("downloadprogress",false);
                }
                else {
                    showElement("startbutton", false);
                    showElement("downloadprogress", true);
                    updateScreen("downloadprogress","1");
                }
            }
            else {
                // All other pages show the start button, hide the progress bar, print version and
                // player name, and show the skip link in dev mode only.
                showElement("startbutton",true);
                showElement("downloadprogress",false);
                updateScreen("version",BuildConfig.VERSION_NAME+"-"+ getPlayerName());
                showElement("skip",devModeOn);
            }
            super.onPageFinished(view,url);
        }
    }
    public void playAudio(String audioFilename) {
        // The name is kept unescaped for the completion event, while spaces become %20 in the
        // path, as the download stored the files under %20 names.
        playingAudioFile = audioFilename;
        audioFilename= audioFilename.replace(" ","%20");
        String audioPathBase = getExternalFilesDir(null).getAbsolutePath();
        // Files live under the app's external files directory in a folder named after the game
        // number, the same place DownloadTask writes to.
        String fileName = audioPathBase +"/"+gameController.getGameNumber()+"/"+audioFilename;
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        // The player is reused: stop and reset return it to the idle state in which a new data
        // source may be set.
        mediaPlayer.stop();
        mediaPlayer.reset();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        try {

            mediaPlayer.setDataSource(fileName);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            // a missing or unreadable file ends at once, so that the story does not wait for it
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    onCompletion(mediaPlayer);
                }
            });
        }


    }

    public void pauseAudio() {
        if ((mediaPlayer != null)&&(mediaPlayer.isPlaying())) {
            mediaPlayer.pause();
        }
    }

    /**
     * Also called for unreadable files; the event is posted to the UI thread for the controller.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.v(TAG,"End of audio "+playingAudioFile);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gameController.handleEvent(Constants.EVENT_AUDIO,playingAudioFile,"");
            }
        });
    }

/* DOWNLOADS */

    public void downloadRequiredMedia(ArrayList<Rule> rulesList) {
        // Resets the counters, then runs a new task that replaces the game's audio files with
        // those named by the audio rules.
        this.rulesList = rulesList;
        nrOfDownloads = 0;
        downloadedFiles = 0;
        downloadedBytes =0;
        downloadTask = new DownloadTask();
        downloadTask.downloadRulesList = rulesList;
        downloadTask.execute();
    }

    /**
     * Clears the game's old audio, queues the new files with DownloadManager at most four at a
     * time, waits in the background until all are done, then shows the start button and remembers
     * the game as downloaded.
     */
    private class DownloadTask extends AsyncTask<Void, Integer, Boolean> {


        /**
         * Paths still to be queued; entries are removed from the front as downloads start.
         */
        ArrayList<String> downloadFilesList;
        ArrayList<Rule> downloadRulesList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Boolean doInBackground(Void... voids) {

            // Old media is removed first so files of an earlier version of the game do not remain
            // next to the new ones.
            deleteAudioFilesOfGame(gameController.getGameNumber());
            downloadMedia(downloadRulesList);
            // wait until all downloads finished
            try {
                // The wait ends once the queue is empty and the success count has reached
                // nrOfDownloads; an interrupt from cancel ends it early and the task still returns
                // true.
                while (downloadFilesList.size() > 0) {
                    Thread.sleep(100);
                    while (downloadFilesList.size() > 0) {
                        Thread.sleep(100);
                    }
                }
                // there are no more files but the last ones have not yet finished downloading
                while (downloadedFiles < nrOfDownloads) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException ie) {
            }
            return true;
        }


        private void downloadMedia(ArrayList<Rule> rulesList) {
            // DownloadManager reports finished downloads by broadcast, so the receiver is
            // registered before any request is made.
            mgr= (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
            registerReceiver(onComplete,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            reciverRegistered = true;
            // create the queue or files to download
            downloadFilesList = new ArrayList<String>();
            for (Rule rule : rulesList) {
                // Only audio rules name files; their parameter is the relative media path, with
                // spaces replaced by %20.
                if (rule.action_type == Constants.ACTION_AUDIO) {

                    String downloadPath = rule.actparm.replace(" ", "%20");
                    downloadFilesList.add(downloadPath);

                    nrOfDownloads++;
                }
            }
            // Starts up to four downloads at once; each success starts one more, so no more than
            // four run at the same time.
            startNextDownload();
            startNextDownload();
            startNextDownload();
            startNextDownload();

        }

        /**
         * Synchronized because it is called both from the background thread and from the
         * completion receiver.
         */
        private synchronized void startNextDownload() {
            if (downloadFilesList.size() != 0) {
                String filePath = downloadFilesList.get(0);
                downloadFilesList.remove(0);
                Log.v(TAG,"Start next Download; Remaining:"+ downloadFilesList.size());
                downloadNextFile(filePath);
            }

        }

        /**
         * Builds the source URL and the target file from the same relative path, so files keep
         * their names inside the game folder.
         */
        private void downloadNextFile(String filePath) {
            String audioPathBase = getExternalFilesDir(null).getAbsolutePath();
            // create parent dir
            File parent = new File(audioPathBase + "/" + gameController.getGameNumber() + "/");
            parent.mkdirs();
            // A path that would leave the game folder is dropped and counted out of nrOfDownloads,
            // and the next file is started in its place.
            if (!isInsideFolder(parent, new File(parent, filePath))) {
                Log.e(TAG, "Skipping media outside game folder: " + filePath);
                nrOfDownloads--;
                startNextDownload();
                return;
            }
            downloadFile("http://media.example/Media/"+ filePath, audioPathBase + "/" + gameController.getGameNumber() + "/" + filePath);
            Log.v(TAG,"Full path="+audioPathBase + filePath);

        }

        /**
         * Compares canonical paths, which resolve ".." and links; the separator appended to the
         * folder makes folder 7 not match a sibling folder 70. For example, folder /x/7 and path
         * ../8/a.mp3 give /x/8/a.mp3, which does not start with /x/7/, so the result is false.
         */
        private boolean isInsideFolder(File folder, File file) {
            try {
                String folderPath = folder.getCanonicalPath() + File.separator;
                return file.getCanonicalPath().startsWith(folderPath);
            } catch (IOException e) {
                return false;
            }
        }

        private BroadcastReceiver onComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The broadcast carries the id of the finished download, which is looked up again
                // to learn its status and size.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor c = mgr.query(query);
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                        long size = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        Log.v(TAG,"Downloaded:"+size);
                        downloadedBytes += size;
                        // Progress in per mille of the expected size: 512 KB downloaded of 2048 KB
                        // gives 0.25, published as 250.
                        long kb = (downloadedBytes/1024);
                        Log.v(TAG,"KB Total:"+kb+" DownloadSize:"+downloadSizeInKBytes);
                        float percentDown = (float)kb/downloadSizeInKBytes;
                        Log.v(TAG,"Percent downloaded: "+percentDown);
                        publishProgress((int)(percentDown*1000));
                        downloadedFiles++;
                        Log.v(TAG,"DownloadedFiles/TotalDownloads="+ downloadedFiles+"/"+ nrOfDownloads);
                        // Each success frees a slot, so the next queued file starts.
                        startNextDownload();

                    }
                    else {
                        Log.e(TAG,"Download failed. Status is:"+c.getInt(columnIndex));
                        nrOfDownloads--;    // a failed file is not waited for
                    }
                }
                else {
                    Log.e(TAG,"C.MoveTofirst didnt work");
                }
                c.close();
            }
        };

        @Override
        protected void onPostExecute(Boolean result) {
            // Unregisters the receiver and clears the flag, so onDestroy will not unregister it a
            // second time.
            if (reciverRegistered && (onComplete != null))
            {unregisterReceiver(onComplete); }
            reciverRegistered = false;
            Log.v(TAG,"All Files have been downloaded");
            showElement("downloadprogress",false);
            showElement("startbutton",true);
            // Recording the game marks its media as present, so the next download link for it
            // reuses the saved rules; this also sets the game number back to -1.
            saveAllreadyDownloadedGame();

            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... progressArray) {
            int progress = progressArray[0];
            Log.v(TAG,"Progress = "+progress);
            // The value is capped at 1000 because the downloaded bytes can exceed the expected
            // size; a zero expected size gives an infinite fraction, which the int cast turns into
            // the largest int and this cap brings down to 1000.
            if (progress > 1000) {
                progress = 1000;
            }
            updateScreen("downloadprogress",""+progress);
            super.onProgressUpdate(progressArray);
        }
    }



    /**
     * Relies on mgr having been set by downloadMedia; returns the id DownloadManager assigns,
     * which the completion broadcast later carries.
     */
    long downloadFile(String fromURL, String toFile) {
        Uri uri = Uri.parse(fromURL);
        Uri toFileURI = Uri.fromFile(new File(toFile));
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle("Blauzahn Audiodownload");
        request.setDestinationUri(toFileURI);
        return mgr.enqueue(request);
    }


    /**
     * The dialog's maximum is the size in kilobytes, and it cannot be dismissed by the user.
     */
    public void launchBarDialog(int downloadSizeInKBytes) {

        barProgressDialog = new ProgressDialog(MainActivity.this);

        barProgressDialog.setTitle("Einen Moment");
        barProgressDialog.setMessage("Logge Spieler ein...");
        barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        barProgressDialog.setProgress(0);
        barProgressDialog.setMax(downloadSizeInKBytes);
        barProgressDialog.setCancelable(false);
        barProgressDialog.show();

    }

    /**
     * "Starten" begins the game at once; "Später" or dismissing records the game as downloaded and
     * ends the current game number, leaving the player outside a game.
     */
    public void showLoginAlert(String downloadInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(downloadInfo)
                .setPositiveButton("Starten", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        gameController.startGame();

                    }
                })
                .setNegativeButton("Sp\u00e4ter", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        saveAllreadyDownloadedGame();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        saveAllreadyDownloadedGame();
                    }
                });

        builder.show();
    }

    /**
     * Stores the current game number as downloaded and then sets it to -1, the value that marks no
     * running game.
     */
    private void saveAllreadyDownloadedGame() {
        Log.v(TAG,"Saved allready downloaded game:"+gameController.getGameNumber());
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        sharedPref.edit().putInt("allreadyDownloadedGame", gameController.getGameNumber()).apply();
        gameController.setGameNumber(-1);
    }

    private void deleteAudioFilesOfGame(int gameNumber) {
        String audioPathBase = getExternalFilesDir(null).getAbsolutePath();
        File folder = new File(audioPathBase + "/" + gameNumber + "/");
        // Creating the folder first makes sure listFiles returns an array, as it returns null for
        // a path that is not a directory.
        folder.mkdirs();
        File[] listFiles = folder.listFiles();
        // Stops at the first file that cannot be deleted, leaving the rest in place.
        for (File file : listFiles) {
            boolean deleted = file.delete();
            if (!deleted) {
                Log.e(TAG, "Could not delete file: " + file.getAbsolutePath());
                return;
            }
        }
        Log.v(TAG,"Deleted old media of game "+gameNumber+" successfully.");
    }

    /**
     * Starts ranging on the UI thread; the isRanging flag, read and written only there, makes
     * repeated calls do nothing while ranging runs.
     */
    public void startRangingForBeacons() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isRanging) {
                    return;
                }
                isRanging = true;
                try {
                    gameController.log("Start Ranging for Beacons");
                    MainActivity.this.updateScreen("beacons", "Started Ranging");
                    if (myRegion == null) {
                        // A region with no identifiers matches every beacon the parsers recognise.
                        myRegion = new Region("myRangingUniqueId", null, null, null);
                    }
                    beaconManager.startRangingBeaconsInRegion(myRegion);
                    Thread.sleep(100);

                } catch (Exception e) {
                    Log.e(TAG,"Exception while started ranging:"+e.getMessage());
                }

            }
        });
    }
    /**
     * Read and written only inside the UI-thread runnables of the two ranging methods.
     */
    boolean isRanging = false;

    /**
     * Stops ranging in the same region and drops it, so the next start creates a fresh one; a call
     * while not ranging does nothing.
     */
    public void stopRangingForBeacons() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isRanging) {
                    return;
                }
                isRanging = false;
                try {
                    gameController.log("Stop Ranging for Beacons");
                    MainActivity.this.updateScreen("beacons", "Stopped Ranging");
                    if (myRegion == null) {
                        myRegion = new Region("myRangingUniqueId", null, null, null);
                    }
                    beaconManager.stopRangingBeaconsInRegion(myRegion);
                    Thread.sleep(100);
                    myRegion = null;
                } catch (Exception e) {
                    Log.e(TAG,"Exception while stopped ranging:"+e.getMessage());
                }

            }
        });
    }

    /**
     * Called once the bound scanning service is ready; the notifier it installs passes every
     * ranging result to the controller and the debug page.
     */
    @Override
    public void onBeaconServiceConnect() {
        Log.v(TAG,"Beacon Service Connected");
        beaconManager.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(final Collection<Beacon> beacons, Region region) {
               runOnUiThread(new Runnable() {
                    public void run() {

                        // Each sighted beacon goes to the controller with its ids, signal strength
                        // and transmit power; the page lists each as (id2/id3) with an estimated
                        // distance.
                        if (beacons.size() > 0) {
                            String msg = "";
                            String msg2 = "";
                            for (Beacon b : beacons) {
                                String id1 = b.getId1().toString();
                                String id2 = b.getId2().toString();
                                String id3 = b.getId3().toString();
                                double txPower = b.getTxPower();
                                double rssi = b.getRssi();
                                // The estimate is rounded to one decimal, for example 9.19 metres
                                // becomes 9.2.
                                double distanceInMeters = Math.round(calculateDistance(txPower, rssi)*10.0)/10.0;
                                gameController.handleBeaconEvent(id1,id2,id3,rssi,txPower);
                                msg += "<br>(" + id2 + "/" + id3 + ") " + distanceInMeters +" RSSI: "+rssi;
                                msg2 += "("+ id2 + "/" + id3 +  "/" + distanceInMeters + "/"+rssi+") ";
                            }
                            updateScreen("beacons", msg);
                            showState2(msg2);
                        }
                        else {
                            // remove beacon info on the UI
                            updateScreen("beacons", "No beacons spotted");
                            showState2("No beacons spotted");
                        }
                    }
                });
            }

        });
    }

    /**
     * Estimates metres from the ratio of (rssi minus 8) to txPower raised to the twelfth power:
     * with txPower -60 and rssi -52 the ratio is 1, giving 0.5 * 1 + 0.3 = 0.8; a ratio of 0.5
     * gives about 0.3.
     */
    public double calculateDistance(double txPower, double rssi) {
        double dist = ((rssi-8)/txPower);
        dist=Math.pow(dist, 12.0);
        dist=0.5*dist+0.3;
        return dist;
    }



}
