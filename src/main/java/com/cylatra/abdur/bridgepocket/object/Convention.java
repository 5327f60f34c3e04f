package com.cylatra.abdur.bridgepocket.object;

/**
 * Convention read from conventions/<id> (keys name, desc, link). The link is the id of the
 * convention's first group of bids under group_contracts; it is null until the convention is first
 * opened. The id is the node key and is set by the caller.
 */
public class Convention {

    private String id;
    private String name;
    private String desc;
    private String link;

    /**
     * Required by the database mapping.
     */
    public Convention() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
