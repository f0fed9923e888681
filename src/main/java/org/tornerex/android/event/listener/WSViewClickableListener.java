/*
 * Adapts a WSViewClickableInterface to View.OnClickListener, so that each click on the view is
 * forwarded to the wrapped handler with the clicked view.
 */
package org.tornerex.android.event.listener;

import android.view.View;

import org.tornerex.android.event.WSViewClickableInterface;

/**
 * Passes a view's clicks on to a WSViewClickableInterface.
 */
public class WSViewClickableListener implements View.OnClickListener {

  WSViewClickableInterface clickable;

  /**
   * The handler is set once here and used for every later click.
   */
  public WSViewClickableListener(WSViewClickableInterface clickable) {
    this.clickable = clickable;
  }

  @Override
  public void onClick(View view) {
    clickable.onClick(view);
  }

}
