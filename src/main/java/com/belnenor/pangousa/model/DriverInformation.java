/*
 * Serializable driver contact record. Its full name serves as both descriptions, and its phone is
 * read as the prefix followed by the number.
 */
package com.belnenor.pangousa.model;

import com.belnenor.pangousa.ui.rows.choosers.interfaces.Descriptable;

import java.io.Serializable;

public class DriverInformation implements Serializable, Descriptable {

    private static final long serialVersionUID = 1L;

    public String FirstName;
    public String LastName;
    public String phone;
    public String prefix;
    public String email;

    @Override
    public String getShortDescription() {
        // A null name part shows as the text null. For example, a null FirstName and "Lee" give
        // "null Lee".
        return FirstName + " " + LastName;
    }

    @Override
    public String getLongDescription() {
        return FirstName + " " + LastName;
    }

    /**
     * Joins the parts with no separator, so "+1" and "5550100" give "+15550100".
     */
    public String getFullePhone(){
        return prefix + phone;
    }
}
