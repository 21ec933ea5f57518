/*
 * Immutable value for one income record: capital and frozen money as doubles, a rate time as text
 * and an isMember value, all set once by the constructor.
 */
package com.elriza.model;

/**
 * One principal income record of acmain/selectProbn.do.
 */
public class IncomeRecord {
    private double capital;
    private double freezyMoney;
    private String rateTime;
    /**
     * isMember is an int code rather than a boolean.
     */
    private int isMember;

    public IncomeRecord(double capital, double freezyMoney, String rateTime, int isMember) {
        this.capital = capital;
        this.freezyMoney = freezyMoney;
        this.rateTime = rateTime;
        this.isMember = isMember;
    }

    public double getCapital() {
        return capital;
    }

    public double getFreezyMoney() {
        return freezyMoney;
    }

    public String getRateTime() {
        return rateTime;
    }

    public int getIsMember() {
        return isMember;
    }
}
