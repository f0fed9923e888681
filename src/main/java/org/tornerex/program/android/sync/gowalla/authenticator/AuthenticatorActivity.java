/*
 * Runs the sign-in for a new account: a WebView loads the shared OAuth2 client's authentication
 * page and checks each navigation for the callback URL. When the redirect arrives, its code is
 * traded for a token on a background thread. finishLogin then runs back on the UI thread and
 * either shows a connection-failure toast or creates the account, turns on automatic contacts sync
 * and schedules its periodic sync. On success it also hands the account name and type back as the
 * authenticator result, and the activity finishes in both cases.
 */
package org.tornerex.program.android.sync.gowalla.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.tornerex.program.android.sync.gowalla.GlobalConstants;
import org.tornerex.program.android.sync.gowalla.R;
import org.tornerex.program.android.sync.gowalla.sync.SyncIntervalWrapper;

/**
 * Signs the user in on the Gowalla OAuth2 page and creates the account once the code from the
 * redirect has been traded for tokens.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.wswebview);

    WebView webView = findViewById(R.id.web_view);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load every other page itself, including each step of
        // the login form.
        if (!url.startsWith(GlobalConstants.CALLBACK_URL)) {
          return false;
        }
        // A refused login redirects with an error and no code.
        retreiveAccessToken(Uri.parse(url).getQueryParameter("code"));
        return true;
      }
    });
    webView.loadUrl(GowallaAuthenticator.getOAuth2Client().getAuthenticationUrl());
  }

  /**
   * Trades the code for tokens off the main thread, then finishes the login on it.
   */
  void retreiveAccessToken(final String code) {
    new Thread() {
      @Override
      public void run() {
        // A missing code skips the network exchange and yields the same empty token that
        // finishLogin treats as a failed exchange.
        final String token = (code == null) ? "" : GowallaAuthenticator.getOAuth2Client().retreiveAccessToken(code);
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            finishLogin(token);
          }
        });
      }
    }.start();
  }

  void finishLogin(String token) {
    if (token.equals("")) {
      Toast.makeText(this, R.string.error_connection_failure, Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    Account account = new Account(GlobalConstants.ACCOUNT_NAME, GlobalConstants.ACCOUNT_TYPE);
    AccountManager.get(this).addAccountExplicitly(account, null, null);
    ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
    // The interval comes from AuthenticatorPreferences, which falls back to DEFAULT_SYNC_INTERVAL
    // when none has been chosen.
    SyncIntervalWrapper.addPeriodicSync(this, account, AuthenticatorPreferences.getPeriodicSyncInterval());

    Bundle result = new Bundle();
    result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
    result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
    setAccountAuthenticatorResult(result);
    finish();
  }

}
