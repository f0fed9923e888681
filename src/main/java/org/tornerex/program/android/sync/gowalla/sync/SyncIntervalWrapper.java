package org.tornerex.program.android.sync.gowalla.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;

import java.lang.reflect.Method;

/**
 * This is a wrapper class that calls ContentResolver.addPeriodicSync through reflection
 * where it is available, and otherwise schedules syncs with a repeating alarm.
 */
public class SyncIntervalWrapper extends BroadcastReceiver {


  public static void addPeriodicSync(ContentResolver contentResolver, Account account, String authority, Bundle extras, long pollFrequency) {

    if (extras == null) {
      extras = new Bundle();
    }

    Method addPeriodicSyncMethod;

    try {
      Class params[] = new Class[]{Account.class, String.class, Bundle.class, Long.TYPE};
      addPeriodicSyncMethod = ContentResolver.class.getMethod("addPeriodicSync", params);

      try {
        // pollFrequency is boxed to a Long to match the long parameter.
        Object args[] = new Object[]{account, authority, extras, pollFrequency};
        // Any failure of the call is ignored, so no periodic sync may be scheduled.
        addPeriodicSyncMethod.invoke(contentResolver, args);

      } catch (Throwable t) {
        // Failures of the call are ignored
      }

    } catch (NoSuchMethodException nsme) {
      // The method is not available on this platform
    }

  }

  /**
   * Schedules the account's periodic contacts sync: through ContentResolver.addPeriodicSync where
   * the platform has it (API level 8 on), otherwise with the repeating alarm.
   */
  public static void addPeriodicSync(Context context, Account account, long pollFrequency) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
      addPeriodicSync(context.getContentResolver(), account, ContactsContract.AUTHORITY, null, pollFrequency);
    } else {
      addPeriodicSync(context, pollFrequency);
    }
  }

  public static void addPeriodicSync(Context context, long pollFrequency) {

    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    final int SYNC_REQUESTS = 268435456;
    Intent intent = new Intent(context, SyncIntervalWrapper.class);
    // SYNC_REQUESTS is the request code of the broadcast that every alarm sends to this receiver.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, SYNC_REQUESTS, intent, 0);

    // The first alarm fires 5 s from now and then repeats every pollFrequency seconds (3600 gives
    // 3,600,000 ms).
    alarmManager.setRepeating(
      AlarmManager.RTC_WAKEUP,
      System.currentTimeMillis() + 5000,
      pollFrequency * 1000,
      pendingIntent
    );

  }

  public void onReceive(Context context, Intent intent) {

    AccountManager accountManager = AccountManager.get(context);
    Account[] myAccounts = accountManager.getAccountsByType("org.tornerex.program.android.sync.gowalla");

    if (myAccounts != null && myAccounts.length >= 1) {
      // Only the first account of this type is synced; with no account, nothing is requested.
      Account thisAccount = myAccounts[0];

      Bundle settingsBundle = new Bundle();
      ContentResolver.requestSync(thisAccount, ContactsContract.AUTHORITY, settingsBundle);
    }

  }

}
