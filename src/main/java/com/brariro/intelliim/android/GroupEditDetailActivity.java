/*
 * Hosts GroupEditFragment on its own screen, passing it the group and account keys from the
 * launching intent. A key missing from the intent is passed as 0. It also offers a status menu
 * button that opens AccountSettingsActivity.
 */
package com.brariro.intelliim.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

public class GroupEditDetailActivity extends FragmentActivity implements MenuItemProvider {
    /**
     * Null until onCreateOptionsMenu runs; getMenuItem exposes it through MenuItemProvider.
     */
    MenuItem statusMenuItem;

    @Override
    public MenuItem getMenuItem() {
        return statusMenuItem;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_groupedit_detail);
        this.setTitle("Edit Group");
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        // Adds the fragment only on first creation; after recreation the fragment manager restores
        // it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putLong("item_group_key", this.getIntent().getLongExtra("item_group_key", 0L));
            // The group list's Add Group button starts this screen with only the account key, so
            // the group key is 0 in that case.
            arguments.putLong("item_acct_key", this.getIntent().getLongExtra("item_acct_key", 0L));
            GroupEditFragment fragment = new GroupEditFragment();
            fragment.setArguments(arguments);
            this.getSupportFragmentManager().beginTransaction().add(R.id.groupedit_detail_container, fragment).commit();
        }

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.contact_details, menu);
        statusMenuItem = menu.findItem(R.id.statusButton);
        AppForegroundReceiver.updateMenuIcon(statusMenuItem);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The Up arrow just finishes this screen and returns to whatever launched it.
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
