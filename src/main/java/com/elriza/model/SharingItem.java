/*
 * Holds one received sharing-money row as an immutable value, built once from seven values.
 * Amounts and codes are ints and the two times are strings.
 */
package com.elriza.model;

/**
 * One received sharing money of acmain/getSharingMoneyList.do.
 */
public class SharingItem {
    private int oldState;
    private int interestPeriod;
    private String receiveEndTime;
    private int sharingUseState;
    private String receiveCreateTime;
    /**
     * An int, so this type holds whole amounts only.
     */
    private int sharingMoney;
    private int sharingId;

    /**
     * Arguments follow field order. The two time strings are stored as given, without parsing.
     */
    public SharingItem(int oldState, int interestPeriod, String receiveEndTime, int sharingUseState, String receiveCreateTime, int sharingMoney, int sharingId) {
        this.oldState = oldState;
        this.interestPeriod = interestPeriod;
        this.receiveEndTime = receiveEndTime;
        this.sharingUseState = sharingUseState;
        this.receiveCreateTime = receiveCreateTime;
        this.sharingMoney = sharingMoney;
        this.sharingId = sharingId;
    }

    /**
     * The numeric state codes are passed through unchanged; this class gives them no meaning.
     */
    public int getOldState() {
        return oldState;
    }

    public int getInterestPeriod() {
        return interestPeriod;
    }

    public String getReceiveEndTime() {
        return receiveEndTime;
    }

    public int getSharingUseState() {
        return sharingUseState;
    }

    public String getReceiveCreateTime() {
        return receiveCreateTime;
    }

    public int getSharingMoney() {
        return sharingMoney;
    }

    public int getSharingId() {
        return sharingId;
    }
}
