/*
 * Holds one friend's profile. The JSON constructor fills the user id, names, hometown and photo
 * through toComponent. The other fields start at defaults and are filled through the setters, as
 * GowallaQuery.getFriendsDetails does after a second query per user. Each String setter stores the
 * literal text "null" as a real null.
 */
package org.tornerex.program.android.sync.gowalla;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * GowallaFriend is a data model object for the details you get back from the
 * user's social graph.
 * 
 * You can also fetch additional details via /users/GOWALLA-ID
 * 
 */
public class GowallaFriend {

  // id used for fetching additional details
  long userID = -1;

  // attributes accessible via social graph
  String firstName = null;
  String lastName = null;
  URL photo = null;
  String phoneNumber = null;
  String emailAddress = null;
  String twitter = null;
  String facebook = null;
  String homeCity = null;

  // attributes accessible after additional round of fetches
  String checkin = null;
  /**
   * Milliseconds since the epoch; 0 means never set or that parsing failed.
   */
  long checkinTime = 0; // store check-in time as absolute time, not a string that
                        // we keep parsing
  String shoutout = null;
  String website = null;
  String bio = null;
  /**
   * -1 means the count was never set; getFriendsDetails stores 0 when the server omits a count.
   */
  long stamps = -1;
  long pins = -1;
  long trips = -1;
  long items = -1;

  public GowallaFriend(long userID, String firstName, String lastName,
      URL photo, String homeCity) {
    this.userID = userID;
    this.firstName = firstName;
    this.lastName = lastName;
    this.photo = photo;
    this.homeCity = homeCity;
  }

  /**
   * Fields missing from the JSON keep their defaults, such as userID -1.
   */
  public GowallaFriend(JSONObject friend) {
    toComponent(friend);
  }

  public String getBiography() {
    return bio;
  }

  public String getCheckin() {
    return checkin;
  }

  public long getCheckinTime() {
    return checkinTime;
  }

  public String getEmailAddress() {
    return emailAddress;
  }

  public String getFacebook() {
    return facebook;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getHomeCity() {
    return homeCity;
  }

  public long getItems() {
    return items;
  }

  public String getLastName() {
    return lastName;
  }

  public String getPhoneNumber() {
    return phoneNumber;
  }

  public URL getPhoto() {
    return photo;
  }

  public long getPins() {
    return pins;
  }

  public String getShoutout() {
    return shoutout;
  }

  public long getStamps() {
    return stamps;
  }

  public long getTrips() {
    return trips;
  }

  public String getTwitter() {
    return twitter;
  }

  public long getUserID() {
    return userID;
  }

  public String getWebsite() {
    return website;
  }

  public void setBiography(String bio) {
    // Treats the literal text "null" like a missing value, while an empty string is kept as is;
    // the other String setters follow the same rule.
    this.bio = (bio != null && bio.equals("null")) ? null : bio;
  }

  public void setCheckin(String checkin) {
    this.checkin = (checkin != null && checkin.equals("null")) ? null
        : checkin;
  }

  public void setCheckinTime(long checkinTime) {
    this.checkinTime = checkinTime;
  }

  /**
   * Reads the time as UTC, for example "2010-05-04T12:00:00Z" gives that instant in epoch
   * milliseconds. A null, empty or badly formed input throws inside the try and stores 0.
   */
  public void setCheckinTime(String checkinTime) {
    // format is "yyyy-MM-dd'T'HH:mm:ss'Z'"
    try {
      SimpleDateFormat dateFormatter = new SimpleDateFormat(
          "yyyy-MM-dd'T'HH:mm:ss'Z'");
      // the trailing 'Z' marks the time as UTC
      dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

      // parse needs the whole pattern, including the literal T and Z, or it throws and the catch
      // below stores 0.
      Date date = dateFormatter.parse(checkinTime);
      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      this.checkinTime = cal.getTimeInMillis();

    } catch (Throwable t) {
      this.checkinTime = 0;
    }

  }

  public void setEmailAddress(String emailAddress) {
    this.emailAddress = (emailAddress != null && emailAddress.equals("null")) ? null
        : emailAddress;
  }

  public void setFacebook(String facebook) {
    this.facebook = (facebook != null && facebook.equals("null")) ? null
        : facebook;
  }

  public void setFirstName(String firstName) {
    this.firstName = (firstName != null && firstName.equals("null")) ? null
        : firstName;
  }

  public void setHomeCity(String homeCity) {
    this.homeCity = (homeCity != null && homeCity.equals("null")) ? null
        : homeCity;
  }

  public void setItems(long items) {
    this.items = items;
  }

  public void setLastName(String lastName) {
    this.lastName = (lastName != null && lastName.equals("null")) ? null
        : lastName;
  }

  public void setPhoneNumber(String phoneNumber) {
    this.phoneNumber = (phoneNumber != null && phoneNumber.equals("null")) ? null
        : phoneNumber;
  }

  public void setPhoto(URL photo) {
    this.photo = (photo != null && photo.equals("null")) ? null : photo;
  }

  public void setPins(long pins) {
    this.pins = pins;
  }

  public void setShoutout(String shoutout) {
    this.shoutout = (shoutout != null && shoutout.equals("null")) ? null
        : shoutout;
  }

  public void setStamps(long stamps) {
    this.stamps = stamps;
  }

  public void setTrips(long trips) {
    this.trips = trips;
  }

  public void setTwitter(String twitter) {
    this.twitter = (twitter != null && twitter.equals("null")) ? null : twitter;
  }

  public void setUserID(long userID) {
    this.userID = userID;
  }

  public void setWebsite(String website) {
    this.website = (website != null && website.equals("null")) ? null
        : website;
  }

  public void toComponent(JSONObject friend) {

    // Any exception stops the parse at that point, so fields after the failing step keep their
    // earlier values.
    try {
      // parse it
      // our user id is the part of the url after its first 7 characters, e.g. /users/GOWALLA-ID
      String url = friend.optString("url", "");
      // An empty url leaves userID untouched. For "/users/1234", substring(7) gives "1234". A
      // shorter or non-numeric url sets -1, which getFriendsDetails skips.
      if (!url.equals("")) {
        try {
          userID = Long.parseLong(url.substring(7));
        } catch (Throwable t) {
          userID = -1;
        }
      }

      // universally available fields

      setFirstName(friend.optString("first_name", ""));
      setLastName(friend.optString("last_name", ""));
      setHomeCity(friend.optString("hometown", ""));
      // A missing image_url makes new URL throw, which skips any field set after it, so it comes
      // last.
      setPhoto(new URL(friend.optString("image_url", null)));
    } catch (Throwable t) {
    }

  }

}
