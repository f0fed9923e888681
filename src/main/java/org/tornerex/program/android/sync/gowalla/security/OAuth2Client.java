/*
 * Holds OAuth 2 client credentials and tokens, and leaves URL building and token retrieval to
 * subclasses. The code, access token and refresh token are mirrored into Settings whenever an
 * application is available, and loadFromSettings reads them back. The key, secret and callback URL
 * stay in memory only.
 */
package org.tornerex.program.android.sync.gowalla.security;

import org.tornerex.android.Settings;

public abstract class OAuth2Client {

  /**
   * Fields are package-private, so subclasses in this package read them directly when building
   * URLs.
   */
  String consumerKey="";

  String consumerSecret="";

  /**
   * The constructor always overwrites this default.
   */
  String callbackUrl="tornerex://callback";
  String code="";
  String accessToken="";
  String refreshToken="";

  public OAuth2Client(String consumerKey,String consumerSecret,String callbackUrl) {
    this.consumerKey=consumerKey;
    this.consumerSecret=consumerSecret;
    this.callbackUrl=callbackUrl;
  }

  public abstract String getAccessTokenUrl(String code);

  public abstract String getAuthenticationUrl();

  public abstract String getRefreshTokenUrl();

  public String getAccessToken() {
    return accessToken;
  }

  public String getRefreshToken() {
    return refreshToken;
  }

  public String getCallbackUrl() {
    return callbackUrl;
  }

  public String getCode() {
    return code;
  }

  public String getConsumerKey() {
    return consumerKey;
  }

  public String getConsumerSecret() {
    return consumerSecret;
  }

  /**
   * Without an application, the current in-memory values stay as they are.
   */
  public void loadFromSettings() {
    if (Settings.hasApplication()) {
      code=Settings.getString("OAuth2Code");
      accessToken=Settings.getString("OAuth2AccessToken");
      refreshToken=Settings.getString("OAuth2RefreshToken");
    }//end if

  }

  /**
   * The field is updated even when Settings is unavailable, so the value then lasts only for this
   * object.
   */
  public void setAccessToken(String accessToken) {
    this.accessToken=accessToken;
    if (Settings.hasApplication()) {
      Settings.set("OAuth2AccessToken",accessToken);
    }//end if


  }

  public void setRefreshToken(String refreshToken) {
    this.refreshToken=refreshToken;
    if (Settings.hasApplication()) {
      Settings.set("OAuth2RefreshToken",refreshToken);
    }//end if


  }

  public void setCallbackUrl(String callbackUrl) {
    this.callbackUrl=callbackUrl;
  }

  public void setCode(String code) {
    this.code=code;
    if (Settings.hasApplication()) {
      Settings.set("OAuth2Code",code);
    }//end if

  }

  public void setConsumerKey(String consumerKey) {
    this.consumerKey=consumerKey;
  }

  public void setConsumerSecret(String consumerSecret) {
    this.consumerSecret=consumerSecret;
  }

  public abstract String retreiveAccessToken(String code);

}
