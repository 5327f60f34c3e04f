/*
 * Declares an empty public class with no fields or methods.
 */
package com.cylatra.abdur.bridgepocket.adapter;

public class BiddingSheetAdapter {

}
