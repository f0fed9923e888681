package org.tornerex.program.android.sync.gowalla;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;

import org.tornerex.program.android.sync.gowalla.array.ArrayResizer;

/**************************************************************************************************
 * Helper class for storing data in the platform content providers.
 **************************************************************************************************/
public class ContactOperations {

  int backReference;
  BatchOperation batchOperation;
  /**
   * One buffer is reused for every operation this object builds. Its contents last only until the
   * next clear.
   */
  ContentValues content;
  Context context;
  boolean newContact;
  boolean yield;
  ContentProviderOperation.Builder operationBuilder;
  long rawContactId = 0;

  /**
   * Construct a new contact or group.
   */
  public ContactOperations(Context context, BatchOperation batchOperation) {
    this.context = context;
    this.batchOperation = batchOperation;
    content = new ContentValues();
    // Starts true, so the first operation queued through this flag is a yield point. Every method
    // that uses the flag sets it false afterwards, so later operations from this object are not
    // yield points.
    yield = true;
  }

  /**
   * Construct a new contact.
   */
  public ContactOperations(Context context, int userId, String accountName, BatchOperation batchOperation) {
    this(context, batchOperation);
    // Read the batch size before adding the raw contact insert, so backReference is that insert's
    // index in the batch. Data rows queued later take RAW_CONTACT_ID from its result. Reading it
    // after the add would point one operation too far.
    backReference = batchOperation.size();
    newContact = true;

    // Add an operation to create a new raw contact entry
    content.put(RawContacts.SOURCE_ID, userId);
    content.put(RawContacts.ACCOUNT_TYPE, "org.tornerex.program.android.sync.gowalla");
    content.put(RawContacts.ACCOUNT_NAME, accountName);
    // Passes true directly, so the raw contact insert is a yield point. The yield field stays true
    // for the next operation.
    operationBuilder = addInsertOperation(RawContacts.CONTENT_URI, true).withValues(content);
    batchOperation.add(operationBuilder.build());

  }

  /**
   * Construct a new group.
   * @param addingGroup Another check to ensure my constructors don't overlap
   */
  public ContactOperations(Context context, int groupId, String accountName, BatchOperation batchOperation, boolean addingGroup) {
    this(context, batchOperation);
    // Queues no operation; backReference is the batch size at creation.
    backReference = batchOperation.size();
    newContact = true;
  }

  /**
   * Construct a contact update.
   */
  public ContactOperations(Context context, long rawContactId, BatchOperation batchOperation) {
    this(context, batchOperation);
    // For an existing contact, data rows are tied to rawContactId directly, with no back
    // reference.
    newContact = false;
    this.rawContactId = rawContactId;

  }

  public ContactOperations addBiography(String value) {
    content.clear();
    if (value != null && !value.equals("")) {
      content.put(Data.DATA1, value);
      // DATA14 holds the label shown with this custom row, and the mime type string names the kind
      // of row.
      content.put(Data.DATA14, context.getString(R.string.label_biography));
      content.put(Data.MIMETYPE, "org.tornerex.program.android.sync.data.biography");
      addInsertOperation();
    }
    return this;
  }

  /**
   * Add a check-in to the attached contact.
   */
  public ContactOperations addCheckin(String value, long timestamp) {
    content.clear();
    if (value != null && !value.equals("")) {
      content.put(Data.MIMETYPE, "org.tornerex.program.android.sync.data.checkin");
      content.put(Data.DATA14, context.getString(R.string.label_checkin));
      content.put(Data.DATA2, value);

      // Store the timestamp of the check-in
      content.put(ContactsContract.Data.SYNC1, timestamp);

      // Prepare the value that will be shown to the user
      String displayValue = "";

      if (value != null && !value.equals("")) {
        displayValue = displayValue + value;
      }

      // Append the time of the check-in
      if (timestamp > 0) {
        // A timestamp of 0 or less leaves the display text as the bare value.
        Calendar checkinTime = Calendar.getInstance();
        checkinTime.setTimeInMillis(timestamp);
        if (!displayValue.equals("")) {
          // For example, "Park" at 15:07 gives "Park at 3:07" followed by the am/pm, weekday, day,
          // month and year parts from formatTimestamp.
          displayValue = displayValue + " at " + formatTimestamp(checkinTime);
        }
      }
      if (!displayValue.equals("")) {
        content.put(Data.DATA1, displayValue);
      }
    }
    if (content.size() > 0) {
      addInsertOperation();
    }
    return this;
  }

