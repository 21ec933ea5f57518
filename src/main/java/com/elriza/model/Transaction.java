/*
 * Holds one receiver row as an immutable value whose field names differ from the response keys.
 * The class comment maps them, and every field has a getter.
 */
package com.elriza.model;

/**
 * One receiver of acmain/getSendSharing.do: code = trueName, name = receiveUserId, amount =
 * sharingMoney, currency = sharingReceiveCreateTime, count = oldState, memo = userName, rank = useState,
 * level = sharingId.
 */
public class Transaction {
    private String code;
    private String name;
    private double amount;
    private String currency;
    private int count;
    private String memo;
    private int rank;
    private int level;

    /**
     * Arguments follow field order. Per the mapping, a caller passes trueName first, receiveUserId
     * second and sharingId last as level.
     */
    public Transaction(String code, String name, double amount, String currency, int count, String memo, int rank, int level) {
        this.code = code;
        this.name = name;
        this.amount = amount;
        this.currency = currency;
        this.count = count;
        this.memo = memo;
        this.rank = rank;
        this.level = level;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * sharingMoney as a double, although other sharing types here keep it as an int.
     */
    public double getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public int getCount() {
        return count;
    }

    public String getMemo() {
        return memo;
    }

    public int getRank() {
        return rank;
    }

    public int getLevel() {
        return level;
    }
}
