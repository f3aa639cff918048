/*
 * Runs a location-based story game as a state machine driven by rulesList, where each rule leaves
 * one state on an event and names a target state and an action. startGame enters state 1, and
 * handlePossibleEvents sets up triggers for the current state's rules: timers, the step counter,
 * GPS, beacon ranging, a shake dialog or server polling. Beacon, GPS, sensor and delayed-message
 * callbacks all lead into handleEvent. handleEvent matches the current state's rules, then
 * fireRule switches state, runs the action and sets up the triggers again. handleEvent then
 * reports the result to the server. One shared instance exists; sharedInstance(MainActivity) must
 * run before the no-argument sharedInstance can return it.
 */
package com.ralsaria.blauzahn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Listens to the step counter, which handlePossibleEvents registers only while the current state
 * has a step rule.
 */
public class GameController implements SensorEventListener {
    /**
     * -1 means no game is selected, and startGame refuses to run while it is -1.
     */
    private int gameNumber = -1;
    /**
     * -1 means not started; startGame, abort and the end state use this value as the reset marker.
     */
    private int state = -1;

    /**
     * Starts as null, meaning not yet checked, and is set the first time a step rule asks for the
     * sensor; after that the result is reused.
     */
    Boolean stepCountingAvailable = null;
    SensorManager sensorManager;//传感器的管理
    HashMap<Integer, String> stateNames = null;

    final String TAG = "blauzahn";
    ArrayList<Rule> rulesList;
    ArrayList<Rule> gpsRulesList;
    /**
     * Keys are "enter" or "exit" followed by major + "/" + minor, for example "enter12/7". Null
     * means the current state has no beacon rule, so both beacon handlers return at once.
     */
    private LinkedHashMap<String, BlauzahnBeacon> beaconRulesList = null;
    /**
     * Pending timer handlers are tracked so the next state change can cancel them before they fire
     * into the wrong state.
     */
    ArrayList<Handler> handlers;
    private int playerId;
    MainActivity activity;
    boolean gameStarted = false;
    private boolean fastPoll = false;//polling服务器的快慢

    /**
     * Turns delayed messages back into events, and its message text tells which kind of event to
     * raise.
     */
    class DelayedEventHandler extends Handler {
        //文件中又定义了一个类，此类继承自Handler，代表作用handleller
        @Override
        public void handleMessage(Message msg) {
            String str = (String) msg.obj;
            //当捕获到事件的时候，获取obj的值（对应上面发送事件的start时候的值）
            if(str.startsWith("S")) {
                // Simulated step messages carry "S" plus the count, so "S40" raises a step event
                // with parm1 "40".
                handleEvent(Constants.EVENT_STEPS, str.substring(1), "");
            } else if(str.startsWith("fastPoll")) {
                poll();
            } else {
                // The text is the timer rule's parameter1, so it matches that same rule's
                // parameter1 in handleEvent.
                handleEvent(Constants.EVENT_TIMER, str, "");
            }
        }
    };

    public void startGame() {

        activity.acquireWakeLock();

        // setGameNumber must have been called before the game can start.
        if(gameNumber==-1) {
            log("No game set, we can not start.");
            return;
        }
        // A second start is ignored until abort or the end state sets state back to -1.
        if(state!=-1) {
            log("Tried to start an allready started Game again");
            return;
        }
        gameStarted = true;
        setState(1);

        // Relies on addState having already filled stateNames.
        activity.showState("1 " + stateNames.get(1));
        handlePossibleEvents();
    }

