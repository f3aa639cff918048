/*
 * Talks to a game server over HTTP and turns its line-based replies into game lists, rules and
 * game-state updates for the app. Callers first get the single Server through
 * sharedInstance(MainActivity); until that has run, the no-argument form returns null. Each public
 * request method starts a ServerTask, which puts baseUrl() in front of a query fragment on a
 * background thread and reads the whole body as text. The task hands that text to
 * parseServerResponse on the UI thread, which sends each pipe-separated line, chosen by its
 * leading number, to the GameController, the activity or local lists. A parsed rule list is saved
 * to the default preferences and then either starts the media download or, when startImmediately
 * is set, skips it.
 */
package com.ralsaria.blauzahn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class Server {
    private static Server instance = null;
    ArrayList<Game> gameList;
    String TAG = "blauzahn";
    MainActivity activity;
    /**
     * Only read and cleared in this class: when true, the next rule list skips the media download
     * once and the flag goes back to false.
     */
    boolean startImmediately = false;    // indicate if we directly want to start

    private Server(MainActivity a) {
        this.activity = a;
    }

    /**
     * Never creates the instance; before the one-argument form has run it logs a warning and
     * returns null.
     */
    public static Server sharedInstance() {
        if (Server.instance == null) {
            Log.v("zecke", "AssetController.sharedInstance(): has to be initialized with a context reference before accessing it this way! trying emergency bootup...");
        }
        return Server.instance;
    }

    /**
     * Creates the instance on the first call and rebinds it to the given activity on every call,
     * so later dialogs, preferences and UI calls use the latest activity.
     */
    public static Server sharedInstance(MainActivity a) {
        if (Server.instance == null) {
            Server.instance = new Server(a);
        }
        Server.instance.activity = a;
        return Server.instance;
    }

    // Prevent cloning.
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    // Interface

    public void getGamelist() {
        // Every request string is appended directly to baseUrl(), which already holds a query, so
        // it must begin with '&'.
        new ServerTask("&type=gamelist&lang=de").execute();
    }

    /**
     * Shows the wait dialog before sending. parseServerResponse dismisses it when rules arrive or
     * on error 999; cookie travels as the code parameter.
     */
    public void loginToGame(int ID, String name, int cookie, int size) {
        // encode the player name so it cannot alter the query string
        String encodedName = name;
        if (name != null) {
            try {
                // For example "A&B" becomes "A%26B" and stays one parameter; a null name is left
                // as null, and the concatenation below then writes the text "null".
                encodedName = URLEncoder.encode(name, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Huh, UTF-8 should be supported?", e);
            }
        }
        String s = "&type=login";
        s += "&game=" + ID + "&code=" + cookie + "&name=" + encodedName + "&lang=de";
        Log.v(TAG, s);
        activity.launchBarDialog(size);
        new ServerTask(s).execute();
    }

    /**
     * request is sent unchanged, so it must be a complete fragment starting with '&'.
     */
    public void poll(String request) {
        new ServerTask(request).execute();
    }

    // Compute md5-String
    private String md5(String string) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        // Each byte is masked to 0..255, and values below 16 get a leading zero, so every byte
        // gives two characters and the 16-byte digest gives 32 lowercase hex digits; for example
        // byte 0x0A gives "0a" and byte -1 gives "ff".
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            if ((b & 0xFF) < 0x10) hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }


    // Base url for every request on the server: http://game-server.example/blauzahn.php?time=DATESTRING&auth=MD5-HASH&udid=UDID
    public String baseUrl() {
        String deviceID = this.getDeviceID();
        String dateString = this.getDateString();    // the same second for the time and its hash

        // auth is the hex MD5 of the time value followed by a fixed suffix, so the server can
        // recompute it from the time parameter; the UUID-based udid needs no encoding.
        String url = "http://game-server.example/blauzahn.php?time=" + dateString + "&auth=" + this.md5(dateString + "AUTH_SECRET_PLACEHOLDER") + "&udid=" + deviceID;
        return url;
    }

    // Return the device's id
    public String getDeviceID() {
        // Read from the activity's own private preferences, not the default preferences used for
        // savedRules; the first call creates a random UUID and later calls reuse it.
        String _udid = activity.getPreferences(Context.MODE_PRIVATE).getString("udid", "");
        if (_udid.equals(""))   // no udid has been saved yet
        {
            _udid = UUID.randomUUID().toString();
            // commit writes synchronously, so a call right after this one reads the same id.
            activity.getPreferences(Context.MODE_PRIVATE).edit().putString("udid", _udid).commit();
        }
        return _udid;
    }

    // Return current UTC date in the format yyyy-MM-dd'T'HH:mm:ss
    private String getDateString() {
        // Locale.US keeps the digits ASCII on any device, and UTC removes the device's time zone
        // from the signed value.
        SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        dateFormatGmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormatGmt.format(new Date());
    }


    /**
     * The rules always reach the GameController first; the flag only decides between the download
     * and the immediate ready state.
     */
    public void setRulesListAndDownloadMedia(ArrayList<Rule> ruleList) {
        GameController.sharedInstance().setRulesList(ruleList);
        if (startImmediately == true) {
            this.startImmediately = false;
            activity.showElement("downloadprogress", false);
            activity.showElement("startbutton", true);
            GameController.sharedInstance().setGameNumber(-1);
        }   // start game without downloading media; reset flag first, then end as a finished download does
        else {
            activity.downloadRequiredMedia(ruleList);
        }
    }

    public void parseServerResponse(String s) {

        // doInBackground ends every line with "\n", so this split gives one entry per response
        // line.
        String[] line = s.split("\n");
        Log.v(TAG, "Number of lines:" + line.length);
        GameController g = activity.gameController;
        // Filled here and shown only if it is non-empty after the loop.
        ArrayList<Game> gameList = new ArrayList<Game>();
        ArrayList<Rule> ruleList = new ArrayList<Rule>();

        lines:
        for (int i = 0; i < line.length; i++) {
            // Blank or near-empty lines are skipped before any token is read.
            if (line[i].length() < 3) continue;

            // Stops the loop but keeps the lines already parsed, which are still applied below.
            if (line[i].contains("<html")) {
                Log.v(TAG, "Problem while parsing server response: Line contains <html>-Tag; Server problem? Line: " + line[i]);
                break;  // end parsing
            }

            // The limit -1 keeps trailing empty fields, so "3|5|" gives ["3","5",""]. A
            // non-numeric code or a short line throws, onPostExecute catches it, and nothing
            // collected so far is applied.
            String[] token = line[i].split("\\|", -1);
            switch (Integer.parseInt(token[0])) {
                case 0: // error
                    g.log("The server replied with an error message: " + token[2]);
                    // 999 in field 1 means another person has just started the same story: the
                    // login dialog closes, the game number is reset and an alert with an Ok button
                    // that does nothing is shown.
                    if (token[1].equals("999")) {
                        activity.barProgressDialog.dismiss();
                        g.setGameNumber(-1);
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                        alertDialogBuilder.setMessage("Eine andere Person hat gerade eben mit derselben Geschichte begonnen. Bitte einen Moment warten und dann nochmals versuchen.")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        alertDialogBuilder.show();
                    }
                    break;
                case 1: // your_playerId
                    g.setPlayerId(Integer.parseInt(token[1]));
                    break;
                // Needs at least 11 fields; fields 1 to 10 fill the rule in order.
                case 2: // game rule
                    Rule r = new Rule();
                    r.statemap_id = Integer.parseInt(token[1]);
                    r.from_state = Integer.parseInt(token[2]);
                    r.to_state = Integer.parseInt(token[3]);
                    r.event_type = Integer.parseInt(token[4]);
                    r.parameter1 = token[5];
                    r.parameter2 = token[6];
                    r.parameter3 = token[7];
                    r.action_type = Integer.parseInt(token[8]);
                    r.actparm = token[9];
                    r.expected_time = Integer.parseInt(token[10]);
                    ruleList.add(r);
                    break;
                case 3: // game state names
                    g.addState(Integer.parseInt(token[1]), token[2]);
                    break;
                case 4: // server fires a rule
                    g.log("Server fired new rule");
                    g.fireRule(Integer.parseInt(token[1]));
                    break;
                // Needs at least 17 fields. Name and short info are HTML-escaped, and " --- " in
                // the info becomes a line break, so "A --- B" becomes "A\nB".
                case 6: // game list
                    Game game = new Game();
                    game.num = Integer.parseInt(token[1]);
                    game.name = Html.escapeHtml(token[2]);
                    game.type = Integer.parseInt(token[3]);
                    game.parm1 = token[4];
                    game.parm2 = token[5];
                    game.parm3 = token[6];
                    game.info = token[7].replace(" --- ", "\n");
                    game.state = Integer.parseInt(token[8]);
                    game.language = token[9];
                    game.shortinfo = Html.escapeHtml(token[10]);
                    game.size = Integer.parseInt(token[11]);
                    game.pages.put("page1", token[12]);
                    game.pages.put("page2", token[13]);
                    game.pages.put("page3", token[14]);
                    game.pages.put("page4", token[15]);
                    game.pages.put("page5", token[16]);
                    gameList.add(game);
                    Log.v(TAG, game.toString());
                    break;
                case 999: // end reached
                    Log.v(TAG, "parsing complete");
                    // The label makes this leave the for loop; the other breaks only leave the
                    // switch, so any lines after code 999 are ignored.
                    break lines;
                // Unknown codes, such as 5, are ignored.
                default:
                    break;
            }
        }

        if (gameList.size() != 0) {
            Log.v(TAG, "GameList downloaded");
            activity.showGameList(gameList);
        }
        if (ruleList.size() != 0) {
            // download the media required by the rules
            Log.v(TAG, "RulesList downloaded");

            // Save savedRules for later usage
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // The whole raw response is stored unchanged, including non-rule lines; apply writes
            // asynchronously.
            sharedPrefs.edit().putString("savedRules", s).apply();

            this.setRulesListAndDownloadMedia(ruleList);
            // The dialog closes only after the rules have been handed on, and only if one exists.
            if (activity.barProgressDialog != null) activity.barProgressDialog.dismiss();    // the login's wait dialog
        }
    }



    // Private class to run the request
    private class ServerTask extends AsyncTask<Void, Void, String> {
        /**
         * Query fragment appended to baseUrl() when the task runs.
         */
        String request;

        public ServerTask(String requestString) {
            this.request = requestString;
        }

        // Run request
        @Override
        protected String doInBackground(Void... v) {
            URL url;
            // baseUrl() is called at run time, so time and auth match the moment the request is
            // actually sent.
            String urlString = baseUrl() + request;

            Log.v(TAG, "Requesting: " + urlString);

            try {
                url = new URL(urlString);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }

            HttpURLConnection urlConnection;
            try {
                // Opening usually does not contact the server yet; network errors mostly show up
                // at getInputStream in the next block.
                urlConnection = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                activity.gameController.log("url-Connection throwing exception; no internet?");
                e.printStackTrace();
                return null;
            }

            try {
                InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                // No charset is given, so the platform default applies, which on Android is UTF-8.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                StringBuilder builder = new StringBuilder();

                while ((line = reader.readLine()) != null) {
                    // readLine drops the line terminators, so "\r\n" endings also come out as
                    // "\n".
                    builder.append(line + "\n");
                }
                line = builder.toString();

                reader.close();
                inputStream.close();

                return line;
            } catch (IOException e) {
                activity.gameController.log("IO-Exception when reading server-response");
                e.printStackTrace();
            } finally {
                // Runs on success and on failure; after an IOException the method falls through
                // and returns null.
                urlConnection.disconnect();
            }
            return null;
        }

        // Postprocess
        @Override
        protected void onPostExecute(String s) {
            // Runs on the UI thread and logs even when s is null. A null result is dropped, and
            // any exception from parsing is caught here so it only ends that response.
            Log.v(TAG, "Successfully loaded, now parsing");
            if (s != null) {
                try {
                    parseServerResponse(s);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
