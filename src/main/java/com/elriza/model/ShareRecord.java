/*
 * Holds one invitation reward row as an immutable value: the constructor takes all five fields,
 * and getters expose the money, phone, time and name.
 */
package com.elriza.model;

/**
 * One invitation reward of index/getNewUserSignShareList.do.
 */
public class ShareRecord {
    private double shareMoney;
    private String userPhone;
    private String shareTime;
    private String type;
    private String shareName;

    /**
     * Arguments follow field order. type is stored but has no getter.
     */
    public ShareRecord(double shareMoney, String userPhone, String shareTime, String type, String shareName) {
        this.shareMoney = shareMoney;
        this.userPhone = userPhone;
        this.shareTime = shareTime;
        this.type = type;
        this.shareName = shareName;
    }

    public double getShareMoney() {
        return shareMoney;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public String getShareTime() {
        return shareTime;
    }

    public String getShareName() {
        return shareName;
    }
}
