/*
 * Describes one headline by an id, image URL, link URL, name, description, category and date. Only
 * the id and the two URLs have setters. Name, description, category and date have getters alone,
 * and no code in this class assigns them, so they read as null unless assigned by means outside
 * these methods.
 */
package com.velrarex.iiee.model;

/**
 * A news headline.
 */
public class NewsObject {

    private int id;
    private String imageUrl;
    private String url;
    private String name;
    private String description;
    private String category;
    private String date;

    public void setId(int id) {
        this.id = id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public String getDate() {
        return date;
    }
}
