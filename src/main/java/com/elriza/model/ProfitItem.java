package com.elriza.model;

/**
 * One dated income: money is the amount, date the time. Some screens read them as amount and createTime.
 */
public class ProfitItem {
    private double money;
    private String date;

    public ProfitItem(double money, String date) {
        this.money = money;
        this.date = date;
    }

    public double getMoney() {
        return money;
    }

    public String getDate() {
        return date;
    }

    public double getAmount() {
        return money;
    }

    public String getCreateTime() {
        return date;
    }
}
