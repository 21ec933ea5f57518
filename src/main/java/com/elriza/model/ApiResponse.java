/*
 * Holds the gift-list reply as plain fields that Gson fills by name: code and message at the top,
 * then a ResultData with totals, two titles and the gift rows as DataItem. Only getters exist, so
 * the object is read-only once parsed, and any field missing from the JSON stays null, or 0 for
 * numeric fields.
 */
package com.elriza.model;

import java.util.List;

/**
 * Reply of acmain/getAllGifts.do, filled by Gson. The gift fragments read the list and its
 * fields under two sets of names, so both are kept.
 */
public class ApiResponse {
    /**
     * The status code is kept as a String, so callers compare it as text, not as a number.
     */
    private String code;
    private String message;
    private ResultData result;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public ResultData getResult() {
        return result;
    }

    public static class ResultData {
        /**
         * Two list fields are kept because the reply may carry the rows under either name;
         * whichever is absent stays null, so readers must check both before iterating.
         */
        private List<DataItem> dataList;
        private List<DataItem> list;
        /**
         * Total and pending amounts arrive as text and are not parsed here.
         */
        private String total;
        private String pending;
        private String leftTitle;
        private String rightTitle;

        public List<DataItem> getDataList() {
            return dataList;
        }

        public List<DataItem> getList() {
            return list;
        }

        public String getTotal() {
            return total;
        }

        public String getPending() {
            return pending;
        }

        public String getLeftTitle() {
            return leftTitle;
        }

        public String getRightTitle() {
            return rightTitle;
        }

        /**
         * Numeric values such as amount and actMon are doubles, while the day and time values stay
         * as unparsed text.
         */
        public static class DataItem {
            private int type;
            private int rule;
            private double amount;
            private double actMon;
            private String dataNum;
            private String day;
            private String overdueTime;
            private String time;
            private int fpuId;
            private int senderId;
            private String id;
            private int sendId;
            private String actName;
            private String source;
            private String exeRate;

            public int getType() {
                return type;
            }

            public int getRule() {
                return rule;
            }

            public double getAmount() {
                return amount;
            }

            public double getActMon() {
                return actMon;
            }

            public String getDataNum() {
                return dataNum;
            }

            public String getDay() {
                return day;
            }

            public String getOverdueTime() {
                return overdueTime;
            }

            public String getTime() {
                return time;
            }

            public int getFpuId() {
                return fpuId;
            }

            public int getSenderId() {
                return senderId;
            }

            public String getId() {
                return id;
            }

            public int getSendId() {
                return sendId;
            }

            public String getActName() {
                return actName;
            }

            public String getSource() {
                return source;
            }

            public String getExeRate() {
                return exeRate;
            }
        }
    }
}
