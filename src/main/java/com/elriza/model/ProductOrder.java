/*
 * Immutable value with thirteen fields, all set once through the constructor and read back through
 * one getter each; there are no setters.
 */
package com.elriza.model;

/**
 * One gift of activity/getRegistGift.do or index/newUserGiftNoLogin.do, built by NewLiActivity:
 * orderId = cycle, productName = name, status = state, unit = lastTime, price = money, quantity = cid,
 * startTime = sendId, endTime = fpuid, amount = rule, channel = exeRates, remark = productId, note = source.
 */
public class ProductOrder {
    private String orderId;
    private String productName;
    private int status;
    private String unit;
    /**
     * price and amount are the only doubles; status, type and quantity are ints, and the rest are
     * Strings.
     */
    private double price;
    /**
     * type has no entry in the class comment's mapping; it is filled only by the constructor's
     * sixth argument.
     */
    private int type;
    private int quantity;
    private String startTime;
    private String endTime;
    private double amount;
    private String channel;
    private String remark;
    private String note;

    /**
     * Thirteen positional arguments, with several Strings in a row, so an argument in the wrong
     * slot still compiles; the order here fixes which value each getter returns.
     */
    public ProductOrder(String orderId, String productName, int status, String unit, double price, int type, int quantity, String startTime, String endTime, double amount, String channel, String remark, String note) {
        this.orderId = orderId;
        this.productName = productName;
        this.status = status;
        this.unit = unit;
        this.price = price;
        this.type = type;
        this.quantity = quantity;
        this.startTime = startTime;
        this.endTime = endTime;
        this.amount = amount;
        this.channel = channel;
        this.remark = remark;
        this.note = note;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductName() {
        return productName;
    }

    public int getStatus() {
        return status;
    }

    public String getUnit() {
        return unit;
    }

    public double getPrice() {
        return price;
    }

    public int getType() {
        return type;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public double getAmount() {
        return amount;
    }

    public String getChannel() {
        return channel;
    }

    public String getRemark() {
        return remark;
    }

    public String getNote() {
        return note;
    }
}
