/*
 * Robolectric tests of the contacts sync. Each test starts a GowallaServer and registers
 * ContactsProvider under the contacts authority. Most then sign in through LoginPage and the
 * shared OAuth2 client, start a sync through SyncService's ISyncAdapter binder and wait for
 * onFinished. Helpers read back raw contacts, a friend's data rows keyed by MIME type, and status
 * updates; serve changes the data the server returns so a second sync can be checked. The tests
 * cover a first sync, an update without duplicates, an expired token refresh, tokens kept after a
 * refused refresh, and a sync with no credentials.
 */
package org.tornerex.program.android.sync.gowalla.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import contacts.ContactsProvider;
import gowalla.GowallaServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.tornerex.android.Settings;
import org.tornerex.program.android.sync.gowalla.GlobalConstants;
import org.tornerex.program.android.sync.gowalla.LoginPage;
import org.tornerex.program.android.sync.gowalla.authenticator.GowallaAuthenticator;
import org.tornerex.program.android.sync.gowalla.security.GowallaOAuth2Client;

/**
 * Syncing the friends into the contacts, started through the sync service's binder as the system
 * starts a sync, against the Gowalla and contacts provider stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

  /**
   * Prefix of the app's own data MIME types; rows of those types are keyed by DATA plus a suffix
   * such as "status".
   */
  static final String DATA = GlobalConstants.MIME_TYPE_PREFIX;

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
  Account account = new Account(GlobalConstants.ACCOUNT_NAME, GlobalConstants.ACCOUNT_TYPE);
  GowallaServer server;

  @Before
  public void setUp() throws Exception {
    // Fixing the default zone keeps the formatted check-in times the same on every machine.
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    server = GowallaServer.start();
    // Queries through resolver reach this ContactsProvider, so what the sync writes can be read
    // back.
    Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
  }

  void signIn() throws Exception {
    GowallaOAuth2Client client = GowallaAuthenticator.getOAuth2Client();
    String redirect = LoginPage.submit(client.getAuthenticationUrl(), "alice", "wonderland", "allow");
    // Trading the code must store the tokens in Settings under OAuth2AccessToken and
    // OAuth2RefreshToken.
    client.retreiveAccessToken(Uri.parse(redirect).getQueryParameter("code"));
  }

  /** Binds the sync service and starts a sync of the contacts authority, as the system does. */
  void sync() throws Exception {
    SyncService service = Robolectric.setupService(SyncService.class);
    ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
    final SyncResult[] finished = new SyncResult[1];
    final CountDownLatch done = new CountDownLatch(1);
    // The call is made with the system uid, as when the system itself starts a sync.
    ShadowBinder.setCallingUid(Process.SYSTEM_UID);
    adapter.startSync(new ISyncContext.Stub() {
      @Override
      public void sendHeartbeat() {
      }

      @Override
      public void onFinished(SyncResult result) {
        finished[0] = result;
        done.countDown();
      }
    }, ContactsContract.AUTHORITY, account, new Bundle());
    // The sync runs on the adapter's own thread, so the test waits up to 60 seconds for
    // onFinished.
    assertTrue(done.await(60, TimeUnit.SECONDS));
    // Every sync must end without an error, including the refused-refresh and no-credentials
    // cases.
    assertFalse(finished[0].hasError());
  }

  int count(Uri uri) {
    try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
      return cursor.getCount();
    }
  }

  /** The data rows of a friend's raw contact by MIME type, IM rows by their protocol. */
  Map<String, ContentValues> rows(String userId) {
    Map<String, ContentValues> rows = new HashMap<>();
    // The subquery finds the raw contact whose userId row holds this id; the outer query returns
    // all of that contact's data rows.
    try (Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, null,
        "raw_contact_id IN (SELECT raw_contact_id FROM data WHERE mimetype = ? AND data1 = ?)",
        new String[] {DATA + "userId", userId}, null)) {
      while (cursor.moveToNext()) {
        ContentValues row = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, row);
        String mimeType = row.getAsString(ContactsContract.Data.MIMETYPE);
        // IM rows share one MIME type, so they are keyed by custom protocol such as "Twitter"; a
        // second row under any key fails the test, which is how duplicates are caught.
        assertEquals(null, rows.put(mimeType.equals(Im.CONTENT_ITEM_TYPE) ? row.getAsString(Im.CUSTOM_PROTOCOL) : mimeType, row));
      }
    }
    return rows;
  }

  String data1(Map<String, ContentValues> rows, String key) {
    return rows.get(key).getAsString(ContactsContract.Data.DATA1);
  }

  JSONObject data() throws Exception {
    // The JSON the server starts with, read from its data file so that a test can change a copy.
    return new JSONObject(new String(Files.readAllBytes(GowallaServer.DATA_FILE.toPath()), StandardCharsets.UTF_8));
  }

  /** Has the Gowalla stand-in serve the given data from now on. */
  void serve(JSONObject data) throws Exception {
    File changed = folder.newFile();
    Files.write(changed.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
    // Writing to a fresh temporary file leaves DATA_FILE unchanged for reloading and for other
    // tests.
    server.load(changed);
  }

  String status(ContentValues statusRow) {
    try (Cursor cursor = resolver.query(ContactsContract.StatusUpdates.CONTENT_URI, new String[] {ContactsContract.StatusUpdates.STATUS},
        ContactsContract.StatusUpdates.DATA_ID + " = ?", new String[] {statusRow.getAsString(ContactsContract.Data._ID)}, null)) {
      // Null when no status update is linked to this data row.
      return cursor.moveToFirst() ? cursor.getString(0) : null;
    }
  }

  @Test
  public void firstSyncCreatesTheGroupAndEachFriendWithItsRows() throws Exception {
    signIn();
    sync();

    // One group and exactly two raw contacts, one for each friend with id 12 or 13.
    assertEquals(1, count(ContactsContract.Groups.CONTENT_URI));
    assertEquals(2, count(ContactsContract.RawContacts.CONTENT_URI));
    Map<String, ContentValues> bob = rows("12");
    // Seventeen distinct keys: each row type the sync writes for a friend, each exactly once.
    assertEquals(17, bob.size());
    ContentValues name = bob.get(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
    assertEquals("Bob", name.getAsString(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
    assertEquals("Stone", name.getAsString(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
    assertEquals("+1 512 555 0100", data1(bob, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE));
    assertEquals("bob@example.com", data1(bob, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE));
    assertEquals("bobstone", data1(bob, "Twitter"));
    assertEquals("1234", data1(bob, "Facebook"));
    ContentValues home = bob.get(StructuredPostal.CONTENT_ITEM_TYPE);
    assertEquals("Austin, Texas, USA", home.getAsString(StructuredPostal.FORMATTED_ADDRESS));
    assertEquals("Austin", home.getAsString(StructuredPostal.CITY));
    // The home town splits at its first comma: "Austin, Texas, USA" gives CITY "Austin" and
    // COUNTRY "Texas, USA".
    assertEquals("Texas, USA", home.getAsString(StructuredPostal.COUNTRY));
    // The status is the quoted check-in message, then " at " and the spot's name.
    assertEquals("'Sunny' at Zilker Park", data1(bob, DATA + "status"));
    assertEquals("'Sunny' at Zilker Park", status(bob.get(DATA + "status")));
    // nothing left over from the home city row queued before it
    assertNull(bob.get(DATA + "status").getAsString(StructuredPostal.CITY));
    // 12:05 on a 12-hour clock
    assertEquals("Zilker Park at 12:05pm Tuesday 1st June 2010", data1(bob, DATA + "checkin"));
    assertEquals("http://bob.example.com", data1(bob, DATA + "website"));
    assertEquals("Likes parks", data1(bob, DATA + "biography"));
    assertEquals("10", data1(bob, DATA + "stamps"));
    assertEquals("2", data1(bob, DATA + "pins"));
    assertEquals("1", data1(bob, DATA + "trips"));
    assertEquals("5", data1(bob, DATA + "items"));
    try (Cursor group = resolver.query(ContactsContract.Groups.CONTENT_URI, null, null, null, null)) {
      group.moveToFirst();
      // The membership row's DATA1 holds the group's row id.
      assertEquals(group.getString(group.getColumnIndex(ContactsContract.Groups._ID)),
          data1(bob, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE));
    }
    // The photo row must hold a non-empty image in DATA15.
    assertTrue(bob.get(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE).getAsByteArray(ContactsContract.Data.DATA15).length > 0);
    assertEquals("Carol", rows("13").get(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
        .getAsString(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
  }

  @Test
  public void laterSyncUpdatesChangedRowsAndAddsMissingOnesWithoutDuplicates() throws Exception {
    signIn();
    sync();

    JSONObject data = data();
    JSONArray users = data.getJSONArray("users");
    // Index 1 of users is Bob's record; his first name, home town, stamp count and latest check-in
    // message change.
    JSONObject bob = users.getJSONObject(1).put("first_name", "Robert").put("hometown", "Dallas, Texas, USA").put("stamps_count", 11);
    bob.getJSONArray("last_checkins").getJSONObject(0).put("message", "Rainy");
    // Carol gets a new phone number and loses her check-ins.
    users.getJSONObject(2).put("phone_number", "+1 503 555 0199").remove("last_checkins");
    serve(data);
    sync();

    assertEquals(1, count(ContactsContract.Groups.CONTENT_URI));
    assertEquals(2, count(ContactsContract.RawContacts.CONTENT_URI));
    Map<String, ContentValues> robert = rows("12");
    // Still 17 rows after the second sync, so changed rows were updated in place rather than added
    // beside the old ones.
    assertEquals(17, robert.size());
    assertEquals("Robert", robert.get(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
        .getAsString(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
    assertEquals("Dallas", robert.get(StructuredPostal.CONTENT_ITEM_TYPE).getAsString(StructuredPostal.CITY));
    assertEquals("11", data1(robert, DATA + "stamps"));
    assertEquals("'Rainy' at Zilker Park", data1(robert, DATA + "status"));
    assertEquals("'Rainy' at Zilker Park", status(robert.get(DATA + "status")));
    // the status update carries nothing from the home city update before it
    assertNull(robert.get(DATA + "status").getAsString(StructuredPostal.CITY));
    Map<String, ContentValues> carol = rows("13");
    assertEquals("+1 503 555 0199", data1(carol, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE));
    // with no check-in known now, the last one stays
    assertEquals("Powell's Books at 8:00am Thursday 3rd June 2010", data1(carol, DATA + "checkin"));
  }

  @Test
  public void expiredAccessTokenIsRefreshedAndTheSyncCompletes() throws Exception {
    signIn();
    String expired = Settings.getString("OAuth2AccessToken");
    // From here the server refuses the current access token, so the sync must refresh it before
    // fetching friends.
    server.expireAccessTokens();
    sync();

    // The refreshed access token must replace the expired one in Settings.
    assertNotEquals(expired, Settings.getString("OAuth2AccessToken"));
    assertEquals(2, count(ContactsContract.RawContacts.CONTENT_URI));
  }

  @Test
  public void refusedRefreshKeepsTheTokensForTheNextSync() throws Exception {
    signIn();
    String refreshToken = Settings.getString("OAuth2RefreshToken");
    server.expireAccessTokens();
    // Changing the client secret the server expects makes the refresh request fail.
    serve(data().put("client_secret", "replaced"));
    sync();
    // After the refused refresh, the refresh token must still be stored and no contact written.
    assertEquals(refreshToken, Settings.getString("OAuth2RefreshToken"));
    assertEquals(0, count(ContactsContract.RawContacts.CONTENT_URI));

    // Reloading the original data restores the secret, so the kept refresh token works and both
    // friends are written.
    server.load(GowallaServer.DATA_FILE);
    sync();
    assertEquals(2, count(ContactsContract.RawContacts.CONTENT_URI));
  }

  @Test
  public void withoutCredentialsNothingIsWritten() throws Exception {
    // No sign-in happens here, so Settings holds no access token; the sync must write nothing yet
    // still finish without an error.
    sync();
    assertEquals(0, count(ContactsContract.Groups.CONTENT_URI));
    assertEquals(0, count(ContactsContract.RawContacts.CONTENT_URI));
  }

}
