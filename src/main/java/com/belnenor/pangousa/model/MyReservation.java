/*
 * Holds one parking permit or reservation as received from the server, and turns a JSON response
 * into a list of them. Inside parse, Gson fills the public fields by reflection. parse accepts
 * either one object or an array, then clears the extension and modification flags on every entry
 * that is not parked. Start and End keep the seconds the JSON carries, while their getters return
 * milliseconds. The getters and setters read and write the public fields directly, so either
 * access path sees the same state.
 */
package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MyReservation implements Serializable, Parseable<MyReservation> {
    /**
     * Java serialization compares this value when reading a stored instance back, so it has to
     * stay in step with the field layout for old data to load.
     */
    private static final long serialVersionUID = 1L;

    /**
     * These strings start empty, so when Gson builds the object through the implicit no-argument
     * constructor, keys missing from the JSON leave them empty rather than null; String fields
     * without an initializer, such as City or PlateNumber, stay null in that case.
     */
    public String Title = "";
    public String Description = "";
    public double Amount;
    public boolean AutoRenew;
    public String City;
    public float ConvFee;

    // Dates are in seconds
    public long Start;
    public long End;

    public double Lat;
    public double Lon;
    public int PermitId;
    public String QRCode = "";
    public String ZoneCode = "";
    public int ZoneId;
    public String ZoneName = "";
    public boolean Parked;
    public boolean EditPlate;
    public boolean IsReservation;
    public String PaymentDescription;
    public int PaymentMethod;
    public String PermitName;
    public String PlateNumber;
    public String PlateNumber2;
    public int TokenId;
    public int Type;
    public double VAT;
    public boolean AllowExtension;
    public boolean AllowModifyRequest;
    public int PermitDefId;
    public String PoolSpaceNumber;
    
    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public double getAmount() {
        return Amount;
    }

    public void setAmount(double amount) {
        Amount = amount;
    }
    
    /**
     * Converts stored seconds to milliseconds: End 1700000000 returns 1700000000000. setEnd
     * expects seconds, not this millisecond value.
     */
    public long getEnd() {
        return End * 1000;
    }

    /**
     * Takes seconds, matching what the JSON carries and what getEnd multiplies by 1000.
     */
    public void setEnd(long end) {
        End = end;
    }

    public double getLat() {
        return Lat;
    }

    public void setLat(double lat) {
        Lat = lat;
    }

    public double getLon() {
        return Lon;
    }

    public void setLon(double lon) {
        Lon = lon;
    }

    public int getPermitId() {
        return PermitId;
    }

    public void setPermitId(int permitId) {
        PermitId = permitId;
    }

    public String getQRCode() {
        return QRCode;
    }

    public void setQRCode(String qrCode) {
        QRCode = qrCode;
    }

    /**
     * Same seconds-to-milliseconds scaling as getEnd: Start 60 returns 60000.
     */
    public long getStart() {
        return Start * 1000;
    }

    /**
     * Takes seconds; passing a value from getStart here would scale it by 1000 a second time on
     * the next read.
     */
    public void setStart(long start) {
        Start = start;
    }

    public String getZoneCode() {
        return ZoneCode;
    }

    public void setZoneCode(String zoneCode) {
        ZoneCode = zoneCode;
    }

    public int getZoneId() {
        return ZoneId;
    }

    public void setZoneId(int zoneId) {
        ZoneId = zoneId;
    }

    public String getZoneName() {
        return ZoneName;
    }

    public void setZoneName(String zoneName) {
        ZoneName = zoneName;
    }

    public boolean isParked() {
        return Parked;
    }

    public void setParked(boolean parked) {
        Parked = parked;
    }

    public boolean isAutoRenew() {
        return AutoRenew;
    }

    public void setAutoRenew(boolean autoRenew) {
        this.AutoRenew = autoRenew;
    }

    public String getCity() {
        return City;
    }

    public void setCity(String city) {
        this.City = city;
    }

    public float getConvFee() {
        return ConvFee;
    }

    public void setConvFee(float convFee) {
        this.ConvFee = convFee;
    }

    public boolean isEditPlate() {
        return EditPlate;
    }

    public void setEditPlate(boolean editPlate) {
        this.EditPlate = editPlate;
    }

    public boolean isReservation() {
        return IsReservation;
    }

    public void setReservation(boolean isReservation) {
        this.IsReservation = isReservation;
    }

    public String getPaymentDescription() {
        return PaymentDescription;
    }

    public void setPaymentDescription(String paymentDescription) {
        this.PaymentDescription = paymentDescription;
    }

    public int getPaymentMethod() {
        return PaymentMethod;
    }

    public void setPaymentMethod(int paymentMethod) {
        this.PaymentMethod = paymentMethod;
    }

    public String getPermitName() {
        return PermitName;
    }

    public void setPermitName(String permitName) {
        this.PermitName = permitName;
    }

    public String getPlateNumber() {
        return PlateNumber;
    }

    public void setPlateNumber(String plateNumber) {
        this.PlateNumber = plateNumber;
    }

    public String getPlateNumber2() {
        return PlateNumber2;
    }

    public void setPlateNumber2(String plateNumber2) {
        this.PlateNumber2 = plateNumber2;
    }

    public int getTokenId() {
        return TokenId;
    }

    public void setTokenId(int tokenId) {
        this.TokenId = tokenId;
    }

    public int getType() {
        return Type;
    }

    public void setType(int type) {
        this.Type = type;
    }

    public double getVAT() {
        return VAT;
    }

    public void setVAT(double vAT) {
        this.VAT = vAT;
    }

    public boolean isAllowExtension() {
        return AllowExtension;
    }

    public void setAllowExtension(boolean allowExtension) {
        this.AllowExtension = allowExtension;
    }

    public boolean isAllowModifyRequest() {
        return AllowModifyRequest;
    }

    public void setAllowModifyRequest(boolean allowModifyRequest) {
        this.AllowModifyRequest = allowModifyRequest;
    }

    public int getPermitDefId() {
        return PermitDefId;
    }

    public void setPermitDefId(int permitDefId) {
        this.PermitDefId = permitDefId;
    }

    public String getPoolSpaceNumber() {
        return PoolSpaceNumber;
    }

    public void setPoolSpaceNumber(String poolSpaceNumber) {
        this.PoolSpaceNumber = poolSpaceNumber;
    }

    @Override
    public String toString() {
        // Prints Start and End in raw seconds, unlike getStart and getEnd, which return
        // milliseconds.
        return "MyReservation{" +
                "Title='" + Title + '\'' +
                ", Description='" + Description + '\'' +
                ", Amount=" + Amount +
                ", AutoRenew=" + AutoRenew +
                ", City='" + City + '\'' +
                ", ConvFee=" + ConvFee +
                ", Start=" + Start +
                ", End=" + End +
                ", Lat=" + Lat +
                ", Lon=" + Lon +
                ", PermitId=" + PermitId +
                ", QRCode='" + QRCode + '\'' +
                ", ZoneCode='" + ZoneCode + '\'' +
                ", ZoneId=" + ZoneId +
                ", ZoneName='" + ZoneName + '\'' +
                ", Parked=" + Parked +
                ", EditPlate=" + EditPlate +
                ", IsReservation=" + IsReservation +
                ", PaymentDescription='" + PaymentDescription + '\'' +
                ", PaymentMethod=" + PaymentMethod +
                ", PermitName='" + PermitName + '\'' +
                ", PlateNumber='" + PlateNumber + '\'' +
                ", PlateNumber2='" + PlateNumber2 + '\'' +
                ", TokenId=" + TokenId +
                ", Type=" + Type +
                ", VAT=" + VAT +
                ", AllowExtension=" + AllowExtension +
                ", AllowModifyRequest=" + AllowModifyRequest +
                ", PermitDefId=" + PermitDefId +
                ", PoolSpaceNumber='" + PoolSpaceNumber + '\'' +
                '}';
    }

    /**
     * Ignores this instance's own fields and returns newly built objects. Any failure returns
     * null, including a null string, which fails at startsWith before Gson is reached.
     */
    @Override
    public List<MyReservation> parse(String string) {
        // Every parse shown in these model classes locks the same shared Gson instance, so parses
        // run one at a time across threads.
        synchronized (PangoApplication.gson) {
            try {
                // Wrap a single received object into a Json list
                if (!string.startsWith("[")) {
                    // For example {"PermitId":5} becomes [{"PermitId":5}], so the array type below
                    // fits both shapes; an empty string becomes [] and yields an empty list.
                    string = "[" + string + "]";
                }

                // The anonymous TypeToken subclass keeps the generic element type at run time, so
                // Gson creates MyReservation elements rather than maps.
                Type type = new TypeToken<ArrayList<MyReservation>>() {
                }.getType();
                List<MyReservation> result = new ArrayList<>();
                result = PangoApplication.gson.fromJson(string, type);

                // Extension and modification are only allowed while parked
                if (result != null && result.size() > 0){

                    // A null element in the array, as from the input null turned into [null],
                    // throws in this loop, and the catch then returns null for the whole response.
                    for (MyReservation myReservation : result) {

                        // An entry arriving with Parked false and AllowExtension true ends up
                        // false. Parked entries keep whatever the server sent, so these checks can
                        // only lower a flag, never raise it.
                        if(!myReservation.isParked() && myReservation.isAllowExtension()){

                            myReservation.setAllowExtension(false);
                        }

                        if(!myReservation.isParked() && myReservation.isAllowModifyRequest()){

                            myReservation.setAllowModifyRequest(false);
                        }
                    }
                }

                return result;
            } catch (Exception e) {
                // Malformed JSON or any other failure is only printed, so callers receive null
                // rather than an exception and must check for it.
                e.printStackTrace();
                return null;
            }
        }
    }
}
