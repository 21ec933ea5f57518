/*
 * Holds the history reply as fields Gson fills by name: code and message, then a ResultPage whose
 * dataList carries OrderItem rows. Only getters exist, and missing JSON fields stay null, or 0 for
 * the int fields.
 */
package com.elriza.model;

import java.util.List;

/**
 * Reply of acmain/userHistoryList.do, filled by Gson.
 */
public class HistoryResponse {
    private String code;
    private String message;
    private ResultPage result;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public ResultPage getResult() {
        return result;
    }

    public static class ResultPage {
        /**
         * Null when the reply has no dataList, so callers check it before looping.
         */
        private List<OrderItem> dataList;

        public List<OrderItem> getDataList() {
            return dataList;
        }

        public static class OrderItem {
            /**
             * Gson matches the field name fPuid, so the JSON key must use this exact casing; the
             * getter is getFPuid.
             */
            private int fPuid;
            private int state;
            private String proName;
            /**
             * Money, rate, cycle and date values are kept as unparsed text, while remainIncome
             * alone is an int.
             */
            private String buyMoney;
            private String freezeMoney;
            private String countRateMoney;
            private int remainIncome;
            private String rate;
            private String cycle;
            private String date;

            public int getFPuid() {
                return fPuid;
            }

            public int getState() {
                return state;
            }

            public String getProName() {
                return proName;
            }

            public String getBuyMoney() {
                return buyMoney;
            }

            public String getFreezeMoney() {
                return freezeMoney;
            }

            public String getCountRateMoney() {
                return countRateMoney;
            }

            public int getRemainIncome() {
                return remainIncome;
            }

            public String getRate() {
                return rate;
            }

            public String getCycle() {
                return cycle;
            }

            public String getDate() {
                return date;
            }
        }
    }
}
