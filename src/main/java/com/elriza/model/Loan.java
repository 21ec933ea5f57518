/*
 * Mutable record of an item's price, name, code, count and start and end dates, filled all at once
 * by the constructor and changed afterwards one field at a time through its setters.
 */
package com.elriza.model;

import java.io.Serializable;

/**
 * Declares no serialVersionUID, so Java derives one from the class shape; adding, removing or
 * retyping a field makes copies serialized earlier unreadable.
 */
public class Loan implements Serializable {
    private double price;
    private String name;
    private String code;
    private int count;
    /**
     * Both dates are plain strings; nothing here parses them, checks their format or checks that
     * start comes before end.
     */
    private String startDate;
    private String endDate;

    public Loan(double price,String name,String code,int count,String startDate,String endDate){
        this.price = price;
        this.name = name;
        this.code = code;
        this.count = count;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
}
