/*
 * Holds one transfer-out application as an immutable value: state, product, bought amount, time
 * and extracted amount.
 */
package com.elriza.model;

/**
 * One transfer-out application of acmain/userApply.do.
 */
public class WithdrawApply {
    private int extractState;
    private String productName;
    private double buyMoney;
    private String extractTimes;
    private double extractMoney;

    /**
     * Arguments follow field order. Both amounts are doubles and the time stays a string.
     */
    public WithdrawApply(int extractState, String productName, double buyMoney, String extractTimes, double extractMoney) {
        this.extractState = extractState;
        this.productName = productName;
        this.buyMoney = buyMoney;
        this.extractTimes = extractTimes;
        this.extractMoney = extractMoney;
    }

    public int getExtractState() {
        return extractState;
    }

    public String getProductName() {
        return productName;
    }

    public double getBuyMoney() {
        return buyMoney;
    }

    public String getExtractTimes() {
        return extractTimes;
    }

    public double getExtractMoney() {
        return extractMoney;
    }
}
