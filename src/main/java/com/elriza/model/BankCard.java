/*
 * Immutable value for one bank card row, set once through the seven-argument constructor and read
 * through getters for name, number, logo and image.
 */
package com.elriza.model;

/**
 * One bound bank card of acmain/getBank.do, built by BankCardActivity.
 */
public class BankCard {
    private String bankName;
    private int isPass;
    private String bankNumber;
    private int bankId;
    private String logo;
    private String img;
    private String userName;

    /**
     * Arguments are positional, so callers must pass them in this exact order; the two ints sit
     * between the strings.
     */
    public BankCard(String bankName, int isPass, String bankNumber, int bankId, String logo, String img, String userName) {
        this.bankName = bankName;
        this.isPass = isPass;
        this.bankNumber = bankNumber;
        this.bankId = bankId;
        this.logo = logo;
        this.img = img;
        this.userName = userName;
    }

    public String getBankName() {
        return bankName;
    }

    public String getBankNumber() {
        return bankNumber;
    }

    public String getLogo() {
        return logo;
    }

    public String getImg() {
        return img;
    }
}
