/*
 * Holds one sent sharing-money row as an immutable value built from ten constructor arguments.
 * Getters expose counts, state, end time, id, amounts and product name.
 */
package com.elriza.model;

/**
 * One sent sharing money of acmain/getSendSharingMoneyList.do: totalCount = getNumber,
 * receivedCount = receiveNumber, productName = fProductsName, money = the money received so far.
 */
public class Ticket {
    private int totalCount;
    private int sharingState;
    private int receivedCount;
    /**
     * Stored but not exposed by any getter, like userId.
     */
    private String createTime;
    private String endTime;
    private int sharingId;
    /**
     * The sharing's whole-number amount. The separate double money carries the amount received so
     * far.
     */
    private int sharingMoney;
    private String userId;
    private String productName;
    private double money;

    /**
     * Ten arguments in field order. With the mapping above, getNumber goes first, receiveNumber
     * third and the received money last.
     */
    public Ticket(int totalCount, int sharingState, int receivedCount, String createTime, String endTime, int sharingId, int sharingMoney, String userId, String productName, double money) {
        this.totalCount = totalCount;
        this.sharingState = sharingState;
        this.receivedCount = receivedCount;
        this.createTime = createTime;
        this.endTime = endTime;
        this.sharingId = sharingId;
        this.sharingMoney = sharingMoney;
        this.userId = userId;
        this.productName = productName;
        this.money = money;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getSharingState() {
        return sharingState;
    }

    public int getReceivedCount() {
        return receivedCount;
    }

    public String getEndTime() {
        return endTime;
    }

    public int getSharingId() {
        return sharingId;
    }

    public int getSharingMoney() {
        return sharingMoney;
    }

    public String getProductName() {
        return productName;
    }

    public double getMoney() {
        return money;
    }
}
