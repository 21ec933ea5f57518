/*
 * Immutable value holding three texts, zige, right and type, set once by the constructor and
 * passed in that order.
 */
package com.elriza.model;

/**
 * One tier of acmain/selectSeniority.do.
 */
public class Qualification {
    private String zige;
    private String right;
    private String type;

    public Qualification(String zige, String right, String type) {
        this.zige = zige;
        this.right = right;
        this.type = type;
    }

    public String getZige() {
        return zige;
    }

    public String getRight() {
        return right;
    }
}
