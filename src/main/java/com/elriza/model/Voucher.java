package com.elriza.model;

/**
 * One message of content/newMessage.do: code = remark, valueDate = Id, remark = state,
 * issuer = message, note = time.
 */
public class Voucher {
    private String code;
    private int valueDate;
    private int remark;
    private String issuer;
    private String note;

    public Voucher(String code, int valueDate, int remark, String issuer, String note) {
        this.code = code;
        this.valueDate = valueDate;
        this.remark = remark;
        this.issuer = issuer;
        this.note = note;
    }

    public String getCode() {
        return code;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getNote() {
        return note;
    }
}
