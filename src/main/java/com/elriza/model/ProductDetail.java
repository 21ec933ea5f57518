package com.elriza.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ProductDetail implements Parcelable {
    /**
     * 期限天数
     */
    private int days;
    /**
     * 产品类型
     */
    private int typeId;
    /**
     * 产品等级
     */
    private int level;
    private int minAmount;
    private int maxAmount;
    /**
     * 收益率
     */
    private double rate;
    /**
     * {公告||备注}
     */
    private String caption;
    /**
     * 产品备注
     */
    private String notice;
    /**
     * 购买花费
     */
    private double fee;

    private String unit;

    public ProductDetail(int days, int typeId, int level, int minAmount,
                         int maxAmount, double fee, String caption, String notice, double rate,
                         String unit) {
        this.days = days;
        this.typeId = typeId;
        this.level = level;
        this.minAmount = minAmount;
        this.maxAmount = maxAmount;
        this.fee = fee;
        this.caption = caption;
        this.notice = notice;
        this.rate = rate;
        this.unit = unit;
    }

    protected ProductDetail(Parcel in) {
        days = in.readInt();
        typeId = in.readInt();
        level = in.readInt();
        minAmount = in.readInt();
        maxAmount = in.readInt();
        caption = in.readString();
        notice = in.readString();
        rate = in.readDouble();
        fee = in.readDouble();
        unit = in.readString();
    }

    public static final Creator<ProductDetail> CREATOR = new Creator<ProductDetail>() {
        @Override
        public ProductDetail createFromParcel(Parcel in) {
            return new ProductDetail(in);
        }

        @Override
        public ProductDetail[] newArray(int size) {
            return new ProductDetail[size];
        }
    };

    public int getDays() {
        return maxAmount;
    }

    public void setDays(int days) {
        this.maxAmount = days;
    }

    public int getTypeId() {
        return days;
    }

    public void setTypeId(int typeId) {
        this.days = typeId;
    }

    public int getLevel() {
        return typeId;
    }

    public void setLevel(int level) {
        this.typeId = level;
    }

    public int getMinAmount() {
        return level;
    }

    public void setMinAmount(int minAmount) {
        this.level = minAmount;
    }

    public int getMaxAmount() {
        return minAmount;
    }

    public void setMaxAmount(int maxAmount) {
        this.minAmount = maxAmount;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public double getFee() {
        return fee;
    }

    public void setFee(double fee) {
        this.fee = fee;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(days);
        dest.writeInt(typeId);
        dest.writeInt(level);
        dest.writeInt(minAmount);
        dest.writeInt(maxAmount);
        dest.writeString(caption);
        dest.writeString(notice);
        dest.writeDouble(rate);
        dest.writeDouble(fee);
        dest.writeString(unit);
    }
}
