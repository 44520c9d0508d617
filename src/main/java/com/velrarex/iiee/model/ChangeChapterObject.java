/*
 * Carries one request to move from a source chapter and region to a target chapter and region,
 * with its reason, remarks, numeric and text status, validator and timestamps, all held as plain
 * values set through setters. The chapter and region ids are Strings here, unlike the int ids of
 * ChapterObject, so matching one against the other needs a conversion first.
 */
package com.velrarex.iiee.model;

/**
 * A change-chapter request from /api/change-chapter-request.
 */
public class ChangeChapterObject {

    /**
     * Stays 0 until setId is called, because int fields default to zero.
     */
    private int id;
    private String fromChapterId;
    private String fromChapterName;
    private String fromRegionId;
    private String toChapterId;
    private String toChapterName;
    private String toRegionId;
    private String reason;
    private String remarks;
    /**
     * The numeric status and the statusType text are separate fields, and setting one never
     * updates the other, so code that changes a request's status has to set both to keep them in
     * step.
     */
    private int status;
    private String statusType;
    private String validatedBy;
    /**
     * Dates stay as unparsed Strings, so ordering, comparing or formatting them is left to the
     * caller.
     */
    private String dateValidated;
    private String dateCreated;
    private String dateUpdated;

    public void setId(int id) {
        this.id = id;
    }

    public void setFromChapterId(String fromChapterId) {
        this.fromChapterId = fromChapterId;
    }

    public String getFromChapterName() {
        return fromChapterName;
    }

    public void setFromChapterName(String fromChapterName) {
        this.fromChapterName = fromChapterName;
    }

    public void setFromRegionId(String fromRegionId) {
        this.fromRegionId = fromRegionId;
    }

    public void setToChapterId(String toChapterId) {
        this.toChapterId = toChapterId;
    }

    public String getToChapterName() {
        return toChapterName;
    }

    public void setToChapterName(String toChapterName) {
        this.toChapterName = toChapterName;
    }

    public void setToRegionId(String toRegionId) {
        this.toRegionId = toRegionId;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStatusType() {
        return statusType;
    }

    public void setStatusType(String statusType) {
        this.statusType = statusType;
    }

    public String getValidatedBy() {
        return validatedBy;
    }

    public void setValidatedBy(String validatedBy) {
        this.validatedBy = validatedBy;
    }

    public String getDateValidated() {
        return dateValidated;
    }

    public void setDateValidated(String dateValidated) {
        this.dateValidated = dateValidated;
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
