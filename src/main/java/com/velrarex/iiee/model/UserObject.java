/*
 * Holds a user's profile as forty-one String fields, covering identity, membership, contact, home
 * address, nationality, marital status, license, employer, region and chapter, fees, a signature,
 * and four fields named bsee, pee, ree and rme. Each field has a plain getter and setter that
 * store and return values unchanged. The only derived value is getFullname, which joins the four
 * name parts. Ids and fees are Strings too, so comparing them with the int ids of ChapterObject or
 * RegionObject needs a conversion.
 */
package com.velrarex.iiee.model;

/**
 * The signed-in member or visitor, as read back by UserHelper.getUser().
 */
public class UserObject {

    private String avatar;
    private String memberNumber;
    private String firstName;
    private String middleName;
    private String lastName;
    private String suffixName;
    /**
     * membershipType and membershipTypeId are independent fields, and setting one does not update
     * the other.
     */
    private String membershipType;
    private String membershipTypeId;
    private String email;
    private String mobileNumber;
    /**
     * The home address is kept as separate parts that are never combined here. A caller building a
     * printable address has to join them and handle null parts.
     */
    private String houseNumber;
    private String streetName;
    private String barangay;
    private String city;
    private String province;
    private String zipCode;
    /**
     * countryCode and countryName are stored separately, with no lookup between them.
     */
    private String countryCode;
    private String countryName;
    private String nationalityId;
    private String maritalStatusId;
    private String licenseId;
    private String licenseNumber;
    /**
     * Company contact fields are separate from the personal email and mobile number, so the two
     * sets can differ.
     */
    private String companyName;
    private String companyAddress;
    private String position;
    private String specialization;
    private String companyTelNumber;
    private String companyMobileNumber;
    private String companyEmail;
    private String websiteUrl;
    /**
     * Region and chapter ids are stored beside their display names. Changing an id through
     * setRegionId or setChapterId leaves the stored name as it was.
     */
    private String regionId;
    private String chapterId;
    private String regionName;
    private String chapterName;
    /**
     * These carry the same fee names as EcardRequestObject and are held as Strings with no numeric
     * check.
     */
    private String ecardFee;
    private String renewalFee;
    private String signature;
    private String bsee;
    private String pee;
    private String ree;
    private String rme;

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getSuffixName() {
        return suffixName;
    }

    public void setSuffixName(String suffixName) {
        this.suffixName = suffixName;
    }

    /**
     * Joins the first, middle, last and suffix names with single spaces, skipping any that is null
     * or empty, so no doubled or trailing space appears. "First", "", "Last" and "Jr." give "First
     * Last Jr.", and four nulls give "". A part made only of spaces is not skipped and is appended
     * unchanged.
     */
    public String getFullname() {
        StringBuilder builder = new StringBuilder();
        for (String part : new String[]{firstName, middleName, lastName, suffixName}) {
            if (part != null && !part.isEmpty()) {
                if (builder.length() > 0)
                    builder.append(" ");
                builder.append(part);
            }
        }
        return builder.toString();
    }

    public String getMembershipType() {
        return membershipType;
    }

    public void setMembershipType(String membershipType) {
        this.membershipType = membershipType;
    }

    public String getMembershipTypeId() {
        return membershipTypeId;
    }

    public void setMembershipTypeId(String membershipTypeId) {
        this.membershipTypeId = membershipTypeId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public String getStreetName() {
        return streetName;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public String getBarangay() {
        return barangay;
    }

    public void setBarangay(String barangay) {
        this.barangay = barangay;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getNationalityId() {
        return nationalityId;
    }

    public void setNationalityId(String nationalityId) {
        this.nationalityId = nationalityId;
    }

    public String getMaritalStatusId() {
        return maritalStatusId;
    }

    public void setMaritalStatusId(String maritalStatusId) {
        this.maritalStatusId = maritalStatusId;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }

    public String getLicenseNumber() {
        return licenseNumber;
    }

    public void setLicenseNumber(String licenseNumber) {
        this.licenseNumber = licenseNumber;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getCompanyAddress() {
        return companyAddress;
    }

    public void setCompanyAddress(String companyAddress) {
        this.companyAddress = companyAddress;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getSpecialization() {
        return specialization;
    }

    public void setSpecialization(String specialization) {
        this.specialization = specialization;
    }

    public String getCompanyTelNumber() {
        return companyTelNumber;
    }

    public void setCompanyTelNumber(String companyTelNumber) {
        this.companyTelNumber = companyTelNumber;
    }

    public String getCompanyMobileNumber() {
        return companyMobileNumber;
    }

    public void setCompanyMobileNumber(String companyMobileNumber) {
        this.companyMobileNumber = companyMobileNumber;
    }

    public String getCompanyEmail() {
        return companyEmail;
    }

    public void setCompanyEmail(String companyEmail) {
        this.companyEmail = companyEmail;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public String getEcardFee() {
        return ecardFee;
    }

    public void setEcardFee(String ecardFee) {
        this.ecardFee = ecardFee;
    }

    public String getRenewalFee() {
        return renewalFee;
    }

    public void setRenewalFee(String renewalFee) {
        this.renewalFee = renewalFee;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getBsee() {
        return bsee;
    }

    public void setBsee(String bsee) {
        this.bsee = bsee;
    }

    public String getPee() {
        return pee;
    }

    public void setPee(String pee) {
        this.pee = pee;
    }

    public String getRee() {
        return ree;
    }

    public void setRee(String ree) {
        this.ree = ree;
    }

    public String getRme() {
        return rme;
    }

    public void setRme(String rme) {
        this.rme = rme;
    }
}
