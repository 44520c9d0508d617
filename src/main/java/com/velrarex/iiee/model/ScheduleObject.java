/*
 * Describes one session by id, title, description, venue and start and end times, and links it to
 * its speakers through a list of SpeakerObject. The times are unparsed Strings, and nothing checks
 * that the end comes after the start.
 */
package com.velrarex.iiee.model;

import java.util.List;

/**
 * A session from the event API, with its speakers.
 */
public class ScheduleObject {

    private String id;
    private String title;
    private String description;
    private String venue;
    private String startDate;
    private String endDate;
    /**
     * Null until setSpeakerObjects is called. The setter keeps the caller's list and the getter
     * hands back that same list, so changes made through either reference show up in both.
     */
    private List<SpeakerObject> speakerObjects;

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVenue() {
        return venue;
    }

    public void setVenue(String venue) {
        this.venue = venue;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public List<SpeakerObject> getSpeakerObjects() {
        return speakerObjects;
    }

    public void setSpeakerObjects(List<SpeakerObject> speakerObjects) {
        this.speakerObjects = speakerObjects;
    }
}
