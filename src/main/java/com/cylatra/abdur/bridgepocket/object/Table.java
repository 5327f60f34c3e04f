/*
 * Holds one table's state as plain text fields plus a list of remaining boards, with a getter and
 * setter for each field and no other logic. Every field starts null and stays null until its
 * setter runs, and no setter checks or converts its value, so numbers such as the round or board
 * go in and come out as strings.
 */
package com.cylatra.abdur.bridgepocket.object;

import java.util.List;

public class Table {

    private String tableNum;
    private String round;
    /**
     * US and TB, and nextUS and nextTB below, are separate fields with no link in this class;
     * setting one never changes its next counterpart.
     */
    private String US;
    private String TB;
    private String set;
    private String board;
    private String nextUS;
    private String nextTB;
    private String deviceId;
    private String tableQR;
    private String status;
    /**
     * Null until set; the setter keeps the caller's list object itself, so later changes made
     * through either reference show on both sides.
     */
    private List<String> boardRemainingList;

    public String getTableNum() {
        return tableNum;
    }

    public void setTableNum(String tableNum) {
        this.tableNum = tableNum;
    }

    public String getRound() {
        return round;
    }

    public void setRound(String round) {
        this.round = round;
    }

    public String getUS() {
        return US;
    }

    public void setUS(String US) {
        this.US = US;
    }

    public String getTB() {
        return TB;
    }

    public void setTB(String TB) {
        this.TB = TB;
    }

    public String getSet() {
        return set;
    }

    public void setSet(String set) {
        this.set = set;
    }

    public String getBoard() {
        return board;
    }

    public void setBoard(String board) {
        this.board = board;
    }

    public String getNextUS() {
        return nextUS;
    }

    public void setNextUS(String nextUS) {
        this.nextUS = nextUS;
    }

    public String getNextTB() {
        return nextTB;
    }

    public void setNextTB(String nextTB) {
        this.nextTB = nextTB;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getTableQR() {
        return tableQR;
    }

    public void setTableQR(String tableQR) {
        this.tableQR = tableQR;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<String> getBoardRemainingList() {
        return boardRemainingList;
    }

    public void setBoardRemainingList(List<String> boardRemainingList) {
        this.boardRemainingList = boardRemainingList;
    }
}
