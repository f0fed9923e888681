package org.tornerex.program.android.sync.gowalla.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service the system binds to run the sync adapter for the contacts authority.
 */
public class SyncService extends Service {

  SyncAdapter syncAdapter;

  @Override
  public void onCreate() {
    syncAdapter = new SyncAdapter(getApplicationContext(), true);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return syncAdapter.getSyncAdapterBinder();
  }

}