    /**
     * Clears every trigger of the previous state, then sets up new ones for each rule leaving the
     * current state; fireRule calls it after every transition.
     */
    public void handlePossibleEvents() {
        log("Handle possible events");

        if(handlers!=null) {
            for (Handler h : handlers) {
                // Passing null drops every pending message, so timers and simulated steps from the
                // old state cannot fire later.
                h.removeCallbacksAndMessages(null);
            }
        }

        handlers = null;
        // Clearing this stops a running fast-poll chain at its next poll; an EVENT_STATE rule
        // below may set it again.
        fastPoll = false;

        activity.locationController.stopLocationUpdates(false);
        activity.locationController.startLocationUpdates(true);
        //重新开启位置更新
        beaconRulesList = null;
        gpsRulesList = null;
        activity.updateScreen("storybutton", "none");
        //隐藏故事按钮
        if(sensorManager==null) {
            sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
            //初始化传感器
        }
        // The step listener is registered again below only if the new state has a step rule.
        sensorManager.unregisterListener(this);
        //注销传感器的listener
        int minimumPollTime = 60;//最少的polling时间


        // State 2 is the end state, so it undoes startGame, leaves the screen and sets up no
        // rules.
        if(state == 2) {
            log("Game ended");
            //此状态代表游戏完结
            gameStarted = false;
            activity.releaseWakeLock();
            setGameNumber(-1);
            setState(-1);

            if(activity.isRanging) {
                activity.stopRangingForBeacons();
            }

            activity.locationController.stopLocationUpdates(true);

            activity.onBackPressed();
            return;
        }

        //同样的过程。扫描可能的事件，处理
        for(Rule rule : rulesList) {
            // Only rules that leave the current state are set up.
            if(rule.from_state != state) continue;
            if(rule.expected_time > minimumPollTime) {
                minimumPollTime = rule.expected_time;
            }

            switch(rule.event_type) {
                case Constants.EVENT_FLOORS:
                    //地板事件
                    break;

                case Constants.EVENT_SHAKE:
                    //晃动事件
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    // Pressing Ok sends a shake event carrying the rule's own parameters, so the
                    // parameter checks in handleEvent pass for this rule.
                    builder.setMessage("SHAKE IT!")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            handleEvent(Constants.EVENT_SHAKE, rule.parameter1, rule.parameter2);
                        }
                    });
                    builder.show();
                    break;

                case Constants.EVENT_AUDIO:
                    // Audio rules only show the pause and story buttons here, because their event
                    // comes from outside this method.
                    activity.updateScreen("pausebutton", "pause.png");
                    activity.updateScreen("storybutton", "inline");
                    break;

                // handleEvent with type 0 matches any EVENT_IMMEDIATE rule of this state and fires
                // it, and fireRule has then already set up the next state.
                case Constants.EVENT_IMMEDIATE:
                    //直接的跳转事件
                    handleEvent(0, "", "");
                    return; // here we may not check any other rules

                case Constants.EVENT_GPS:
                    // All GPS rules of the state are collected, and handleGpsEvent checks each new
                    // location against every one of them.
                    if(gpsRulesList==null) {
                        gpsRulesList = new ArrayList<Rule>();
                    }
                    gpsRulesList.add(rule);
                    activity.locationController.startLocationUpdates(false);
                    break;

                case Constants.EVENT_BEACONENTER:
                    if(beaconRulesList == null) {
                        beaconRulesList = new LinkedHashMap<String, BlauzahnBeacon>();
                    }
                    BlauzahnBeacon b = new BlauzahnBeacon();
                    // parameter3 must be numeric, or parseDouble throws, and it sets the required
                    // distance; parameter1 and parameter2 identify the beacon by major and minor.
                    b.requiredDistance = Double.parseDouble(rule.parameter3);
                    b.maior = rule.parameter1;
                    b.minor = rule.parameter2;
                    // Uses the same key format that handleBeaconEvent builds for its lookups.
                    beaconRulesList.put("enter" + rule.parameter1 + "/" + rule.parameter2, b);
                    //当需要插件事件出现的时候，增加信标
                    activity.startRangingForBeacons();
                    break;

                case Constants.EVENT_BEACONEXIT:
                    if(beaconRulesList == null) {
                        beaconRulesList = new LinkedHashMap<String, BlauzahnBeacon>();
                    }
                    BlauzahnBeacon b2 = new BlauzahnBeacon();
                    b2.requiredDistance = Double.parseDouble(rule.parameter3);
                    b2.maior = rule.parameter1;
                    b2.minor = rule.parameter2;
                    beaconRulesList.put("exit" + rule.parameter1 + "/" + rule.parameter2, b2);
                    //当需要落下信标事件出现的时候，增加信标
                    activity.startRangingForBeacons();
                    break;

                case Constants.EVENT_STATE:
                    // An EVENT_STATE rule waits for the server to change state, so the state is
                    // polled every 2 seconds; handleEvent never matches this type itself.
                    fastPoll = true;
                    poll();
                    break;

