/*
 * Shows the sync information screen. Its open-accounts button is routed through
 * WSViewClickableListener to onClick, which opens the system sync settings. The options menu opens
 * the account preferences or the about screen.
 */
package org.tornerex.program.android.sync.gowalla;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import org.tornerex.android.WSAboutScreen;
import org.tornerex.android.event.WSViewClickableInterface;
import org.tornerex.android.event.listener.WSViewClickableListener;
import org.tornerex.program.android.sync.gowalla.authenticator.AuthenticatorPreferences;

public class SyncInfoActivity extends Activity implements
    WSViewClickableInterface {

  @Override
  public boolean onClick(View view) {

    // Returns true only for the open-accounts button and false for any other view.
    if (view.getId() == R.id.button_open_accounts) {

      // Open the system sync settings.
      Intent intent = new Intent(Settings.ACTION_SYNC_SETTINGS);
      startActivity(intent);
      return true;
    }

    return false;

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be set first, because findViewById searches only the current content view
    // and would return null without it.
    setContentView(R.layout.sync_info_activity);

    Button buttonOpenAccounts = findViewById(R.id.button_open_accounts);
    buttonOpenAccounts.setOnClickListener(new WSViewClickableListener(this));

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.sync_info_activity, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    int id = item.getItemId();
    // Both ids come from the menu inflated in onCreateOptionsMenu. Any other item returns false,
    // so the framework handles it as usual.
    if (id == R.id.menu_settings) {
      showSettings();
      return true;
    } else if (id == R.id.menu_about) {
      showAbout();
      return true;
    }

    return false;
  }

  public void showSettings() {
    Intent intent = new Intent(getBaseContext(), AuthenticatorPreferences.class);
    startActivity(intent);
  }

  public void showAbout() {
    Intent intent = new Intent(getBaseContext(), WSAboutScreen.class);
    startActivity(intent);
  }
}
