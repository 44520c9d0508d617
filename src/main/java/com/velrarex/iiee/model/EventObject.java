/*
 * Exposes eight String values for one event through getters only: code, name, date, payment
 * method, an attendance value and three fee amounts. No constructor or setter in this class
 * assigns them, so they read as null unless assigned by means outside these methods.
 */
package com.velrarex.iiee.model;

/**
 * A portal event as shown by PortalEventsAdapter.
 */
public class EventObject {

    private String eventCode;
    private String eventName;
    private String date;
    private String paymentMethod;
    /**
     * isGoing is a String rather than a boolean, so callers compare its text instead of testing
     * it.
     */
    private String isGoing;
    private String conferenceFee;
    private String discount;
    private String membershipFee;

    public String getEventCode() {
        return eventCode;
    }

    public String getEventName() {
        return eventName;
    }

    public String getDate() {
        return date;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public String getIsGoing() {
        return isGoing;
    }

    public String getConferenceFee() {
        return conferenceFee;
    }

    public String getDiscount() {
        return discount;
    }

    public String getMembershipFee() {
        return membershipFee;
    }
}
