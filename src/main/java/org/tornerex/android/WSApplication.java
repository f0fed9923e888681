package org.tornerex.android;

import android.app.Application;

/**
 * Binds Settings to the application as the app starts.
 */
public class WSApplication extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
    Settings.setApplication(this);
  }

}
