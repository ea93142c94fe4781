/*
 * Holds one coupon summary decoded from a server JSON array, and defines its identity by CouponId
 * alone. parse locks the shared PangoApplication.gson, decodes the whole array into new objects
 * and returns null on any exception, so the receiving instance acts only as a parser. equals and
 * hashCode both look only at CouponId, so two summaries with the same id count as one entry in
 * sets and maps even when every other field differs.
 */
package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class will hold all the necessary data that is regarding a CouponSummary.
 */

public class CouponSummary implements Serializable, Parseable<CouponSummary>
{

    public String Barcode;

    public String BusinessLogoUrl;

    public String CouponId;

    public String CouponType;

    public int CouponTypeId;

    public String Description;

    public float DistanceMeters;

    public String ImageLink;

    public String ImageUrl;

    public float Lat;

    public String Level;

    public float Lon;

    public String PromoText;

    public String SubTitle;

    public String Title;
    /**
     * Fields from here down start as empty strings, so a key missing from the JSON leaves ""
     * rather than null; Gson uses the implicit no-argument constructor, which runs these
     * initializers, while the fields above stay null.
     */
    public String PinImageURL = "";
    public String NameCoupon = "";
    public String Address = "";
    public String Link = "";
    public String LinkText = "";
    public String Contact = "";
    public String Schedule = "";
    public String ButtonLink = "";
    /**
     * Holds the business tags used to identify the coupon!
     */
    public String[] Tags;

    /**
     * Here we declare the method that will parse the JSON returned from the
     * server
     *
     * @param json A JSON response from the server
     * @return A parsed list of <type>T<type> || null on failure
     */
    @Override
    public List<CouponSummary> parse(final String json)
    {
        synchronized (PangoApplication.gson)
        {
            try
            {

                // The TypeToken subclass keeps the ArrayList<CouponSummary> element type through
                // erasure; the JSON must be an array at top level, and a single object throws into
                // the catch.
                return PangoApplication.gson.fromJson(json, new TypeToken<ArrayList<CouponSummary>>()
                {
                }.getType());

            }
            catch (final Exception e)
            {
                // Callers learn of a failure only through the null result, never through an empty
                // list.
                e.printStackTrace();
                return null;
            }

        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj)
    {
        // Only the argument's CouponId is dereferenced, so it must be non-null; if this object's
        // CouponId is null, the comparison returns false. Example: ids "12" and "12" are equal
        // even if their titles differ.
        if (obj instanceof CouponSummary && ((CouponSummary) obj).CouponId.equals(CouponId)) return true;

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // A null id hashes to 0; equal ids go through the same String.hashCode, so objects that
        // equals accepts always get the same hash.
        return CouponId == null ? 0 : CouponId.hashCode();
    }

    /**
     * Always returns true.
     */
    public boolean isPlatinum()
    {
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return "CouponSummary{" +
                "Barcode='" + Barcode + '\'' +
                ", BusinessLogoUrl='" + BusinessLogoUrl + '\'' +
                ", CouponId='" + CouponId + '\'' +
                ", CouponType='" + CouponType + '\'' +
                ", CouponTypeId=" + CouponTypeId +
                ", Description='" + Description + '\'' +
                ", DistanceMeters=" + DistanceMeters +
                ", ImageLink='" + ImageLink + '\'' +
                ", ImageUrl='" + ImageUrl + '\'' +
                ", Lat=" + Lat +
                ", Level=" + Level +
                ", Lon=" + Lon +
                ", PromoText='" + PromoText + '\'' +
                ", SubTitle='" + SubTitle + '\'' +
                ", Title='" + Title + '\'' +
                ", PinImageURL='" + PinImageURL + '\'' +
                ", NameCoupon='" + NameCoupon + '\'' +
                ", Address='" + Address + '\'' +
                ", Link='" + Link + '\'' +
                ", LinkText='" + LinkText + '\'' +
                ", Contact ='" + Contact + '\'' +
                ", Schedule='" + Schedule + '\'' +
                ", ButtonLink='" + ButtonLink + '\'' +
                '}';
    }
}
