/*
 * Pairs a region's int id with its display name. That id is the value ChapterObject.getRegionId()
 * is compared against.
 */
package com.velrarex.iiee.model;

/**
 * A region from /api/regions.
 */
public class RegionObject {

    private int id;
    private String regionName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }
}
