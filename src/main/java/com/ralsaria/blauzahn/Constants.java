/*
 * Integer codes and string keys shared across the app: event types, action types, three keys
 * prefixed with the application id, and numbered log levels.
 */
package com.ralsaria.blauzahn;

public class Constants {

    // Events
    public static final int EVENT_POLL = 0;
    public static final int EVENT_IMMEDIATE = 1;
    public static final int EVENT_AUDIO = 2;
    public static final int EVENT_GPS = 3;
    public static final int EVENT_BEACONENTER = 4;
    public static final int EVENT_BEACONEXIT = 5;
    public static final int EVENT_STATE = 6;
    public static final int EVENT_STEPS = 7;
    public static final int EVENT_TIMER = 8;
    public static final int EVENT_SHAKE = 9;
    public static final int EVENT_FLOORS = 10;
    public static final int EVENT_DEBUG = 11;

    /**
     * Abort and skip sit well outside the 0 to 11 run of ordinary events, so events added after 11
     * will not collide with them.
     */
    public static final int EVENT_ABORT = 999;

    public static final int EVENT_SKIP = 1313;

    // Actions
    public static final int ACTION_AUDIO = 1;
    public static final int ACTION_URL = 2;
    public static final int ACTION_SPEECH = 3;

    /**
     * Each key starts with the same string as the application id.
     */
    public static final String playerNameKey = "com.ralsaria.blauzahn.playerName";
    public static final String latitudeKey = "com.ralsaria.blauzahn.latitudeKey";
    public static final String longitudeKey = "com.ralsaria.blauzahn.longitudeKey";

    public static final int LOG_DEBUG = 1;
    public static final int LOG_WARNING = 2;
    public static final int LOG_ERROR = 3;
}
