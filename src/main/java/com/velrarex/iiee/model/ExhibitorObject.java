/*
 * Holds an exhibitor's profile as seventeen Strings and can move between Android components as a
 * Parcelable: writeToParcel writes the fields, and the Parcel constructor, reached through
 * CREATOR, reads them back. Several fields pack multiple values separated by commas. The Array
 * getters split those values on demand through toList, so the stored field keeps its raw text.
 * Setters store whatever text they receive without validation.
 */
package com.velrarex.iiee.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * An exhibitor; the list fields are kept as comma-separated strings.
 */
public class ExhibitorObject implements Parcelable {

    private String uid;
    private String name;
    private String boothNumber;
    private String assignedAt;
    private String packageType;
    private String address;
    private String description;
    private String mobileNumber;
    private String telNumber;
    private String faxNumber;
    private String services;
    private String websiteUrl;
    private String logoUrl;
    private String productShotsLink;
    private String productShotsUrl;
    private String adsUrl;
    private String email;

    /**
     * The no-argument constructor leaves every field null, to be filled through the setters.
     */
    public ExhibitorObject() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Parcel values are positional,
     * so adding, removing or reordering a field on one side without the other shifts every later
     * value into the wrong field.
     */
    protected ExhibitorObject(Parcel in) {
        uid = in.readString();
        name = in.readString();
        boothNumber = in.readString();
        assignedAt = in.readString();
        packageType = in.readString();
        address = in.readString();
        description = in.readString();
        mobileNumber = in.readString();
        telNumber = in.readString();
        faxNumber = in.readString();
        services = in.readString();
        websiteUrl = in.readString();
        logoUrl = in.readString();
        productShotsLink = in.readString();
        productShotsUrl = in.readString();
        adsUrl = in.readString();
        email = in.readString();
    }

    /**
     * Android's Parcelable contract uses this static CREATOR to rebuild instances and arrays.
     * newArray only allocates an array of the requested size with every slot null.
     */
    public static final Creator<ExhibitorObject> CREATOR = new Creator<ExhibitorObject>() {
        @Override
        public ExhibitorObject createFromParcel(Parcel in) {
            return new ExhibitorObject(in);
        }

        @Override
        public ExhibitorObject[] newArray(int size) {
            return new ExhibitorObject[size];
        }
    };

    /**
     * Returns 0 because no field is a file descriptor or other special parcel object.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(name);
        dest.writeString(boothNumber);
        dest.writeString(assignedAt);
        dest.writeString(packageType);
        dest.writeString(address);
        dest.writeString(description);
        dest.writeString(mobileNumber);
        dest.writeString(telNumber);
        dest.writeString(faxNumber);
        dest.writeString(services);
        dest.writeString(websiteUrl);
        dest.writeString(logoUrl);
        dest.writeString(productShotsLink);
        dest.writeString(productShotsUrl);
        dest.writeString(adsUrl);
        dest.writeString(email);
    }

    /**
     * Builds a fresh list on each call, so changing the result never alters the field, and null or
     * empty input gives an empty list. Otherwise the text is split on commas and each part is
     * trimmed, so "A1, A2 ,A3" gives [A1, A2, A3]. String.split drops trailing empty strings, so
     * "A1,A2," gives [A1, A2]. An inner gap stays, though: "A1,,A2" gives three entries with an
     * empty middle one, and a value of only spaces gives one empty entry.
     */
    private List<String> toList(String value) {
        List<String> list = new ArrayList<>();
        if (value == null || value.isEmpty())
            return list;

        for (String part : value.split(",")) {
            list.add(part.trim());
        }
        return list;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBoothNumber() {
        return boothNumber;
    }

    /**
     * Returns the split form of boothNumber, while getBoothNumber still returns the raw
     * comma-separated text.
     */
    public List<String> getBoothNumberArray() {
        return toList(boothNumber);
    }

    public void setBoothNumber(String boothNumber) {
        this.boothNumber = boothNumber;
    }

    public String getAssignedAt() {
        return assignedAt;
    }

    public void setAssignedAt(String assignedAt) {
        this.assignedAt = assignedAt;
    }

    public String getPackageType() {
        return packageType;
    }

    public void setPackageType(String packageType) {
        this.packageType = packageType;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Mobile, telephone and fax numbers are read only in split form, because no getter returns
     * their raw text.
     */
    public List<String> getMobileNumberArray() {
        return toList(mobileNumber);
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public List<String> getTelNumberArray() {
        return toList(telNumber);
    }

    public void setTelNumber(String telNumber) {
        this.telNumber = telNumber;
    }

    public List<String> getFaxNumberArray() {
        return toList(faxNumber);
    }

    public void setFaxNumber(String faxNumber) {
        this.faxNumber = faxNumber;
    }

    public String getServices() {
        return services;
    }

    public List<String> getServicesArray() {
        return toList(services);
    }

    public void setServices(String services) {
        this.services = services;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    /**
     * The two product-shot fields are split independently, so nothing ties the i-th link to the
     * i-th URL or makes the two lists the same length.
     */
    public List<String> getProductShotsLinkArray() {
        return toList(productShotsLink);
    }

    public void setProductShotsLink(String productShotsLink) {
        this.productShotsLink = productShotsLink;
    }

    public List<String> getProductShotsUrlArray() {
        return toList(productShotsUrl);
    }

    public void setProductShotsUrl(String productShotsUrl) {
        this.productShotsUrl = productShotsUrl;
    }

    public String getAdsUrl() {
        return adsUrl;
    }

    public void setAdsUrl(String adsUrl) {
        this.adsUrl = adsUrl;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
