/*
 * Keeps string settings in the default shared preferences of the application given to
 * setApplication, which must run before getString or set, as WSApplication.onCreate does; an unset
 * key reads as "" and each set commits its write before returning.
 */
package org.tornerex.android;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Application-wide settings, kept in the application's default shared preferences. An unset key
 * reads as "".
 */
public class Settings {

  static Application application;

  public static void setApplication(Application application) {
    Settings.application = application;
  }

  public static boolean hasApplication() {
    return application != null;
  }

  public static String getString(String key) {
    return getPreferences().getString(key, "");
  }

  public static void set(String key, String value) {
    getPreferences().edit().putString(key, value).commit();
  }

  static SharedPreferences getPreferences() {
    return PreferenceManager.getDefaultSharedPreferences(application);
  }

}
