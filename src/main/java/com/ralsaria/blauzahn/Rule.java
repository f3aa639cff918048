/*
 * A plain mutable holder for one story rule; its users set and read every field directly.
 */
package com.ralsaria.blauzahn;

public class Rule {

    public int statemap_id;
    public int from_state;
    public int to_state;
    public int event_type;
    public String parameter1;
    public String parameter2;
    public String parameter3;
    public int action_type;
    public String actparm;
    public int expected_time;
}
