/*
 * Plain mutable record of one game, filled in by callers through public fields, with a
 * string-to-string map of named pages.
 */
package com.ralsaria.blauzahn;

import java.util.HashMap;
import java.util.Map;

public class Game {

    public int num;
    public String name;
    public int type;
    public String parm1;
    public String parm2;
    public String parm3;
    public String info;
    public int state;
    public String language;
    public String shortinfo;
    public int size;
    public Map<String,String> pages;

    public Game() {
        // Creating the map here means pages starts empty rather than null, so callers can put
        // entries without a check.
        pages = new HashMap<String,String>();
    }

    @Override
    public String toString() {
        // Text fields are quoted, so a null one prints as 'null'; pages is left out.
        return "Game{" +
                "num=" + num +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", parm1='" + parm1 + '\'' +
                ", parm2='" + parm2 + '\'' +
                ", parm3='" + parm3 + '\'' +
                ", info='" + info + '\'' +
                ", state=" + state +
                ", language='" + language + '\'' +
                ", shortinfo='" + shortinfo + '\'' +
                ", size=" + size +
                '}';
    }
}
