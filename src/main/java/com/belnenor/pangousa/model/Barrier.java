/*
 * Holds the name, type and description of a barrier. The class can travel through Java
 * serialization or an Android Parcel, and the parcel constructor reads back the three strings in
 * the same order writeToParcel wrote them.
 */
package com.belnenor.pangousa.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Barrier implements Serializable, Parcelable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Android uses this creator to rebuild barriers from a parcel and to allocate typed arrays of
	 * them.
	 */
	public static final Parcelable.Creator<Barrier> CREATOR = new Parcelable.Creator<Barrier>()
	{

		@Override
		public Barrier createFromParcel(Parcel in)
		{
			return new Barrier(in);
		}

		@Override
		public Barrier[] newArray(int size)
		{
			return new Barrier[size];
		}
		
	};
	
	
	public String name;
	public String type;
	public String description;

	
	public Barrier()
	{	}


	/**
	 * The reads must match the order in writeToParcel, otherwise the fields come back swapped.
	 */
	public Barrier(Parcel in)
	{
		name = in.readString();
		type = in.readString();
		description = in.readString();
	}


	/**
	 * Zero means the parcel carries no file descriptors.
	 */
	@Override
	public int describeContents()
	{ return 0; }


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// If a field is added here, it must also be read at the same position in the parcel
		// constructor.
		dest.writeString(name);
		dest.writeString(type);
		dest.writeString(description);
	}
	
}
