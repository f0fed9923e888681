package org.tornerex.program.android.sync.gowalla.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import org.tornerex.android.Settings;
import org.tornerex.program.android.sync.gowalla.GlobalConstants;
import org.tornerex.program.android.sync.gowalla.R;
import org.tornerex.program.android.sync.gowalla.sync.SyncIntervalWrapper;

/**
 * Shows the general settings. Choosing a periodic sync interval reschedules the account's sync.
 */
public class AuthenticatorPreferences extends PreferenceActivity implements
    SharedPreferences.OnSharedPreferenceChangeListener {

  public static final String KEY_PERIODIC_SYNC = "periodic_sync";

  /**
   * The chosen interval in seconds, DEFAULT_SYNC_INTERVAL until one is chosen.
   */
  public static long getPeriodicSyncInterval() {
    String interval = Settings.getString(KEY_PERIODIC_SYNC);
    return interval.equals("") ? GlobalConstants.DEFAULT_SYNC_INTERVAL : Long.parseLong(interval);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.settings);
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  protected void onDestroy() {
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    super.onDestroy();
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
    if (!KEY_PERIODIC_SYNC.equals(key)) {
      return;
    }
    Account[] accounts = AccountManager.get(this).getAccountsByType(GlobalConstants.ACCOUNT_TYPE);
    // With no account yet the choice is only kept; the sign-in schedules the new account with it.
    if (accounts.length >= 1) {
      SyncIntervalWrapper.addPeriodicSync(this, accounts[0], getPeriodicSyncInterval());
    }
  }

}
