/*
 * Plain data holder for one option: text, value, id and display order.
 */
package com.belnenor.pangousa.model;

public class OptionsForm {
    public String Text;
    public String Value;
    public int Id;
    public int DisplayOrder;
}
