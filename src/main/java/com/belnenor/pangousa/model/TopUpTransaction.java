/*
 * Represents one balance top-up record: account, time, card, charged amount, currency symbol,
 * resulting balance, id, description, payment method and a pending flag. Records arrive as JSON
 * through parse and pass between Android components as a Parcel through CREATOR and writeToParcel.
 * They sort and compare by Id alone, through compareTo, equals and hashCode. getActionDate turns
 * the stored seconds into milliseconds, while the public field keeps seconds.
 */
package com.belnenor.pangousa.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TopUpTransaction implements Parcelable, Serializable, Parseable<TopUpTransaction>, Comparable<TopUpTransaction> {

    /**
     * Android uses this creator to rebuild single instances and arrays when a TopUpTransaction is
     * read from a Parcel; Parcelable requires a static field with exactly this name.
     */
    public static final Parcelable.Creator<TopUpTransaction> CREATOR = new Parcelable.Creator<TopUpTransaction>() {
        @Override
        public TopUpTransaction createFromParcel(Parcel parcel) {
            return new TopUpTransaction(parcel);
        }

        @Override
        public TopUpTransaction[] newArray(int size) {
            return new TopUpTransaction[size];
        }
    };
    private static final long serialVersionUID = 1L;
    public long AccountId;
    public long ActionDate;
    public String Card;
    public double Charge;
    public String CurrencySymbol;
    public double CurrentBalance;
    public long Id;
    public String Description;
    public String PaymentMethod;
    public boolean IsPending;

    /**
     * Leaves every field at zero, null or false until it is assigned.
     */
    public TopUpTransaction() {
    }

    /**
     * Reads must mirror writeToParcel field for field, in the same order and types; one mismatch
     * shifts every later value. IsPending travels as a single byte after PaymentMethod.
     */
    public TopUpTransaction(Parcel parcel) {
        AccountId = parcel.readLong();
        ActionDate = parcel.readLong();
        Card = parcel.readString();
        Charge = parcel.readDouble();
        CurrencySymbol = parcel.readString();
        CurrentBalance = parcel.readDouble();
        Id = parcel.readLong();
        Description = parcel.readString();
        PaymentMethod = parcel.readString();
        IsPending = parcel.readByte() != 0;
    }

    @Override
    public String toString() {
        return "TopUpTransaction{" +
                "AccountId=" + AccountId +
                ", ActionDate=" + ActionDate +
                ", Card='" + Card + '\'' +
                ", Charge=" + Charge +
                ", CurrencySymbol='" + CurrencySymbol + '\'' +
                ", CurrentBalance=" + CurrentBalance +
                ", Id=" + Id +
                ", Description='" + Description + '\'' +
                ", PaymentMethod='" + PaymentMethod + '\'' +
                ", IsPending='" + IsPending + '\'' +
                '}';
    }

    @Override
    public List<TopUpTransaction> parse(String data) {
        synchronized (PangoApplication.gson) {
            try {
                List<TopUpTransaction> response = null;
                // Wraps a single object in brackets so Gson always reads a list; a null data
                // throws inside the try and ends as null.
                if (!data.startsWith("[")) {
                    data = "[" + data + "]";
                }

                Type listType = new TypeToken<ArrayList<TopUpTransaction>>() {
                }.getType();

                response = PangoApplication.gson.fromJson(data, listType);
                return response;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two records with the same Id are equal even when every other field differs, so contains
        // or a HashSet treats them as one.
        if (o instanceof TopUpTransaction)
            return this.compareTo((TopUpTransaction) o) == 0;
        // For any other type this falls back to Object identity, which is false here because o
        // cannot be this object.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which compares only Ids.
        return (int) (Id ^ (Id >>> 32));
    }

    @Override
    public int compareTo(TopUpTransaction another) {
        // Orders by Id; returns 0 only for the same Id.
        int code = 0;
        // Compares rather than subtracts, so Ids far apart, such as Long.MAX_VALUE and -1, cannot
        // overflow into a result with the wrong sign.
        if (this.Id < another.Id) {
            code = -1;
        } else if (this.Id > another.Id) {
            code = 1;
        }
        return code;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(AccountId);
        dest.writeLong(ActionDate);
        dest.writeString(Card);
        dest.writeDouble(Charge);
        dest.writeString(CurrencySymbol);
        dest.writeDouble(CurrentBalance);
        dest.writeLong(Id);
        dest.writeString(Description);
        dest.writeString(PaymentMethod);
        // The boolean goes out as byte 1 or 0, and the reading constructor turns any nonzero byte
        // back into true.
        dest.writeByte((byte) (IsPending ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // 0 tells Android that the parcel holds no file descriptors.
        return 0;
    }

    /**
     * @return the action date in milliseconds; the server sends seconds
     */
    public long getActionDate() {
        // Example: an ActionDate of 90 gives 90000 ms, while code that reads the public field
        // directly still gets 90 seconds.
        return ActionDate * 1000;
    }
}
