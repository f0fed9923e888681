package org.tornerex.program.android.sync.gowalla.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service the system binds to reach the Gowalla account authenticator.
 */
public class AuthenticatorService extends Service {

  GowallaAuthenticator authenticator;

  @Override
  public void onCreate() {
    authenticator = new GowallaAuthenticator(this);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return authenticator.getIBinder();
  }

}
