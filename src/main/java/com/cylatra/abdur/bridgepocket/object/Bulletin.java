package com.cylatra.abdur.bridgepocket.object;

/**
 * Bulletin read from tournamentBulletin/<tourId>/<key> (keys title, date as "yyyy/MM/dd", url).
 * The id is the node key and is set by the caller.
 */
public class Bulletin {

    private String id;
    private String title;
    private String date;
    private String url;

    /**
     * Required by the database mapping.
     */
    public Bulletin() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
