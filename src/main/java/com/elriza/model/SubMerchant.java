/*
 * Holds one sub-merchant as an immutable name, level and account, set once in the constructor.
 */
package com.elriza.model;

/**
 * One sub-merchant of acmain/selectSubMerchant.do.
 */
public class SubMerchant {
    private String trueName;
    private int userLevel;
    private String userAccount;

    /**
     * Arguments follow field order: name, level, account.
     */
    public SubMerchant(String trueName, int userLevel, String userAccount) {
        this.trueName = trueName;
        this.userLevel = userLevel;
        this.userAccount = userAccount;
    }

    public String getTrueName() {
        return trueName;
    }

    public int getUserLevel() {
        return userLevel;
    }

    public String getUserAccount() {
        return userAccount;
    }
}
