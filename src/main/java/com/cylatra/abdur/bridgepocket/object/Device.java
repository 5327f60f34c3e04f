/*
 * Holds a device entry (id, device name, tournament key and table number) with a no-argument
 * constructor and getter/setter pairs, and orders entries by numeric table number.
 */
package com.cylatra.abdur.bridgepocket.object;

public class Device implements Comparable<Device> {


    private String id;
    private String deviceName;
    private String tourId;
    private String tableNum;

    public Device() {
        super();
    }

    public Device(String id, String deviceName, String tourId, String tableNum) {
        this.id = id;
        this.deviceName = deviceName;
        this.tourId = tourId;
        this.tableNum = tableNum;
    }

    public String getTourId() {
        return tourId;
    }

    public void setTourId(String tourId) {
        this.tourId = tourId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getTableNum() {
        return tableNum;
    }

    public void setTableNum(String tableNum) {
        this.tableNum = tableNum;
    }

    @Override
    public int compareTo(Device o) {
        // Table numbers compare as integers, so "2" sorts before "10". If either is null, the two
        // count as equal, and non-numeric text makes parseInt throw.
        if (tableNum != null && o.tableNum != null) {
            if (Integer.parseInt(tableNum) < Integer.parseInt(o.tableNum)) {
                return -1;
            } else if (Integer.parseInt(tableNum) > Integer.parseInt(o.tableNum)) {
        return 1;
            }
        }
        return 0;
    }
}