                case Constants.EVENT_STEPS:
                    // parameter1 must be an integer step count, or parseInt throws.
                    int minimumSteps = Integer.parseInt(rule.parameter1);
                    //获取所需步数，int的转换
                    Sensor stepsSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);

                    if(stepCountingAvailable==null) {
                        if (stepsSensor == null) {
                            log("Step counter not available");
                            stepCountingAvailable = false;
                        } else {
                            log("Step counter available");
                            stepCountingAvailable = true;
                        }
                    }
                    //判断步数数据是否可用

                    if(stepCountingAvailable==false) {
                        log("Step counting is not available");
                        //each step should take 600ms
                        float tick = minimumSteps * 0.6f;
                        log("Setting up" +  tick + "timer instead of steps");
                        Handler stepHandler = new DelayedEventHandler();
                        Message stepMessage = new Message();
                        stepMessage.obj = "S" + String.valueOf(minimumSteps);
                        //记录并且传输步数信息
                        stepHandler.sendMessageDelayed(stepMessage, (long)(tick*1000));
                        //在一定时间后，发送此信息
                        if(handlers==null) {
                            handlers = new ArrayList<Handler>();
                        }
                        // Recorded so the next state change cancels the simulated step event.
                        handlers.add(stepHandler);
                        break;
                    }

                    log("Start counting steps");

                    if(sensorManager!=null) {
                        sensorManager.registerListener(this, stepsSensor, SensorManager.SENSOR_DELAY_UI);
                    }


                    // -1 tells onSensorChanged to take its next reading as the baseline, so only
                    // steps taken in this state count.
                    initialStepCount = -1;
                    //步数初始化，在第一次传感器事件时记录初始步数
                    break;

                case Constants.EVENT_TIMER:
                    int seconds = Integer.parseInt(rule.parameter1);
                    log("Setting up " + seconds + " timer");
                    Handler timerHandler = new DelayedEventHandler();
                    //在一定时间后触发计时事件
                    Message timerMessage = new Message();
                    timerMessage.obj = rule.parameter1;
                    // The cast applies to seconds before the multiplication, so the delay is
                    // computed in long: 90 seconds gives 90000 ms.
                    timerHandler.sendMessageDelayed(timerMessage, (long) seconds*1000);
                    if(handlers==null) {
                        handlers = new ArrayList<Handler>();
                    }
                    handlers.add(timerHandler);
                    break;
            }
            //到此为止事件处理完毕

            if(beaconRulesList==null) {
                // Checked after each rule, so ranging stops while no beacon rule has been
                // collected yet; a later beacon rule in the list starts it again.
                activity.stopRangingForBeacons();
            }
        }
    }





    /**
     * Signal-strength variant: a reading counts as in range once the scaled RSSI reaches a
     * threshold picked from the rule's required distance. Three such readings trigger the event,
     * and repeated near misses lower the threshold step by step.
     */
    public void handleBeaconEvent(String uuid, String major, String minor, double averageRssi, double txPower) {




        // Readings from beacons with any other UUID are ignored.
        if(!uuid.equals("74278bda-b644-4520-8f0c-720eaf059935") && !uuid.equals("f7826da6-4fa2-4e98-8024-bc5b71e0893e")) {
            return;//信标uuid不满足，退出
        }

        if(beaconRulesList==null) {
            return;//无信标规则，退出
        }

        BlauzahnBeacon b = beaconRulesList.get("enter"+major+"/"+minor);

        if(b!=null) {//进入阈值
            // Scales the reading by the beacon's transmit power: txPower -59 and average -70 give
            // 0.9077 × -70 ≈ -63.5.
            double rssi = txPower / -65.0 * averageRssi; // compensate for differences in tx-Power

            // Later checks override earlier ones, so the smallest matching distance wins: a
            // required distance of 0.5 passes the NORMAL and CLOSE checks but not VERRY_CLOSE,
            // which gives -65.
            double requiredRssi = FAR; // -90 is far;
            if(b.requiredDistance <= DISTANCE_NORMAL) requiredRssi = NORMAL;  // -79 is normal;
            if(b.requiredDistance <= DISTANCE_CLOSE) requiredRssi = CLOSE;  // -65 is close;
            if(b.requiredDistance <= DISTANCE_VERRY_CLOSE) requiredRssi = VERRY_CLOSE;  // -46 is very close;
            // Keeps the threshold from before learning; the near-miss window below is measured
            // from it.
            double baseRssi = requiredRssi;

            if(numberOfCorrections>0) {
                log("Adjusting based on learning: " + (aggregatedCorrection / numberOfCorrections));
                // The learned average lowers the threshold: 6 over 2 corrections is 3, so -65
                // becomes -68.
                requiredRssi -= (aggregatedCorrection / numberOfCorrections);
            }

            // The per-beacon correction lowers it further for this beacon alone.
            requiredRssi -= b.correction;

            if(rssi>=requiredRssi) {// also against stronger signal...
                b.numberOfTimesInRange++;
                log(b.numberOfTimesInRange + " time in range: "+b.requiredDistance);
                // The counter is never reset, so three qualifying readings are needed in total,
                // not three in a row.
                if(b.numberOfTimesInRange>=3) {
                    log("Reached Required Distance " + b.requiredDistance + " for Beacon " + major + "/" + minor + " S-RSSI=" + rssi + " req-RSSI=" + requiredRssi);

                    // A beacon that needed correction adds to the shared learning. The first two
                    // corrections add raw; later ones also add the current average, so aggregate 4
                    // over 2 with correction 3 becomes 4 + 3 + 2 = 9 over 3, an average of 3.
                    if(b.correction!=0){
                        if(numberOfCorrections<2) {
                            aggregatedCorrection += b.correction;
                        } else {
                            aggregatedCorrection += b.correction + (aggregatedCorrection / numberOfCorrections);
                        }
                        numberOfCorrections++;
                        log("New learned adjustment: " + (aggregatedCorrection / numberOfCorrections));
                    }

                    // Cleared before handleEvent, so later callbacks return early; the rule
                    // transition may then build a new list for the next state.
                    beaconRulesList = null;
                    handleEvent(Constants.EVENT_BEACONENTER, major, minor);
                    return;
                }
            } else {
                log("Not in required range " + b.requiredDistance + " for Beacon " + major + "/" + minor + " S-RSSI=" + rssi + " req-RSSI=" + requiredRssi);
                // Only readings within 10 below the base threshold count as near misses. Each
                // (inRange + 2)-th near miss lowers this beacon's threshold by 1; with no in-range
                // readings, that is every second near miss.
                if(rssi>=baseRssi-10) {
                    b.numberOfTimesNotInRange++;
                    if((b.numberOfTimesNotInRange % (b.numberOfTimesInRange+2)) == 0) {// if we are less than 10 dBm below for too long
                        b.correction++;
                        log("Adjust required RSSI: -" + b.correction);
                    }
                }
            }


        } else { // Not rule for enter
            // An exit rule is checked only when the same beacon has no enter rule in this state.
            b = beaconRulesList.get("exit"+major+"/"+minor);

            if(b!=null) {//离开阈值
                double rssi = txPower / -65.0 * averageRssi; // compensate for differences in tx-Power

                double requiredRssi = FAR; // -90 is far;
                if(b.requiredDistance <= DISTANCE_NORMAL) requiredRssi = NORMAL;  // -79 is normal;
                if(b.requiredDistance <= DISTANCE_CLOSE) requiredRssi = CLOSE;  // -65 is close;
                if(b.requiredDistance <= DISTANCE_VERRY_CLOSE) requiredRssi = VERRY_CLOSE;  // -46 is very close;

                // Exit thresholds use the learned average only after at least two corrections and
                // ignore per-beacon corrections.
                if(numberOfCorrections>=2) {
                    log("Adjusting based on learning: " + (aggregatedCorrection / numberOfCorrections));
                    requiredRssi -= (aggregatedCorrection / numberOfCorrections);
                }

                // A reading at or below the threshold counts as out of range, and three such
                // readings trigger the exit event.
                if(rssi<=requiredRssi) {
                    b.numberOfTimesInRange++;
                    log(b.numberOfTimesInRange + " time out of range: "+b.requiredDistance);
                    if(b.numberOfTimesInRange>=3) {
                        log("Reached Required Leaving-Distance " + b.requiredDistance + " for Beacon " + major + "/" + minor + " S-RSSI=" + rssi+" req-RSSI="+requiredRssi);
                        beaconRulesList = null;
                        handleEvent(Constants.EVENT_BEACONEXIT, major, minor);
                        return;
                    }
                }
            }

        }

    }

    /**
     * Distance variant: it keeps the last five distance readings for each beacon rule in a ring
     * buffer and compares their mean with the rule's required distance.
     */
    public void handleBeaconEvent(String uuid, String major, String minor, double distance) {
        if(!uuid.equals("74278bda-b644-4520-8f0c-720eaf059935") && !uuid.equals("f7826da6-4fa2-4e98-8024-bc5b71e0893e")) {
            return;
        }
        if(beaconRulesList==null) {
            return;
        }

        // Readings under 0.2 are dropped, and readings over 50 are capped so a single far reading
        // cannot swamp the average.
        if(distance<0.2) {
            return;
        }

        if(distance>50) distance = 50;


        BlauzahnBeacon b = beaconRulesList.get("enter"+major+"/"+minor);

        if(b!=null) {
            // The buffer is seeded with 50, so the average starts far away. Writing starts at slot
            // 1, so with a required distance of 3 it takes five readings of 1: after four the mean
            // is (50 + 4) / 5 = 10.8, and the fifth overwrites slot 0.
            if(b.measurements==null){
                b.measurements = new double[5];
                b.measurements[0] = 50;
                b.measurements[1] = 50;
                b.measurements[2] = 50;
                b.measurements[3] = 50;
                b.measurements[4] = 50;
                b.pointer = 1;
            }
            b.measurements[b.pointer] = distance;
            double agg = 0.0;
            for(int i=0;i<5;i++) {
                agg += b.measurements[i];
            }
            double d = agg / 5.0;
            log("Distance="+distance+" average=" + d + " required=" + b.requiredDistance);
            if(d<=b.requiredDistance) {
                beaconRulesList = null;
                handleEvent(Constants.EVENT_BEACONENTER, major, minor);
                return;
            }
            // The slot moves on only when nothing matched.
            b.pointer = (b.pointer + 1) % 5;
            log("Beacon not in required distance yet");
            return;
        }
        b = beaconRulesList.get("exit"+major+"/"+minor);

        if(b!=null) {
            // Exit buffers are seeded with 0, so the average starts close and must rise past the
            // required distance.
            if(b.measurements==null){
                b.measurements = new double[5];
                b.measurements[0] = 0;
                b.measurements[1] = 0;
                b.measurements[2] = 0;
                b.measurements[3] = 0;
                b.measurements[4] = 0;
                b.pointer = 1;
            }
            b.measurements[b.pointer] = distance;
            double agg = 0.0;
            for(int i=0;i<5;i++) {
                agg += b.measurements[i];
            }
            double d = agg / 5.0;
            if(d>=b.requiredDistance) {
                log("Beacon rule matched: Exiting range");
                beaconRulesList = null;
                handleEvent(Constants.EVENT_BEACONEXIT, major, minor);
            } else {
                b.pointer = (b.pointer + 1) % 5;
                log("Beacon not exited yet");
            }
        }

        log("No beacon-rule matched");
    }

    /**
     * Each GPS rule gives latitude in parameter1, longitude in parameter2 and an optional radius
     * in meters in parameter3. A rule whose parameter1 or parameter2 is not numeric makes
     * parseDouble throw.
     */
    public void handleGpsEvent(Location location) {
        if(gpsRulesList==null) {
            log("GPS event fired, but no gps-rules existing for this state");
            return;
        }

        for(Rule gpsRule : gpsRulesList) {
            Location locationFromRule = new Location("blauzahn");
            locationFromRule.setLatitude(Double.parseDouble(gpsRule.parameter1));
            locationFromRule.setLongitude(Double.parseDouble(gpsRule.parameter2));

            double requiredAccuracy = -1;
            // A missing or non-numeric radius leaves -1, and the check below turns that into 100.
            try {
                requiredAccuracy = Double.parseDouble(gpsRule.parameter3);
            } catch (NumberFormatException nfe) {
                // nothing
            }

            if(requiredAccuracy<=0) {
                requiredAccuracy = 100;
            }

            // Despite its name, this is the distance in meters between the rule's point and the
            // fix.
            double accuracy = locationFromRule.distanceTo(location);
            // The fix must lie inside the radius and be precise enough: either within the radius
            // or within 25 m. With radius 10, distance 8 and fix accuracy 20, the fix is accepted.
            if(accuracy<=requiredAccuracy && (location.getAccuracy()<=requiredAccuracy || location.getAccuracy()<=25)) {
                log("Reached GPS-location! " + accuracy + " away from GPS-Loc with accuracy: " + location.getAccuracy());
                activity.gameController.handleEvent(Constants.EVENT_GPS, gpsRule.parameter1, gpsRule.parameter2);
            } else {
                log("Still " + accuracy + " away (required: "+requiredAccuracy+") from GPS-Loc with accuracy: " + location.getAccuracy());
            }
        }
    }

    /**
     * handleEvent treats SKIP as matching any rule of the current state, with no parameter checks.
     */
    public void skip() {
        handleEvent(Constants.EVENT_SKIP, "", "");
    }

    /**
     * Matches the event against the current state's rules and fires the matching ones. event_type
     * is set to 0 to mark the event handled. Unhandled events other than abort are only logged;
     * handled and abort events are reported to the server.
     */
    public void handleEvent(int event_type, String parm1, String parm2) {
        int found = 0;
        String reason = "";
        for(Rule rule : rulesList) {
            if(rule.from_state != state) continue;
            found = 1;
            // EVENT_IMMEDIATE rules match any incoming event. EVENT_STATE events never match here,
            // because those state changes come from the server.
            if((rule.event_type == event_type || rule.event_type == Constants.EVENT_IMMEDIATE || event_type==Constants.EVENT_SKIP) && event_type != Constants.EVENT_STATE) {
                boolean reasonForRule = true;

                if(event_type==Constants.EVENT_SKIP) {
                    // skipping
                    fireRule(rule.statemap_id);
                    reason = "SKIP";
                    // Zeroing marks the event handled and keeps later rules from taking this
                    // branch again.
                    event_type = 0;
                    continue;
                } else if(event_type==Constants.EVENT_STEPS) {
                    activity.showState2("Steps: " + parm1 + " of required:" + rule.parameter1);

                }
                // An empty rule parameter matches anything. Otherwise the event parameter must be
                // exactly the same string, except a step count, which matches once it reaches the
                // rule's count (the step counter may report steps in batches).
                if(!rule.parameter1.equals("") && !rule.parameter1.equals(parm1)
                        && !(event_type==Constants.EVENT_STEPS && rule.event_type==Constants.EVENT_STEPS && Integer.parseInt(parm1) >= Integer.parseInt(rule.parameter1))) {
                    reasonForRule = false;
                }
                // parameter2 must be empty or match exactly.
                if(!rule.parameter2.equals("") && !rule.parameter2.equals(parm2)) {
                    reasonForRule = false;
                }

                if(reasonForRule==true) {
                    switch(rule.event_type) {
                        case Constants.EVENT_IMMEDIATE:
                            reason = "DIRECT";
                            break;
                        case Constants.EVENT_GPS:
                            // %20 is an encoded space, because the reason is placed into the
                            // request parameters.
                            reason = "GPS%20" + rule.parameter1 + ",%20" + rule.parameter2;
                            break;
                        case Constants.EVENT_STEPS:
                            reason = "STEPS";
                            break;
                        case Constants.EVENT_TIMER:
                            reason = "TIMER";
                            break;
                        case Constants.EVENT_FLOORS:
                            reason = "FLOORS";
                            break;
                        case Constants.EVENT_DEBUG:
                            reason = "DEBUG";
                            break;
                        case Constants.EVENT_BEACONENTER:
                            reason = "BEACON%20" + rule.parameter1 + "/" + rule.parameter2;
                            break;
                        case Constants.EVENT_BEACONEXIT:
                            reason = "BEACON%20" + rule.parameter1 + "/" + rule.parameter2;
                            break;
                        case Constants.EVENT_SHAKE:
                            reason = "SHAKE";
                            break;
                        case Constants.EVENT_AUDIO:
                            reason = "AUDIO";
                            break;
                        default:
                            reason = "???";
                            break;
                    }
                    // Audio is paused before the transition starts the next state's action.
                    activity.pauseAudio();
                    fireRule(rule.statemap_id);
                    // fireRule has already changed state, so most remaining rules fail the
                    // from_state check.
                    event_type = 0;
                }
            }
        }

        // An audio event counts as handled even when no rule matched, so it is reported to the
        // server rather than logged as unhandled.
        if(event_type==Constants.EVENT_AUDIO) {
            event_type = 0;
        }


        if(found==0 && rulesList.size()>0 && state!=2) {
            log("State not found in state list: " + state);
        }

        // An abort is reported even when no rule matched it.
        if(event_type!=0 && event_type!=Constants.EVENT_ABORT) {
            log("Unhandled event " + event_type + " " + parm1 + " " + parm2+" in state "+state);
            return;
        }

        if(gameNumber == 0) {
            log("*** no game ID ");
            return;
        }

        if(playerId == 0) {
            log("*** no player ID ");
            return;
        }

        if(state == 0) {
            log("*** no state ID ");
            return;
        }

        activity.locationController.getLatestLocation();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Coordinates come from default shared preferences and are 0.0 if none were ever stored.
        float lat = prefs.getFloat(Constants.latitudeKey, 0.0f);
        float lon = prefs.getFloat(Constants.longitudeKey, 0.0f);

        // After a match, state is already the target state set by fireRule, and event is 0.
        String phpParams = "&type=event&game="+gameNumber+"&state="+state+"&player="+playerId+"&event="+event_type+"&parm1="+parm1+"&parm2="+parm2+"&lat="+lat+"&lon="+lon +"&beacon="+"&reason="+reason;

        log("Polling to server: state=" + state + "event=" + event_type + " ; reason="+reason);


        activity.server.poll(phpParams);
    }

    /**
     * Sends a plain status request with event 0 and reason POLL; the server connection handles the
     * reply.
     */
    public void poll() {

        activity.locationController.getLatestLocation();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        float lat = prefs.getFloat(Constants.latitudeKey, 0.0f);
        float lon = prefs.getFloat(Constants.longitudeKey, 0.0f);

        String phpParams = "&type=event&game="+gameNumber+"&state="+state+"&player="+playerId+"&event="+0+"&parm1="+""+"&parm2="+""+"&lat="+lat+"&lon="+lon+"&reason=POLL";
        log("Polling to server: state=" + state);
        activity.server.poll(phpParams);
        // Each poll schedules the next one 2 seconds later while fastPoll is set; the first poll
        // after fastPoll is cleared ends the chain.
        if(fastPoll) {
            log("Fast poll");
            Handler fastPollHandler = new DelayedEventHandler();
            Message fastPollMessage = new Message();
            fastPollMessage.obj = "fastPoll";
            fastPollHandler.sendMessageDelayed(fastPollMessage, 2000);
        }

    }

    /**
     * Finds a rule by statemap_id, moves to its target state, runs its action and then sets up the
     * triggers of the new state.
     */
    public void fireRule(int stateMapId) {
        Rule r = null;
        for (Rule rule : rulesList) {
            if (stateMapId == rule.statemap_id) {
                r = rule;
                break;
            }
        }
        if(r==null) {
            Log.v(TAG, "Rule with stateMapId " + stateMapId + " not found");
            return;
        }

        // A rule that does not leave the current state is ignored.
        if(r.from_state != state) {
            log("A rule fired for another state... we ignore it");
            return;
        }

        // The state changes before performAction and handlePossibleEvents, so the new triggers are
        // for the target state.
        setState(r.to_state);

        activity.showState(r.to_state + " " + stateNames.get(r.to_state));
        activity.showState2("");

        performAction(r.action_type, r.actparm, true);

        handlePossibleEvents();
    }

    /**
     * Does nothing unless a game was started, then reports the abort, resets game and state, and
     * stops every trigger.
     */
    public void abort() {
        log("Game aborted");
        if(!gameStarted) {
            return;
        }

        activity.releaseWakeLock();

        if (activity.mediaPlayer != null) {
            if(activity.mediaPlayer.isPlaying()) {
                activity.mediaPlayer.pause();
            }
        }

        // Reports 999 while the current state is still set, then cancels timers and listeners
        // once the state is reset, so that no rule of the old state is set up again.
        if(state!=2) {
            handleEvent(Constants.EVENT_ABORT, "", "");
        }

        setGameNumber(-1);
        setState(-1);
        handlePossibleEvents();

        if(activity.isRanging) {
            activity.stopRangingForBeacons();
        }

        activity.locationController.stopLocationUpdates(true);


    }

    /**
     * Runs a rule's action: audio plays the file named in parms, and speech reads parms aloud.
     */
    public void performAction(int action_type, String parms, boolean skipIfTooLong) {
        switch(action_type) {
            case Constants.ACTION_AUDIO:
                log("Playing: " + parms);
                activity.playAudio(parms);
                break;
            case Constants.ACTION_URL:
                log("Requesting URL: " + parms);
                break;
            // Strips up to two leading positive numbers: "3 5 Hello" speaks "Hello", "Hi there" is
            // spoken whole, and "0 Hi" keeps its 0 because it is not greater than 0.
            case Constants.ACTION_SPEECH:
                int ttsLength = 0;
                String localParms = parms;
                try {
                    if(Double.parseDouble(parms.split(" ")[0]) > 0) {
                        ttsLength = parms.indexOf(" ");
                        localParms = parms.substring(ttsLength + 1);
                    }
                } catch (NumberFormatException nfe) {
                    // not a number
                }

                try {
                    if(Double.parseDouble(localParms.split(" ")[0]) > 0) {
                        ttsLength = localParms.indexOf(" ");
                        localParms = localParms.substring(ttsLength+1);
                    }
                } catch (NumberFormatException nfe) {
                    // not a number = ok, we speak
                }

                activity.say(localParms);
                break;
            default:
                log("*** Got request for unknown action type " + action_type);
        }
    }

