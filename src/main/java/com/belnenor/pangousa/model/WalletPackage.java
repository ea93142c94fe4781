/*
 * Holds a wallet package's flags, description, id, language, name and price, and supplies its id
 * and description as short and long display text.
 */
package com.belnenor.pangousa.model;

import com.belnenor.pangousa.ui.rows.choosers.interfaces.Descriptable;

import java.io.Serializable;

public class WalletPackage implements Serializable, Descriptable {
    private static final long serialVersionUID = 1L;

	public boolean Active;
	public boolean Default;
	public String Description;
	public int Id;
	public String Lang;	
	public String Name;
	public double Price;
	
	public WalletPackage(){

	}
	public WalletPackage(boolean active, boolean isDefault, String description,
			int id, String lang, String name, double price) {
		super();
		this.Active = active;
		this.Default = isDefault;
		this.Description = description;
		this.Id = id;
		this.Lang = lang;
		this.Name = name;
		this.Price = price;
	}
	@Override
	public String getShortDescription() {
		// Concatenation turns the int id into its decimal text, so id 7 gives "7".
		return ""+Id;
	}
	@Override
	public String getLongDescription() {
		return Description;
	}
	
}
