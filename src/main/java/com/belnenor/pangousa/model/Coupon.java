package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the data of a single coupon (deal).
 */

public class Coupon implements Parseable<Coupon>
{

    /**
     * enum of the different type of redemption
     */
    public static enum Redemptiontype
    {
        /**
         * Constant names are matched against the server text, ignoring case. Renaming a constant
         * changes which strings are recognised.
         */
        NONE,
        BARCODE,
        BARCODEREDEEM,
        REVERSEQR
    }

    /**
     * These keep 0 when the JSON omits them.
     */
    public int image_id, LocationID;

    /**
     * The link to the web page of the deal
     */
    public String link = "";
    /**
     * THe Title of the deal
     */
    public String Title = "";
    /**
     * The "" defaults hold only when a key is absent. An explicit JSON null sets the field to
     * null.
     */
    public String QR_Image = "";
    public String small_image = "";
    public String large_image = "";
    public String organizationName = "";
    /**
     * Holds the description of the deal
     */
    public String description = "";
    /**
     * The user's id that is associated with this deal
     */
    public String userID = "";
    public String PinImageURL = "";
    /**
     * The redemption type as text.<br>
     * <code>getRedemptiontype()</code> returns NONE when it matches no
     * <code>Redemptiontype</code>.
     */
    public String RedemptionType = "";

    /**
     * This method translates the <code>RedemptionType</code> into it's enum.<br>
     * If the <code>RedemptionType</code> is null, we would return "<code>Red
     * emptionType.NONE</code>" <br>
     * If there were no redemption type related with the <code>RedemptionType</code>, we would return "<code>Red
     * emptionType.NONE</code>"
     *
     * @return The type definition associated with <code>RedemptionType</code>
     */
    public Redemptiontype getRedemptiontype()
    {

        // RedemptionType can be null despite its "" initializer, because Gson writes JSON nulls
        // into the field.
        if (RedemptionType == null)
        {
            return Redemptiontype.NONE;
        }

        // Scans the four values in order. "barcode" or "BARCODE" gives BARCODE, while "" or "QR"
        // falls through to NONE.
        for (Redemptiontype Rt : Redemptiontype.values())
        {
            if (RedemptionType.equalsIgnoreCase(Rt.name())) return Rt;
        }

        return Redemptiontype.NONE;

    }

    /**
     * Here we declare the method that will parse the JSON returned from the
     * server
     *
     * @param json A JSON response from the server
     * @return A parsed list of <type>T<type> || null on failure
     */
    @Override
    public List<Coupon> parse(final String json)
    {
        // Shared Gson lock. Any failure below returns null.
        synchronized (PangoApplication.gson)
        {
            try
            {

                // The JSON must be a top-level array of coupons.
                return PangoApplication.gson.fromJson(json, new TypeToken<ArrayList<Coupon>>()
                {
                }.getType());

            }
            catch (final Exception e)
            {
                e.printStackTrace();
                return null;
            }

        }
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return "Coupon{" +
                "image_id=" + image_id +
                ", LocationID=" + LocationID +
                ", link='" + link + '\'' +
                ", Title='" + Title + '\'' +
                ", QR_Image='" + QR_Image + '\'' +
                ", small_image='" + small_image + '\'' +
                ", large_image='" + large_image + '\'' +
                ", organizationName='" + organizationName + '\'' +
                ", description='" + description + '\'' +
                ", userID='" + userID + '\'' +
                ", PinImageURL='" + PinImageURL + '\'' +
                ", RedemptionType='" + RedemptionType + '\'' +
                '}';
    }
}
