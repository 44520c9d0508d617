/*
 * Holds a speaker's id, name parts, image URL, company and profession, and builds a display name
 * from the first and last name when asked.
 */
package com.velrarex.iiee.model;

/**
 * A speaker from the event API.
 */
public class SpeakerObject {

    private String id;
    private String firstName;
    private String lastName;
    private String imageUrl;
    private String companyName;
    private String profession;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Joins the first and last name with one space, skipping any part that is null or empty, so
     * the space appears only between two present parts. "First" and "Last" give "First Last",
     * "First" and null give "First", and two nulls give "". A part made only of spaces is not
     * skipped and is appended unchanged.
     */
    public String getFullname() {
        StringBuilder builder = new StringBuilder();
        for (String part : new String[]{firstName, lastName}) {
            if (part != null && !part.isEmpty()) {
                if (builder.length() > 0)
                    builder.append(" ");
                builder.append(part);
            }
        }
        return builder.toString();
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getProfession() {
        return profession;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }
}
