package com.elriza.model;

/**
 * Holds the row type of product/giftProductList.do, the products a gift can be used on.
 */
public class ProductCatalog {

    /**
     * One product row, built by LiQuanShiYongActivity: name = state, id = fpid, size = fpuid,
     * code = productEndTime, rate = frozenMoney, weight = yearRates, label = productName.
     */
    public static class CatalogItem {
        private int maxDate;
        private String name;
        private int id;
        private int size;
        private String code;
        private double rate;
        private double weight;
        private String label;
        private String productsState;

        public CatalogItem(int maxDate, String name, int id, int size, String code, double rate, double weight, String label, String productsState) {
            this.maxDate = maxDate;
            this.name = name;
            this.id = id;
            this.size = size;
            this.code = code;
            this.rate = rate;
            this.weight = weight;
            this.label = label;
            this.productsState = productsState;
        }

        public int getMaxDate() {
            return maxDate;
        }

        public String getName() {
            return name;
        }

        public int getId() {
            return id;
        }

        public int getSize() {
            return size;
        }

        public String getCode() {
            return code;
        }

        public double getRate() {
            return rate;
        }

        public double getWeight() {
            return weight;
        }

        public String getLabel() {
            return label;
        }
    }
}
