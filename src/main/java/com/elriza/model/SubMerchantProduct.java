/*
 * A mutable bean for one product due of a sub-merchant, filled through setters. Every value,
 * including buyMoney and arriveTime, is a String.
 */
package com.elriza.model;

/**
 * One sub-merchant product due of acmain/lcsAndHisChildren.do.
 */
public class SubMerchantProduct {
    private String arriveTime;
    private String buyMoney;
    /**
     * Nothing in the class reads this back.
     */
    private String productsName;
    private String trueName;
    private String userName;

    public String getArriveTime() {
        return arriveTime;
    }

    public void setArriveTime(String arriveTime) {
        this.arriveTime = arriveTime;
    }

    public String getBuyMoney() {
        return buyMoney;
    }

    public void setBuyMoney(String buyMoney) {
        this.buyMoney = buyMoney;
    }

    public String getTrueName() {
        return trueName;
    }

    public void setTrueName(String trueName) {
        this.trueName = trueName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * There is no matching getter, so productsName can be set but not read through this class.
     */
    public void setProductsName(String productsName) {
        this.productsName = productsName;
    }
}
