/*
 * Records one card or renewal order for a member: transaction number, chosen delivery option and
 * rate, renewal and e-card fees, mailing address, status, remarks, who printed and released it,
 * and timestamps. Everything except the int id is a String, and no total is computed here, so any
 * sum of delivery rate and fees is left to callers after parsing.
 */
package com.velrarex.iiee.model;

/**
 * An e-card or renewal request from /api/ecard-request.
 */
public class EcardRequestObject {

    private int id;
    private String memberNumber;
    private String transactionNumber;
    private String deliveryOption;
    /**
     * Rate and fee fields are independent Strings, and nothing here checks that they are numeric
     * or that deliveryRate matches the rate of a DeliveryOptionsObject.
     */
    private String deliveryRate;
    private String renewalFee;
    private String ecardFee;
    private String description;
    private String mailingAddress;
    /**
     * Unlike ChangeChapterObject, status here is a single String with no separate numeric code.
     */
    private String status;
    private String remarks;
    private String printedBy;
    private String releasedBy;
    private String dateCreated;
    private String dateUpdated;

    public void setId(int id) {
        this.id = id;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public String getTransactionNumber() {
        return transactionNumber;
    }

    public void setTransactionNumber(String transactionNumber) {
        this.transactionNumber = transactionNumber;
    }

    public String getDeliveryOption() {
        return deliveryOption;
    }

    public void setDeliveryOption(String deliveryOption) {
        this.deliveryOption = deliveryOption;
    }

    public String getDeliveryRate() {
        return deliveryRate;
    }

    public void setDeliveryRate(String deliveryRate) {
        this.deliveryRate = deliveryRate;
    }

    public String getRenewalFee() {
        return renewalFee;
    }

    public void setRenewalFee(String renewalFee) {
        this.renewalFee = renewalFee;
    }

    public String getEcardFee() {
        return ecardFee;
    }

    public void setEcardFee(String ecardFee) {
        this.ecardFee = ecardFee;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMailingAddress() {
        return mailingAddress;
    }

    public void setMailingAddress(String mailingAddress) {
        this.mailingAddress = mailingAddress;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setPrintedBy(String printedBy) {
        this.printedBy = printedBy;
    }

    public void setReleasedBy(String releasedBy) {
        this.releasedBy = releasedBy;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setDateUpdated(String dateUpdated) {
        this.dateUpdated = dateUpdated;
    }
}
