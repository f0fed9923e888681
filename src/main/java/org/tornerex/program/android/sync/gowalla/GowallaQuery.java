package org.tornerex.program.android.sync.gowalla;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.tornerex.program.android.sync.gowalla.authenticator.GowallaAuthenticator;

/**
 * Static helpers that issue signed GET requests against the Gowalla API and parse JSON replies.
 */
public class GowallaQuery {

  /**
   * 
   * Perform a signed query against the server
   * 
   * @param queryUrl the url to query
   * @return the JSON response, or null if the query failed
   */
  public static JSONObject queryServer(String queryUrl) {
    return queryServer(queryUrl, false);
  }

  /**
   * When refreshingToken is true, the token is refreshed first and a 401 is not retried again, so
   * recursion is at most one level deep.
   */
  public static JSONObject queryServer(String queryUrl, boolean refreshingToken) {

    JSONObject root = null;

    try {

      if (refreshingToken) {
        GowallaAuthenticator.refreshAccessToken();
      }

      // Checked after any refresh, so the refresh can supply the credentials.
      if (!GowallaAuthenticator.credentialsKnown()) {
        // no point polling for data if we don't have any valid credentials to
        // use
        return null;
      }

      // sign request
      String signedUrl = GowallaAuthenticator.signRequest(queryUrl);

      // fetch
      HttpGet get = new HttpGet(signedUrl);
      get.setHeader("Accept", "application/json");
      get.setHeader("Content-Type", "application/json");

      DefaultHttpClient httpClient = new DefaultHttpClient();
      HttpResponse response = httpClient.execute(get);

      int status = response.getStatusLine().getStatusCode();
      // Only 200 yields a result. A body that is not a JSON object throws and the method returns
      // null.
      if (status == 200) {
        String data = EntityUtils.toString(response.getEntity());
        root = new JSONObject(data);
      } else if (status == 401) {

        // token fails. if it is our first go around with these credentials,
        // refresh the token since it may have expired. otherwise exit as
        // something is truly wrong.
        if (!refreshingToken) {
          return queryServer(queryUrl, true);
        } else {
          return null;
        }
      } else {
        return null;
      }

    } catch (Throwable e) {
    }

    return root;
  }

  /**
   * Never returns null. It returns an empty array when there are no credentials or on any failure,
   * and a failure part way discards every friend.
   */
  public static GowallaFriend[] getFriends() {

    GowallaFriend[] friends = null;

    try {

      if (!GowallaAuthenticator.credentialsKnown()) {
        // no point polling for data if we don't have any valid credentials to
        // use
        return new GowallaFriend[] {};
      }

      // Must fetch friend URL from /users/me
      JSONObject user = queryServer(GlobalConstants.API_URL + "/users/me");
      // A failed query returns null here, and the exception is caught below, giving an empty
      // array.
      String friendUrl = user.optString("friends_url", "");

      if (friendUrl == null || friendUrl.equals("")) {
        return new GowallaFriend[] {};
      }

      // With friends URL
      JSONObject wrapper = queryServer(GlobalConstants.API_URL + friendUrl);
      JSONArray root = wrapper.getJSONArray("users");

      int num = root.length();
      friends = new GowallaFriend[num];
      for (int i = 0; i < num; i++) {
        JSONObject currentUser = root.getJSONObject(i);
        friends[i] = new GowallaFriend(currentUser);
      }

      GowallaQuery.getFriendsDetails(friends);

    } catch (Throwable e) {

      friends = new GowallaFriend[] {};
    }

    return friends;
  }

  /**
   * Makes one request per friend with a known id. A failure stops the remaining friends, but
   * details already set stay.
   */
  public static void getFriendsDetails(GowallaFriend[] friends) {

    try {

      // get attributes not in social graph
      int num = friends.length;
      for (int i = 0; i < num; i++) {
        GowallaFriend friend = friends[i];
        long gowallaID = friends[i].getUserID();

        if (gowallaID != -1) {
          JSONObject details = queryServer(GlobalConstants.API_URL + "/users/"
              + gowallaID);
          friend.setTwitter(details.optString("twitter_username", ""));

          // looks like https://www.facebook.com/profile.php?id=FACEBOOK_ID
          String facebookUrl = details.optString("facebook_url", "");
          if (!facebookUrl.equals("")) {
            int index = facebookUrl.indexOf("id=");
            // Takes everything after "id=", e.g. "profile.php?id=123" gives "123". A match at
            // position 0 is ignored.
            if (index > 0) {
              String facebook = facebookUrl.substring(index + 3);
              friend.setFacebook(facebook);
            }
          }
          // Missing counts become 0, so fetched friends differ from unfetched ones at -1.
          friend.setStamps(details.optLong("stamps_count", 0));
          friend.setPins(details.optLong("pins_count", 0));
          friend.setTrips(details.optLong("trips_count", 0));
          friend.setItems(details.optLong("items_count", 0));
          friend.setPhoneNumber(details.optString("phone_number", ""));
          friend.setEmailAddress(details.optString("email", ""));
          friend.setWebsite(details.optString("website", ""));
          friend.setBiography(details.optString("bio", ""));

          try {
            JSONArray checkins = details.getJSONArray("last_checkins");
            // Only the first entry is used. A missing "spot" throws after time and shoutout are
            // already set, and those values stay.
            if (checkins.length() >= 1) {
              JSONObject checkinWrapper = checkins.getJSONObject(0);
              friend.setCheckinTime(checkinWrapper.optString("created_at", ""));
              friend.setShoutout(checkinWrapper.optString("message", ""));
              JSONObject checkin = checkinWrapper.getJSONObject("spot");
              friend.setCheckin(checkin.optString("name", ""));
            }
          } catch (JSONException e) {
            // suppress this as data just doesn't exist
          }
        }
      }

    } catch (Throwable e) {
    }

  }

}
