/*
 * Describes one shipping choice by its shipment label and rate, with creation and update stamps.
 */
package com.velrarex.iiee.model;

/**
 * A delivery option from /api/delivery-options.
 */
public class DeliveryOptionsObject {

    private int id;
    private String shipment;
    /**
     * The rate is held as a String, so it must be parsed before any fee arithmetic, and a null or
     * non-numeric value only fails at that point.
     */
    private String rate;
    private String dateCreated;
    private String dateUpdated;

    public void setId(int id) {
        this.id = id;
    }

    public String getShipment() {
        return shipment;
    }

    public void setShipment(String shipment) {
        this.shipment = shipment;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setDateUpdated(String dateUpdated) {
        this.dateUpdated = dateUpdated;
    }
}
