package com.cylatra.abdur.bridgepocket.object;

/**
 * One bid of a convention group, read from group_contracts/<group>/<bid> (keys desc and link).
 * The name is the bid (the node key) and the parent is the id of the group it was read from; both
 * are set by the caller. The link is the id of the group of bids that follow this one.
 *
 * Contracts sort in bidding order: pass, double and redouble first, then the bids by level and
 * within a level by strain (C, D, H, S, NT). Names of any other form come last, in text order.
 */
public class Contract implements Comparable<Contract> {

    private static final String STRAINS = "CDHS";

    private String name;
    private String desc;
    private String link;
    private String parent;

    /**
     * Required by the database mapping.
     */
    public Contract() {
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

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    @Override
    public int compareTo(Contract other) {
        int rank = Integer.compare(rank(name), rank(other.name));
        if (rank != 0) {
            return rank;
        }
        String a = name == null ? "" : name;
        String b = other.name == null ? "" : other.name;
        return a.compareTo(b);
    }

    /**
     * P or PASS is 0, X is 1 and XX is 2. A bid is 3 + 5 * (level - 1) + strain, so 1C is 3 and
     * 7NT is 37. Anything else is 38.
     */
    private static int rank(String bid) {
        if (bid == null) {
            return 38;
        }
        switch (bid) {
            case "P":
            case "PASS":
                return 0;
            case "X":
                return 1;
            case "XX":
                return 2;
        }
        if (bid.length() >= 2 && bid.charAt(0) >= '1' && bid.charAt(0) <= '7') {
            int level = bid.charAt(0) - '1';
            String strain = bid.substring(1);
            int strainRank = strain.equals("NT") ? 4 : (strain.length() == 1 ? STRAINS.indexOf(strain.charAt(0)) : -1);
            if (strainRank >= 0) {
                return 3 + level * 5 + strainRank;
            }
        }
        return 38;
    }
}
