/*
 * Models the region tree parsed from JSON: each Province holds its CityItem list and each CityItem
 * its area names, all read through getters.
 */
package com.elriza.model;

import java.util.List;

/**
 * The "result" object of index/region.do, filled by Gson.
 */
public class RegionResponse {
    /**
     * Gson leaves a field unset when its key is absent, so this and the nested lists can be null
     * rather than empty.
     */
    private List<Province> provinces;

    public List<Province> getProvinces() {
        return provinces;
    }

    public static class Province {
        private String name;
        private List<CityItem> cities;

        public String getName() {
            return name;
        }

        public List<CityItem> getCities() {
            return cities;
        }
    }

    public static class CityItem {
        private String name;
        private List<String> areas;

        public String getName() {
            return name;
        }

        public List<String> getAreas() {
            return areas;
        }
    }
}
