/*
 * Bean of four string fields (table, nextTable, opponent and board) with a no-argument constructor
 * and getter/setter pairs for reflective mapping.
 */
package com.cylatra.abdur.bridgepocket.object;

public class PairTable {
    private String table;
    private String nextTable;
    private String opponent;
    private String board;

    /**
     * All fields start null; being strings, numbers held in them compare as text unless parsed, so
     * "10" sorts before "9".
     */
    public PairTable() {
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getNextTable() {
        return nextTable;
    }

    public void setNextTable(String nextTable) {
        this.nextTable = nextTable;
    }

    public String getOpponent() {
        return opponent;
    }

    public void setOpponent(String opponent) {
        this.opponent = opponent;
    }

    public String getBoard() {
        return board;
    }

    public void setBoard(String board) {
        this.board = board;
    }
}
