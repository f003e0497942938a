/*
 * Mutable postal address made of two street lines, three region levels, a country and a postal
 * code, with a test for blankness. The no-argument constructor fills every part with an empty
 * string, so isAddressBlank can call isEmpty on each field.
 */
package com.dorderix.navigator.contract.entities;

public class Address {

    private String mLine1;
    private String mLine2;
    private String mRegion1;
    private String mRegion2;
    private String mRegion3;
    private String mCountry;
    private String mPostalCode;

    public Address() {
        this("", "", "", "", "", "", "");
    }

    public Address(String line1, String line2, String region1, String region2, String region3, String country, String postalCode) {
        mLine1 = line1;
        mLine2 = line2;
        mRegion1 = region1;
        mRegion2 = region2;
        mRegion3 = region3;
        mCountry = country;
        mPostalCode = postalCode;
    }

    /**
     * Copies the field values; strings are immutable, so later setters on either object do not
     * affect the other.
     */
    public Address(Address address) {
        this(address.mLine1, address.mLine2, address.mRegion1, address.mRegion2, address.mRegion3, address.mCountry, address.mPostalCode);
    }

    public String getLine1() {
        return mLine1;
    }

    public void setLine1(String line1) {
        this.mLine1 = line1;
    }

    public String getLine2() {
        return mLine2;
    }

    public void setLine2(String line2) {
        this.mLine2 = line2;
    }

    public String getRegion1() {
        return mRegion1;
    }

    public void setRegion1(String region1) {
        this.mRegion1 = region1;
    }

    public String getRegion2() {
        return mRegion2;
    }

    public void setRegion2(String region2) {
        this.mRegion2 = region2;
    }

    public String getRegion3() {
        return mRegion3;
    }

    public void setRegion3(String region3) {
        this.mRegion3 = region3;
    }

    public String getPostalCode() {
        return mPostalCode;
    }

    public void setPostalCode(String postalCode) {
        this.mPostalCode = postalCode;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String countryCode) {
        this.mCountry = countryCode;
    }

    /**
     * Country is left out of the test, so an address holding only a country still counts as blank.
     * Every other field must be non-null, or isEmpty throws NullPointerException.
     */
    public boolean isAddressBlank() {
        if (mLine1.isEmpty() && mLine2.isEmpty() && mRegion1.isEmpty() && mRegion2.isEmpty() && mRegion3.isEmpty() && mPostalCode.isEmpty()) {
            return true;
        }
        return false;
    }
}
