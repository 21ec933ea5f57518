/*
 * Immutable value holding a double price, an int quantity and a text unit, all set once by the
 * constructor and read back through getters.
 */
package com.elriza.model;

/**
 * One coupon income record of acmain/selectProbn.do: money, state and date.
 */
public class PriceItem {
    private double price;
    private int quantity;
    private String unit;

    public PriceItem(double price, int quantity, String unit) {
        this.price = price;
        this.quantity = quantity;
        this.unit = unit;
    }

    public double getPrice() {
        return price;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getUnit() {
        return unit;
    }
}
