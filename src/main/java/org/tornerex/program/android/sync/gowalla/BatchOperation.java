/*
 * Collects contact-provider operations in a list and applies them together in one applyBatch call
 * to the contacts authority. After each execute the list is emptied, so the same object can be
 * filled and run again.
 */
package org.tornerex.program.android.sync.gowalla;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;

import java.util.ArrayList;

public class BatchOperation {

  ContentResolver contentResolver;
  ArrayList<ContentProviderOperation> contentOperations;

  public BatchOperation(Context context, ContentResolver contentResolver) {
    this.contentResolver = contentResolver;
    this.contentOperations = new ArrayList<ContentProviderOperation>();
  }

  public void add(ContentProviderOperation cpo) {
    contentOperations.add(cpo);
  }

  public void execute() {

    // no point executing if there aren't any operations
    if (contentOperations.size() != 0) {
      try {
        // Any error is swallowed, and the list is still cleared below, so a batch that fails is
        // dropped rather than kept for a later execute.
        contentResolver.applyBatch("com.android.contacts",
            contentOperations);
      } catch (Throwable t) {
        // still want to go no matter what the error
      }
      contentOperations.clear();
    }
  }

  public void clear() {
    contentOperations.clear();
  }

  public int size() {
    return contentOperations.size();
  }

}
