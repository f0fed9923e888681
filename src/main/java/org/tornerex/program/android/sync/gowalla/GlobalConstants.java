package org.tornerex.program.android.sync.gowalla;

/**
 * This class is used to store global constants and configuration information.
 *
 */
public class GlobalConstants {

  /**
   * Account name
   */
  public static final String ACCOUNT_NAME = "Gowalla Account";

  /**
   * Account type id
   */
  public static final String ACCOUNT_TYPE = "org.tornerex.program.android.sync.gowalla";

  /**
   * Auth token types
   */
  public static final String AUTHTOKEN_TYPE = ACCOUNT_TYPE;

  /**
   * Authentication callback URL
   */
  public static final String CALLBACK_URL = "tornerex://callback";

  /**
   * OAuth2 client id and secret of the app. Placeholders: the app's registered ones go here.
   */
  public static final String CLIENT_ID = "gowalla-sync-client-id";
  public static final String CLIENT_SECRET = "gowalla-sync-client-secret";

  /**
   * Gowalla API and sign-in servers. The system property gowalla.server points both at another
   * server, such as the stand-in in stubs/.
   */
  public static final String API_URL = System.getProperty("gowalla.server", "https://api.gowalla.com");
  public static final String WEB_URL = System.getProperty("gowalla.server", "https://gowalla.com");

  /**
   * Default sync interval - every hour.
   */
  public static final long DEFAULT_SYNC_INTERVAL = 60 * 60;

  /**
   * Prefix of the custom data MIME types
   */
  public static final String MIME_TYPE_PREFIX = "org.tornerex.program.android.sync.data.";

}
