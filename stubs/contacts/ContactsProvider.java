/*
 * Stand-in for Android's contacts provider, which is part of the host system and absent under
 * Robolectric: a small SQLite-backed provider for the com.android.contacts authority. It answers
 * the inserts, updates, deletes and queries that the app makes (raw contacts, data rows, groups,
 * status updates and a raw contact's entity rows) with the platform's column names. Whatever runs
 * the app under Robolectric registers it for the authority.
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ContactsProvider extends ContentProvider {

  static final String AUTHORITY = "com.android.contacts";

  static final int RAW_CONTACTS = 0;
  static final int RAW_CONTACT = 1;
  static final int RAW_CONTACT_ENTITY = 2;
  static final int DATA = 3;
  static final int DATA_ROW = 4;
  static final int GROUPS = 5;
  static final int GROUP = 6;
  static final int STATUS_UPDATES = 7;

  /** The table written through each kind of uri. */
  static final String[] TABLES = {"raw_contacts", "raw_contacts", "data", "data", "data", "groups", "groups", "status_updates"};

  /** The table or view read through each kind of uri. */
  static final String[] VIEWS = {"raw_contacts", "raw_contacts", "entities", "data_view", "data_view", "groups", "groups", "status_updates"};

  static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

  static {
    MATCHER.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
    MATCHER.addURI(AUTHORITY, "raw_contacts/#", RAW_CONTACT);
    MATCHER.addURI(AUTHORITY, "raw_contacts/#/entity", RAW_CONTACT_ENTITY);
    MATCHER.addURI(AUTHORITY, "data", DATA);
    MATCHER.addURI(AUTHORITY, "data/#", DATA_ROW);
    MATCHER.addURI(AUTHORITY, "groups", GROUPS);
    MATCHER.addURI(AUTHORITY, "groups/#", GROUP);
    MATCHER.addURI(AUTHORITY, "status_updates", STATUS_UPDATES);
  }

  SQLiteDatabase database;

  @Override
  public boolean onCreate() {
    database = SQLiteDatabase.create(null);
    StringBuilder dataColumns = new StringBuilder();
    for (int i = 1; i <= 14; i++) {
      dataColumns.append(", data").append(i).append(" TEXT");
    }
    database.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
        + " account_type TEXT, sourceid TEXT)");
    database.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
        + " mimetype TEXT NOT NULL" + dataColumns + ", data15 BLOB, data_sync1 TEXT)");
    database.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
        + " account_type TEXT, title TEXT, notes TEXT, group_visible INTEGER, should_sync INTEGER)");
    // One status per data row, as the platform keeps it.
    database.execSQL("CREATE TABLE status_updates (presence_data_id INTEGER PRIMARY KEY, status TEXT,"
        + " status_res_package TEXT, status_label TEXT, status_icon TEXT, status_ts INTEGER)");
    database.execSQL("CREATE VIEW data_view AS SELECT data.*, raw_contacts.account_name AS account_name,"
        + " raw_contacts.account_type AS account_type FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id");
    database.execSQL("CREATE VIEW entities AS SELECT data._id AS data_id, data.* FROM data");
    return true;
  }

  int match(Uri uri) {
    int match = MATCHER.match(uri);
    if (match == UriMatcher.NO_MATCH) {
      throw new IllegalArgumentException("Unknown uri " + uri);
    }
    return match;
  }

  /** Narrows the selection to the row, or the raw contact, that the uri names. */
  static String where(int match, String selection) {
    if (match == RAW_CONTACT_ENTITY) {
      return DatabaseUtils.concatenateWhere(selection, "raw_contact_id = ?");
    }
    if (match == RAW_CONTACT || match == DATA_ROW || match == GROUP) {
      return DatabaseUtils.concatenateWhere(selection, "_id = ?");
    }
    return selection;
  }

  static String[] whereArgs(int match, Uri uri, String[] selectionArgs) {
    if (match == RAW_CONTACT || match == RAW_CONTACT_ENTITY || match == DATA_ROW || match == GROUP) {
      return DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getPathSegments().get(1)});
    }
    return selectionArgs;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    int match = match(uri);
    return database.query(VIEWS[match], projection, where(match, selection), whereArgs(match, uri, selectionArgs), null, null, sortOrder);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    int match = match(uri);
    long id = (match == STATUS_UPDATES)
        ? database.replaceOrThrow(TABLES[match], null, values)
        : database.insertOrThrow(TABLES[match], null, values);
    return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    int match = match(uri);
    return database.update(TABLES[match], values, where(match, selection), whereArgs(match, uri, selectionArgs));
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    int match = match(uri);
    return database.delete(TABLES[match], where(match, selection), whereArgs(match, uri, selectionArgs));
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

}
