/*
 * Constants for the items item type: its type identifier plus data and label keys.
 */
package org.tornerex.program.android.sync.gowalla.datatype;

public interface ItemsData {
  public static final String CONTENT_ITEM_TYPE = "org.tornerex.program.android.sync.data.items";
  public static final String DATA = "data1";
  public static final String LABEL = "data14";
}
