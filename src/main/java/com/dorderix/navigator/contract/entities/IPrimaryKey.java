package com.dorderix.navigator.contract.entities;

import android.os.Parcel;

/**
 * Database key wrapper; the Parcel methods mirror Parcelable so that keys can be passed between
 * Android components.
 */
public interface IPrimaryKey {
    
    /**
     * <p>Declares the value of -1 to mean the primary key has not been set or does not have 
     * an assigned value.</p>
     */
    public static final long NULL_VALUE = -1;
    
    /**
     * <p>Method to retrieve the value of the primary key.</p>
     *
     * @return Returns the value of the primary key.
     */
    public long getValue();

    /**
     * <p>Method to set the value of the primary key.</p>
     *
     */
    public void setValue(long value);

    /**
     * <p>Method to determine if the primary key has a value of not.</p>
     *
     * @return Returns true is the primary key has a value and returns false otherwise.
     */
    public boolean hasValue();

    
    int describeContents();

    void writeToParcel(Parcel dest, int flags);
    
    /**
     * <p>Method to indicate whether one object is equal to another.</p>
     *
     * @param replaceObject The object to compare.
     * @return Returns true if the objects are equal and returns false otherwise.
     */
    @Override
    public boolean equals(Object replaceObject);

    /**
     * Declared together with equals so that keys that compare equal also hash alike.
     */
    @Override
    public int hashCode();

 
     /**
      * <p>Returns a String that represents this instance of the object.</p>
      *
      * @return Returns a String that represents this instance of the object.
      */
    @Override
    public String toString();
 
}
