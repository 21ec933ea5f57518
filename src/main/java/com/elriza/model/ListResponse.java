/*
 * Holds the purchase-list reply as fields Gson fills by name: code and message, then a Page whose
 * items list carries RecordItem rows. Only getters exist, and missing fields stay null, or 0 for
 * id and schedule.
 */
package com.elriza.model;

import java.util.List;

/**
 * Reply of acmain/userBuyList.do, filled by Gson.
 */
public class ListResponse {
    private String code;
    private String message;
    private Page result;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Page getResult() {
        return result;
    }

    public static class Page {
        /**
         * Gson binds this to the JSON key items; if the reply uses another key, the list stays
         * null.
         */
        private List<RecordItem> items;

        public List<RecordItem> getItems() {
            return items;
        }

        /**
         * Distinct from the top-level RecordItem in this package; refer to it as
         * ListResponse.Page.RecordItem where both are in scope.
         */
        public static class RecordItem {
            private int id;
            private String productName;
            private String buyMoney;
            private String freezeMoney;
            private String rateMoney;
            private String remainIncome;
            private String yearRates;
            /**
             * schedule is the only fractional number here; money, rates, counts and days arrive as
             * text.
             */
            private double schedule;
            private String countNum;
            private String remainDays;
            private String message;

            public int getId() {
                return id;
            }

            public String getProductName() {
                return productName;
            }

            public String getBuyMoney() {
                return buyMoney;
            }

            public String getFreezeMoney() {
                return freezeMoney;
            }

            public String getRateMoney() {
                return rateMoney;
            }

            public String getRemainIncome() {
                return remainIncome;
            }

            public String getYearRates() {
                return yearRates;
            }

            public double getSchedule() {
                return schedule;
            }

            public String getCountNum() {
                return countNum;
            }

            public String getRemainDays() {
                return remainDays;
            }

            public String getMessage() {
                return message;
            }
        }
    }
}
