package com.cylatra.abdur.bridgepocket.object;

/**
 * Table QR code record read from tableQR/<id> (keys id, tourId, tableNum). tourId and tableNum are
 * null while the code is not linked to a table.
 */
public class TableQR {

    private String id;
    private String tourId;
    private String tableNum;

    /**
     * Required by the database mapping.
     */
    public TableQR() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTourId() {
        return tourId;
    }

    public void setTourId(String tourId) {
        this.tourId = tourId;
    }

    public String getTableNum() {
        return tableNum;
    }

    public void setTableNum(String tableNum) {
        this.tableNum = tableNum;
    }
}
