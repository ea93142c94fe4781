package com.belnenor.pangousa.model;

import java.io.Serializable;

/**
 * This class will hold the data that is regarding a country.
 * <br/>
 * All the Fields are declared with their getter and setter in this class.
 */

public class CountryInfo implements Serializable
{
    /**
     * Kept fixed so that stored instances still deserialize after compatible changes such as an
     * added field. Changing a field's type breaks that.
     */
    private static final long serialVersionUID = 1L;

    public String CountrFlagURL;
    public String CountryName;
    public String CountryPrefix;
    public String CountryCode;
    public int PaymentOption;
    public boolean isDefault;

    /**
     * Starts false for the no-arg constructor. Java deserialization restores the stored value
     * instead.
     */
    public boolean ShowState = false;
    public int LoginType;

    /**
     * Constructor.
     */
    public CountryInfo()
    {
    }

    /**
     * A more powerful constructor
     *
     * @param CountrFlagURL
     * @param countryName
     * @param countryPrefix
     */
    public CountryInfo(String CountrFlagURL, String countryName, String countryPrefix, String CountryCode, int payment, boolean isDefault, boolean showState, int loginType)
    {
        // Copies all eight values in argument order. The payment argument fills PaymentOption.
        this.CountrFlagURL = CountrFlagURL;
        this.CountryName = countryName;
        this.CountryPrefix = countryPrefix;
        this.CountryCode = CountryCode;
        this.PaymentOption = payment;
        this.isDefault = isDefault;
        this.ShowState = showState;
        this.LoginType = loginType;

    }

    /**
     * @return the countrFlagURL
     */
    public String getCountrFlagURL()
    {
        // The accessors read and write the same public fields, so direct field access and the
        // setters change the same state.
        return CountrFlagURL;
    }

    /**
     * @param countrFlagURL the countrFlagURL to set
     */
    public void setCountrFlagURL(String countrFlagURL)
    {
        this.CountrFlagURL = countrFlagURL;
    }

    /**
     * @return the countryName
     */
    public String getCountryName()
    {
        return CountryName;
    }

    /**
     * @param countryName the countryName to set
     */
    public void setCountryName(String countryName)
    {
        this.CountryName = countryName;
    }

    /**
     * @return the countryPrefix
     */
    public String getCountryPrefix()
    {
        return CountryPrefix;
    }

    /**
     * @param countryPrefix the countryPrefix to set
     */
    public void setCountryPrefix(String countryPrefix)
    {
        this.CountryPrefix = countryPrefix;
    }


    /**
     * @return the countryCode
     */
    public String getCountryCode()
    {
        return CountryCode;
    }

    /**
     * @param countryCode the countryCode to set
     */
    public void setCountryCode(String countryCode)
    {
        this.CountryCode = countryCode;
    }


    /**
     * @return the Paymentoption
     */
    public int getPaymentOption()
    {
        return PaymentOption;
    }

    /**
     * @param paymentOption the paymentOption to set
     */
    public void setPaymentOption(int paymentOption)
    {
        this.PaymentOption = paymentOption;
    }

    /**
     * @return the isDefault flag
     */
    public boolean isDefault()
    {
        // isDefault() with setDefault() follows JavaBeans boolean naming, so bean-style tools see
        // a property called "default".
        return isDefault;
    }

    /**
     * @param isDefault the isDefault flag to set
     */
    public void setDefault(boolean isDefault)
    {
        this.isDefault = isDefault;

    }


    /**
     * @return the ShowState
     */
    public boolean isShowState()
    {
        return ShowState;
    }

    /**
     * @param showState the showState to set
     */
    public void setShowState(boolean showState)
    {
        this.ShowState = showState;
    }

    /**
     * @return the LoginType
     */
    public int getLoginType()
    {
        return LoginType;
    }

    /**
     * @param loginType the loginType to set
     */
    public void setLoginType(int loginType)
    {
        this.LoginType = loginType;
    }

}
