/*
 * Builds the service's OAuth 2 URLs and trades an authorization code or a refresh token for an
 * access token. getAuthenticationUrl gives the page that issues a code. retreiveAccessToken then
 * builds the matching token URL, posts it, parses the JSON reply and stores the tokens through the
 * base class setters. Later refreshes reuse the stored refresh token, and signRequest appends the
 * stored access token to request URLs.
 */
package org.tornerex.program.android.sync.gowalla.security;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.tornerex.program.android.sync.gowalla.GlobalConstants;

public class GowallaOAuth2Client extends OAuth2Client {

  public GowallaOAuth2Client(String consumerKey,String consumerSecret,String callbackUrl) {
    super(consumerKey,consumerSecret,callbackUrl);
  }

  /**
   * Also records the code through setCode, which persists it. Only the callback URL is
   * URL-encoded; the key, secret and code are appended as they are.
   */
  public String getAccessTokenUrl(String code) {
    setCode(code);
    String encodedCallbackUrl=URLEncoder.encode(callbackUrl);
    return GlobalConstants.API_URL+"/api/oauth/token?client_id="+consumerKey+"&client_secret="+consumerSecret+"&grant_type=authorization_code&redirect_uri="+encodedCallbackUrl+"&code="+code;
  }

  /**
   * Reads the refreshToken field directly, so it must be loaded or set first; an empty token
   * yields an empty refresh_token parameter.
   */
  public String getRefreshTokenUrl() {
    return GlobalConstants.API_URL+"/api/oauth/token?client_id="+consumerKey+"&client_secret="+consumerSecret+"&grant_type=refresh_token&refresh_token="+refreshToken;
  }

  /**
   * Points at WEB_URL rather than API_URL, unlike the two token URLs.
   */
  public String getAuthenticationUrl() {
    String encodedCallbackUrl=URLEncoder.encode(callbackUrl);
    return GlobalConstants.WEB_URL+"/api/oauth/new?client_id="+consumerKey+"&response_type=code&redirect_uri="+encodedCallbackUrl+"&display=touch";
  }

  /**
   * Passing null makes retreiveAccessToken choose the refresh URL.
   */
  public String refreshAccessToken() {
    return retreiveAccessToken(null);
  }

  /**
   * A null code selects the refresh grant. Returns the access token, or "" when the request or
   * parsing fails. Only a received access token is stored, with its refresh token; a failed call
   * keeps the stored tokens.
   */
  public String retreiveAccessToken(String code) {
    String tokenURL;

    if (code == null) {
      tokenURL=getRefreshTokenUrl();
    }//end if
    else {
      tokenURL=getAccessTokenUrl(code);
    }//end else   

    // A new connection manager and client are built on every call, with http on port 80 and https
    // on 443.
    SchemeRegistry schemeRegistry = new SchemeRegistry();
    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
    HttpParams params = new BasicHttpParams();
    ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
    DefaultHttpClient client = new DefaultHttpClient(cm, params);

    HttpPost post = new HttpPost(tokenURL);

    HttpResponse response = null;
    // Network and protocol errors are swallowed, leaving response null so the method returns "".
    try {
      response=client.execute(post);
    }//end try
    catch (ClientProtocolException cpe) {
    }// end catch
    catch (IOException ioe) {
    }//end catch

    String token="";
    String refreshToken="";
    // Any status other than 200 yields "". If access_token parses but refresh_token is absent,
    // getString throws after token is set, so the access token is kept and an empty refresh token
    // is stored.
    if (response!=null && response.getStatusLine().getStatusCode()==200) {
      try {
        String responseMessage=EntityUtils.toString(response.getEntity());

        JSONObject accessTokenObject=new JSONObject(responseMessage);
        token=accessTokenObject.getString("access_token");
        refreshToken=accessTokenObject.getString("refresh_token");

      }//end try
      catch (ParseException pe) {
      }//end catch
      catch (IOException | JSONException x) {
      }//end catch
    }//end if
    else {
      token="";
    }//end else

    if (!token.equals("")) {
      setAccessToken(token);
      setRefreshToken(refreshToken);
    }//end if
    return token;
  }//end retreiveAccessToken

  public String signRequest(String url) {

    // A '?' after the first character means a query already exists, so the token is joined with
    // '&': "/spots?lat=1" becomes "/spots?lat=1&oauth_token=T", while "/spots" gets
    // "?oauth_token=T". The token is not URL-encoded.
    if (url.indexOf('?') > 0) {
      url+="&oauth_token="+getAccessToken();
    }//end if
    else {
      url+="?oauth_token="+getAccessToken();
    }//end else

    return url;
  }//end signRequest

}
