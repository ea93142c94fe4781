/*
 * Record of one parking violation ticket. Gson fills it from JSON through parse, and it can be
 * passed through a Parcel. parse accepts either one JSON object or an array of them. Identity,
 * hashing and ordering all depend only on TicketId. Added holds seconds, and getAdded converts
 * them to milliseconds.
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

public class ParkingTicket implements Parcelable, Serializable, Parseable<ParkingTicket>, Comparable<ParkingTicket> {

    private static final long serialVersionUID = 1L;

    public long TicketId;
    public String TicketCode;
    public String PlateNumber;
    public boolean IsCancel;
    /**
     * setAdded stores its argument unchanged, so callers must pass seconds; only getAdded scales
     * the value.
     */
    private long Added; //unix timestamp
    public String ViolationType;
    public boolean IsPaid;
    public double Amount;
    public double ConvenienceFee;
    public int CityId;
    public String City;
    public String Location;
    public String CurrencySymbol;
    public int PaymentType;
    public String PaymentDescription;

    public ParkingTicket() {

    }

    /**
     * Reads the fifteen fields in writeToParcel's order, and the two booleans come back from the
     * 1/0 ints written there.
     */
    public ParkingTicket(Parcel in) {
        this.TicketId = in.readLong();
        this.TicketCode = in.readString();
        this.PlateNumber = in.readString();
        this.IsCancel = in.readInt() == 1;
        this.Added = in.readLong();
        this.ViolationType = in.readString();
        this.IsPaid = in.readInt() == 1;
        this.Amount = in.readDouble();
        this.ConvenienceFee = in.readDouble();
        this.CityId = in.readInt();
        this.City = in.readString();
        this.Location = in.readString();
        this.CurrencySymbol = in.readString();
        this.PaymentType = in.readInt();
        this.PaymentDescription = in.readString();
    }

    @Override
    public String toString() {
        return "ParkingTicket{" +
                "TicketId=" + TicketId +
                ", TicketCode='" + TicketCode + '\'' +
                ", PlateNumber='" + PlateNumber + '\'' +
                ", IsCancel=" + IsCancel +
                ", Added='" + Added + '\'' +
                ", ViolationType='" + ViolationType + '\'' +
                ", IsPaid=" + IsPaid +
                ", Amount=" + Amount +
                ", ConvenienceFee=" + ConvenienceFee +
                ", CityId=" + CityId +
                ", City='" + City + '\'' +
                ", Location='" + Location + '\'' +
                ", CurrencySymbol='" + CurrencySymbol + '\'' +
                ", PaymentType='" + PaymentType + '\'' +
                ", PaymentDescription='" + PaymentDescription + '\'' +
                '}';
    }

    @Override
    public List<ParkingTicket> parse(String json) {

        // Locks the Gson instance shared by every model parser, so only one parse runs at a time.
        synchronized (PangoApplication.gson) {
            try {
                // A single object is wrapped so that the list type below still applies. For
                // example, "{...}" becomes "[{...}]" and yields a one-element list.
                if (!json.startsWith("[")) {
                    json = "[" + json + "]";
                }

                Type listType = new TypeToken<ArrayList<ParkingTicket>>() {
                }.getType();

                List<ParkingTicket> parkingTickets = PangoApplication.gson.fromJson(json, listType);

                return parkingTickets;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Two tickets are equal exactly when their TicketIds match, whatever their other fields hold.
     * Any other type falls back to Object.equals, which is identity.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ParkingTicket) {
            return compareTo((ParkingTicket) o) == 0;
        }
        return super.equals(o);
    }

    /**
     * Folds the 64-bit id into 32 bits the same way Long.hashCode does, so tickets that are equal
     * under equals always hash alike.
     */
    @Override
    public int hashCode() {
        return (int) (TicketId ^ (TicketId >>> 32));
    }

    /**
     * Long.compare avoids the overflow that subtracting two long ids and narrowing to int could
     * cause, so sorting gives ascending TicketId.
     */
    @Override
    public int compareTo(ParkingTicket compareObject) {
        // Orders by TicketId; returns 0 only for the same TicketId.
        return Long.compare(this.TicketId, compareObject.TicketId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Booleans are written as 1/0 ints because the Parcel constructor reads them back with
     * readInt.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.TicketId);
        dest.writeString(this.TicketCode);
        dest.writeString(this.PlateNumber);
        dest.writeInt(this.IsCancel ? 1 : 0);
        dest.writeLong(this.Added);
        dest.writeString(this.ViolationType);
        dest.writeInt(this.IsPaid ? 1 : 0);
        dest.writeDouble(this.Amount);
        dest.writeDouble(this.ConvenienceFee);
        dest.writeInt(this.CityId);
        dest.writeString(this.City);
        dest.writeString(this.Location);
        dest.writeString(this.CurrencySymbol);
        dest.writeInt(this.PaymentType);
        dest.writeString(this.PaymentDescription);
    }

    public static final Parcelable.Creator<ParkingTicket> CREATOR = new Parcelable.Creator<ParkingTicket>() {
        public ParkingTicket createFromParcel(Parcel in) {
            return new ParkingTicket(in);
        }

        public ParkingTicket[] newArray(int size) {
            return new ParkingTicket[size];
        }
    };

    /**
     * Converts the stored seconds to milliseconds; for example, 1500 becomes 1,500,000.
     */
    public long getAdded() {
        return Added * 1000L;
    }

    public void setAdded(long added) {
        Added = added;
    }
}
