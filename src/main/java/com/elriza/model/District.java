package com.elriza.model;

/**
 * A district of the bundled province_data.xml.
 */
public class District {
    private String name;
    private String code;

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
