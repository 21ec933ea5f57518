/*
 * Carries one coupon between screens as a Parcelable. writeToParcel flattens the six fields, and
 * CREATOR rebuilds them through the Parcel constructor. That constructor is the only one, so an
 * instance here only ever comes from a Parcel, and its getters are read-only.
 */
package com.elriza.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sharing-money coupon that ShareGold2Activity gets in its "shareGold" extra: price is the
 * money, id the scale, status the sharing id, note the start and name the end time.
 */
public class Reservation implements Parcelable {
    private int count;
    private double price;
    private int id;
    private int status;
    private String note;
    private String name;

    /**
     * Reads in exactly the order writeToParcel writes: count, price, id, status, note, name.
     * Changing one side alone shifts every later value into the wrong field.
     */
    protected Reservation(Parcel in) {
        count = in.readInt();
        price = in.readDouble();
        id = in.readInt();
        status = in.readInt();
        note = in.readString();
        name = in.readString();
    }

    /**
     * Android finds this static field by name when it unparcels the extra, to build single
     * instances and arrays.
     */
    public static final Creator<Reservation> CREATOR = new Creator<Reservation>() {
        @Override
        public Reservation createFromParcel(Parcel in) {
            return new Reservation(in);
        }

        @Override
        public Reservation[] newArray(int size) {
            return new Reservation[size];
        }
    };

    public int getCount() {
        return count;
    }

    public double getPrice() {
        return price;
    }

    public int getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public String getNote() {
        return note;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any field added to the class must be written here and read in the constructor at the same
     * position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(count);
        dest.writeDouble(price);
        dest.writeInt(id);
        dest.writeInt(status);
        dest.writeString(note);
        dest.writeString(name);
    }
}
