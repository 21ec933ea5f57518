/*
 * Holds a contact's account, level and name as Strings; only getters exist, so nothing here
 * assigns them.
 */
package com.elriza.model;

/**
 * One row of ContactAdapter.
 */
public class ContactInfo {
    private String account;
    private String level;
    private String name;

    public String getAccount() {
        return account;
    }

    public String getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }
}
