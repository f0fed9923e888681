package org.tornerex.android.event;

import android.view.View;

/**
 * Handles clicks on views; returns true when the click was handled.
 */
public interface WSViewClickableInterface {

  public boolean onClick(View view);

}
