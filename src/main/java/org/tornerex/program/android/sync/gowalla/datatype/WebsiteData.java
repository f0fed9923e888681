/*
 * Constants for the website item type, using the same data and label keys as the others.
 */
package org.tornerex.program.android.sync.gowalla.datatype;

public interface WebsiteData {
  public static final String CONTENT_ITEM_TYPE = "org.tornerex.program.android.sync.data.website";
  public static final String DATA = "data1";
  public static final String LABEL = "data14";
}
