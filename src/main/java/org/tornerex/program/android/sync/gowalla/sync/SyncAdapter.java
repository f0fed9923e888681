package org.tornerex.program.android.sync.gowalla.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import java.util.Calendar;

import org.tornerex.program.android.sync.gowalla.BatchOperation;
import org.tornerex.program.android.sync.gowalla.ContactOperations;
import org.tornerex.program.android.sync.gowalla.GowallaFriend;
import org.tornerex.program.android.sync.gowalla.GowallaQuery;
import org.tornerex.program.android.sync.gowalla.R;

/***
 * A SyncAdapter implementation which fetches the Gowalla friends and stores them
 * as Contacts when invoked by the {@link ContentResolver}. Inserts and updates are
 * queued in a {@link BatchOperation} and executed in groups.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

  Context context;
  AccountManager accountManager;

  public SyncAdapter(Context context, boolean autoInitialize) {
    super(context, autoInitialize);
    this.context = context;
    this.accountManager = AccountManager.get(context);
  }

  @Override
  public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {

    try {

      // The friends are fetched before anything is written, so a failed fetch leaves the stored
      // contacts untouched.
      GowallaFriend[] friends = GowallaQuery.getFriends();
      
      SyncAdapter.syncContacts(context, account.name, friends);

    } catch (final Throwable e) {
      // Every failure, not only I/O, is counted as an I/O error in the sync stats instead of being
      // thrown.
      syncResult.stats.numIoExceptions++;
    }
  }


  /**
   * Add a new contact to the system contacts provider.
   * @param context the Context we're working in
   * @param accountName the account to assign the contact to
   * @param friend the friend as retrieved from the server
   * @param rawGroupId the group we're contained in
   * @param rawStatusId the ID of the status data row
   * @param batchOperations the batch operation to use in adding this contact
   */
  public static void addContact(Context context, String accountName, GowallaFriend friend, long rawGroupId, long rawStatusId, BatchOperation batchOperations) {
    // All rows are only queued in batchOperations; nothing is stored until the batch is executed.
    ContactOperations contactOperation = ContactOperations.createNewContact(context, -1, accountName, batchOperations);
    contactOperation.addUserId(friend.getUserID());
    contactOperation.addName(friend.getFirstName(), friend.getLastName());
    contactOperation.addPhoto(friend.getPhoto());
    contactOperation.addPhone(friend.getPhoneNumber());
    contactOperation.addEmail(friend.getEmailAddress());
    contactOperation.addTwitter(friend.getTwitter());
    contactOperation.addFacebook(friend.getFacebook());
    contactOperation.addHomeCity(friend.getHomeCity());
    contactOperation.addStatus(friend.getShoutout(), friend.getCheckin());
    contactOperation.addCheckin(friend.getCheckin(), friend.getCheckinTime());
    contactOperation.addWebsite(friend.getWebsite());
    contactOperation.addBiography(friend.getBiography());
    contactOperation.addStamps(friend.getStamps());
    contactOperation.addPins(friend.getPins());
    contactOperation.addTrips(friend.getTrips());
    contactOperation.addItems(friend.getItems());
    contactOperation.addGroupMembership(rawGroupId);
  }


  /**
   * Queues the creation of the contact group used by this app, with its title and notes.
   * @param context the Context we're working in
   * @param accountName the account to assign the group to
   * @param batchOperation the batch operation to add the group to
   */
  public static void addGroup(Context context, String accountName, BatchOperation batchOperation) {
    // This only queues the insert; the batch must be executed before getGroupID can find the
    // group.
    ContactOperations contactOperation = ContactOperations.createNewGroup(context, -1, accountName, batchOperation);
    String groupName = context.getString(R.string.contact_group_title);
    String groupNotes = context.getString(R.string.contact_group_notes);
    contactOperation.addGroup(groupName, groupNotes);
  }


  /*
   * Delete contact from the contacts provider.
   */
  public static void deleteContact(Context context, long rawContactId, BatchOperation batchOperation) {

    Uri uri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId);
    batchOperation.add(ContactOperations.addDeleteOperation(uri, true).build());
  }


  /**
   * Get the ID of the group this app's contacts are put in, or -1 if it doesn't exist.
   *
   *@param resolver a ContentResolver
   */
  public static long getGroupID(ContentResolver resolver) {

    // This query should return your app's group
    Cursor c = resolver.query(
      ContactsContract.Groups.CONTENT_URI,
      new String[]{ContactsContract.Groups._ID},
      ContactsContract.Groups.ACCOUNT_TYPE + "='org.tornerex.program.android.sync.gowalla'" + " AND " +
      ContactsContract.Groups.ACCOUNT_NAME + "='Gowalla Account'",
      null,
      null
    );

    // Stays -1 when the cursor is null or empty. If several groups match, only the first is used.
    long rawGroupID = -1;

    try {
      if (c != null && c.moveToFirst()) {
        // Get the first returned row
        rawGroupID = c.getLong(0);
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }

    return rawGroupID;
  }

  /**
   * Returns 0, not -1, when no raw contact holds this user ID, so callers test against 0. The ID
   * is matched against DATA1 of the userId data row.
   */
  public static long getRawContactID(ContentResolver resolver, long userID) {

    // Find the raw contact that holds this Gowalla user ID, or 0 if there is none
    Cursor c = resolver.query(
      ContactsContract.Data.CONTENT_URI,
      new String[]{ContactsContract.Data.RAW_CONTACT_ID},
      "account_type='org.tornerex.program.android.sync.gowalla'" + " AND " +
      ContactsContract.Data.MIMETYPE + "='org.tornerex.program.android.sync.data.userId'" + " AND " +
      ContactsContract.Data.DATA1 + "=" + userID,
      null,
      null
    );

    long rawContactID = 0;

    try {
      if (c != null && c.moveToFirst()) {
        // Get the first returned row
        rawContactID = c.getLong(0);
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }

    return rawContactID;

  }


  /* 
   * This returns the ID of the StatusUpdate object
   */
  public static long getStatusDataID(ContentResolver resolver, long rawContactId) {

    // Only -1 is short-circuited; any other ID, including 0, is queried.
    if (rawContactId == -1) {
      return -1;
    }

    // Retrieve ALL of the DATA columns (and their IDs etc) for the Contact specified by "rawContactId"
    Uri entityUri = Uri.withAppendedPath(
      ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId),
      ContactsContract.RawContacts.Entity.CONTENT_DIRECTORY
    );

    // Find the row containing the status data, and return the "data_id" of it
    long rawStatusID = -1;
    // Any failure, including the query itself throwing, is reported as -1.
    try {
      Cursor c = resolver.query(
        entityUri,
        new String[]{ContactsContract.RawContacts.Entity.DATA_ID, ContactsContract.RawContacts.Entity.MIMETYPE},
        ContactsContract.RawContacts.Entity.MIMETYPE + "='org.tornerex.program.android.sync.data.status'", 
        null, 
        null
      );

      try {
        while (c != null && c.moveToNext()) {
          // The first row with the status MIME type wins; any later ones are ignored.
          if (c.getString(1).equals("org.tornerex.program.android.sync.data.status")) {
            rawStatusID = c.getLong(0);
            break;
          }
        }
      } finally {
        if (c != null) {
          c.close();
        }
      }
    } catch (Throwable e) {
      // A failed lookup is treated as no status row
    }

    return rawStatusID;
  }


  /**
   * Takes the list of friends from the server, and turns them into Android Contacts.
   * Existing contacts get update operations, new ones are added, and the operations
   * are executed in batches.
   * @param context the Context we're working in
   * @param accountName the account we're syncing to
   * @param friends the list of friends received from the server
   */
  public static synchronized void syncContacts(Context context, String accountName, GowallaFriend[] friends) {

    // Nothing to sync
    if (friends == null || friends.length <= 0) {
      // Existing contacts are left as they are; this method never deletes contacts.
      return;
    }

    // Create a batch operation
    BatchOperation batchOperation = new BatchOperation(context, context.getContentResolver());

    ContentResolver contentResolver = context.getContentResolver();

    // Get the raw ID of the Group, the group will be newly created if it doesn't exist
    long rawGroupId = SyncAdapter.getGroupID(contentResolver);

    // The group insert must be executed at once so getGroupID can return its ID before contacts
    // reference it. If the lookup still finds nothing, -1 is passed on as the group ID. The method
    // is synchronized, so two runs cannot both create the group.
    if (rawGroupId == -1) {
      SyncAdapter.addGroup(context, accountName, batchOperation);
      batchOperation.execute();
      rawGroupId = SyncAdapter.getGroupID(contentResolver);
    }

    // Iterate over the friends
    long rawContactID;
    for (GowallaFriend friend : friends) {

      long userID = friend.getUserID();

      // A result of 0 means the friend is not on the device yet.
      rawContactID = SyncAdapter.getRawContactID(contentResolver, userID);

      // Get the Status data ID, or -1 if not found
      long rawStatusID = SyncAdapter.getStatusDataID(contentResolver, rawContactID);

      // Check to see if the friend exists already on the device
      if (rawContactID != 0) {
        // Contact already exists, checking data for updates
        SyncAdapter.updateContact(context, contentResolver, accountName, friend, rawContactID, rawGroupId, rawStatusID, batchOperation);

      } else {

        // Contact doesnt exist, create it now
        SyncAdapter.addContact(context, accountName, friend, rawGroupId, rawStatusID, batchOperation);

        // Execute the contact

        batchOperation.execute();

        // Get the Contact ID
        rawContactID = SyncAdapter.getRawContactID(contentResolver, userID);

        // Get the Status Data ID
        rawStatusID = SyncAdapter.getStatusDataID(contentResolver, rawContactID);

        // Add the Status Icon
        ContactOperations contactOperations = new ContactOperations(context, batchOperation);
        // The status icon needs the ID of the status data row, which exists only after the insert.
        // That is why the batch is executed and both IDs are looked up again just above.
        contactOperations.addStatusIcon(friend.getShoutout(), friend.getCheckin(), rawStatusID);

      }

      // The batch is flushed once it holds 50 or more operations. The check runs after each
      // friend, so one friend's operations can push it past 50.
      if (batchOperation.size() >= 50) {
        batchOperation.execute();
      }

    }

    // Flush the batch
    batchOperation.execute();

  }


  /**
   * Updates a contact in the Contacts Provider based on data received from the server. 
   * Compares each stored data row with the friend's data and adds update operations to the
   * provided batch; data rows that are missing are added.
   * @param context the Context we're working in
   * @param contentResolver a ContentResolver (we pass it in to save time)
   * @param accountName the account in the Accounts Manager that we're working in
   * @param friend the friend from the server
   * @param rawContactID the ID of the contact in the Contacts Provider
   * @param rawGroupId the group the contact belongs to
   * @param rawStatusID the ID of the status data row
   * @param batchOperation the batch operation to add the operations to
   */
  public static void updateContact(Context context, ContentResolver contentResolver, String accountName, GowallaFriend friend, long rawContactID, long rawGroupId, long rawStatusID, BatchOperation batchOperation) {

    // Set when any photo row is seen, so no second photo is added after the loop.
    boolean photoHasBeenFlagged = false;
    // The -1 and null values mean "no row of this kind was found". The checks after the loop use
    // them to add only the missing rows.
    long serverUserID = -1;
    String serverFirstName = null;
    String serverLastName = null;
    String serverPhoneNumber = null;
    String serverEmail = null;
    String serverTwitter = null;
    String serverFacebook = null;
    String serverHomeCity = null;
    String serverCheckin = null;
    // Stays 0 when no check-in row has a parseable SYNC1 time.
    long serverCheckinTime = 0;
    String serverStatus = null;
    String serverWebsite = null;
    String serverBiography = null;
    long serverStamps = -1;
    long serverPins = -1;
    long serverTrips = -1;
    long serverItems = -1;
    long serverGroupMembership = -1;

    // Build a Contact Operation to update the rawContact
    ContactOperations rawContactOperation = ContactOperations.updateExistingContact(context, rawContactID, batchOperation);

    // Remove the photo rows if the contact has more than one
    // Data row ID of each photo
    String[] photoColumns = new String[]{ContactsContract.CommonDataKinds.Photo._ID};

    // When more than one photo row exists, every photo row is deleted, not only the extras. The
    // batch runs at once, so the data query below finds no photo, photoHasBeenFlagged stays false,
    // and one fresh photo is added at the end.
    String photoWhere = ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID + "=" + rawContactID + " AND " + ContactsContract.CommonDataKinds.Photo.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
    // Get the photo rows from the Data table, if present
    Cursor photoCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, photoColumns, photoWhere, null, null);

    int count = photoCursor.getCount();
    if (count > 1) {
      // Loop and delete photo
      while (photoCursor.moveToNext()) {
        long photoID = photoCursor.getLong(0);
        Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoID);
        rawContactOperation.deletePhoto(photoUri);
      }
      // Executing here also writes any operations other friends left queued in the shared batch.
      batchOperation.execute();
    }
    photoCursor.close();

    // Define what columns we want to check
    String[] columns = new String[]{
      ContactsContract.Data._ID,
      ContactsContract.Data.MIMETYPE,
      ContactsContract.Data.DATA1,
      ContactsContract.Data.DATA2,
      ContactsContract.Data.DATA3,
      ContactsContract.Data.DATA4,
      ContactsContract.Data.DATA5,
      ContactsContract.Data.DATA6,
      ContactsContract.Data.DATA7,
      ContactsContract.Data.DATA8,
      ContactsContract.Data.DATA9,
      ContactsContract.Data.DATA10,
      ContactsContract.Data.SYNC1 // Time of the last update of the row, as a parse-able Long

    };

    // Get all data rows of the contact
    String where = ContactsContract.Data.RAW_CONTACT_ID + "=" + rawContactID;
    Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, columns, where, null, null);

    // Check through each row result, and update the local contact
    // based on which data it represents.
    try {
      // Column indexes follow the projection: 0 _ID, 1 MIMETYPE, 2 DATA1, 3 DATA2, 4 DATA3, 7
      // DATA6, 12 SYNC1.
      while (cursor.moveToNext()) {
        long dataCursorID = cursor.getLong(0);
        Uri dataUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataCursorID);
        String mimeType = cursor.getString(1);

        // Each branch hands the friend's value, the stored value and the row's URI to the matching
        // update call. It also records the stored value so this kind is not added again after the
        // loop.
        if (mimeType.equals("org.tornerex.program.android.sync.data.userId")) {
          serverUserID = cursor.getLong(2);
          rawContactOperation.updateUserId(friend.getUserID(), serverUserID, dataUri);


        } else if (mimeType.equals("org.tornerex.program.android.sync.data.website")) {
          serverWebsite = cursor.getString(2);
          rawContactOperation.updateWebsite(friend.getWebsite(), serverWebsite, dataUri);

        } else if (mimeType.equals("org.tornerex.program.android.sync.data.biography")) {
          serverBiography = cursor.getString(2);
          rawContactOperation.updateBiography(friend.getBiography(), serverBiography, dataUri);

        } else if (mimeType.equals("org.tornerex.program.android.sync.data.stamps")) {
          serverStamps = cursor.getLong(2);
          rawContactOperation.updateStamps(friend.getStamps(), serverStamps, dataUri);

        } else if (mimeType.equals("org.tornerex.program.android.sync.data.pins")) {
          serverPins = cursor.getLong(2);
          rawContactOperation.updatePins(friend.getPins(), serverPins, dataUri);

        } else if (mimeType.equals("org.tornerex.program.android.sync.data.trips")) {
          serverTrips = cursor.getLong(2);
          rawContactOperation.updateTrips(friend.getTrips(), serverTrips, dataUri);

        } else if (mimeType.equals("org.tornerex.program.android.sync.data.items")) {
          serverItems = cursor.getLong(2);
          rawContactOperation.updateItems(friend.getItems(), serverItems, dataUri);

        } else if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {

          // For StructuredName rows, DATA2 holds the given name and DATA3 the family name.
          serverFirstName = cursor.getString(3);
          serverLastName = cursor.getString(4);

          rawContactOperation.updateName(
            friend.getFirstName(),
            serverFirstName,
            friend.getLastName(),
            serverLastName,
            dataUri
          );

        } else if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {

          // DATA2 is the phone type and DATA3 its label. Mobile rows are converted to the
          // custom-labelled form, and only custom rows carrying the app's label are updated. Any
          // phone row, including one the app does not own, stops a new phone from being added.
          int phoneType = cursor.getInt(3);
          String typeDesc = cursor.getString(4);

          serverPhoneNumber = cursor.getString(2);

          if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {

            rawContactOperation.convertPhoneToCustom(
              friend.getPhoneNumber(),
              dataUri
            );

          } else {

            if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
              if (typeDesc.equals(context.getString(R.string.label_phone))) {

                rawContactOperation.updatePhone(
                  friend.getPhoneNumber(),
                  serverPhoneNumber,
                  dataUri
                );
              }
            }
          }

        } else if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {

          // The same rule as for phones: home addresses are converted, and only custom rows with
          // the app's home-city label are updated. Any postal row stops a new one from being
          // added.
          int addressType = cursor.getInt(3);
          String typeDesc = cursor.getString(4);

          serverHomeCity = cursor.getString(2);

          if (addressType == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME) {

            rawContactOperation.convertHomeCityToCustom(
              friend.getHomeCity(),
              dataUri
            );


          } else {

            if (addressType == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM) {
              if (typeDesc.equals(context.getString(R.string.label_homecity))) {

                serverHomeCity = cursor.getString(2);

                rawContactOperation.updateHomeCity(
                  friend.getHomeCity(),
                  serverHomeCity,
                  dataUri
                );
              }
            }
          }

        } else if (mimeType.equals("org.tornerex.program.android.sync.data.status")) {

          serverStatus = cursor.getString(2);

          rawContactOperation.updateStatus(
            friend.getShoutout(),
            serverStatus,
            friend.getCheckin(),
            dataUri
          );

          // The icon is keyed by the status row ID the caller looked up, not by this row's URI.
          rawContactOperation.updateStatusIcon(
            friend.getShoutout(),
            serverStatus,
            friend.getCheckin(),
            rawStatusID
          );


        } else if (mimeType.equals("org.tornerex.program.android.sync.data.checkin")) {

          // DATA2 holds the check-in text and SYNC1 its time as a long. Long.parseLong throws
          // NumberFormatException on null as well as on bad text.
          serverCheckin = cursor.getString(3);
          try {
            String checkinString = cursor.getString(12);

            serverCheckinTime = Long.parseLong(checkinString);
          } catch (NumberFormatException nfe) {
            // Keep the previous check-in time
          }

          rawContactOperation.updateCheckin(friend.getCheckin(), serverCheckin, friend.getCheckinTime(), serverCheckinTime, dataUri);

        } else if (mimeType.equals(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)) {
          // Membership is only recorded, never updated, so an existing row keeps its group. DATA1
          // is the group row ID.
          serverGroupMembership = cursor.getLong(2);

        } else if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
          //Note: For simplicity, we only have one e-mail and assume that the local contact reflects that.
          serverEmail = cursor.getString(2);
          rawContactOperation.updateEmail(friend.getEmailAddress(), serverEmail, dataUri);

        } else if (mimeType.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {

          boolean photoIsOld = false;

          try {
            // The photo is refreshed only when its SYNC1 time is more than 23 hours old (3600000 *
            // 23 = 82,800,000 ms, which fits in an int). A missing or unparseable time never
            // triggers a refresh, but the row still counts as found.
            long photoUpdateTime = Long.parseLong(cursor.getString(12));
            long theTimeNow = Calendar.getInstance().getTimeInMillis();
            long TWENTY_THREE_HOURS_AS_MILLISECONDS = 3600000 * 23;
            photoIsOld = (theTimeNow - photoUpdateTime) > (TWENTY_THREE_HOURS_AS_MILLISECONDS);
          } catch (NumberFormatException e) {
            // The photo has no update time, so it is left as it is
          }

          if (photoIsOld) {
            rawContactOperation.updatePhoto(friend.getPhoto(), dataUri);
          }
          photoHasBeenFlagged = true;

        } else if (mimeType.equals(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)) {

          // DATA6 is the custom protocol. Rows with any other protocol are skipped and do not
          // count as found.
          String protocol = cursor.getString(7);

          if (protocol.equals("Twitter")) {
            serverTwitter = cursor.getString(2);
            rawContactOperation.updateTwitter(
              friend.getTwitter(),
              serverTwitter,
              dataUri
            );
          } else if (protocol.equals("Facebook")) {
            serverFacebook = cursor.getString(2);
            rawContactOperation.updateFacebook(
              friend.getFacebook(),
              serverFacebook,
              dataUri
            );
          }
        }


      }

    } finally {
      cursor.close();
    }

    if (serverUserID == -1) {
      rawContactOperation.addUserId(friend.getUserID());
    }

    if (serverWebsite == null) {
      rawContactOperation.addWebsite(friend.getWebsite());
    }
    if (serverBiography == null) {
      rawContactOperation.addBiography(friend.getBiography());
    }
    
    if (serverStamps == -1) {
      rawContactOperation.addStamps(friend.getStamps());
    }
    if (serverPins == -1) {
      rawContactOperation.addPins(friend.getPins());
    }
    if (serverTrips == -1) {
      rawContactOperation.addTrips(friend.getTrips());
    }
    if (serverItems == -1) {
      rawContactOperation.addItems(friend.getItems());
    }
    // A name is added only when the contact has no StructuredName row at all.
    if ((serverFirstName == null) && (serverLastName == null)) {
      rawContactOperation.addName(friend.getFirstName(), friend.getLastName());
    }
    if (serverPhoneNumber == null) {
      rawContactOperation.addPhone(friend.getPhoneNumber());
    }
    if (serverEmail == null) {
      rawContactOperation.addEmail(friend.getEmailAddress());
    }
    if (serverTwitter == null) {
      rawContactOperation.addTwitter(friend.getTwitter());
    }
    if (serverFacebook == null) {
      rawContactOperation.addFacebook(friend.getFacebook());
    }
    if (serverHomeCity == null) {
      rawContactOperation.addHomeCity(friend.getHomeCity());
    }
    if (serverCheckin == null) {
      rawContactOperation.addCheckin(friend.getCheckin(), friend.getCheckinTime());
    }
    if (serverStatus == null) {
      rawContactOperation.addStatus(friend.getShoutout(), friend.getCheckin());
      rawContactOperation.addStatusIcon(friend.getShoutout(), friend.getCheckin(), rawStatusID);
    }
    if (serverGroupMembership == -1) {
      rawContactOperation.addGroupMembership(rawGroupId);
    }
    if (!photoHasBeenFlagged) {
      rawContactOperation.addPhoto(friend.getPhoto());
    }


  }

}
