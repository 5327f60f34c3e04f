/*
 * Holds one tournament's settings and state as plain properties that the database mapping fills
 * through the setters and reads back through the getters; no value is checked or converted here,
 * so callers must parse the numeric strings themselves.
 */
package com.cylatra.abdur.bridgepocket.object;

/**
 * Tournament record read from tournaments/<id>. Properties map to the database keys through the
 * no-argument constructor and the getter/setter pairs. The boolean getters carry the "is" prefix,
 * so isShowMP maps to the key showMP. The id is the node key and is set by the caller.
 *
 * currentRound, maxRound and boardPer are stored as strings; lowestBoard and dropAmount are
 * numbers. Keys absent from a snapshot keep their defaults: null, 0 or false, except the two
 * current-round display flags, which are on until the director turns them off (as the settings
 * screen shows them).
 */
public class Tournament {

    private String id;
    private String name;
    private String date;
    private String level;
    private String category;
    private String from;
    private String status;
    private String lastUpdate;
    private String description;
    private String movement;
    private String scoring;
    /**
     * A board count kept as a string, like currentRound and maxRound below; a caller parsing any
     * of them with Integer.parseInt gets a NumberFormatException for null (an absent key) or for
     * non-digit text.
     */
    private String boardPer;
    private String currentRound;
    private String maxRound;
    /**
     * Stored as numbers, so an absent key reads as 0 rather than null, unlike the three string
     * counts above.
     */
    private long lowestBoard;
    private long dropAmount;
    /**
     * Primitive booleans: an absent key leaves false, and there is no null state to tell an absent
     * key from one set to off.
     */
    private boolean showMP;
    private boolean showRank;
    private boolean miniBridge;
    private boolean activateButler;
    /**
     * The initializer runs inside the no-argument constructor, before the mapping calls any
     * setter, so only a stored false turns this off; a snapshot without the key keeps true.
     */
    private boolean showCurrRoundImpVp = true;
    private boolean showCurrRoundBoards = true;
    private boolean allowPeakLineup;
    private boolean allowEditLineup;
    private boolean allowInputLinkBBO;

    /**
     * Required by the database mapping.
     */
    public Tournament() {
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

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMovement() {
        return movement;
    }

    public void setMovement(String movement) {
        this.movement = movement;
    }

    public String getScoring() {
        return scoring;
    }

    public void setScoring(String scoring) {
        this.scoring = scoring;
    }

    public String getBoardPer() {
        return boardPer;
    }

    public void setBoardPer(String boardPer) {
        this.boardPer = boardPer;
    }

    public String getCurrentRound() {
        return currentRound;
    }

    /**
     * Stores the text as given; comparing it with maxRound means parsing both first, since string
     * order puts "10" before "9".
     */
    public void setCurrentRound(String currentRound) {
        this.currentRound = currentRound;
    }

    public String getMaxRound() {
        return maxRound;
    }

    public void setMaxRound(String maxRound) {
        this.maxRound = maxRound;
    }

    public long getLowestBoard() {
        return lowestBoard;
    }

    public void setLowestBoard(long lowestBoard) {
        this.lowestBoard = lowestBoard;
    }

    /**
     * A long, so a caller using it as a count or index must narrow it to int.
     */
    public long getDropAmount() {
        return dropAmount;
    }

    public void setDropAmount(long dropAmount) {
        this.dropAmount = dropAmount;
    }

    /**
     * The mapping drops the getter's is prefix, so this pairs with setShowMP under one key;
     * renaming the getter or the setter changes the database key this property reads and writes.
     */
    public boolean isShowMP() {
        return showMP;
    }

    public void setShowMP(boolean showMP) {
        this.showMP = showMP;
    }

    public boolean isShowRank() {
        return showRank;
    }

    public void setShowRank(boolean showRank) {
        this.showRank = showRank;
    }

    public boolean isMiniBridge() {
        return miniBridge;
    }

    public void setMiniBridge(boolean miniBridge) {
        this.miniBridge = miniBridge;
    }

    public boolean isActivateButler() {
        return activateButler;
    }

    public void setActivateButler(boolean activateButler) {
        this.activateButler = activateButler;
    }

    public boolean isShowCurrRoundImpVp() {
        return showCurrRoundImpVp;
    }

    /**
     * Saving the tournament after setting false here is what stores the off state; a node without
     * the key would read back as true.
     */
    public void setShowCurrRoundImpVp(boolean showCurrRoundImpVp) {
        this.showCurrRoundImpVp = showCurrRoundImpVp;
    }

    public boolean isShowCurrRoundBoards() {
        return showCurrRoundBoards;
    }

    public void setShowCurrRoundBoards(boolean showCurrRoundBoards) {
        this.showCurrRoundBoards = showCurrRoundBoards;
    }

    public boolean isAllowPeakLineup() {
        return allowPeakLineup;
    }

    public void setAllowPeakLineup(boolean allowPeakLineup) {
        this.allowPeakLineup = allowPeakLineup;
    }

    public boolean isAllowEditLineup() {
        return allowEditLineup;
    }

    public void setAllowEditLineup(boolean allowEditLineup) {
        this.allowEditLineup = allowEditLineup;
    }

    public boolean isAllowInputLinkBBO() {
        return allowInputLinkBBO;
    }

    public void setAllowInputLinkBBO(boolean allowInputLinkBBO) {
        this.allowInputLinkBBO = allowInputLinkBBO;
    }
}
