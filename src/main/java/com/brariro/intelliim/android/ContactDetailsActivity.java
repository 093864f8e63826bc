/*
 * Shows ContactDetailsFragment for the contact whose key arrives in the "args_contactKey" extra,
 * passed on under the same argument key and 0 when absent. The fragment is added only on a fresh
 * start, since a restored one comes back with the activity. The status item is kept for
 * MenuItemProvider callers and gets its icon from AppForegroundReceiver; up finishes the screen
 * and the status item opens account settings.
 */
package com.brariro.intelliim.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Single-pane host for ContactDetailsFragment.
 */
public class ContactDetailsActivity extends FragmentActivity implements MenuItemProvider {
    MenuItem statusMenuItem;

    @Override
    public MenuItem getMenuItem() {
        return statusMenuItem;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle("Contact Details");
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        // Adding again after a restore would stack a second fragment in the same container.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putLong("args_contactKey", this.getIntent().getLongExtra("args_contactKey", 0L));
            ContactDetailsFragment fragment = new ContactDetailsFragment();
            fragment.setArguments(arguments);
            this.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.contact_details, menu);
        // Null until the options menu is first created.
        statusMenuItem = menu.findItem(R.id.statusButton);
        AppForegroundReceiver.updateMenuIcon(statusMenuItem);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                handled = true;
                break;
            case R.id.statusButton:
                this.startActivity(new Intent(this, AccountSettingsActivity.class));
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
