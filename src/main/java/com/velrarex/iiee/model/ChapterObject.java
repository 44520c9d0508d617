/*
 * Maps a chapter to its int id and the int id of its region, plus a number and display name kept
 * as Strings. The regionId value is what can be compared against RegionObject.getId() to pair a
 * chapter with its region.
 */
package com.velrarex.iiee.model;

/**
 * A chapter from /api/chapters.
 */
public class ChapterObject {

    private int id;
    private int regionId;
    private String chapterNumber;
    private String chapterName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRegionId() {
        return regionId;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public void setChapterNumber(String chapterNumber) {
        this.chapterNumber = chapterNumber;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }
}
