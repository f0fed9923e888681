/*
 * Constants for the check-in item type: its identifier, data and label keys, plus venue and
 * timestamp keys.
 */
package org.tornerex.program.android.sync.gowalla.datatype;

public interface CheckInData {
  public static final String CONTENT_ITEM_TYPE = "org.tornerex.program.android.sync.data.checkin";
  public static final String DATA = "data1";
  public static final String LABEL = "data14";
  public static final String VENUE = "data2";
  public static final String TIMESTAMP = "data_sync1";
}
