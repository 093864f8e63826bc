/*
 * Hosts GroupItemDetailFragment on its own screen for the group key in the launching intent, or
 * for 0 if the intent has none. It also offers a status menu button that opens
 * AccountSettingsActivity.
 */
package com.brariro.intelliim.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

public class GroupItemDetailActivity extends FragmentActivity implements MenuItemProvider {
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
        this.setContentView(R.layout.activity_groupitem_detail);
        this.setTitle("Group Details");
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        // The fragment is added only on first creation, because a recreated activity already has
        // it restored.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putLong("item_group_key", this.getIntent().getLongExtra("item_group_key", 0L));
            GroupItemDetailFragment fragment = new GroupItemDetailFragment();
            fragment.setArguments(arguments);
            this.getSupportFragmentManager().beginTransaction().add(R.id.groupitem_detail_container, fragment).commit();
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
            // The Up arrow finishes this screen instead of starting a parent activity.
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
