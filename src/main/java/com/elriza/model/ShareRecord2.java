/*
 * Holds one welfare record as an immutable row of five strings. Only state, money and date have
 * getters.
 */
package com.elriza.model;

/**
 * One welfare record of acmain/getSignShareList.do: state = shareName, money = shareMoney,
 * date = shareTime.
 */
public class ShareRecord2 {
    private String state;
    private String money;
    private String date;
    private String userPhone;
    private String type;

    /**
     * money is kept as the text passed in, not as a number, so it is shown as given.
     */
    public ShareRecord2(String state, String money, String date, String userPhone, String type) {
        this.state = state;
        this.money = money;
        this.date = date;
        this.userPhone = userPhone;
        this.type = type;
    }

    public String getState() {
        return state;
    }

    public String getMoney() {
        return money;
    }

    public String getDate() {
        return date;
    }
}
