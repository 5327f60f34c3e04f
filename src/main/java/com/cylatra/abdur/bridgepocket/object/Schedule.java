package com.cylatra.abdur.bridgepocket.object;

/**
 * Schedule entry read from tournamentSchedule/<tourId>/<key>. The date is "yyyy/MM/dd" and start
 * and end are "HH:mm". The id is the node key and is set by the caller.
 */
public class Schedule {

    private String id;
    private String date;
    private String start;
    private String end;
    private String title;
    /**
     * Empty, not null, when the entry has no description.
     */
    private String description = "";

    /**
     * Required by the database mapping.
     */
    public Schedule() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description;
    }
}