  /**
   * Delete this contact or group.
   */
  public void addDeleteOperation(Uri deleteUri) {
    operationBuilder = addDeleteOperation(deleteUri, yield);
    yield = false;
    batchOperation.add(operationBuilder.build());
  }

  /**
   * Add an email to the attached contact. Currently all types are "Other".
   */
  public ContactOperations addEmail(String value) {
    content.clear();
    if (value != null && !value.equals("")) {
      content.put(Data.DATA1, value);
      content.put(Data.DATA2, Email.TYPE_OTHER);
      content.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
      addInsertOperation();
    }
    return this;
  }

  /**
   * Add a Facebook user ID to the attached contact.
   */
  public ContactOperations addFacebook(String value) {
    content.clear();
    if (value != null && !value.equals("")) {
      content.put(Data.DATA1, value);
      // Stored as an IM row with a custom protocol; DATA6 holds the protocol name shown in place
      // of a built-in one.
      content.put(Data.DATA2, Im.TYPE_HOME);
      content.put(Data.DATA5, Im.PROTOCOL_CUSTOM);
      content.put(Data.DATA6, "Facebook");
      content.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
      addInsertOperation();
    }
    return this;
  }

  /**
   * Add a group to the attached account.
   */
  public ContactOperations addGroup(String title, String notes) {
    content.clear();
    if ((title != null && !title.equals("")) && (notes != null && !notes.equals(""))) {
      content.put(ContactsContract.Groups.ACCOUNT_TYPE, "org.tornerex.program.android.sync.gowalla");
      content.put(ContactsContract.Groups.ACCOUNT_NAME, "Gowalla Account");
      content.put(ContactsContract.Groups.TITLE, title);
      content.put(ContactsContract.Groups.NOTES, notes);
      content.put(ContactsContract.Groups.GROUP_VISIBLE, "1");
      content.put(ContactsContract.Groups.SHOULD_SYNC, "1");
    }
    // content is filled only when both title and notes are non-empty; otherwise nothing is queued
    // or executed.
    if (content.size() > 0) {
      operationBuilder = addInsertOperation(addCallerIsSyncAdapterParameter(ContactsContract.Groups.CONTENT_URI), yield);
      operationBuilder.withValues(content);
      yield = false;
      batchOperation.add(operationBuilder.build());
      // The batch runs as soon as the group insert is queued. This insert and every operation
      // queued before it are applied now, not with the rest of the sync.
      batchOperation.execute();
    }
    return this;
  }

  /**
   * Add a group to the attached contact.
   */
  public ContactOperations addGroupMembership(long groupId) {
    content.clear();
    // -1 means no group; any other id becomes the membership row's DATA1.
    if (groupId != -1) {
      content.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
      content.put(Data.DATA1, groupId);
    }
    if (content.size() > 0) {
      addInsertOperation();
    }
    return this;
  }

