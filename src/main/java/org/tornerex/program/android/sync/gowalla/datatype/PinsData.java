/*
 * Constants for the pins item type: its type identifier plus data and label keys.
 */
package org.tornerex.program.android.sync.gowalla.datatype;

public interface PinsData {
  public static final String CONTENT_ITEM_TYPE = "org.tornerex.program.android.sync.data.pins";
  public static final String DATA = "data1";
  public static final String LABEL = "data14";
}
