/*
 * Constants for the trips item type: its type identifier plus data and label keys.
 */
package org.tornerex.program.android.sync.gowalla.datatype;

public interface TripsData {
  public static final String CONTENT_ITEM_TYPE = "org.tornerex.program.android.sync.data.trips";
  public static final String DATA = "data1";
  public static final String LABEL = "data14";
}
