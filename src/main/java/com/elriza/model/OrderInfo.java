/*
 * Carries one offer's sale figures and display text (sold, limit, period, stock, title, subtitle,
 * rate and remark) between Android components by implementing Parcelable. writeToParcel writes the
 * eight fields in a fixed order, and the Parcel constructor, reached through CREATOR, reads them
 * back in that same order.
 */
package com.elriza.model;

import android.os.Parcel;
import android.os.Parcelable;

public class OrderInfo implements Parcelable {
    /**
     * 已售
     */
    private int sold;
    /**
     * 限购
     */
    private int limit;
    /**
     * 周期
     */
    private int period;
    /**
     * 剩余库存
     */
    private int stock;
    /**
     * 标题
     */
    private String title;
    /**
     * 副标题
     */
    private String subtitle;
    /**
     * 收益率
     */
    private double rate;

    /**
     * 备注或公告
     */
    private String remark;

    public OrderInfo(int sold, int limit, int period, int stock, String title, String subtitle, double rate,String remark) {
        this.sold = sold;
        this.limit = limit;
        this.period = period;
        this.stock = stock;
        this.title = title;
        this.subtitle = subtitle;
        this.rate = rate;
        this.remark = remark;
    }

    /**
     * Reads four ints, two strings, a double and a string in exactly the order writeToParcel
     * writes them; parcel data carries no field names, so reordering either side silently shifts
     * values into the wrong fields.
     */
    protected OrderInfo(Parcel in) {
        sold = in.readInt();
        limit = in.readInt();
        period = in.readInt();
        stock = in.readInt();
        title = in.readString();
        subtitle = in.readString();
        rate = in.readDouble();
        remark = in.readString();
    }

    /**
     * Required by the Parcelable contract: createFromParcel rebuilds an instance through the
     * Parcel constructor, and newArray returns a typed array whose slots are all null.
     */
    public static final Creator<OrderInfo> CREATOR = new Creator<OrderInfo>() {
        @Override
        public OrderInfo createFromParcel(Parcel in) {
            return new OrderInfo(in);
        }

        @Override
        public OrderInfo[] newArray(int size) {
            return new OrderInfo[size];
        }
    };

    public int getSold() {
        return sold;
    }

    public void setSold(int sold) {
        this.sold = sold;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public int getStock() {
        return stock;
    }

    public void setStock(int stock) {
        this.stock = stock;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel layout; a new field must be appended at the same position both
        // here and in the Parcel constructor.
        dest.writeInt(sold);
        dest.writeInt(limit);
        dest.writeInt(period);
        dest.writeInt(stock);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeDouble(rate);
        dest.writeString(remark);
    }
}
