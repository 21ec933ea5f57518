/*
 * Immutable value for one profit-share row: the user name, the profit amount as a double and the
 * time it was added as text, all set by the constructor.
 */
package com.elriza.model;

/**
 * One profit-share record of acmain/profitList.do.
 */
public class ProfitRecord {
    private String userName;
    private double profitMoney;
    private String addTime;

    public ProfitRecord(String userName, double profitMoney, String addTime) {
        this.userName = userName;
        this.profitMoney = profitMoney;
        this.addTime = addTime;
    }

    public String getUserName() {
        return userName;
    }

    public double getProfitMoney() {
        return profitMoney;
    }

    public String getAddTime() {
        return addTime;
    }
}
