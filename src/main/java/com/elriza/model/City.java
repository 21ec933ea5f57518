/*
 * Mutable bean for one city: a name and the list of its districts, filled through setters while
 * the province data is built up.
 */
package com.elriza.model;

import java.util.List;

/**
 * A city of the bundled province_data.xml.
 */
public class City {
    private String name;
    private List<District> districtList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<District> getDistrictList() {
        return districtList;
    }

    public void setDistrictList(List<District> districtList) {
        this.districtList = districtList;
    }
}
