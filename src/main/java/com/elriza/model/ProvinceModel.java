/*
 * Mutable bean for one province: a name and its list of City objects, each of which holds its own
 * districts, filled through setters.
 */
package com.elriza.model;

import java.util.List;

/**
 * A province of the bundled province_data.xml.
 */
public class ProvinceModel {
    private String name;
    private List<City> cityList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<City> getCityList() {
        return cityList;
    }

    public void setCityList(List<City> cityList) {
        this.cityList = cityList;
    }
}
