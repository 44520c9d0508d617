/*
 * Holds the title, venue and date of one schedule entry as plain Strings. Implementing
 * Serializable lets an instance pass through Java serialization, which works because every field
 * is a String.
 */
package com.velrarex.iiee.model;

import java.io.Serializable;

/**
 * One fixed entry of the activity schedule.
 */
public class ActivityScheduleObject implements Serializable {

    private String title;
    private String venue;
    private String date;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVenue() {
        return venue;
    }

    public void setVenue(String venue) {
        this.venue = venue;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
