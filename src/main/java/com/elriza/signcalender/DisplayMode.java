package com.elriza.signcalender;

/**
 * How the calendar answers a tap on a day. NONE: days are not selectable.
 */
public enum DisplayMode {
    NONE
}
