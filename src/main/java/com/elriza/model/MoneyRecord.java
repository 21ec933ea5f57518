/*
 * Mutable record pairing an amount with a name and code, set by the constructor and changed
 * through setters.
 */
package com.elriza.model;

import java.io.Serializable;

/**
 * Without a declared serialVersionUID, any field change breaks reading copies serialized before
 * it.
 */
public class MoneyRecord implements Serializable{
    private double amount;
    private String name;
    private String code;

    public MoneyRecord(double amount,String name,String code){
        this.amount = amount;
        this.name = name;
        this.code = code;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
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
}
