/*
 * Immutable value for one insurance entry, holding seven Strings set once by the constructor and
 * read through one getter each.
 */
package com.elriza.model;

/**
 * One insurance of content/getInsurances.do.
 */
public class InsuranceItem {
    private String name;
    /**
     * Price and term stay as text, so any arithmetic on them needs parsing by the caller.
     */
    private String price;
    private String insuranceId;
    private String term;
    private String state;
    private String content;
    private String type;

    /**
     * Every parameter is a String, so the compiler cannot catch arguments passed out of order.
     */
    public InsuranceItem(String name, String price, String insuranceId, String term, String state, String content, String type) {
        this.name = name;
        this.price = price;
        this.insuranceId = insuranceId;
        this.term = term;
        this.state = state;
        this.content = content;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getInsuranceId() {
        return insuranceId;
    }

    public String getTerm() {
        return term;
    }

    public String getState() {
        return state;
    }

    public String getContent() {
        return content;
    }

    public String getType() {
        return type;
    }
}
