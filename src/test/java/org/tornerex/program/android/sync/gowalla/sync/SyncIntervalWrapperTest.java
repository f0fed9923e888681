/*
 * Robolectric tests that schedule a one-hour periodic sync through SyncIntervalWrapper, fire the
 * alarm it sets and check whether a sync request reaches the contacts authority. With the account
 * present, one firing must give one sync request; with no account, no sync status may exist for
 * it.
 */
package org.tornerex.program.android.sync.gowalla.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.os.Looper;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.tornerex.program.android.sync.gowalla.GlobalConstants;

/**
 * The alarm-scheduled sync: the repeating alarm's broadcast reaches the manifest's receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncIntervalWrapperTest {

  Application application = RuntimeEnvironment.getApplication();
  Account account = new Account(GlobalConstants.ACCOUNT_NAME, GlobalConstants.ACCOUNT_TYPE);

  void scheduleAndFireAlarm() {
    SyncIntervalWrapper.addPeriodicSync(application, 3600);
    ShadowAlarmManager alarms = shadowOf(application.getSystemService(AlarmManager.class));
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    // The interval is given in seconds and the alarm uses milliseconds: 3600 s is 3,600,000 ms.
    assertEquals(3600 * 1000, alarm.getIntervalMs());
    alarms.fireAlarm(alarm);
    // The fired broadcast is delivered on the main looper, so it must be idled before the checks.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void firedAlarmRequestsASyncOfTheAccount() {
    AccountManager.get(application).addAccountExplicitly(account, null, null);
    scheduleAndFireAlarm();
    assertEquals(1, ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncRequests);
  }

  @Test
  public void firedAlarmRequestsNothingWithoutAnAccount() {
    scheduleAndFireAlarm();
    // A null status means no sync was ever requested for this account and authority.
    assertNull(ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY));
  }

}
