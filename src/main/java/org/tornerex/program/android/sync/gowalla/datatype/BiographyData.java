/*
 * Constants for the biography item type: its type identifier plus data and label keys.
 */
package org.tornerex.program.android.sync.gowalla.datatype;

public interface BiographyData {
  public static final String CONTENT_ITEM_TYPE = "org.tornerex.program.android.sync.data.biography";
  public static final String DATA = "data1";
  public static final String LABEL = "data14";
}
