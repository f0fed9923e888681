/*
 * Robolectric tests of the whole sign-in against a GowallaServer started before each test. Each
 * test binds AuthenticatorService and calls addAccount through its binder interface, as the
 * account manager would. It then builds AuthenticatorActivity from the returned intent and feeds
 * it a redirect, which LoginPage produces from the page the activity loaded. Success must create
 * one account with automatic sync, the stored periodic interval and saved tokens; a refused login
 * or an unknown code must create none and show the connection-failure toast.
 */
package org.tornerex.program.android.sync.gowalla.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.webkit.WebView;

import gowalla.GowallaServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.tornerex.android.Settings;
import org.tornerex.program.android.sync.gowalla.GlobalConstants;
import org.tornerex.program.android.sync.gowalla.LoginPage;
import org.tornerex.program.android.sync.gowalla.R;

/**
 * Sign-in from the system's "add account", through the Gowalla stand-in's login page.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

  Application application = RuntimeEnvironment.getApplication();
  /**
   * Set by onResult: first to addAccount's bundle holding the intent, then, after addAccount
   * clears it, to the account result the activity hands back; onError sets it to null.
   */
  Bundle result;

  IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
    @Override
    public void onResult(Bundle bundle) {
      result = bundle;
    }

    @Override
    public void onRequestContinued() {
    }

    @Override
    public void onError(int code, String message) {
      result = null;
    }
  };

  @Before
  public void startServer() throws Exception {
    GowallaServer.start();
  }

  /** The system binds the authenticator service and asks it to add an account. */
  AuthenticatorActivity addAccount() throws Exception {
    // AbstractAccountAuthenticator checks this permission before serving addAccount.
    shadowOf(application).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
    AuthenticatorService service = Robolectric.setupService(AuthenticatorService.class);
    IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
        service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
    // GowallaAuthenticator returns its bundle at once, so onResult has already set result when
    // this call returns.
    authenticator.addAccount(response, GlobalConstants.ACCOUNT_TYPE, null, null, null);
    Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
    result = null;
    return Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
  }

  /** The page's redirect reaches the activity's WebViewClient; the activity then finishes. */
  void redirect(AuthenticatorActivity activity, String url) throws Exception {
    WebView webView = activity.findViewById(R.id.web_view);
    // The client must claim the callback URL by returning true, which starts the code exchange on
    // its own thread.
    assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
    // finishLogin is posted back to the main looper, so the loop idles it every 10 ms until the
    // activity finishes, failing after 20 seconds.
    long deadline = System.currentTimeMillis() + 20000;
    while (!activity.isFinishing()) {
      assertTrue(System.currentTimeMillis() < deadline);
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  String loginPage(AuthenticatorActivity activity) {
    return shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
  }

  Account[] accounts() {
    return AccountManager.get(application).getAccountsByType(GlobalConstants.ACCOUNT_TYPE);
  }

  @Test
  public void signInCreatesTheAccountWithItsSyncOnAndScheduled() throws Exception {
    // A stored choice of 21600 seconds, six hours, must become the new account's periodic sync
    // interval.
    Settings.set(AuthenticatorPreferences.KEY_PERIODIC_SYNC, "21600");
    AuthenticatorActivity activity = addAccount();
    redirect(activity, LoginPage.submit(loginPage(activity), "alice", "wonderland", "allow"));

    Account account = new Account(GlobalConstants.ACCOUNT_NAME, GlobalConstants.ACCOUNT_TYPE);
    assertEquals(1, accounts().length);
    assertEquals(account, accounts()[0]);
    assertEquals(GlobalConstants.ACCOUNT_NAME, result.getString(AccountManager.KEY_ACCOUNT_NAME));
    assertTrue(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
    assertEquals(21600, ContentResolver.getPeriodicSyncs(account, ContactsContract.AUTHORITY).get(0).period);
    assertFalse(Settings.getString("OAuth2AccessToken").equals(""));
    assertFalse(Settings.getString("OAuth2RefreshToken").equals(""));
  }

  @Test
  public void refusedLoginCreatesNoAccount() throws Exception {
    AuthenticatorActivity activity = addAccount();
    // A deny decision must redirect without a code, so the exchange is skipped and the empty token
    // fails the login.
    redirect(activity, LoginPage.submit(loginPage(activity), "alice", "wonderland", "deny"));
    assertEquals(0, accounts().length);
    assertEquals(application.getString(R.string.error_connection_failure), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void failedCodeExchangeCreatesNoAccount() throws Exception {
    AuthenticatorActivity activity = addAccount();
    // A code the server does not know must make the exchange fail without storing any access
    // token.
    redirect(activity, GlobalConstants.CALLBACK_URL + "?code=unknown");
    assertEquals(0, accounts().length);
    assertEquals(application.getString(R.string.error_connection_failure), ShadowToast.getTextOfLatestToast());
    assertEquals("", Settings.getString("OAuth2AccessToken"));
  }

}
