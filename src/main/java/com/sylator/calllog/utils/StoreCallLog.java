/*
 * Plain holder of one call's values, filled through its setters and read by DBHandlerCallLog.add,
 * which copies each getter into its own column.
 */
package com.sylator.calllog.utils;

/** One row of the call log. */
public class StoreCallLog {
    /**
     * All six values are strings, datetime and duration included, and any may be null; add stores
     * a null as SQL NULL.
     */
    private String name;
    private String number;
    private String imageUri;
    private String datetime;
    private String duration;
    private String callType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getImageUri() {
        return imageUri;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }
}
