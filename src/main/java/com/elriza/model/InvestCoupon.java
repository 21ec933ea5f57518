/*
 * Coupon value that an Android Parcel can carry between screens: the public constructor builds it
 * from its ten fields, writeToParcel flattens them, and the Parcel constructor reads them back
 * when CREATOR is asked for a coupon. The only field that can change after construction is
 * selectState.
 */
package com.elriza.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A coupon offered when buying a product (type 1 rate coupon, 2 trial money, 3 sharing money,
 * 4 red packet). Coupon2Activity reads money, day and rule under other names.
 */
public class InvestCoupon implements Parcelable {
    private double money;
    private int id;
    private String startTime;
    private String endTime;
    private int day;
    private double rate;
    private String name;
    private int type;
    /**
     * selectState starts from the constructor argument and may later be changed through
     * setSelectState.
     */
    private int selectState;
    private int rule;

    public InvestCoupon(double money, int id, String startTime, String endTime, int day, double rate, String name, int type, int selectState, int rule) {
        this.money = money;
        this.id = id;
        this.startTime = startTime;
        this.endTime = endTime;
        this.day = day;
        this.rate = rate;
        this.name = name;
        this.type = type;
        this.selectState = selectState;
        this.rule = rule;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a Parcel has no field
     * names, so adding, removing or reordering a field on one side without the other shifts every
     * later value.
     */
    protected InvestCoupon(Parcel in) {
        money = in.readDouble();
        id = in.readInt();
        startTime = in.readString();
        endTime = in.readString();
        day = in.readInt();
        rate = in.readDouble();
        name = in.readString();
        type = in.readInt();
        selectState = in.readInt();
        rule = in.readInt();
    }

    /**
     * Android looks up this static CREATOR to rebuild coupons, and arrays of them, from a Parcel.
     */
    public static final Creator<InvestCoupon> CREATOR = new Creator<InvestCoupon>() {
        @Override
        public InvestCoupon createFromParcel(Parcel in) {
            return new InvestCoupon(in);
        }

        @Override
        public InvestCoupon[] newArray(int size) {
            return new InvestCoupon[size];
        }
    };

    public double getMoney() {
        return money;
    }

    public int getId() {
        return id;
    }

    public String getEndTime() {
        return endTime;
    }

    public int getDay() {
        return day;
    }

    public double getRate() {
        return rate;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getSelectState() {
        return selectState;
    }

    public void setSelectState(int selectState) {
        this.selectState = selectState;
    }

    public int getRule() {
        return rule;
    }

    /**
     * getValue, getCycleDays, getMinInvest and getUseLimit are second names for money, day and
     * rule; the last two both return rule.
     */
    public double getValue() {
        return money;
    }

    public int getCycleDays() {
        return day;
    }

    public int getMinInvest() {
        return rule;
    }

    public int getUseLimit() {
        return rule;
    }

    /**
     * Nothing written is a file descriptor, so no special contents are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(money);
        dest.writeInt(id);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeInt(day);
        dest.writeDouble(rate);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeInt(selectState);
        dest.writeInt(rule);
    }
}
