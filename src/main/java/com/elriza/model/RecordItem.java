/*
 * Immutable value for one transfer-out row, set once by the eight-argument constructor: money
 * amounts as doubles, the product name and extract time as text, and extractState and
 * breakInterest as ints.
 */
package com.elriza.model;

/**
 * One transfer-out record of acmain/userHistoryRollOut.do.
 */
public class RecordItem {
    private double breakMoney;
    private double arriveMoney;
    private String productName;
    private double extractMoney;
    private String extractTimes;
    private double buyMoney;
    private int extractState;
    private int breakInterest;

    /**
     * Four of the first six arguments are doubles, so swapping two money values compiles silently;
     * the argument order decides which getter returns which value.
     */
    public RecordItem(double breakMoney, double arriveMoney, String productName, double extractMoney, String extractTimes, double buyMoney, int extractState, int breakInterest) {
        this.breakMoney = breakMoney;
        this.arriveMoney = arriveMoney;
        this.productName = productName;
        this.extractMoney = extractMoney;
        this.extractTimes = extractTimes;
        this.buyMoney = buyMoney;
        this.extractState = extractState;
        this.breakInterest = breakInterest;
    }

    public double getBreakMoney() {
        return breakMoney;
    }

    public double getArriveMoney() {
        return arriveMoney;
    }

    public double getExtractMoney() {
        return extractMoney;
    }

    public String getExtractTimes() {
        return extractTimes;
    }

    public int getExtractState() {
        return extractState;
    }

    public int getBreakInterest() {
        return breakInterest;
    }
}
