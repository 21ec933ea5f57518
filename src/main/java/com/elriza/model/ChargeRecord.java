/*
 * Immutable value for one recharge or withdrawal row, set once by the constructor; unlike
 * CashRecord, its check state is a String.
 */
package com.elriza.model;

/**
 * One recharge or withdrawal record. RechargeAdapter reads the time and state as date and state.
 */
public class ChargeRecord {
    private String createTime;
    private String checkState;
    private double money;
    private double payFee;

    public ChargeRecord(String createTime, String checkState, double money, double payFee) {
        this.createTime = createTime;
        this.checkState = checkState;
        this.money = money;
        this.payFee = payFee;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getCheckState() {
        return checkState;
    }

    public double getMoney() {
        return money;
    }

    public double getPayFee() {
        return payFee;
    }

    /**
     * getDate and getState return the same fields as getCreateTime and getCheckState, so either
     * naming reads identical values.
     */
    public String getDate() {
        return createTime;
    }

    public String getState() {
        return checkState;
    }
}
