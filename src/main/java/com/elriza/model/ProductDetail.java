/*
 * Carries one product's terms (term in days, type, level, purchase bounds, fee, rate, two texts
 * and a unit) and moves them between Android components as a Parcelable. The public constructor
 * takes its arguments in a different order from the parcel layout, while writeToParcel and the
 * Parcel constructor share one order. CREATOR rebuilds instances from that layout.
 */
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
    /**
     * Purchase bounds are whole numbers; nothing here checks that minAmount does not exceed
     * maxAmount or that either is positive.
     */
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

    /**
     * The argument order puts fee before caption, notice and rate, unlike the parcel layout.
     * Because fee and rate are both doubles, a caller can swap them without any compile error,
     * e.g. passing the rate in fee's slot stores it as the fee.
     */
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

    /**
     * Reads five ints, two strings, rate and then fee, and finally unit, matching writeToParcel;
     * rate and fee are both doubles, so swapping their reads would still compile but would
     * silently exchange the values.
     */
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

    /**
     * Parcelable entry point: createFromParcel delegates to the Parcel constructor, and newArray
     * returns an array of the requested size whose slots are null.
     */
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
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getMinAmount() {
        return minAmount;
    }

    public void setMinAmount(int minAmount) {
        this.minAmount = minAmount;
    }

    public int getMaxAmount() {
        return maxAmount;
    }

    public void setMaxAmount(int maxAmount) {
        this.maxAmount = maxAmount;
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
        // Writing order must stay identical to the reads in the Parcel constructor; a new field
        // must be appended in both places at the same position.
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