//***********************************************************************
    //***        Singleton
    //***********************************************************************
    private static GameController instance = null;

    /**
     * Private, so instances come only from sharedInstance.
     */
    private GameController(MainActivity activity) {
        this.activity = activity;

    }

    /**
     * Returns null if sharedInstance(MainActivity) has not run yet.
     */
    public static GameController sharedInstance() {
        if(instance == null) Log.v("zecke", "AssetController.sharedInstance(): has to be initialized with a context reference before accessing it this way! trying emergency bootup...");
        return instance;
    }

    public static GameController sharedInstance(MainActivity activityUsed) {
        if(instance == null) instance = new GameController(activityUsed);
        // Every call rebinds to the given activity, so the instance follows the newest activity.
        instance.activity = activityUsed;
        return instance;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Stops the shared instance from being copied.
        throw new CloneNotSupportedException();
    }

    public void setGameNumber(int gameNumber) {
        this.gameNumber = gameNumber;
    }

    public int getGameNumber() {
        return gameNumber;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }


    public int getPlayerId() {
        return playerId;
    }

    public void setPlayerId(int playerId) {
        this.playerId = playerId;
    }

    public ArrayList<Rule> getRulesList() {
        return rulesList;
    }

    public void setRulesList(ArrayList<Rule> rulesList) {
        this.rulesList = rulesList;
    }

    //== logging

    public void log(String logmsg) {
        // Each message goes to logcat and to the on-screen log.
        Log.v(TAG, logmsg);
        activity.updateScreen("log", logmsg);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The first reading after registration becomes the baseline.
        if(initialStepCount==-1) {
            initialStepCount = (int)event.values[0];
        }
        if(event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
            // Counts steps since the baseline plus 1: baseline 1200 and a reading of 1239 give 40,
            // and the baseline reading itself gives 1.
            int stepsCounted = -initialStepCount + ((int)event.values[0]) + 1;

            log("Total steps counted:" + event.values[0]);
            log("Steps since init:" + stepsCounted);

            handleEvent(Constants.EVENT_STEPS, "" + stepsCounted, "");
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * The first call adds a default name for the end state 2; a later addState with id 2 replaces
     * it.
     */
    public void addState(int id, String name) {
        if(stateNames==null) {
            stateNames = new HashMap<Integer, String>();
            stateNames.put(2, "Ende der Geschichte");
        }

        stateNames.put(id, name);
    }

    public boolean needsGPS() {
        return true;
    }
//**************************************************************************

    int initialStepCount = -1;

    /**
     * Learned RSSI corrections are shared by all beacons and kept across states.
     */
    int numberOfCorrections = 0;
    double aggregatedCorrection = 0.0;


    /**
     * RSSI thresholds in dBm; less negative values mean a stronger, closer signal.
     */
    public static final double CLOSE = -65.0;
    public static final double NORMAL = -79.0;
    public static final double FAR = -90.0;
    public static final double VERRY_CLOSE = -46;

    /**
     * Distances in meters that decide which RSSI threshold a rule's required distance maps to.
     */
    public static final double DISTANCE_CLOSE = 1.0;
    public static final double DISTANCE_FAR =   20.0;
    public static final double DISTANCE_NORMAL =8.0;
    public static final double DISTANCE_VERRY_CLOSE = 0.15f;





    /**
     * Holds tracking data for one beacon rule and is rebuilt at each state change. The RSSI
     * variant uses the counters and correction; the distance variant uses measurements and
     * pointer.
     */
    private class BlauzahnBeacon {
        String maior;
        String minor;
        double requiredDistance;
        int numberOfTimesInRange = 0;
        int numberOfTimesNotInRange = 0;
        double correction = 0.0;

        double[] measurements;
        int pointer;
    }

}
