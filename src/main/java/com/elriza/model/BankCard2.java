/*
 * Mutable bean for one supported bank: every field has a getter and a setter, so a caller can
 * create it empty and fill it field by field.
 */
package com.elriza.model;

/**
 * One supported bank of index/bankCardList.do, filled by ZhiChiActivity.
 */
public class BankCard2 {
    private String bankName;
    /**
     * everyPrice, everyDay and everyMonth are ints, so they carry whole numbers only and stay 0
     * until set.
     */
    private int everyPrice;
    private int everyDay;
    private int everyMonth;
    private String img;

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public int getEveryPrice() {
        return everyPrice;
    }

    public void setEveryPrice(int everyPrice) {
        this.everyPrice = everyPrice;
    }

    public int getEveryDay() {
        return everyDay;
    }

    public void setEveryDay(int everyDay) {
        this.everyDay = everyDay;
    }

    public int getEveryMonth() {
        return everyMonth;
    }

    public void setEveryMonth(int everyMonth) {
        this.everyMonth = everyMonth;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }
}
