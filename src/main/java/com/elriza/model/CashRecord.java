/*
 * Immutable value for one withdrawal: its creation time as text, the paid money and the fee as
 * doubles, and an integer check state, all fixed by the constructor with no setters.
 */
package com.elriza.model;

/**
 * One withdrawal record of acmain/getCashList.do.
 */
public class CashRecord {
    private String createTime;
    private double payMoney;
    private int checkState;
    private double payFee;

    public CashRecord(String createTime, double payMoney, int checkState, double payFee) {
        this.createTime = createTime;
        this.payMoney = payMoney;
        this.checkState = checkState;
        this.payFee = payFee;
    }

    public String getCreateTime() {
        return createTime;
    }

    public double getPayMoney() {
        return payMoney;
    }

    public int getCheckState() {
        return checkState;
    }

    public double getPayFee() {
        return payFee;
    }
}
