/*
 * Robolectric tests that start the launcher activity from the package's launch intent and drive
 * the screens its options menu opens. launch finds the launcher through the manifest rather than
 * by name, so the first test also checks that it is SyncInfoActivity. startFromMenu picks a menu
 * item, asserts which activity was started and builds it from that intent. The tests cover the
 * info message and sync-settings button, the about message, and rescheduling an existing account's
 * sync after an interval is picked.
 */
package org.tornerex.program.android.sync.gowalla;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.PeriodicSync;
import android.os.Looper;
import android.preference.ListPreference;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.Menu;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.tornerex.android.WSAboutScreen;
import org.tornerex.program.android.sync.gowalla.authenticator.AuthenticatorPreferences;

/**
 * The launcher screen and the screens its menu opens, each started as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncInfoActivityTest {

  Application application = RuntimeEnvironment.getApplication();

  /** The manifest's launcher activity, started from the package's launch intent. */
  Activity launch() throws Exception {
    Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
    // The component holds only a class name, so the class is loaded by reflection and narrowed to
    // Activity before Robolectric can build it.
    Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    return Robolectric.buildActivity(launcher, intent).setup().get();
  }

  <T extends Activity> T startFromMenu(Activity launcher, int menuId, Class<T> screen) {
    Menu menu = new RoboMenu(launcher);
    launcher.onCreateOptionsMenu(menu);
    // Selecting the item must start an activity; getNextStartedActivity returns that intent, which
    // then builds the screen as Android would.
    launcher.onOptionsItemSelected(menu.findItem(menuId));
    Intent intent = shadowOf(launcher).getNextStartedActivity();
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(screen, intent).setup().get();
  }

  @Test
  public void launcherShowsTheInfoAndOpensTheSyncSettings() throws Exception {
    Activity launcher = launch();
    assertEquals(SyncInfoActivity.class, launcher.getClass());
    assertEquals(application.getString(R.string.label_sync_info_message),
        ((TextView) launcher.findViewById(R.id.message)).getText().toString());

    launcher.findViewById(R.id.button_open_accounts).performClick();
    assertEquals(Settings.ACTION_SYNC_SETTINGS, shadowOf(launcher).getNextStartedActivity().getAction());
  }

  @Test
  public void aboutMenuShowsTheAboutMessage() throws Exception {
    WSAboutScreen about = startFromMenu(launch(), R.id.menu_about, WSAboutScreen.class);
    assertEquals(application.getString(R.string.about_message),
        ((TextView) about.findViewById(R.id.message)).getText().toString());
  }

  @Test
  public void choosingAnIntervalInSettingsReschedulesTheAccountsSync() throws Exception {
    Account account = new Account(GlobalConstants.ACCOUNT_NAME, GlobalConstants.ACCOUNT_TYPE);
    // The account must exist before the setting changes, because the change listener only
    // reschedules an existing account.
    AccountManager.get(application).addAccountExplicitly(account, null, null);
    AuthenticatorPreferences settings = startFromMenu(launch(), R.id.menu_settings, AuthenticatorPreferences.class);

    // The user opens the interval list and picks "Once a day".
    ListPreference interval = (ListPreference) settings.findPreference(AuthenticatorPreferences.KEY_PERIODIC_SYNC);
    // Before any choice the list must show DEFAULT_SYNC_INTERVAL, the same fallback
    // getPeriodicSyncInterval uses.
    assertEquals(String.valueOf(GlobalConstants.DEFAULT_SYNC_INTERVAL), interval.getValue());
    interval.performClick(settings.getPreferenceScreen());
    // Idling the main looper lets the list's dialog appear before it is fetched.
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Item 4 must be the once-a-day entry, which the last check expects to be 86400 seconds, that
    // is 24 * 60 * 60.
    shadowOf(dialog).clickOnItem(4);
    shadowOf(Looper.getMainLooper()).idle();

    List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account, ContactsContract.AUTHORITY);
    // A single entry shows the change left exactly one periodic sync for the contacts authority.
    assertEquals(1, syncs.size());
    assertEquals(86400, syncs.get(0).period);
  }

}