  /**
   * Add a home city to the attached contact.
   */
  public ContactOperations addHomeCity(String value) {
    content.clear();
    if (value != null && !value.equals("")) {
      content.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
      content.put(Data.DATA1, value);
      content.put(Data.DATA2, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM);
      content.put(Data.DATA3, context.getString(R.string.label_homecity));
      // Splits at the first comma, so "Austin, Texas, USA" gives city "Austin" and country "Texas,
      // USA". Only the country is trimmed. With no comma, or a leading one, only the full text is
      // stored.
      int commaPosition = value.indexOf(',');
      if (commaPosition > 0) {
        String city = value.substring(0, commaPosition);
        content.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, city);
        String country = value.substring(commaPosition + 1).trim();
        content.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, country);
      }
    }
    if (content.size() > 0) {
      addInsertOperation();
    }
    return this;
  }

  public void addInsertOperation() {
    // content must already hold this row's values; the raw contact id is added on top of what the
    // caller put there.
    if (!newContact) {
      content.put(Data.RAW_CONTACT_ID, rawContactId);
    }
    operationBuilder = addInsertOperation(addCallerIsSyncAdapterParameter(Data.CONTENT_URI), yield);
    operationBuilder.withValues(content);
    // A new contact has no id yet, so its raw contact id comes from the result of the insert at
    // index backReference. Existing contacts get rawContactId put into content instead.
    if (newContact) {
      operationBuilder.withValueBackReference(Data.RAW_CONTACT_ID, backReference);
    }
    yield = false;
    batchOperation.add(operationBuilder.build());
  }

  /**
   * Add a number of items ever checked-in to the attached contact.
   */
  public ContactOperations addItems(long itemCount) {
    content.clear();
    // -1 means no count; every other value, including other negatives, is inserted.
    if (itemCount != -1) {
      content.put(Data.DATA1, itemCount);
      content.put(Data.DATA14, context.getString(R.string.label_items));
      content.put(Data.MIMETYPE, "org.tornerex.program.android.sync.data.items");
      addInsertOperation();
    }
    return this;
  }

  /**
   * Add a name to the attached contact.
   */
  public ContactOperations addName(String firstName, String lastName) {
    content.clear();
    if (firstName != null && !firstName.equals("")) {
      content.put(Data.DATA2, firstName);
      content.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
    }
    if (lastName != null && !lastName.equals("")) {
      content.put(Data.DATA3, lastName);
      content.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
    }
    // A row is inserted when either name part is present; both parts share one StructuredName row.
    if (content.size() > 0) {
      addInsertOperation();
    }
    return this;
  }

  /**
   * Add a phone number to the attached contact.
   */
  public ContactOperations addPhone(String value) {
    content.clear();
    if (value != null && !value.equals("")) {
      content.put(Data.DATA1, value);
      content.put(Data.DATA2, Phone.TYPE_CUSTOM);
      content.put(Data.DATA3, context.getString(R.string.label_phone));
      content.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
      addInsertOperation();
    }
    return this;
  }

  /**
   * Add a profile photo to the attached contact.
   */
  public ContactOperations addPhoto(URL value) {
    content.clear();
    if (value != null && !value.toString().equals("")) {
      // A failed or empty download queues nothing, so no photo row is added.
      byte[] photo = downloadPhoto(value);
      if (photo != null && photo.length > 0) {
        // SYNC1 records when the photo was stored, as milliseconds since the epoch held in a
        // string.
        String photoUpdated = "" + Calendar.getInstance().getTimeInMillis();
        content.put(Data.DATA15, photo);
        content.put(ContactsContract.Data.SYNC1, photoUpdated);
        content.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        addInsertOperation();
      }
    }
    return this;
  }

  /**
   * Add a number of pins ever checked-in to the attached contact.
   */
  public ContactOperations addPins(long pinCount) {
    content.clear();
    // Same rule as addItems: only -1 is skipped.
    if (pinCount != -1) {
      content.put(Data.DATA1, pinCount);
      content.put(Data.DATA14, context.getString(R.string.label_pins));
      content.put(Data.MIMETYPE, "org.tornerex.program.android.sync.data.pins");
      addInsertOperation();
    }
    return this;
  }

  /**
   * Add a number of stamps ever checked-in to the attached contact.
   */
  public ContactOperations addStamps(long stampCount) {
    content.clear();
    if (stampCount != -1) {
      content.put(Data.DATA1, stampCount);
      content.put(Data.DATA14, context.getString(R.string.label_stamps));
      content.put(Data.MIMETYPE, "org.tornerex.program.android.sync.data.stamps");
      addInsertOperation();
    }
    return this;
  }

  /**
   * Add a status update to the attached contact.
   */
  public ContactOperations addStatus(String shoutout, String checkin) {
    content.clear();
    String displayValue = buildShoutoutMessage(shoutout, checkin);

    content.put(Data.DATA1, displayValue);
    content.put(Data.DATA14, context.getString(R.string.label_status));
    content.put(Data.MIMETYPE, "org.tornerex.program.android.sync.data.status");

    // Add the insert operation now
    addInsertOperation();

    return this;
  }

  /**
   * Add a status update with icon to the attached contact.
   */
  public ContactOperations addStatusIcon(String shoutout, String checkin, long dataId) {
    content.clear();

    String displayValue = buildShoutoutMessage(shoutout, checkin);

    if (dataId != -1) {
      // Status updates attach to an existing data row by DATA_ID, so dataId must name a stored
      // row; -1 queues nothing. This path skips addInsertOperation, so no raw contact id or back
      // reference is added.
      content.put(ContactsContract.StatusUpdates.DATA_ID, dataId);
      content.put(ContactsContract.StatusUpdates.STATUS, displayValue);
      content.put(ContactsContract.StatusUpdates.STATUS_RES_PACKAGE, "org.tornerex.program.android.sync.gowalla");
      content.put(ContactsContract.StatusUpdates.STATUS_LABEL, context.getString(R.string.status_label));
      // The icon resource is resolved in the package named by STATUS_RES_PACKAGE.
      content.put(ContactsContract.StatusUpdates.STATUS_ICON, R.drawable.small_icon);
      content.put(ContactsContract.StatusUpdates.STATUS_TIMESTAMP, System.currentTimeMillis());
    }
    if (content.size() > 0) {
      operationBuilder = addInsertOperation(addCallerIsSyncAdapterParameter(ContactsContract.StatusUpdates.CONTENT_URI), yield);
      operationBuilder.withValues(content);
      yield = false;
      batchOperation.add(operationBuilder.build());
    }
    return this;
  }

  /**
   * Add a number of trips ever checked-in to the attached contact.
   */
  public ContactOperations addTrips(long tripCount) {
    content.clear();
    if (tripCount != -1) {
      content.put(Data.DATA1, tripCount);
      content.put(Data.DATA14, context.getString(R.string.label_trips));
      content.put(Data.MIMETYPE, "org.tornerex.program.android.sync.data.trips");
      addInsertOperation();
    }
    return this;
  }

  /**
   * Add a Twitter Name to the attached contact.
   */
  public ContactOperations addTwitter(String value) {
    content.clear();
    if (value != null && !value.equals("")) {
      content.put(Data.DATA1, value);
      content.put(Data.DATA2, Im.TYPE_HOME);
      content.put(Data.DATA5, Im.PROTOCOL_CUSTOM);
      content.put(Data.DATA6, "Twitter");
      content.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
      addInsertOperation();
    }
    return this;
  }

  public void addUpdateOperation(Uri updateUri) {
    // Sends whatever content holds, so callers fill it just before calling.
    operationBuilder = addUpdateOperation(updateUri, yield).withValues(content);
    yield = false;
    batchOperation.add(operationBuilder.build());
  }

  /**
   * Add a Gowalla userId to the attached contact.
   */
  public ContactOperations addUserId(long value) {
    content.clear();
    // Negative ids are skipped; 0 is stored.
    if (value >= 0) {
      content.put(Data.DATA1, value);
      content.put(Data.DATA14, context.getString(R.string.label_userId));
      content.put(Data.MIMETYPE, "org.tornerex.program.android.sync.data.userId");
      addInsertOperation();
    }
    return this;
  }

  /**
   * Add a website to the attached contact.
   */
  public ContactOperations addWebsite(String value) {
    content.clear();
    if (value != null && !value.equals("")) {
      content.put(Data.DATA1, value);
      content.put(Data.DATA14, context.getString(R.string.label_website));
      content.put(Data.MIMETYPE, "org.tornerex.program.android.sync.data.website");
      addInsertOperation();
    }
    return this;
  }

  public String buildShoutoutMessage(String shoutout, String checkin) {
    // Build the text shown as the contact's status
    String displayValue;
    // There are four cases. Both given gives "'Hi' " + the at text + " Park". A shoutout alone is
    // shown bare. A check-in alone gives the checked-in text plus the place. Neither gives the
    // no-shoutout text.
    if (shoutout != null && !shoutout.equals("")) {
      if (checkin != null && !checkin.equals("")) {
        displayValue = "'" + shoutout + "' " + context.getString(R.string.at) + " " + checkin;
      }
      else {
        displayValue = shoutout;
      }
    }
    else {
      if (checkin != null && !checkin.equals("")) {
        displayValue = context.getString(R.string.checked_in_at) + " " + checkin;
      }
      else {
        displayValue = context.getString(R.string.no_shoutout_message);
      }
    }
    return displayValue;
  }

  public ContactOperations convertHomeCityToCustom(String value, Uri uri) {
    content.clear();
    content.put(Data.DATA1, value);
    content.put(Data.DATA2, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM);
    content.put(Data.DATA3, context.getString(R.string.label_homecity));
    // value must not be null, since indexOf is called on it. This rewrites an existing row as a
    // custom-type postal address with the home city label, using the same comma split as
    // addHomeCity.
    int commaPosition = value.indexOf(',');
    if (commaPosition > 0) {
      String city = value.substring(0, commaPosition);
      content.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, city);
      String country = value.substring(commaPosition + 1).trim();
      content.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, country);
    }
    addUpdateOperation(uri);
    return this;
  }

  public ContactOperations convertPhoneToCustom(String value, Uri uri) {
    content.clear();
    content.put(Data.DATA1, value);
    content.put(Data.DATA2, Phone.TYPE_CUSTOM);
    content.put(Data.DATA3, context.getString(R.string.label_phone));
    addUpdateOperation(uri);
    return this;
  }

  public ContactOperations deletePhoto(Uri uri) {
    addDeleteOperation(uri);
    return this;
  }

  public byte[] downloadPhoto(URL photoURL) {
    byte[] photo = null;

    if (photoURL != null && !photoURL.toString().equals("")) {
      byte downloadedData[] = new byte[1000];
      int size = 0;
      boolean success = false;
      try {

        InputStream photoStream = photoURL.openStream();

        // Reads at most 1000 bytes at offset size. read returns -1 at end of stream, which ends
        // the loop.
        int sizeDownloaded = photoStream.read(downloadedData, size, 1000); // returns -1 on no available data
        while (sizeDownloaded > 0) {
          size += sizeDownloaded;
          // Keeps room for another 1000-byte read past the bytes received so far. For example,
          // after reads of 1000 and 400 bytes, size is 1400 and the buffer 2400.
          downloadedData = ArrayResizer.resize(downloadedData, size + 1000);
          sizeDownloaded = photoStream.read(downloadedData, size, 1000); // returns -1 on no available data
        }
        photoStream.close();
        // Trims to exactly the bytes received, so the result holds no unused tail.
        downloadedData = ArrayResizer.resize(downloadedData, size); // trim the array

        // convert it to a bitmap
        Bitmap bm = BitmapFactory.decodeByteArray(downloadedData, 0, size);

        if (bm == null) {
          success = false;
        }
        else {
          int bmWidth = bm.getWidth();
          int bmHeight = bm.getHeight();
          int maxSize = 150;

          // Either side over 150 pixels forces the image to exactly 150 by 150, without keeping
          // the aspect ratio, so 300x200 becomes 150x150. Smaller images keep their downloaded
          // bytes and format.
          if (bmWidth > maxSize || bmHeight > maxSize) {
            bmWidth = maxSize;
            bmHeight = maxSize;
            bm = Bitmap.createScaledBitmap(bm, bmWidth, bmHeight, true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Re-encoded as JPEG at quality 75 only when scaled.
            bm.compress(Bitmap.CompressFormat.JPEG, 75, baos);
            downloadedData = baos.toByteArray();

          }

          success = true;

        }

      }
      catch (Throwable f) {
        // Any failure, whether network, decoding or memory, gives null, and callers then queue
        // nothing.
        success = false;
      }
      if (success) {
        photo = downloadedData;
      }
    }

    return photo;
  }

  /**
   * Build and return a string containing a human readable version of a given Calendar. 
   * @param timestamp Calendar containing a timestamp (such as from a Gowalla check-in)
   * @return String containing the recognizable version of the timestamp
   */
  public String formatTimestamp(Calendar timestamp) {
    // Calendar.HOUR is the 12-hour hour, 0 to 11, so 15:07 starts as "3:"; a 12-hour clock shows
    // its 0 (noon and midnight) as 12.
    int hour = timestamp.get(Calendar.HOUR);
    String messageText = "" + (hour == 0 ? 12 : hour) + ":";
    int minute = timestamp.get(Calendar.MINUTE);
    // Pads minutes to two digits, so 7 gives "07".
    if (minute < 10) {
      messageText = messageText + "0";
    }
    messageText = messageText + minute;

    if (timestamp.get(Calendar.HOUR_OF_DAY) >= 12) {
      messageText = messageText + context.getString(R.string.time_pm) + " ";
    }
    else {
      messageText = messageText + context.getString(R.string.time_am) + " ";
    }

    int day = timestamp.get(Calendar.DAY_OF_WEEK);
    if (day == Calendar.MONDAY) {
      messageText = messageText + context.getString(R.string.day_monday) + " ";
    }
    else if (day == Calendar.TUESDAY) {
      messageText = messageText + context.getString(R.string.day_tuesday) + " ";
    }
    else if (day == Calendar.WEDNESDAY) {
      messageText = messageText + context.getString(R.string.day_wednesday) + " ";
    }
    else if (day == Calendar.THURSDAY) {
      messageText = messageText + context.getString(R.string.day_thursday) + " ";
    }
    else if (day == Calendar.FRIDAY) {
      messageText = messageText + context.getString(R.string.day_friday) + " ";
    }
    else if (day == Calendar.SATURDAY) {
      messageText = messageText + context.getString(R.string.day_saturday) + " ";
    }
    else if (day == Calendar.SUNDAY) {
      messageText = messageText + context.getString(R.string.day_sunday) + " ";
    }

    day = timestamp.get(Calendar.DAY_OF_MONTH);
    messageText = messageText + day;
    // Only 1, 21 and 31 take "st", 2 and 22 take "nd", and 3 and 23 take "rd". Days 11, 12 and 13
    // fall through to "th".
    if (day == 1 || day == 21 || day == 31) {
      messageText = messageText + context.getString(R.string.day_suffix_st) + " ";
    }
    else if (day == 2 || day == 22) {
      messageText = messageText + context.getString(R.string.day_suffix_nd) + " ";
    }
    else if (day == 3 || day == 23) {
      messageText = messageText + context.getString(R.string.day_suffix_rd) + " ";
    }
    else {
      messageText = messageText + context.getString(R.string.day_suffix_th) + " ";
    }

    int month = timestamp.get(Calendar.MONTH);
    if (month == Calendar.JANUARY) {
      messageText = messageText + context.getString(R.string.month_january) + " ";
    }
    else if (month == Calendar.FEBRUARY) {
      messageText = messageText + context.getString(R.string.month_february) + " ";
    }
    else if (month == Calendar.MARCH) {
      messageText = messageText + context.getString(R.string.month_march) + " ";
    }
    else if (month == Calendar.APRIL) {
      messageText = messageText + context.getString(R.string.month_april) + " ";
    }
    else if (month == Calendar.MAY) {
      messageText = messageText + context.getString(R.string.month_may) + " ";
    }
    else if (month == Calendar.JUNE) {
      messageText = messageText + context.getString(R.string.month_june) + " ";
    }
    else if (month == Calendar.JULY) {
      messageText = messageText + context.getString(R.string.month_july) + " ";
    }
    else if (month == Calendar.AUGUST) {
      messageText = messageText + context.getString(R.string.month_august) + " ";
    }
    else if (month == Calendar.SEPTEMBER) {
      messageText = messageText + context.getString(R.string.month_september) + " ";
    }
    else if (month == Calendar.OCTOBER) {
      messageText = messageText + context.getString(R.string.month_october) + " ";
    }
    else if (month == Calendar.NOVEMBER) {
      messageText = messageText + context.getString(R.string.month_november) + " ";
    }
    else if (month == Calendar.DECEMBER) {
      messageText = messageText + context.getString(R.string.month_december) + " ";
    }

    messageText = messageText + timestamp.get(Calendar.YEAR);

    return messageText;
  }

  /**
   * Update a biography of the attached contact.
   */
  public ContactOperations updateBiography(String newValue, String oldValue, Uri uri) {
    if (newValue != null && oldValue != null && !newValue.equals(oldValue)) {
      content.clear();
      content.put(Data.DATA1, newValue);
      addUpdateOperation(uri);
    }
    return this;
  }

  /**
   * Update a check-in to the attached contact.
   * The new value may be the same as the old value if the timestamp just needs updating
   */
  public ContactOperations updateCheckin(String newValue, String oldValue, long newTimestamp, long oldTimestamp, Uri uri) {
    content.clear();

    // Prepare the value that will be shown to the user
    String displayValue = "";

    // The check-in text is written when there was none before or it changed. A null newValue with
    // a non-null oldValue leaves the row alone.
    if (oldValue == null || newValue != null && !newValue.equals(oldValue)) {
      content.put(Data.DATA2, newValue);
      displayValue = displayValue + newValue;
    }
    // Time and display text are rebuilt when a check-in is known and either the time or the text
    // changed. If only the time changed, newValue supplies the text again, e.g. "Park" + " at " +
    // the new formatted time. If neither changed, content stays empty and nothing is queued.
    if (newValue != null && (newTimestamp != oldTimestamp || !displayValue.equals(""))) {
      content.put(ContactsContract.Data.SYNC1, newTimestamp);

      Calendar checkinTime = Calendar.getInstance();
      checkinTime.setTimeInMillis(newTimestamp);

      if (displayValue.equals("")) {
        content.put(Data.DATA2, newValue);
        displayValue = displayValue + newValue;
      }
      displayValue = displayValue + " at " + formatTimestamp(checkinTime);
    }
    if (!displayValue.equals("")) {
      content.put(Data.DATA1, displayValue);
    }

    if (content.size() > 0) { // do nothing if only empty values were set
      addUpdateOperation(uri);
    }
    return this;
  }

  /**
   * Update an email of the attached contact.
   */
  public ContactOperations updateEmail(String newValue, String oldValue, Uri uri) {
    if (newValue != null && oldValue != null && !newValue.equals(oldValue)) {
      content.clear();
      content.put(Data.DATA1, newValue);
      addUpdateOperation(uri);
    }
    return this;
  }

  /**
   * Update a Facebook userId of the attached contact.
   */
  public ContactOperations updateFacebook(String newValue, String oldValue, Uri uri) {
    if (newValue != null && oldValue != null && !newValue.equals(oldValue)) {
      content.clear();
      content.put(Data.DATA1, newValue);
      addUpdateOperation(uri);
    }
    return this;
  }

  /**
   * Update a home city to the attached contact.
   */
  public ContactOperations updateHomeCity(String newValue, String oldValue, Uri uri) {
    content.clear();
    // Only the text and the city and country change; the type and label set at insert stay as they
    // are. A null old value never writes.
    if (newValue != null && oldValue != null && !newValue.equals(oldValue)) {
      content.put(Data.DATA1, newValue);
      int commaPosition = newValue.indexOf(',');
      if (commaPosition > 0) {
        String city = newValue.substring(0, commaPosition);
        content.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, city);
        String country = newValue.substring(commaPosition + 1).trim();
        content.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, country);
      }
    }
    if (content.size() > 0) { // do nothing if only empty values were set
      addUpdateOperation(uri);
    }
    return this;
  }

  /**
   * Update a number of items ever checked-in to the attached contact.
   */
  public ContactOperations updateItems(long newCount, long oldCount, Uri uri) {
    // Negative counts are never written
    if (newCount >= 0 && oldCount >= 0 && newCount != oldCount) {
      content.clear();
      content.put(Data.DATA1, newCount);
      addUpdateOperation(uri);
    }
    return this;
  }

  /**
   * Update a new name to the attached contact.
   */
  public ContactOperations updateName(String newFirstName, String oldFirstName, String newLastName, String oldLastName, Uri uri) {
    content.clear();
    // Each name part is written only when both its old and new values are non-null and differ, so
    // a part missing before cannot be added here. If neither part changes, nothing is queued.
    if (newFirstName != null && oldFirstName != null && !newFirstName.equals(oldFirstName)) {
      content.put(Data.DATA2, newFirstName);
    }
    if (newLastName != null && oldLastName != null && !newLastName.equals(oldLastName)) {
      content.put(Data.DATA3, newLastName);
    }
    if (content.size() > 0) { // do nothing if only empty values were set
      addUpdateOperation(uri);
    }
    return this;
  }

  /**
   * Update a phone number of the attached contact.
   */
  public ContactOperations updatePhone(String newValue, String oldValue, Uri uri) {
    if (newValue != null && oldValue != null && !newValue.equals(oldValue)) {
      content.clear();
      content.put(Data.DATA1, newValue);
      addUpdateOperation(uri);
    }
    return this;
  }

  /**
   * Update a profile photo of the attached contact.
   */
  public ContactOperations updatePhoto(URL newValue, Uri uri) {
    if (newValue != null && !newValue.toString().equals("")) {
      content.clear();
      byte[] photo = downloadPhoto(newValue);
      // A failed download leaves the stored photo as it is.
      if (photo != null && photo.length > 0) {
        content.put(Data.DATA15, photo);
        addUpdateOperation(uri);
      }
    }
    return this;
  }

  /**
   * Update a number of pins ever checked-in to the attached contact.
   */
  public ContactOperations updatePins(long newCount, long oldCount, Uri uri) {
    // Negative counts are never written
    if (newCount >= 0 && oldCount >= 0 && newCount != oldCount) {
      content.clear();
      content.put(Data.DATA1, newCount);
      addUpdateOperation(uri);
    }
    return this;
  }

  /**
   * Update a number of stamps ever checked-in to the attached contact.
   */
  public ContactOperations updateStamps(long newCount, long oldCount, Uri uri) {
    // Negative counts are never written
    if (newCount >= 0 && oldCount >= 0 && newCount != oldCount) {
      content.clear();
      content.put(Data.DATA1, newCount);
      addUpdateOperation(uri);
    }
    return this;
  }

  /**
   * Update a status (shoutout and check-in location) to the attached contact.
   */
  public ContactOperations updateStatus(String shoutout, String oldShoutout, String checkin, Uri uri) {
    String displayValue = buildShoutoutMessage(shoutout, checkin);

    // Same comparison as updateStatusIcon: oldShoutout must be the previously built display text,
    // and a null oldShoutout always writes.
    if (displayValue == null || oldShoutout == null || (displayValue != null && oldShoutout != null && !displayValue.equals(oldShoutout))) {
      content.clear();
      content.put(Data.DATA1, displayValue);
      addUpdateOperation(uri);
    }

    return this;
  }

  /**
   * Add a new status update with icon to the attached contact if the status has changed.
   */
  public ContactOperations updateStatusIcon(String shoutout, String oldShoutout, String checkin, long dataId) {
    String displayValue = buildShoutoutMessage(shoutout, checkin);

    if (displayValue == null || oldShoutout == null || (displayValue != null && oldShoutout != null && !displayValue.equals(oldShoutout))) {
      // oldShoutout is compared with the built display text, not the raw shoutout, so it must be
      // the text stored earlier. A mismatch inserts a new status update rather than editing one.
      return addStatusIcon(shoutout, checkin, dataId);
    }
    else {
      // No change
      return this;
    }
  }

  /**
   * Update a number of trips ever checked-in to the attached contact.
   */
  public ContactOperations updateTrips(long newCount, long oldCount, Uri uri) {
    // Negative counts are never written
    if (newCount >= 0 && oldCount >= 0 && newCount != oldCount) {
      content.clear();
      content.put(Data.DATA1, newCount);
      addUpdateOperation(uri);
    }
    return this;
  }

  /**
   * Update a Twitter userId to the attached contact.
   */
  public ContactOperations updateTwitter(String newValue, String oldValue, Uri uri) {
    if (newValue != null && oldValue != null && !newValue.equals(oldValue)) {
      content.clear();
      content.put(Data.DATA1, newValue);
      addUpdateOperation(uri);
    }
    return this;
  }

  /**
   * Update a Gowalla userId to the attached contact.
   */
  public ContactOperations updateUserId(long newValue, long oldValue, Uri uri) {
    // Both ids must be non-negative and differ before anything is written.
    if (newValue >= 0 && oldValue >= 0 && newValue != oldValue) {
      content.clear();
      content.put(Data.DATA1, newValue);
      addUpdateOperation(uri);
    }
    return this;
  }

  /**
   * Update a website of the attached contact.
   */
  public ContactOperations updateWebsite(String newValue, String oldValue, Uri uri) {
    if (newValue != null && oldValue != null && !newValue.equals(oldValue)) {
      content.clear();
      content.put(Data.DATA1, newValue);
      addUpdateOperation(uri);
    }
    return this;
  }

  public static Uri addCallerIsSyncAdapterParameter(Uri uri) {
    // The flag marks the change as coming from the sync adapter, so the contacts provider does not
    // treat it as a local edit that needs uploading.
    return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
  }

  /**
   * Create a delete operation
   * @param isYieldAllowed True if this should be a yield point
   * @return builder for the delete operation
   */
  public static ContentProviderOperation.Builder addDeleteOperation(Uri uri, boolean isYieldAllowed) {
    // Every static builder adds the sync adapter flag to the given uri.
    return ContentProviderOperation.newDelete(addCallerIsSyncAdapterParameter(uri)).withYieldAllowed(isYieldAllowed);
  }

  /**
   * Create an insert operation
   * @param isYieldAllowed True if this should be a yield point
   * @return builder for the insert operation
   */
  public static ContentProviderOperation.Builder addInsertOperation(Uri uri, boolean isYieldAllowed) {
    return ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(uri)).withYieldAllowed(isYieldAllowed);
  }

  /**
   * Create an update operation
   * @param isYieldAllowed True if this should be a yield point
   * @return builder for the update operation
   */
  public static ContentProviderOperation.Builder addUpdateOperation(Uri uri, boolean isYieldAllowed) {
    return ContentProviderOperation.newUpdate(addCallerIsSyncAdapterParameter(uri)).withYieldAllowed(isYieldAllowed);
  }

  /**
   * Create entry for new contact in contacts db
   */
  public static ContactOperations createNewContact(Context context, int userId, String accountName, BatchOperation batchOperations) {
    return new ContactOperations(context, userId, accountName, batchOperations);
  }

  /**
   * Create entry for new group in groups db
   */
  public static ContactOperations createNewGroup(Context context, int groupId, String accountName, BatchOperation batchOperations) {
    return new ContactOperations(context, groupId, accountName, batchOperations, true);
  }

  /**
   * Create entry for pre-existing contact in contacts db
   */
  public static ContactOperations updateExistingContact(Context context, long contactId, BatchOperation batchOperations) {
    return new ContactOperations(context, contactId, batchOperations);
  }
}
