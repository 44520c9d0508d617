/*
 * Pairs an attached file's display name with its URL under a String id, and no check ties the name
 * to what the URL points at.
 */
package com.velrarex.iiee.model;

/**
 * A file attached to a news article.
 */
public class NewsFileObject {

    private String id;
    private String fileName;
    private String fileUrl;

    public void setId(String id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
}
