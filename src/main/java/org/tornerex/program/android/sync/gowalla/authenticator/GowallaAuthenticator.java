package org.tornerex.program.android.sync.gowalla.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.tornerex.program.android.sync.gowalla.GlobalConstants;
import org.tornerex.program.android.sync.gowalla.security.GowallaOAuth2Client;

/**
 * The account authenticator for Gowalla accounts. It holds the app's one OAuth2 client, whose
 * tokens are kept in Settings, and signs the API requests with it.
 */
public class GowallaAuthenticator extends AbstractAccountAuthenticator {

  static GowallaOAuth2Client oAuth2Client;

  Context context;

  public GowallaAuthenticator(Context context) {
    super(context);
    this.context = context;
  }

  public static synchronized GowallaOAuth2Client getOAuth2Client() {
    if (oAuth2Client == null) {
      oAuth2Client = new GowallaOAuth2Client(GlobalConstants.CLIENT_ID, GlobalConstants.CLIENT_SECRET, GlobalConstants.CALLBACK_URL);
    }
    return oAuth2Client;
  }

  /**
   * True when an access token is held. The tokens are read again from Settings, where the sign-in
   * and every refresh store them.
   */
  public static boolean credentialsKnown() {
    getOAuth2Client().loadFromSettings();
    return !getOAuth2Client().getAccessToken().equals("");
  }

  public static String refreshAccessToken() {
    return getOAuth2Client().refreshAccessToken();
  }

  public static String signRequest(String url) {
    return getOAuth2Client().signRequest(url);
  }

  @Override
  public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
    // The sign-in runs in AuthenticatorActivity, which hands the new account back to the response.
    Intent intent = new Intent(context, AuthenticatorActivity.class);
    intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
    Bundle bundle = new Bundle();
    bundle.putParcelable(AccountManager.KEY_INTENT, intent);
    return bundle;
  }

  @Override
  public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
    return null;
  }

  @Override
  public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
    return null;
  }

  @Override
  public String getAuthTokenLabel(String authTokenType) {
    return null;
  }

  @Override
  public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
    return null;
  }

  @Override
  public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
    return null;
  }

}
